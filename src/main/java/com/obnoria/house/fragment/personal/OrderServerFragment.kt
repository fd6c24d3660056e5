/*
 * Shows one tab of the user's service orders as a paged, pull-to-refresh list, and lets the user
 * pay for, cancel, review or open each order. The `index` argument from `newInstance` picks the
 * state filter sent to the server and decides whether status labels and action buttons are shown.
 * `getOrderList` fills the shared `orderList`, which the outer adapter reads by position. Each
 * order row builds a nested adapter for its commodity lines. Paying goes through `PopupPay`, then
 * `orderPay`, then the chosen SDK; a success posts an `ActionBean(202)` event that makes every
 * registered instance reload.
 */
package com.obnoria.house.fragment.personal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.obnoria.house.R
import com.obnoria.house.activity.order.EvaluateActivity
import com.obnoria.house.activity.order.OrderDetailActivity
import com.obnoria.house.bean.ActionBean
import com.obnoria.house.bean.OrderBean
import com.obnoria.house.bean.OrderDataBean
import com.obnoria.house.bean.SpecBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.popup.PopupPay
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PayBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.fragment.BaseFragment
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.GsonUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.PayUtils

import java.math.BigDecimal
import java.math.RoundingMode

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A simple [Fragment] subclass.
 * Use the [OrderServerFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class OrderServerFragment : BaseFragment() {
    /**
     * Tab index read from the arguments in `onCreate`; it chooses the `states` filter in
     * `getOrderList` and the status labels in the row binding.
     */
    private var index = 0
    private var orderAdapter: BaseRecyclerAdapter<OrderBean>? = null
    /**
     * Payment channel chooser created in `initData`; its `data` field carries the id of the order
     * being paid from the button click to the channel callback.
     */
    private var popupPay: PopupPay? = null
    private val ARG_PARAM1 = "param1"
    /**
     * Backing list shared by reference with `orderAdapter`, so it is mutated in place and never
     * reassigned.
     */
    private var orderList = ArrayList<OrderBean>()
    /**
     * Query map reused across requests; keys are overwritten or removed on each call rather than
     * rebuilt.
     */
    private var param = HashMap<String, String>()
    /**
     * One-based page number, kept per fragment so each tab pages independently.
     */
    private var pageNum = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Without arguments `index` stays 0, which means the unfiltered tab.
            index = it.getInt(ARG_PARAM1)
        }
    }

    override fun layoutID(): Int {
        return R.layout.fragment_order_list
    }

    override fun initView() {
        val rvOrder = requireView().findViewById(R.id.rvOrder) as RecyclerView
        rvOrder.setLayoutManager(LinearLayoutManager(activity))
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // Binds one order row: header texts, action buttons chosen by `state`, the nested
        // commodity list, and the click handlers.
        orderAdapter = BaseRecyclerAdapter<OrderBean>(orderList, R.layout.view_order_list, object : BaseRecyclerAdapter.OnBindViewListener<OrderBean> {
            override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                val linContent = viewHolder.itemView.findViewById(R.id.linContent) as LinearLayout
                val rvOrderData = viewHolder.itemView.findViewById(R.id.rvOrderData) as RecyclerView
                val tvStatus = viewHolder.itemView.findViewById(R.id.tvStatus) as TextView
                val tvLeft = viewHolder.itemView.findViewById(R.id.tvCancel) as TextView
                val tvRight = viewHolder.itemView.findViewById(R.id.tvBuy) as TextView
                val tvShopName = viewHolder.itemView.findViewById(R.id.tvSellerName) as TextView
                val tvDeliveryFee = viewHolder.itemView.findViewById(R.id.tvDeliveryFee) as TextView
                val tvTotalCommodityNum = viewHolder.itemView.findViewById(R.id.tvTotalCommodityNum) as TextView
                val tvPayMoney = viewHolder.itemView.findViewById(R.id.tvTotalPrice) as TextView
                rvOrderData.setLayoutManager(LinearLayoutManager(activity))
                tvShopName.text = orderList[position].shopName

                // Rounds up to cents, e.g. 5.001 becomes 5.01; `compareTo(...) == 1` is true only
                // for a positive fee, so a null or zero fee takes the second label.
                val distributionMoney = orderList[position].distributionMoney?.setScale(2, RoundingMode.UP)
                if (distributionMoney?.compareTo(BigDecimal(0)) == 1)
                    tvDeliveryFee.text = String.format("配送费：¥%s", distributionMoney)
                else
                    tvDeliveryFee.text = String.format("配送费：%s", "已满减")

                var commodityNum = 0
                // Counts child lines, not the sum of their quantities: two lines of x3 each show
                // 2.
                orderList[position].indentSonList?.let { commodityNum = it.size }
                tvTotalCommodityNum.text = String.format("共%s件商品", commodityNum)
                val payMoney = String.format("¥%s", orderList[position].payMoney?.setScale(2, RoundingMode.UP))
                AppUtils.setTextFont(tvPayMoney, payMoney, 0, 1)

                // Both buttons are hidden first because view holders are recycled, and each state
                // then shows only the buttons it needs.
                tvLeft.visibility = View.GONE
                tvRight.visibility = View.GONE
                // States are labelled only when `index` is below 5.
                if (index < 5) {
                    // State 1 shows cancel plus pay, 2 shows only cancel, 4 shows the review
                    // button; 3, 8 and 9 show a label with no buttons, and unknown states clear
                    // the label.
                    when (orderList[position].state) {
                        1 -> {
                            tvStatus.text = "待付款"
                            tvLeft.visibility = View.VISIBLE
                            tvRight.visibility = View.VISIBLE
                            tvRight.text = "去支付"
                        }
                        2 -> {
                            tvStatus.text = "待服务"
                            tvLeft.visibility = View.VISIBLE
                        }
                        3 -> {
                            tvStatus.text = "服务中"
                        }
                        4 -> {
                            tvStatus.text = "待评价"
                            tvRight.visibility = View.VISIBLE
                            tvRight.text = "去评价"
                        }
                        9 -> {
                            tvStatus.text = "已取消"
                        }
                        8 -> {
                            tvStatus.text = "已评价"
                        }
                        else -> {
                            tvStatus.text = ""
                        }
                    }
                }


                // A null child list becomes an empty list so the nested adapter always has a list
                // to bind.
                val dataList = if (orderList[position].indentSonList.isNullOrEmpty()) ArrayList() else orderList[position].indentSonList!!
                // A new nested adapter is built on every bind of the order row.
                val dataAdapter = BaseNotEmptyRecyclerAdapter<OrderDataBean>(dataList, R.layout.view_order_commodity_list, object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<OrderDataBean> {
                    override fun onItemViewBinding(viewHolder2: BaseNotEmptyRecyclerAdapter<OrderDataBean>.ViewHolder, position2: Int) {
                        val imgCommodityCover = viewHolder2.itemView.findViewById(R.id.imgCommodityCover) as RoundedImageView
                        val linCommodity = viewHolder2.itemView.findViewById(R.id.linCommodity) as LinearLayout
                        val tvCommodityName = viewHolder2.itemView.findViewById(R.id.tvCommodityName) as TextView
                        val tvNorms = viewHolder2.itemView.findViewById(R.id.tvSpecName) as TextView
                        val tvCommodityPrice = viewHolder2.itemView.findViewById(R.id.tvCommodityPrice) as TextView
                        val tvCommodityNum = viewHolder2.itemView.findViewById(R.id.tvCommodityNum) as TextView

                        val indentSonBean = dataList[position2]
                        // Only the first image from the split `goodsImg` string is shown.
                        ImageLoader.showImage(activity!!,
                                AppUtils.splitImgs(indentSonBean.goodsImg)[0],
                                R.drawable.bg_img_def,
                                imgCommodityCover)
                        tvCommodityName.text = indentSonBean.goodsName
                        // Spec values are joined with a space after each, e.g. two specs give "Red
                        // L ".
                        var norms = ""
                        if (!TextUtils.isEmpty(indentSonBean.norms)) {
                            val listD = GsonUtils.GsonToList(indentSonBean.norms, SpecBean::class.java)
                            listD?.let { specDataBean ->
                                specDataBean.forEach {
                                    norms += it.value + " "
                                }
                            }
                            tvNorms.text = norms
                        } else {
                            tvNorms.text = ""
                        }
                        val goodsPrice = String.format("¥%s", indentSonBean.price?.setScale(2, RoundingMode.UP))
                        AppUtils.setTextFont(tvCommodityPrice, goodsPrice, 0, 1)
                        // `%d` formats the quantity as an integer, e.g. 3 becomes "x3".
                        val number = String.format("x%d", indentSonBean.number)
                        tvCommodityNum.text = number

                        // Opens the detail of the enclosing order, not of the commodity row
                        linCommodity.setOnClickListener(object : IClickListener {
                            override fun onClickView(v: View?) {
                                startActivity(Intent(activity, OrderDetailActivity::class.java).putExtra("orderId", orderList[position].id))
                            }
                        })
                    }
                })
                rvOrderData.adapter = dataAdapter
                rvOrderData.isFocusable = false

                // The action is chosen from the button's current text. The review text opens
                // `EvaluateActivity` with request code 2. Any other text stores the order id in
                // the popup and shows it, but only if the popup exists and is not already showing.
                tvRight.setOnClickListener(object : IClickListener {
                    override fun onClickView(v: View?) {
                        if (tvRight.text.toString() == "去评价") {
                            val bundle = Bundle()
                            bundle.putSerializable("order", orderList[position])
                            startActivityForResult(Intent(activity, EvaluateActivity::class.java).putExtras(bundle), 2)
                        } else if (popupPay != null && !popupPay!!.isShowing) {
                            popupPay!!.data = orderList[position].id
                            popupPay!!.showPopupWindow()
                        }
                    }
                })

                tvLeft.setOnClickListener(object : IClickListener {
                    override fun onClickView(v: View?) {
                        // Only a callback value of 1 confirms the cancel; a null order id is sent
                        // as an empty string.
                        CustomDialog.showAlert(activity!!, "确定要取消这个订单吗?", 2, object : OnCallback<Int> {
                            override fun callback(t: Int?) {
                                if (t != null && t == 1)
                                    orderCancel(orderList[position].id ?: "")
                            }
                        })
                    }
                })

                linContent.setOnClickListener(object : IClickListener {
                    override fun onClickView(v: View?) {
                        // Request code 1; `onActivityResult` reloads on `RESULT_OK` no matter
                        // which request returned.
                        startActivityForResult(Intent(activity, OrderDetailActivity::class.java).putExtra("orderId", orderList[position].id), 1)
                    }
                })
            }
        })

        rvOrder.adapter = orderAdapter

    }


    override fun initData() {

        // The popup height is 40% of the screen, e.g. 2000 px gives 800.
        popupPay = PopupPay(activity!!, 0, (ScreenUtils.getScreenHeight() * 0.4).toInt())
        popupPay?.setOnCallback(object : OnCallback<String> {
            override fun callback(t: String?) {
                // `t` is the chosen payment channel; an empty choice sends nothing, and the order
                // id comes from the value stored at click time.
                if (!TextUtils.isEmpty(t))
                    orderPay(popupPay?.data ?: "", t ?: "")
            }
        })

        // Load-more starts disabled and is turned on by the first response if more rows remain.
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh).setEnableLoadMore(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                getOrderList(false)
            }
        })
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh).setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(it: RefreshLayout) {
                getOrderList(true)
            }
        })

        getOrderList(false)
    }

    fun reload() {
        getOrderList(false)
    }

    /**
     * With `isLoad` true it fetches the next page and appends; otherwise it resets to page 1 and
     * replaces the list.
     */
    fun getOrderList(isLoad: Boolean) {
        if (isLoad)
            // The page counter belongs to this fragment, so each tab keeps its own page.
            // Load-more increments it, and any refresh resets it to 1.
            pageNum++
        else
            pageNum = 1

        // Tab 0 sends no state filter, tab 4 asks for both states 4 and 8, and any other tab sends
        // its own index, e.g. tab 2 sends "2".
        when(index) {
            // The key is removed, not blanked, so a filter left from an earlier request cannot
            // leak into this one.
            0 -> param.remove("states")
            4 -> param["states"] = "4,8"
            else -> param["states"] = index.toString()
        }

        param["type"] = "service"
        param["pageNum"] = pageNum.toString()
        param["pageSize"] = "20"
        HttpRequest.send(IHttpManager.request().getOrderList(param),
                object : MyObservableSubscriber<ResultBean<BaseBean<OrderBean>>>() {
                    override fun onSuccess(data: ResultBean<BaseBean<OrderBean>>) {
                        finishRefresh(view?.findViewById(R.id.refresh))
                        if (data.isSuccess) {
                            // The list is cleared only after a successful response, so a failed
                            // refresh keeps the old rows.
                            if (!isLoad) orderList.clear()
                            data.data?.let { base ->
                                base.list?.let { orderList.addAll(it) }
                                // Load-more stays on while the total is unknown or differs from
                                // the loaded count. With a total of 45, it stays on after 20 rows
                                // and turns off at 45.
                                if (base.total == null || base.total != orderList.size)
                                    view?.findViewById<SmartRefreshLayout>(R.id.refresh)?.setEnableLoadMore(true)
                                else
                                    view?.findViewById<SmartRefreshLayout>(R.id.refresh)?.setEnableLoadMore(false)


                            }
                            orderAdapter?.notifyDataSetChanged()
                        } else {
                            // The page increment is undone so the next load-more asks for the same
                            // page again.
                            if (isLoad) pageNum--
                            ToastUtils.showShort(data.msg)
                        }
                    }

                    override fun onFailed(msg: String?) {
                        if (isLoad) pageNum--
                        finishRefresh(view?.findViewById(R.id.refresh))
                        ToastUtils.showShort(msg)
                    }
                }
        )
    }

    fun orderCancel(id: String) {
        HttpRequest.send(IHttpManager.request().orderCancel(id),
                object : MyObservableSubscriber<ResultBean<String>>(activity) {
                    override fun onSuccess(data: ResultBean<String>) {
                        finishRefresh(view?.findViewById(R.id.refresh))
                        if (data.isSuccess) {
                            // After a cancel the list reloads from page 1 so the order shows its
                            // new state.
                            getOrderList(false)
                        } else {
                            ToastUtils.showShort(data.msg)
                        }
                    }

                    override fun onFailed(msg: String?) {
                        ToastUtils.showShort(msg)
                    }
                }
        )
    }

    /**
     * `pay` equal to "alipay" uses the Alipay SDK; any other value is passed on as WeChat
     * parameters.
     */
    private fun orderPay(id: String, pay: String) {
        if (TextUtils.isEmpty(id)) {
            ToastUtils.showShort("订单不存在")
            return
        }
        HttpRequest.send(IHttpManager.request().orderPay(id, pay),
                object : MyObservableSubscriber<ResultBean<BaseBean<PayBean>>>(activity) {
                    override fun onSuccess(data: ResultBean<BaseBean<PayBean>>) {
                        if (data.isSuccess) {
                            if (pay == "alipay") {
                                data.data?.payParams?.let {
                                    PayUtils.toAliPay(activity!!, it.payParamsAlipay ?: "", object : OnCallback<String> {
                                        override fun callback(t: String?) {
                                            if (t != null) {
                                                // Success is detected by the SDK result string
                                                // containing "9000". The posted event 202 reaches
                                                // `onMessageEvent` in every registered instance, so
                                                // all tabs reload.
                                                if (t.contains("9000")) {
                                                    ToastUtils.showShort("支付成功")
                                                    EventBus.getDefault().post(ActionBean(202))
                                                }
                                            }
                                        }
                                    })
                                }
                            } else {
                                // No result is handled here for WeChat, so a list refresh depends
                                // on some other code posting event 202.
                                data.data?.payParams?.let { PayUtils.wechatPay(it) }
                            }
                        } else {
                            ToastUtils.showShort(data.msg)
                        }
                    }

                    override fun onFailed(msg: String?) {
                        ToastUtils.showShort(msg)
                    }
                }
        )
    }

    override fun onDetach() {
        super.onDetach()
        // Pairs with the registration in `initView`.
        EventBus.getDefault().unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK)
            getOrderList(false)
    }


    /**
     * Delivered on the main thread because the handler touches the list and views; only type 202
     * is acted on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(action: ActionBean) {
        when (action.type) {
            202 -> {
                reload()
            }
        }
    }

    /**
     * Stores the tab index in the arguments so it can be read back in `onCreate`.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: Int) =
                OrderServerFragment().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_PARAM1, param1)
                    }
                }
    }
}
