/*
 * Shows the news list for the area in MyApp.areaId, loading it from getAreaNews in pages of 20 and
 * sending a tapped item's content to WebActivity. initView builds the adapter over newsList.
 * initData connects the refresh layout's pull-to-refresh and load-more to getMsgList and starts
 * the first load. getMsgList keeps the page number in PageBean.DEF_NUM, a counter on PageBean
 * rather than on this activity. A non-loadMore call resets it to 1 before paging continues from
 * there.
 */
package com.obnoria.house.activity.msg

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.activity.WebActivity
import com.obnoria.house.bean.MsgBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PageBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.util.RegexUtils
import com.obnoria.module.utils.MyBarUtils
import kotlinx.android.synthetic.main.activity_village_news.*

/*****
 * 小区动态
 *
 */
class VillageNewsActivity : BaseActivity(), IClickListener {
    private var newsAdapter: BaseRecyclerAdapter<MsgBean>? = null
    // Backing list for the adapter. It is changed in place and then followed by
    // notifyDataSetChanged, so it must not be swapped for a new list.
    var newsList: ArrayList<MsgBean> = ArrayList()

    override fun layoutID(): Int {
        return R.layout.activity_village_news
    }

    override fun initView() {
        MyBarUtils.setTitleFL(this, false, titleView)
        rvNews.layoutManager = LinearLayoutManager(this)

        newsAdapter = BaseRecyclerAdapter(newsList, R.layout.view_news_list, object :
            BaseRecyclerAdapter.OnBindViewListener<MsgBean> {
            override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                val linContent: LinearLayout = viewHolder.itemView.findViewById(R.id.linContent)
                val tvContent: TextView = viewHolder.itemView.findViewById(R.id.tvContent)
                // The row shows content after RegexUtils.replaceHtml, while the click below sends
                // the unprocessed content to WebActivity.
                tvContent.text = RegexUtils.replaceHtml(newsList[position].content)

                linContent.setOnClickListener(object : IClickListener {
                    override fun onClickView(v: View?) {
                        // WebActivity receives type 1 and data, and position is the one captured
                        // when this row was bound.
                        startActivity(Intent(this@VillageNewsActivity, WebActivity::class.java).putExtras(Bundle().apply {
                            putInt("type", 1)
                            putString("data", newsList[position].content)
                        }))
                    }
                })
            }
        })

        rvNews.adapter = newsAdapter
    }

    override fun initData() {
        // Load more stays off until a response shows that total is different from the number of
        // rows loaded.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener {
            getMsgList(false)
        }
        refresh.setOnLoadMoreListener {
            getMsgList(true)
        }
        getMsgList(false)

        titleView.btnBack.setOnClickListener(this)
    }

    override fun onClickView(v: View?) {
        when (v?.id) {
            R.id.btnBack -> {
                finish()
            }
        }
    }

    /**
     * 消息
     */
    private fun getMsgList(loadMore: Boolean) {
        // Refresh restarts at page 1, and load more raises the counter before the request. Both
        // failure paths below undo that step, so the next attempt asks for the same page again.
        if (loadMore) {
            PageBean.DEF_NUM++
        } else {
            PageBean.DEF_NUM = 1
        }

        HttpRequest.send(
            IHttpManager.request().getAreaNews(MyApp.areaId ?: "", "1", PageBean.DEF_NUM.toString(), "20"),
            object : MyObservableSubscriber<ResultBean<BaseBean<MsgBean>>>() {
                override fun onSuccess(t: ResultBean<BaseBean<MsgBean>>) {
                    finishRefresh(refresh)
                    if (t.isSuccess) {
                        if (!loadMore) {
                            // The list is cleared only after a successful refresh, so a failed
                            // refresh leaves the old rows on screen.
                            newsList.clear()
                        }
                        t.data?.apply {
                            list?.apply {
                                newsList.addAll(this)
                            }

                            // With total 45 and pages of 20, sizes 20 and 40 keep load more on,
                            // and size 45 turns it off. Any total that never equals the size
                            // leaves it on.
                            if (total == newsList.size) {
                                refresh?.setEnableLoadMore(false)
                            } else {
                                refresh?.setEnableLoadMore(true)
                            }
                        }
                        newsAdapter?.notifyDataSetChanged()
                    } else {
                        if (loadMore) PageBean.DEF_NUM--
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String) {
                    finishRefresh(refresh)
                    if (loadMore) PageBean.DEF_NUM--
                    ToastUtils.showShort(t)
                }
            })
    }

}
