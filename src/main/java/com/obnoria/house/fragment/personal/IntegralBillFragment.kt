/*
 * Shows a paged list of bill entries fetched over HTTP, with pull-to-refresh reloading page one
 * and load-more adding the next page. billList is the one list that both the adapter and the
 * network callback use, so each response changes it and then calls notifyDataSetChanged. pageNum
 * tracks the last requested page and is set back when a load-more fails. param1 comes from the
 * fragment arguments and is sent with each request.
 */
package com.obnoria.house.fragment.personal

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.R
import com.obnoria.house.bean.IntegralBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.fragment.BaseFragment
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import kotlinx.android.synthetic.main.fragment_integral_bill.*

class IntegralBillFragment : BaseFragment() {

    private val ARG_PARAM1 = "param1"
    private var param1: Int = 0

    private var billAdapter: BaseRecyclerAdapter<IntegralBean>? = null
    private var billList = arrayListOf<IntegralBean>()
    private var pageNum = 1

    companion object {
        /**
         * The key read inside apply is the new instance's ARG_PARAM1, which matches the key that
         * onCreate reads back.
         */
        @JvmStatic
        fun newInstance(param1: Int) = IntegralBillFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_PARAM1, param1)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the fragment has no arguments, param1 stays 0 and 0 is sent as the first request
        // parameter.
        arguments?.let {
            param1 = it.getInt(ARG_PARAM1)
        }
    }

    override fun initView() {
        rvBill.layoutManager = LinearLayoutManager(activity)
        billAdapter =
            BaseRecyclerAdapter(
                billList,
                R.layout.view_integral_bill_list,
                object : BaseRecyclerAdapter.OnBindViewListener<IntegralBean> {
                    // Rows are read from billList by position, which works because the adapter was
                    // built on this same list.
                    override fun onItemViewBinding(holder: RecyclerView.ViewHolder, position: Int) {
                        val tvTitle = holder.itemView.findViewById<TextView>(R.id.tvTitleName)
                        val tvTotal = holder.itemView.findViewById<TextView>(R.id.tvTotalIntegral)
                        tvTotal.visibility = View.GONE
                        val item = billList[position]
                        if (param1 == 1) {
                            tvTitle.text = item.remarks
                        } else {
                            tvTitle.text = item.remarks
                        }

                    }
                })
        rvBill.adapter = billAdapter
    }

    override fun initData() {
        // Load-more stays off until a response shows there are more rows than the ones loaded.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener {
            getBillList(false)
        }
        refresh.setOnLoadMoreListener {
            getBillList(true)
        }

        getBillList(false)
    }


    // isLoad true asks for the next page and appends to the list; false resets to page 1 and
    // replaces the list.
    private fun getBillList(isLoad: Boolean) {
        if (isLoad) {
            // The page counter is held by this fragment, not shared across the process.
            ++pageNum
        } else {
            pageNum = 1
        }
        HttpRequest.send(IHttpManager.request()
            .integralBillList(param1.toString(), pageNum.toString(), "20"),
            object : MyObservableSubscriber<ResultBean<BaseBean<IntegralBean>>>() {
                override fun onSuccess(t: ResultBean<BaseBean<IntegralBean>>) {
                    finishRefresh(refresh)
                    if (t.isSuccess) {
                        if (!isLoad) {
                            // The list is cleared only after a successful refresh, so a failed
                            // refresh keeps the rows already shown.
                            billList.clear()
                        }
                        t.data?.run {
                            this.list?.run {
                                billList.addAll(this)
                            }
                            // With 20 rows per page and total 45, pages 1 to 3 give 20+20+5=45, so
                            // load-more turns off; if data is null, the load-more setting stays as
                            // it was.
                            if (this.total == billList.size) {
                                refresh?.setEnableLoadMore(false)
                            } else {
                                refresh?.setEnableLoadMore(true)
                            }
                        }

                        billAdapter?.notifyDataSetChanged()

                    } else {
                        // Undoes the increment so the next load-more asks for the same page again.
                        if (isLoad) pageNum--
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String?) {
                    finishRefresh(refresh)
                    if (isLoad) pageNum--
                    ToastUtils.showShort(t)
                }
            })
    }

    override fun layoutID(): Int = R.layout.fragment_integral_bill


}
