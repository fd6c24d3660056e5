/*
 * Shows a paged commodity list in a RecyclerView, with pull-to-refresh and load-more from
 * SmartRefreshLayout. onCreate reads the arguments set by newInstance, initView picks the mode and
 * builds the adapter, and initData wires the refresh listeners and sends the first request. Every
 * fetch goes through getCommodityList, which fills the reused param map, sends it, and merges the
 * result into commodityList, which CommodityItemBinder also reads. The page number lives in
 * PageBean.DEF_NUM, not in the fragment, so each request sets this shared counter before sending.
 */
package com.obnoria.house.fragment.search

import android.os.Bundle
import android.text.TextUtils
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.ToastUtils
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.activity.SearchDataActivity
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PageBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.fragment.BaseFragment
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import kotlinx.android.synthetic.main.fragment_commodity.*

class CommodityFragment : BaseFragment() {
    private var param1: Int = 0
    private var param2: String = ""
    private val ARG_PARAM1 = "index"
    private val ARG_PARAM2 = "name"

    // Query map reused across requests; its keys are overwritten on each call, and name is removed
    // when empty so an old search term is not sent again.
    private val param=HashMap<String,String>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getInt(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2) ?: ""
        }
    }

    override fun layoutID()= R.layout.fragment_commodity

    override fun initView() {
        rvCommodity.layoutManager=LinearLayoutManager(activity)

        // Index 1 turns off nested scrolling; any other index needs the host activity to be
        // SearchDataActivity, whose content replaces the name argument, and it adds areaId, or an
        // empty string when that is null.
        if(param1==1){
            rvCommodity.isNestedScrollingEnabled=false

        }else{
            param2=(activity as SearchDataActivity).content
            param["areaId"]= MyApp.areaId ?: ""
        }

        commodityAdapter=BaseRecyclerAdapter(commodityList,R.layout.view_search_commodity_list,CommodityItemBinder(this))
        rvCommodity.adapter = commodityAdapter



    }

    override fun initData() {
        // Load-more stays off until a response shows there are more items.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                getCommodityList(false)
            }
        })

        refresh.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {

                getCommodityList(true)
            }
        })
        getCommodityList(false)
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: Int, param2: String) =
            CommodityFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    private var commodityAdapter: BaseRecyclerAdapter<CommodityBean>? = null
    // Internal so CommodityItemBinder can read items by adapter position.
    internal var commodityList: ArrayList<CommodityBean> = ArrayList()
    // Replaces the search name and fetches again from page one, dropping the current items.
    fun reload(name: String){
        param2=name
        getCommodityList(false)
    }
    private fun getCommodityList(isLoad: Boolean) {
        // Load-more advances the shared page counter and refresh resets it to 1; a failed
        // load-more steps it back, so after page 3 a failed try at 4 leaves it at 3.
        if (isLoad) {
            PageBean.DEF_NUM=PageBean.DEF_NUM+1
        } else {
            PageBean.DEF_NUM=1
        }

        if (TextUtils.isEmpty(param2)) {
            param.remove("name")
        } else {
            param["name"]=param2
        }
        param["type"] = "1"
        param["pageNum"] = PageBean.DEF_NUM.toString()
        param["pageSize"] = "20"


        HttpRequest.send(
            IHttpManager.request().getCommodityList(param),
            object : MyObservableSubscriber<ResultBean<BaseBean<CommodityBean>>>() {
                override fun onSuccess(t: ResultBean<BaseBean<CommodityBean>>) {
                    // Ends the refresh or load animation before the result is handled.
                    finishRefresh(refresh)
                    if (t.isSuccess) {
                        if (!isLoad) {
                            commodityList.clear()
                        }
                        t.data?.let {
                            it.list?.let {list->
                                commodityList.addAll(list)

                            }
                            // A null total keeps load-more on; otherwise it stays on until the
                            // list size equals total, so a total of 45 gives 20, 40, then 45 items
                            // and turns it off after the third page.
                            if (it.total == null || it.total != commodityList.size) {
                                refresh?.setEnableLoadMore(true)
                            } else {
                                refresh?.setEnableLoadMore(false)
                            }

                        }

                        commodityAdapter?.notifyDataSetChanged()

                    } else {
                        if (isLoad) PageBean.DEF_NUM=PageBean.DEF_NUM-1
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String?) {
                    finishRefresh(refresh)
                    if (isLoad) PageBean.DEF_NUM=PageBean.DEF_NUM-1
                    ToastUtils.showShort(t)
                }
            })
    }
}
