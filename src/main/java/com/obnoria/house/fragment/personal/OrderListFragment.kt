/*
 * Shows a paged, pull-to-refresh list of shop orders, filtered by a tab index taken from the
 * fragment arguments, with actions on each order. getOrderList builds the query from index and
 * pageNum, and its callback replaces or extends orderList before notifying the adapter. initData,
 * onResume, refresh and load-more, a successful cancel, RESULT_OK activity results and EventBus
 * type-202 events all lead back to it. Each order row binds a nested list of its items, uses the
 * order state to pick the status text and which of the cancel and buy buttons show, and wires taps
 * to the detail screen, evaluation, a cancel dialog or the payment popup. The popup's chosen pay
 * type goes to orderPay, which hands the server's parameters to Alipay or WeChat payment.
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
import kotlinx.android.synthetic.main.fragment_order_list.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OrderListFragment : BaseFragment() {
    /**
     * Key under which newInstance stores the tab index and onCreate reads it back; the companion
     * reaches it through the new instance inside apply.
     */
    private val ARG_PARAM1 = "param1"
    /**
     * Tab index that picks the states getOrderList requests; it stays 0 when no arguments were
     * set, and values of 4 or more also turn on the refund-state rewrite.
     */
    private var index = 0
    /**
     * Backing list shared with orderAdapter and with every row's click listeners; it is cleared or
     * appended to in place, so the adapter keeps the same reference.
     */
    private var orderList: ArrayList<OrderBean> = ArrayList()
    /**
     * Query map reused across requests; each getOrderList call overwrites all four of its keys.
     */
    private var param: HashMap<String, String> = HashMap()
    private var orderAdapter: BaseRecyclerAdapter<OrderBean>? = null
    /**
     * One-based page to request; reset to 1 on refresh, raised on load-more and lowered again when
     * a load-more fails.
     */
    private var pageNum = 1

    override fun layoutID(): Int {
        return R.layout.fragment_order_list
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { index = it.getInt(ARG_PARAM1) }
    }

    override fun initView() {
        rvOrder.layoutManager = LinearLayoutManager(activity)

        // EventBus throws if the same subscriber registers twice, so it registers only when not
        // yet registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        orderAdapter = BaseRecyclerAdapter(
            orderList,
            R.layout.view_order_list,
            object : BaseRecyclerAdapter.OnBindViewListener<OrderBean> {
                // Runs for each bound row and sets all texts, visibilities, the nested adapter and
                // the listeners again, because a recycled view still holds the values of the order
                // it showed before.
                override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    val linContent = viewHolder.itemView.findViewById<LinearLayout>(R.id.linContent)
                    val rvOrderData = viewHolder.itemView.findViewById<RecyclerView>(R.id.rvOrderData)
                    val tvStatus = viewHolder.itemView.findViewById<TextView>(R.id.tvStatus)
                    val tvCancel = viewHolder.itemView.findViewById<TextView>(R.id.tvCancel)
                    val tvBuy = viewHolder.itemView.findViewById<TextView>(R.id.tvBuy)
                    val tvSellerName = viewHolder.itemView.findViewById<TextView>(R.id.tvSellerName)
                    val tvDeliveryFee = viewHolder.itemView.findViewById<TextView>(R.id.tvDeliveryFee)
                    val tvTotalCommodityNum = viewHolder.itemView.findViewById<TextView>(R.id.tvTotalCommodityNum)
                    val tvTotalPrice = viewHolder.itemView.findViewById<TextView>(R.id.tvTotalPrice)

                    rvOrderData.layoutManager = LinearLayoutManager(activity)
                    tvSellerName.text = orderList[position].shopName

                    // delivery fee, or a note that it was waived
                    val sendAmount = orderList[position].distributionMoney?.setScale(2, RoundingMode.UP)
                    if (sendAmount != null && sendAmount > BigDecimal(0)) {
                        tvDeliveryFee.text = String.format("配送费：¥%s", sendAmount)
                    } else {
                        tvDeliveryFee.text = String.format("配送费：%s", "已满减")
                    }
                    // Counts item lines, not summed quantities: two lines of x3 and x1 give 2.
                    val totalNum =
                        orderList[position].indentSonList?.size ?: 0
                    tvTotalCommodityNum.text = String.format("共%s件商品", totalNum)
                    // Rounded up the same way as the fee, e.g. 12.001 shows as ¥12.01.
                    val amount = String.format("¥%s", orderList[position].payMoney?.setScale(2, RoundingMode.UP))
                    AppUtils.setTextFont(tvTotalPrice, amount, 0, 1)

                    // Both buttons are hidden first, so only the states below that need them turn
                    // them back on.
                    tvCancel.visibility = View.GONE
                    tvBuy.visibility = View.GONE

                    // A null or empty item list becomes a new empty list, so the nested adapter
                    // always gets a non-null list.
                    val list: ArrayList<OrderDataBean> = if (!orderList[position].indentSonList.isNullOrEmpty()) orderList[position].indentSonList!! else ArrayList()

                    // State 1 shows cancel and the pay label on tvBuy, state 2 only cancel, state
                    // 4 only tvBuy with the evaluate label; other states show neither button, and
                    // unknown states leave the status blank.
                    when (orderList[position].state) {
                        1 -> {
                            tvStatus.text = "待付款"
                            tvCancel.visibility = View.VISIBLE
                            tvBuy.visibility = View.VISIBLE
                            tvBuy.text = "去支付"
                        }
                        2 -> {
                            tvStatus.text = "待配送"
                            tvCancel.visibility = View.VISIBLE
                        }
                        3 -> {
                            tvStatus.text = "配送中"
                        }
                        4 -> {
                            tvStatus.text = "待评价"
                            tvBuy.visibility = View.VISIBLE
                            tvBuy.text = "去评价"
                        }
                        5 -> {
                            tvStatus.text = "退款"
                        }
                        6 -> tvStatus.text = "退款成功"
                        7 -> tvStatus.text = "退款失败"
                        8 -> tvStatus.text = "已评价"
                        9 -> tvStatus.text = "已取消"
                        else -> tvStatus.text = ""
                    }

                    // A new nested adapter is built on every bind from this order's items; its
                    // listeners read the outer position, so taps act on the enclosing order.
                    rvOrderData.adapter = BaseNotEmptyRecyclerAdapter(
                        list,
                        R.layout.view_order_commodity_list,
                        object :
                            BaseNotEmptyRecyclerAdapter.OnBindViewListener<OrderDataBean> {
                            override fun onItemViewBinding(
                                viewHolder2: BaseNotEmptyRecyclerAdapter<OrderDataBean>.ViewHolder,
                                position2: Int
                            ) {
                                val imgCommodityCover =
                                    viewHolder2.itemView.findViewById<RoundedImageView>(R.id.imgCommodityCover)
                                val linCommodity =
                                    viewHolder2.itemView.findViewById<LinearLayout>(R.id.linCommodity)
                                val tvCommodityName =
                                    viewHolder2.itemView.findViewById<TextView>(R.id.tvCommodityName)
                                val tvSpecName =
                                    viewHolder2.itemView.findViewById<TextView>(R.id.tvSpecName)
                                val tvCommodityPrice =
                                    viewHolder2.itemView.findViewById<TextView>(R.id.tvCommodityPrice)
                                val tvCommodityNum =
                                    viewHolder2.itemView.findViewById<TextView>(R.id.tvCommodityNum)

                                val data = list[position2]
                                // The first entry that AppUtils.splitImgs returns for goodsImg is
                                // the cover, with bg_img_def passed as the default image.
                                ImageLoader.showImage(activity!!,AppUtils.splitImgs(data.goodsImg)[0],R.drawable.bg_img_def, imgCommodityCover)
                                tvCommodityName.text = data.goodsName
                                // spec values joined by spaces
                                var norms = ""
                                if (!TextUtils.isEmpty(data.norms)) {
                                    val specBeans = GsonUtils.GsonToList(data.norms, SpecBean::class.java)
                                    specBeans?.forEach {
                                        norms = norms + it.value + " "
                                    }
                                    tvSpecName.text = norms
                                } else {
                                    tvSpecName.text = ""
                                }
                                val price = String.format("¥%s", data.price?.setScale(2, RoundingMode.UP))
                                AppUtils.setTextFont(tvCommodityPrice, price, 0, 1)
                                tvCommodityNum.text = String.format("x%d", data.number)
                                // opens the detail of the enclosing order
                                linCommodity.setOnClickListener(object : IClickListener {
                                    override fun onClickView(view: View?) {
                                        // Opens OrderDetailActivity with the enclosing order's id;
                                        // it starts without a request code, so returning does not
                                        // go through onActivityResult, and the list reloads only
                                        // through onResume.
                                        when {
                                            index >= 4 -> {
                                                startActivity(
                                                    Intent(
                                                        activity,
                                                        OrderDetailActivity::class.java
                                                    ).putExtra(
                                                        "orderId",
                                                        orderList[position].id
                                                    )
                                                )
                                            }
                                            else -> {
                                                startActivity(
                                                    Intent(
                                                        activity,
                                                        OrderDetailActivity::class.java
                                                    ).putExtra(
                                                        "orderId",
                                                        orderList[position].id
                                                    )
                                                )
                                            }
                                        }
                                    }
                                })
                            }
                        })
                    rvOrderData.isFocusable = false

                    // evaluate the order, otherwise open the payment popup
                    tvBuy.setOnClickListener(object : IClickListener {
                        // The branch follows the button text set by state 1 or 4 above. The
                        // evaluate label sends the serialized order to EvaluateActivity with
                        // request code 2. Otherwise the popup opens only if it exists and is not
                        // already showing, and data is set to the order id so the popup callback
                        // can pass it to orderPay.
                        override fun onClickView(view: View?) {
                            if (tvBuy.text.toString() == "去评价") {
                                val bundle = Bundle()
                                bundle.putSerializable("order", orderList[position])
                                startActivityForResult(
                                    Intent(activity, EvaluateActivity::class.java).putExtras(
                                        bundle
                                    ), 2
                                )
                            } else if (popupPay != null && !popupPay!!.isShowing) {
                                popupPay!!.data = orderList[position].id
                                popupPay!!.showPopupWindow()
                            }
                        }
                    })
                    tvCancel.setOnClickListener(object : IClickListener {
                        override fun onClickView(view: View?) {
                            // Cancels only when the dialog reports 1; a null order id is sent as
                            // an empty string.
                            CustomDialog.showAlert(activity!!, "确定要取消这个订单吗?", 2, OnCallback<Int> { t -> if (t == 1) orderCancel(orderList[position].id ?: "") })
                        }
                    })
                    linContent.setOnClickListener(object : IClickListener {
                        override fun onClickView(view: View?) {
                            // Request code 1; onActivityResult reloads on RESULT_OK whatever the
                            // request code.
                            startActivityForResult(
                                Intent(activity, OrderDetailActivity::class.java).putExtra(
                                    "orderId",
                                    orderList[position].id
                                ), 1
                            )
                        }
                    })
                }
            })
        rvOrder.adapter = orderAdapter
    }

    /**
     * Created in initData, so it is null before then and a tap on the pay button does nothing.
     */
    private var popupPay: PopupPay? = null
    override fun initData() {
        // The last argument is 40% of the screen height, truncated, e.g. 2340 gives 936.
        popupPay = PopupPay(activity!!, 0, (ScreenUtils.getScreenHeight() * 0.4).toInt())
        if (null != popupPay) {
            popupPay!!.setOnCallback(OnCallback {
                // Receives the chosen pay type; an empty or null value is ignored, and the order
                // id comes from the data that the tvBuy click set.
                if (!TextUtils.isEmpty(it)) orderPay(popupPay?.data ?: "", it ?: "")
            })
        }

        // Load-more stays off until a response shows that the server holds more orders than are
        // loaded.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener { getOrderList(false) }
        refresh.setOnLoadMoreListener { getOrderList(true) }
        getOrderList(false)
    }

    override fun onResume() {
        super.onResume()
        // Reloads page 1 each time the fragment resumes, e.g. on return from the detail or
        // evaluation screen.
        reload()
    }

    fun reload() {
        getOrderList(false)
    }

    fun getOrderList(isLoad: Boolean) {
        // Refresh always restarts at page 1 and load-more asks for the next page; the rollback in
        // the callbacks keeps pageNum on the last page that loaded.
        if (isLoad) pageNum++
        else pageNum = 1

        // Tab 0 asks for "1,2,3,4,8,9", tab 4 for "4,5,6,7,8" and tab 5 for "5,6,7"; any other tab
        // sends its own number, e.g. 2 becomes "2".
        when (index) {
            0 -> param["states"] = "1,2,3,4,8,9"
            4 -> param["states"] = "4,5,6,7,8"
            5 -> param["states"] = "5,6,7"
            else -> param["states"] = index.toString()
        }
        param["type"] = "shop"
        param["pageNum"] = pageNum.toString()
        param["pageSize"] = "20"

        HttpRequest.send(IHttpManager.request().getOrderList(param),object:MyObservableSubscriber<ResultBean<BaseBean<OrderBean>>>(){
            override fun onSuccess(t: ResultBean<BaseBean<OrderBean>>) {
                finishRefresh(refresh)
                if (t.isSuccess()) {
                    // The list is cleared only after a successful refresh, so a failed refresh
                    // leaves the old rows on screen.
                    if (!isLoad) orderList.clear()
                    if (t.data != null) {
                        t.data!!.list?.let {
                            // On tabs 4 and up, a state-5 order with any item whose auditState is
                            // null is set to state 4, so its row shows the evaluate button instead
                            // of the refund text.
                            if (index >= 4) {
                                it.forEach { order ->
                                    // an item without audit state puts a refund order back to awaiting review
                                    order.indentSonList?.forEach { orderData ->
                                        if (orderData.auditState == null) {
                                            if (order.state == 5) order.state = 4
                                        }
                                    }
                                    orderList.add(order)
                                }
                            } else {
                                orderList.addAll(it)
                            }
                        }
                        // With pageSize 20 and a total of 45, page 1 leaves 20 < 45 and keeps
                        // load-more on; page 3 brings 45 >= 45 and turns it off. A null total
                        // counts as 0, which turns it off.
                        if (orderList.size >= (t.data!!.total ?: 0)) refresh?.setEnableLoadMore(false) else refresh?.setEnableLoadMore(true)
                    }
                    orderAdapter?.notifyDataSetChanged()
                } else {
                    // Rolls back the increment so the next load-more asks for the same page again.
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

    fun orderCancel(id: String) {
        HttpRequest.send(IHttpManager.request().orderCancel(id),object:MyObservableSubscriber<ResultBean<String>>(activity){
            override fun onSuccess(t: ResultBean<String>) {
                // After a successful cancel the list reloads from page 1, so the order's new state
                // shows.
                if (t.isSuccess()) getOrderList(false) else ToastUtils.showShort(t.msg)
            }

            override fun onFailed(t: String?) {
                ToastUtils.showShort(t)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any request code qualifies, so a RESULT_OK from either the detail or the evaluation
        // screen reloads page 1.
        if (resultCode == Activity.RESULT_OK)
            getOrderList(false)
    }

    private fun orderPay(orderId: String, pay: String) {
        // An empty order id stops with a toast before any request is sent.
        if (TextUtils.isEmpty(orderId)) ToastUtils.showShort("订单不存在") else HttpRequest.send(IHttpManager.request().orderPay(orderId,pay),object:MyObservableSubscriber<ResultBean<BaseBean<PayBean>>>(activity){
            override fun onSuccess(t: ResultBean<BaseBean<PayBean>>) {
                if (t.isSuccess()) {
                    // Only the value alipay uses the payParamsAlipay string; any other pay type
                    // hands the whole payParams to WeChat payment.
                    if (pay == "alipay") {
                        if (t.data != null) {
                            if (t.data!!.payParams != null) PayUtils.toAliPay(activity!!, t.data!!.payParams!!.payParamsAlipay ?: "",OnCallback {
                                // result code 9000 marks a successful Alipay payment
                                if (it != null && it.contains("9000")) {
                                    ToastUtils.showShort("支付成功")
                                    // Every registered instance of this fragment, this one
                                    // included, receives the 202 event and reloads.
                                    EventBus.getDefault().post(ActionBean(202))
                                }
                            })
                        }
                    } else {
                        if (t.data != null) {
                            // This path shows no toast and posts no event here, so the list
                            // refreshes only through a later reload.
                            if (t.data!!.payParams != null) PayUtils.wechatPay(t.data!!.payParams!!)
                        }
                    }
                } else {
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String?) {
                ToastUtils.showShort(t)
            }
        })
    }

    override fun onDetach() {
        super.onDetach()
        // Unregisters in onDetach, pairing with the register in initView.
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(action: ActionBean) {
        when (action.type) {
            202 -> reload()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: Int): OrderListFragment {
            return OrderListFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, param1)
                }
            }
        }
    }

}
