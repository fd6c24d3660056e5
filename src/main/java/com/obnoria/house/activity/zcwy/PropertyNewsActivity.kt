/*
 * Shows a paged list of property news articles in a pull-to-refresh list, and opens a detail
 * screen when a row is tapped. initView sets up the list layout, and initData binds an adapter to
 * newsList, wires the refresh and load-more gestures, and requests the first page. getPropertyNews
 * asks for pages of 20 and either replaces or extends newsList. It then turns load-more on or off
 * by comparing the list size with the server's total. The current page number lives in the shared
 * PageBean.DEF_NUM field, not in this activity.
 */
package com.obnoria.house.activity.zcwy

import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.obnoria.house.R
import com.obnoria.house.bean.ArticleBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PageBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils
import kotlinx.android.synthetic.main.activity_property_news.*

class PropertyNewsActivity : BaseActivity(), IClickListener {


    private var newsAdapter: BaseRecyclerAdapter<ArticleBean>? = null
    // Backing list for the adapter, which reads it by index at bind time, so every change here
    // must be followed by notifyDataSetChanged.
    var newsList = ArrayList<ArticleBean>()
    override fun layoutID(): Int {
        return R.layout.activity_property_news
    }

    override fun initView() {
        MyBarUtils.setTitleFL(this, false, titleView)
        val layoutManager2 = LinearLayoutManager(this)
        rvMsg.layoutManager = layoutManager2
    }

    override fun initData() {
        // Each row is filled from newsList[i] when it is bound, so rows always reflect the list's
        // current contents.
        newsAdapter = BaseRecyclerAdapter(newsList, R.layout.view_property_new_list, object : BaseRecyclerAdapter.OnBindViewListener<ArticleBean> {
            override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, i: Int) {
                val ivNews = viewHolder.itemView.findViewById<RoundedImageView>(R.id.ivNews)
                val rlContent = viewHolder.itemView.findViewById<RelativeLayout>(R.id.rlContent)
                val tvTitle = viewHolder.itemView.findViewById<TextView>(R.id.tvTitle)
                val tvLlRead = viewHolder.itemView.findViewById<TextView>(R.id.tvLlRead)
                val tvNewTime = viewHolder.itemView.findViewById<TextView>(R.id.tvNewTime)

                ImageLoader.showImage(this@PropertyNewsActivity, newsList[i].img, R.drawable.bg_img_def, ivNews)
                tvTitle.text = newsList[i].title
                // A null browseNum is shown as "0" rather than as empty text.
                val format = String.format("%s", (newsList[i].browseNum ?: "0"))
                tvLlRead.text = format
                tvNewTime.text = AppUtils.splitTime(newsList[i].createTime)

                rlContent.setOnClickListener(object : IClickListener {
                    override fun onClickView(view: View?) {
                        // Passes the article id under the "id" extra to the detail screen.
                        startActivity(Intent(this@PropertyNewsActivity, PropertyNewsDetailActivity::class.java)
                                .putExtra("id", newsList[i].id))
                    }
                })
            }

        })
        rvMsg.adapter = newsAdapter
        // Load-more stays off until a response shows that more items remain.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener { getPropertyNews(false) }
        refresh.setOnLoadMoreListener { getPropertyNews(true) }

        // The first load counts as a refresh, so it resets to page 1.
        getPropertyNews(false)

        titleView.btnBack.setOnClickListener(this)
    }


    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnBack -> finish()
        }
    }

    private fun getPropertyNews(loadMore: Boolean) {
        // The page number is moved before the request is sent. A refresh resets it to 1, and a
        // load-more after page 1 requests page 2.
        if (loadMore)
            PageBean.DEF_NUM++
        else
            PageBean.DEF_NUM = 1

        HttpRequest.send(IHttpManager.request().getPropertyNews(PageBean.DEF_NUM.toString(), "20"), object : MyObservableSubscriber<ResultBean<BaseBean<ArticleBean>>>() {
            override fun onSuccess(t: ResultBean<BaseBean<ArticleBean>>) {
                // Stops the refresh or load animation whether or not the server reports success.
                finishRefresh(refresh)
                if (t.isSuccess) {
                    if (!loadMore) {
                        // Only a refresh discards old items, so a load-more appends to what is
                        // already shown.
                        newsList.clear()
                    }
                    t.data?.let { baseBean ->
                        baseBean.list?.let {
                            newsList.addAll(it)
                        }
                        // If total is 45, the list holds 40 items after two pages, which differs
                        // from 45, so load-more stays on. After the third page it holds 45 and
                        // load-more is turned off. A null total keeps it on.
                        if (baseBean.total == null || baseBean.total != newsList.size) refresh?.setEnableLoadMore(true) else refresh?.setEnableLoadMore(false)
                    }
                    newsAdapter?.notifyDataSetChanged()
                } else {
                    // Undoes the earlier increment so the next load-more asks for the same page
                    // again.
                    if (loadMore) PageBean.DEF_NUM--
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String?) {
                finishRefresh(refresh)
                // On a request failure the page number is rolled back in the same way, so a retry
                // requests the failed page.
                if (loadMore) PageBean.DEF_NUM--
                ToastUtils.showShort(t)
            }

        })
    }

}
