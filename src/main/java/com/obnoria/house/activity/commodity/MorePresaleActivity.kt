/*
 * Shows a paged list of presale commodities for the current area, with pull-to-refresh and
 * load-more. initView sets up the title bar and a vertical list. initData wires the adapter, the
 * refresh listeners and the first fetch. getCommodityList fills a shared parameter map, sends the
 * request, then either replaces or appends to commodityList and turns load-more on or off.
 * MorePresaleItemBinder reads commodityList directly by position, so the list must only change
 * right before notifyDataSetChanged.
 */
package com.obnoria.house.activity.commodity

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.MyBarUtils
import kotlinx.android.synthetic.main.activity_more_presale.*

class MorePresaleActivity: BaseActivity(),IClickListener {

    // Created in initData; the nullable type lets the response callback call it only if it exists.
    private var commodityAdapter:BaseRecyclerAdapter<CommodityBean>?=null
    override fun layoutID(): Int {
        return R.layout.activity_more_presale
    }

    override fun initView() {
        MyBarUtils.setTitle(this,true,titleView)

        rvCommodity.layoutManager = LinearLayoutManager(this)
    }

    override fun initData() {
        // The adapter and the binder share commodityList, and the binder indexes it by row
        // position.
        commodityAdapter = BaseRecyclerAdapter(commodityList,R.layout.view_presale_commodity_list,MorePresaleItemBinder(this))
        rvCommodity.adapter = commodityAdapter

        // Load-more stays off until a response shows that the server has more items than are
        // loaded.
        refresh.setEnableLoadMore(false)

        refresh.setOnRefreshListener {
            getCommodityList(false)
        }

        refresh.setOnLoadMoreListener {
            getCommodityList(true)
        }

        // The first fetch runs as a refresh, so it requests page 1.
        getCommodityList(false)

        titleView.btnBack.setOnClickListener(this)
    }

    override fun onClickView(v: View?) {
        when(v?.id){
            R.id.btnBack->finish()

        }
    }

    // Public so the item binder can read rows; a refresh empties it and load-more appends to it.
    var commodityList = ArrayList<CommodityBean>()
    // Reused across requests; each call overwrites every key before sending.
    private val param = HashMap<String,String>()
    private var pageNum = 1
    private fun getCommodityList(isLoad:Boolean){
        if (isLoad){
            // The page counter belongs to this screen: loading more advances it, and a refresh
            // resets it to page 1.
            pageNum +=1
        }else{
            pageNum = 1
        }

        // A missing area id is sent as an empty string.
        param["areaId"] = MyApp.areaId ?:""
        param["saleType"] = "2"
        param["pageNum"] = pageNum.toString()
        param["pageSize"] = "20"

        HttpRequest.send(IHttpManager.request().getCommodityList(param),object :MyObservableSubscriber<ResultBean<BaseBean<CommodityBean>>>(){
            override fun onSuccess(t: ResultBean<BaseBean<CommodityBean>>) {
                // Stops the refresh or load indicator before checking the result, so it also stops
                // on a server-side error.
                finishRefresh(refresh)
                if (t.isSuccess) {
                    if (!isLoad){
                        // Cleared only after a successful refresh, so a failed refresh keeps the
                        // old rows.
                        commodityList.clear()
                    }
                    t.data?.let {
                        it.list?.let {list->
                            commodityList.addAll(list)
                        }
                        // keep loading more until the list holds the reported total
                        if (it.total != commodityList.size){
                            // For example, with a total of 45 and pages of 20, sizes 20 and 40
                            // keep load-more on, and page 3 brings the size to 45 and turns it
                            // off.
                            refresh?.setEnableLoadMore(true)
                        }else{
                            refresh?.setEnableLoadMore(false)
                        }
                    }
                    commodityAdapter?.notifyDataSetChanged()
                }else{
                    // Undoes the page advance; if page 3 fails, pageNum drops back to 2, so the
                    // next load-more asks for page 3 again.
                    if (isLoad) pageNum -= 1
                    ToastUtils.showShort(t.msg)
                }

            }

            override fun onFailed(t: String) {
                finishRefresh(refresh)
                if (isLoad) pageNum -= 1
                ToastUtils.showShort(t)
            }

        })


    }

}
