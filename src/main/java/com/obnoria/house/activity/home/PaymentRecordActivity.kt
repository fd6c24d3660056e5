/*
 * Shows the payment records as a paged list with pull-to-refresh and load-more. The first load and
 * every refresh request page 1 and replace the list. Each load-more raises the page counter and
 * appends the next page. The page counter is the static PageBean.DEF_NUM, not a field of this
 * activity, so any other code that writes it changes which page is requested here. Load-more stays
 * disabled until a response shows that the server total is larger than the number of rows loaded.
 */
package com.obnoria.house.activity.home

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.obnoria.house.R
import com.obnoria.house.bean.PropertyBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PageBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.MyBarUtils
import kotlinx.android.synthetic.main.activity_payment_record.*

/**
 * 缴费记录
 * */
class PaymentRecordActivity: BaseActivity(),IClickListener {
    // The adapter reads this list. A refresh clears it and a load-more appends to it.
    var recordList = ArrayList<PropertyBean>()
    var recordAdapter: BaseRecyclerAdapter<PropertyBean>? = null
    override fun layoutID(): Int = R.layout.activity_payment_record

    override fun initView() {
        MyBarUtils.setTitle(this,true,titleView)
        rvRecord.layoutManager = LinearLayoutManager(this)
        // Each row shows only the record's content text.
        recordAdapter = BaseRecyclerAdapter(recordList,R.layout.view_sys_msg_list,object: BaseRecyclerAdapter.OnBindViewListener<PropertyBean>{
            override fun onItemViewBinding(
                viewHolder: RecyclerView.ViewHolder,
                position: Int
            ) {
                val itemView = viewHolder.itemView
                val messageLin = itemView.findViewById<LinearLayout>(R.id.linContent)
                val messageName = itemView.findViewById<TextView>(R.id.tvContent)
                messageName.text = recordList[position].content
            }
        })
        rvRecord.adapter = recordAdapter
    }

    override fun initData() {
        // Load-more stays off until the first successful response has been checked in
        // propertyPayRecord.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener(object : OnRefreshListener{
            override fun onRefresh(refreshLayout: RefreshLayout) {
                propertyPayRecord(false)
            }
        })

        refresh.setOnLoadMoreListener(object :OnLoadMoreListener{
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                propertyPayRecord(true)
            }
        })


        // The first load requests page 1.
        propertyPayRecord(false)

        titleView.btnBack.setOnClickListener(this)
    }

    override fun onClickView(view: View?) {
        when (view?.id){
            R.id.btnBack ->{
                finish()
            }

        }
    }

    // When isLoad is true, the next page is appended. When it is false, the counter resets to page
    // 1 and the list is replaced. For example, after pages 1 and 2 have loaded, DEF_NUM is 2. A
    // load-more makes it 3, and if that request fails, onFailed puts it back to 2.
    private fun propertyPayRecord(isLoad:Boolean){
        if (isLoad){
            PageBean.DEF_NUM++
        }else{
            PageBean.DEF_NUM = 1
        }

        // The request asks for page DEF_NUM with a fixed page size of 20. Both values are sent as
        // strings.
        HttpRequest.send(IHttpManager.request().propertyPayRecord(PageBean.DEF_NUM.toString(), "20"),object : MyObservableSubscriber<ResultBean<BaseBean<PropertyBean>>>(this){
            override fun onSuccess(t: ResultBean<BaseBean<PropertyBean>>) = with(t){
                // The refresh or load animation is stopped before the payload is handled.
                finishRefresh(refresh)
                if (!isLoad){
                    recordList.clear()
                }
                // If data or its list is null, nothing is appended.
                recordList.addAll(t.data?.list?: arrayListOf())
                recordAdapter?.notifyDataSetChanged()
                //隐藏加载
                if (t.data?.total != null && t.data?.total == recordList.size){
                    // Load-more is turned off once the list size equals the server total. For
                    // example, with a total of 45, the third page brings the list to 45 rows and
                    // turns it off. A missing total, or one that does not match, leaves load-more
                    // on.
                    refresh.setEnableLoadMore(false)
                }else{
                    refresh.setEnableLoadMore(true)
                }
            }

            override fun onFailed(t: String) {
                // This undoes the page increment so that a retry asks for the same page again. A
                // failed refresh leaves the counter at 1.
                if (isLoad) PageBean.DEF_NUM--
                finishRefresh(refresh)
                ToastUtils.showShort(t)
            }
        })
    }
}
