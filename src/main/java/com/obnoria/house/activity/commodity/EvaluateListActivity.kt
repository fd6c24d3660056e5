/*
 * Shows a paged list of comments for the id in the "id" extra, filtered by an integer "type"
 * extra, with pull-to-refresh and load-more. initView reads both extras before initData builds the
 * adapter and sends the first request. getCommentList moves the shared PageBean.DEF_NUM counter,
 * asks for 20 per page, and then replaces or extends evaluateList. Each row shows avatar,
 * nickname, the raw creation time and the comment text.
 */
package com.obnoria.house.activity.commodity

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.house.R
import com.obnoria.house.bean.EvaluateBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PageBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils
import com.blankj.utilcode.util.ToastUtils
import kotlinx.android.synthetic.main.activity_evaluate_list.*

class EvaluateListActivity : BaseActivity(), IClickListener {

    // These two are internal rather than private; the adapter and the request callback both work
    // on the same list instance.
    internal var evaluateAdapter: BaseRecyclerAdapter<EvaluateBean>? = null
    private var type: Int = 0
    internal var evaluateList = arrayListOf<EvaluateBean>()
    private var detailId = ""
    override fun layoutID(): Int {
        return R.layout.activity_evaluate_list
    }

    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView)
        // The extras are read in initView because initData uses detailId and type in its first
        // request.
        detailId = this.intent.extras?.getString("id")?:""
        // getInt already gives 0 for a missing key; the elvis covers a missing extras bundle, and
        // the value is sent as a string.
        type = this.intent.extras?.getInt("type")?:0
        rvEvaluate.layoutManager = LinearLayoutManager(this)
    }

    override fun initData() {
        evaluateAdapter = BaseRecyclerAdapter(evaluateList
            , R.layout.view_evaluate_list
            , onBindViewListener = object :
                BaseRecyclerAdapter.OnBindViewListener<EvaluateBean> {
                override fun onItemViewBinding(holder: RecyclerView.ViewHolder, position: Int) {
                    val headImg = holder.itemView.findViewById<RoundedImageView>(R.id.headImg)
                    val tvNickName = holder.itemView.findViewById<TextView>(R.id.tvNickname)
                    val createTime = holder.itemView.findViewById<TextView>(R.id.tvCreateTime)
                    val tvCommentContent = holder.itemView.findViewById<TextView>(R.id.tvCommentContent)
                    // The time view is forced visible on every bind; its default visibility is set
                    // in the row layout.
                    createTime.visibility = View.VISIBLE
                    tvNickName.text = evaluateList[position].nickname
                    // The creation time is shown exactly as received, with no formatting.
                    createTime.text = evaluateList[position].createTime
                    tvCommentContent.text = evaluateList[position].content
                    ImageLoader.showImage(this@EvaluateListActivity, evaluateList[position].headImg, R.drawable.icon_mrtx, headImg)
                }

            })
        rvEvaluate.adapter = evaluateAdapter
        // Load-more starts off and is switched on only after a response shows that more records
        // remain.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener {
            getCommentList(false)
        }
        refresh.setOnLoadMoreListener {
            getCommentList(true)
        }
        getCommentList(false)
        titleView.btnBack.setOnClickListener(this)
    }

    override fun onClickView(v: View?) {
        when (v?.id) {
            R.id.btnBack-> finish()
        }
    }

    private fun getCommentList(isLoad: Boolean) {
        if (isLoad) {
            // Refresh resets the shared page counter to 1, and load-more increments it before
            // sending.
            PageBean.DEF_NUM++
        } else {
            PageBean.DEF_NUM = 1
        }
        val server = IHttpManager.request()
        HttpRequest.send(
            server.getCommentList(detailId, type.toString(), PageBean.DEF_NUM.toString(), "20"),
            object : MyObservableSubscriber<ResultBean<BaseBean<EvaluateBean>>>(this@EvaluateListActivity) {
                override fun onSuccess(t: ResultBean<BaseBean<EvaluateBean>>) {
                    finishRefresh(refresh)
                    if (t.isSuccess()) {
                        if (!isLoad) {
                            // Only a refresh clears the list; a load-more appends to it.
                            evaluateList.clear()
                        }
                        if (t.data?.list != null) {
                            evaluateList.addAll(t.data?.list!!)
                        }
                        evaluateAdapter?.notifyDataSetChanged()
                        val totalRecord = t.data?.total
                        // If total is 30 and 20 rows are loaded, load-more stays on; at 30 rows it
                        // turns off. A null total keeps it on.
                        if (totalRecord == null || totalRecord != evaluateList.size) {
                            refresh.setEnableLoadMore(true)
                        } else {
                            refresh.setEnableLoadMore(false)
                        }
                    } else {
                        // A rejected load-more steps the counter back, so a retry requests the
                        // same page.
                        if (isLoad) PageBean.DEF_NUM--
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String?) {
                    // The indicator stops first; a failed load-more also rolls the page counter
                    // back.
                    finishRefresh(refresh)
                    if (isLoad) PageBean.DEF_NUM--
                    ToastUtils.showShort(t)
                }
            })
    }
}
