/*
 * Shows a paged list of reviews for one item, keyed by the "detailId" and "type" extras, with
 * pull-to-refresh and load-more. initData builds an adapter over evaluateList, wires both refresh
 * gestures to getEvaluateList and starts the first load. getEvaluateList moves the shared
 * PageBean.DEF_NUM page counter, sends a 20-per-page request, then clears or appends evaluateList.
 * It re-enables load-more while the loaded count differs from the reported total. Each row shows
 * avatar, nickname, a half-scaled star rating, time plus parsed spec text, content and an optional
 * three-column picture grid.
 */
package com.obnoria.house.activity.commodity

import android.text.TextUtils
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.house.R
import com.obnoria.house.bean.EvaluateBean
import com.obnoria.house.bean.SpecBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.adapter.ImageListAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PageBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.GsonUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils
import kotlinx.android.synthetic.main.activity_evaluate_commodity_list.*

class EvaluateCommodityListActivity : BaseActivity(), IClickListener {
    // Both keys fall back to an empty string when the intent has no extras, and they are passed
    // unchanged to every page request.
    private var type = ""
    private var detailId: String = ""
    // The adapter reads this same list by position, so it is only cleared and appended in place,
    // each time followed by notifyDataSetChanged.
    private var evaluateList = arrayListOf<EvaluateBean>()
    private var evaluateAdapter: BaseRecyclerAdapter<EvaluateBean>? = null

    override fun layoutID(): Int {
        return R.layout.activity_evaluate_commodity_list
    }

    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView)
        rvEvaluate.layoutManager = LinearLayoutManager(this)
    }

    override fun initData() {
        detailId = intent.extras?.getString("detailId") ?: ""
        type = intent.extras?.getString("type") ?: ""
        evaluateAdapter = BaseRecyclerAdapter(
            evaluateList,
            R.layout.view_commodity_evaluate_list,
            onBindViewListener = object :
                BaseRecyclerAdapter.OnBindViewListener<EvaluateBean> {
                override fun onItemViewBinding(
                    holder: RecyclerView.ViewHolder,
                    position: Int
                ) {
                    val recyclerView = holder.itemView.findViewById<RecyclerView>(R.id.rvPics)
                    val headImg = holder.itemView.findViewById<RoundedImageView>(R.id.headImg)
                    val tvNickName = holder.itemView.findViewById<TextView>(R.id.tvNickname)
                    val tvCreateTime = holder.itemView.findViewById<TextView>(R.id.tvSpecName)
                    val tvContent = holder.itemView.findViewById<TextView>(R.id.tvContent)
                    val ratingBar = holder.itemView.findViewById<RatingBar>(R.id.ratingBar)
                    // Stops the nested picture grid from taking scroll gestures from the outer
                    // review list.
                    recyclerView.isNestedScrollingEnabled = false
                    recyclerView.layoutManager = GridLayoutManager(this@EvaluateCommodityListActivity, 3)
                    val bean = evaluateList[position]
                    ImageLoader.showImage(this@EvaluateCommodityListActivity, bean.headImg, R.drawable.icon_mrtx, headImg)
                    tvNickName.text = bean.nickname
                    // The grade is halved for the rating bar, so a grade of 7 gives 3.5 and a
                    // missing grade counts as 10, giving 5.0.
                    ratingBar.rating = (bean.grade ?: 10F) / 2
                    var spslectSpecString = ""
                    if (!TextUtils.isEmpty(bean.norms)) {
                        // norms holds a JSON list of SpecBean, and a null parse result just leaves
                        // the spec text empty.
                        val spec: ArrayList<SpecBean>? = GsonUtils.GsonToList(
                            bean.norms!!, SpecBean::class.java
                        )
                        if (spec != null) {
                            spec.forEach {
                                // Two specs color/red and size/L build "color:red  size:L  ", with
                                // two trailing spaces after each pair.
                                val temp = String.format("%s:%s  ", it.key, it.value)
                                spslectSpecString += temp
                            }
                        }
                    }
                    // The time and spec text go into the view with id tvSpecName, separated by two
                    // spaces.
                    tvCreateTime.text = String.format("%s  %s", AppUtils.splitTime(bean.createTime), spslectSpecString)
                    tvContent.text = bean.content
                    // Rows are recycled, so visibility is set in both branches; otherwise a row
                    // reused from a review with pictures would keep showing the old grid.
                    if (TextUtils.isEmpty(bean.imgs)) {
                        recyclerView.visibility = View.GONE
                    }else{
                        recyclerView.visibility = View.VISIBLE
                        val imgList = AppUtils.splitImgs(bean.imgs)
                        recyclerView.adapter = ImageListAdapter(this@EvaluateCommodityListActivity, imgList, false, SizeUtils.dp2px(70F))
                        recyclerView.isFocusable = false
                    }
                }
            }
        )
        rvEvaluate.adapter = evaluateAdapter
        // Load-more stays off until a successful response shows that more records exist.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener {
            getEvaluateList(false)
        }
        refresh.setOnLoadMoreListener {
            getEvaluateList(true)
        }
        getEvaluateList(false)
        titleView.btnBack.setOnClickListener(this)
    }

    override fun onClickView(v: View?) {
        when (v?.id) {
            R.id.btnBack ->{
                finish()
            }
        }
    }

    private fun getEvaluateList(isLoad: Boolean) {
        if (isLoad) {
            // PageBean.DEF_NUM is one shared counter: a refresh resets it to 1, and a load-more
            // raises it before the request goes out.
            PageBean.DEF_NUM++
        } else {
            PageBean.DEF_NUM = 1
        }
        val server = IHttpManager.request()
        HttpRequest.send(
            server.getEvaluateList(detailId, type, PageBean.DEF_NUM.toString(), "20"),
            object : MyObservableSubscriber<ResultBean<BaseBean<EvaluateBean>>>() {
                override fun onSuccess(t: ResultBean<BaseBean<EvaluateBean>>) {
                    // The refresh or load indicator is stopped first, whatever the result turns
                    // out to be.
                    finishRefresh(refresh)
                    if (t.isSuccess()) {
                        if (!isLoad) {
                            // A refresh replaces the list, while a load-more keeps what is there
                            // and appends the new page.
                            evaluateList.clear()
                        }
                        if (t.data?.list != null) {
                            evaluateList.addAll(t.data?.list!!)
                        }
                        val totalRecord = t.data?.total
                        // With total 45, page 1 gives 20 and 2 gives 40, so load-more stays on;
                        // page 3 brings 45 and turns it off. A null total keeps it on.
                        if (totalRecord == null || evaluateList.size != totalRecord) {
                            refresh.setEnableLoadMore(true)
                        } else {
                            refresh.setEnableLoadMore(false)
                        }
                        evaluateAdapter?.notifyDataSetChanged()
                    } else {
                        if (isLoad) {
                            // Undoes the increment so that the next load-more asks for the same
                            // page again.
                            PageBean.DEF_NUM--
                        }
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String?) {
                    finishRefresh(refresh)
                    // A failed load-more also rolls the page back, while a failed refresh leaves
                    // it at 1.
                    if (isLoad) {
                        PageBean.DEF_NUM--
                    }
                    ToastUtils.showShort(t)
                }
            })
    }
}
