/*
 * Shows one order fetched by orderId as a one-row shop list whose row nests a list of order items,
 * plus status text, contact and time lines and bottom buttons chosen by the order state. initView
 * reads the intent extras and builds both adapters, then initData sets up the pay popup and click
 * handlers and makes the first getOrderDetail call. A successful fetch that carries data stores
 * orderBean and runs updateInfo, which rebuilds sellerList and sets every visible field.
 * Cancelling, an Alipay result containing 9000, RESULT_OK from a started screen and any
 * ActionBean(202) event all lead back to getOrderDetail, so the screen re-reads the server after
 * each change. The activity registers itself with EventBus in initView and unregisters in
 * onDestroy.
 */
package com.obnoria.house.activity.order

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.house.R
import com.obnoria.house.activity.commodity.CommodityDetailActivity
import com.obnoria.house.bean.ActionBean
import com.obnoria.house.bean.OrderBean
import com.obnoria.house.bean.OrderDataBean
import com.obnoria.house.bean.SpecBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.popup.PopupPay
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PayBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.GsonUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.PayUtils

import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode

import kotlinx.android.synthetic.main.activity_order_detail.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 订单详情
 */
class OrderDetailActivity : BaseActivity(), IClickListener {

    /**
     * Read from the "orderId" extra and left empty when it is missing; the detail, cancel and pay
     * requests all send it, and orderPay refuses to run while it is empty.
     */
    private var orderId = ""

    /**
     * Read from the "sonId" extra. When it is non-empty, updateInfo keeps only the item whose id
     * equals it, and each item binding writes that item's subtotal into the shop row's total.
     */
    var sonId = "" // 子单号 所有为空

    /**
     * Latest order returned by the server, null until the first successful fetch. The item binding
     * reads its type and state to choose the refund label, and tvBuy passes it to
     * EvaluateActivity.
     */
    var orderBean: OrderBean? = null

    /**
     * updateInfo clears this list and adds the current order each time, so it holds at most one
     * entry and the shop list shows a single row.
     */
    var sellerList = ArrayList<OrderBean>()
    private var sellerAdapter: BaseRecyclerAdapter<OrderBean>? = null

    /**
     * Created in initData. Its callback passes the chosen pay type to orderPay.
     */
    private var popupPay: PopupPay? = null

    /**
     * Read from the "orderType" extra. The value 1 hides the delivery-fee label and amount in the
     * shop row.
     */
    var refundOrder = 0;// 0 普通订单 1 退款

    override fun initView() {
        MyBarUtils.setTitleRL(this, true, titleView)
        // The guard stops a second register call for the same subscriber, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        orderId = this.intent.extras?.getString("orderId") ?: ""
        refundOrder = this.intent.extras?.getInt("orderType") ?: 0
        sonId = this.intent.extras?.getString("sonId") ?: ""

        // Nested scrolling is turned off here and on the inner item list, so neither list handles
        // scroll gestures on its own.
        rvSeller.isNestedScrollingEnabled = false
        rvSeller.layoutManager = LinearLayoutManager(this)
        sellerAdapter = BaseRecyclerAdapter(
            sellerList,
            R.layout.view_order_detail_commodity_list,
            object : BaseRecyclerAdapter.OnBindViewListener<OrderBean> {
                // Binds the single shop row: name, rounded total, item count and delivery fee. A
                // new inner adapter is built on every bind, so the item views always reflect the
                // current sellerList entry.
                override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    val rvCommodityList =
                        viewHolder.itemView.findViewById<RecyclerView>(R.id.rvCommodityList)
                    val tvShopName = viewHolder.itemView.findViewById<TextView>(R.id.tvShopName)
                    val tvTotalPrice = viewHolder.itemView.findViewById<TextView>(R.id.tvTotalPrice)
                    val tvTotalCommodity =
                        viewHolder.itemView.findViewById<TextView>(R.id.tvTotalCommodity)
                    val tvDeliveryFee = viewHolder.itemView.findViewById<TextView>(R.id.tvDeliveryFee)
                    val tvDeliveryFeeName =
                        viewHolder.itemView.findViewById<TextView>(R.id.tvDeliveryFeeName)
                    tvShopName.text = sellerList[position].shopName
                    var totalMoney = sellerList[position].totalMoney
                    // RoundingMode.UP moves away from zero at two decimals, so 12.341 becomes
                    // 12.35 and 12.30 stays 12.30.
                    totalMoney = totalMoney?.setScale(2, RoundingMode.UP)
                    val strMoney = String.format("¥%s", totalMoney)
                    AppUtils.setTextFont(tvTotalPrice, strMoney, 0, 1)
                    // This counts item entries, not quantities: two items with number 3 each show
                    // 共2件.
                    val size = sellerList[position].indentSonList?.size ?: 0
                    val strCmd = String.format("共%d件 合计：", size)
                    tvTotalCommodity.text = strCmd
                    var strfee =""
                    // The fee is shown only when the rounded distributionMoney is above zero. For
                    // example, 0.001 rounds up to 0.01 and is shown as ¥0.01, while null or 0
                    // shows 已满减 instead.
                    if (sellerList[position].distributionMoney?.setScale(2, RoundingMode.UP) !=null&&sellerList[position].distributionMoney?.setScale(2, RoundingMode.UP)!!>BigDecimal(0)) {
                        strfee = String.format("¥%s", sellerList[position].distributionMoney?.setScale(2, RoundingMode.UP))
                        tvDeliveryFee.text = strfee
                    }else{
                        tvDeliveryFee.text = "已满减"
                    }

                    // INVISIBLE hides the fee but keeps its space in the row.
                    if (refundOrder == 1) {
                        tvDeliveryFeeName.visibility = View.INVISIBLE
                        tvDeliveryFee.visibility = View.INVISIBLE
                    } else {
                        tvDeliveryFeeName.visibility = View.VISIBLE
                        tvDeliveryFee.visibility = View.VISIBLE
                    }
                    rvCommodityList.isNestedScrollingEnabled = false
                    rvCommodityList.layoutManager = LinearLayoutManager(this@OrderDetailActivity)
                    // A null or empty list is replaced with a new empty list, so the inner adapter
                    // and the click handlers always index a real list.
                    var suborderList = sellerList[position].indentSonList
                    if (suborderList == null || suborderList.isEmpty()) {
                        suborderList = ArrayList<OrderDataBean>()
                    }
                    rvCommodityList.adapter = BaseNotEmptyRecyclerAdapter(suborderList,
                        R.layout.view_order_detail_commodity_list_2,
                        object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<OrderDataBean> {
                            // Binds one item: refund label, image, name, spec, price and quantity,
                            // plus two click targets. This position is the item index and shadows
                            // the shop row's position.
                            override fun onItemViewBinding(
                                viewHolder: BaseNotEmptyRecyclerAdapter<OrderDataBean>.ViewHolder,
                                position: Int
                            ) {
                                val rlContent = viewHolder.itemView.findViewById<RelativeLayout>(R.id.rlContent)
                                val imgCommodity =
                                    viewHolder.itemView.findViewById<RoundedImageView>(R.id.imgCommodity)
                                val tvRefund = viewHolder.itemView.findViewById<TextView>(R.id.tvRefund)
                                val tvCommodityName =
                                    viewHolder.itemView.findViewById<TextView>(R.id.tvCommodityName)
                                val tvCommoditySpec =
                                    viewHolder.itemView.findViewById<TextView>(R.id.tvCommoditySpec)
                                val tvCommodityPrice =
                                    viewHolder.itemView.findViewById<TextView>(R.id.tvCommodityPrice)
                                val tvCommodityQty =
                                    viewHolder.itemView.findViewById<TextView>(R.id.tvCommodityQty)
                                // Service orders never show the refund label. For states 4 to 7
                                // the label is always shown: auditState 0, 1 and 2 map to in
                                // progress, succeeded and failed, and any other value, null
                                // included, shows 申请退款. State 8 shows only those three audit
                                // results, and every other state hides the label.
                                if (orderBean?.type == "service"){
                                    tvRefund.visibility=View.GONE
                                }else{
                                    //订单为退款状态 或者 已完成 全部订单商品显示退款
                                    if (4 <= (orderBean?.state ?: 0) && 7 >= (orderBean?.state ?: 0)) {
                                        when (suborderList[position].auditState) {
                                            0 -> {
                                                tvRefund.visibility = View.VISIBLE
                                                tvRefund.text = "退款中"
                                            }
                                            1 -> {
                                                tvRefund.visibility = View.VISIBLE
                                                tvRefund.text = "退款成功"
                                            }
                                            2 -> {
                                                tvRefund.visibility = View.VISIBLE
                                                tvRefund.text = "退款失败"
                                            }
                                            else -> {
                                                tvRefund.visibility = View.VISIBLE
                                                tvRefund.text = "申请退款"
                                            }
                                        }
                                    }
                                    else if (orderBean?.state==8){
                                        when (suborderList[position].auditState) {
                                            0 -> {
                                                tvRefund.visibility = View.VISIBLE
                                                tvRefund.text = "退款中"
                                            }
                                            1 -> {
                                                tvRefund.visibility = View.VISIBLE
                                                tvRefund.text = "退款成功"
                                            }
                                            2 -> {
                                                tvRefund.visibility = View.VISIBLE
                                                tvRefund.text = "退款失败"
                                            }
                                            else -> {
                                                tvRefund.visibility = View.GONE
                                            }
                                        }
                                    }
                                    else {
                                        tvRefund.visibility = View.GONE
                                    }
                                }

                                // Only the first entry that AppUtils.splitImgs returns for
                                // goodsImg is loaded, with bg_img_def as the fallback drawable.
                                val suborderBean = suborderList[position]
                                ImageLoader.showImage(
                                    this@OrderDetailActivity,
                                    AppUtils.splitImgs(suborderBean.goodsImg)[0],
                                    R.drawable.bg_img_def,
                                    imgCommodity
                                )
                                tvCommodityName.text = suborderBean.goodsName
                                // norms is parsed as a JSON list of SpecBean, and each value is
                                // followed by a space. For example, values 红 and L give "红 L ". A
                                // null parse result leaves the text empty.
                                if (!TextUtils.isEmpty(suborderBean.norms)) {
                                    val spec = StringBuilder()
                                    val specs = GsonUtils.GsonToList(suborderBean.norms, SpecBean::class.java)
                                    if (specs != null) {
                                        for (sc in specs) {
                                            spec.append(sc.value).append(" ")
                                        }
                                    }
                                    tvCommoditySpec.text = spec.toString()
                                } else {
                                    tvCommoditySpec.text = ""
                                }
                                // The unit price uses the same two-decimal UP rounding as the shop
                                // total.
                                val strPrice = String.format("¥%s", suborderBean.price?.setScale(2, RoundingMode.UP))
                                AppUtils.setTextFont(tvCommodityPrice, strPrice, 0, 1)
                                // A null number shows as x0.
                                val strQty = String.format("x%d", suborderBean.number ?: 0)
                                tvCommodityQty.text = strQty
                                // tvTotalPrice belongs to the enclosing shop row. With sonId set,
                                // only the matching item is in the list, so the shop total becomes
                                // that item's subtotal instead of the order total.
                                if (!TextUtils.isEmpty(sonId)) {
                                    val strTotalPrice =
                                        String.format("¥%s", suborderBean.subtotal?.setScale(2, RoundingMode.UP))
                                    AppUtils.setTextFont(tvTotalPrice, strTotalPrice, 0, 1)
                                }
                                // Opens RefundOrderActivity with this item under "commodity" and
                                // request code 1. A RESULT_OK from that screen reaches
                                // onActivityResult and triggers a reload. The cast needs
                                // OrderDataBean to be Serializable, or it throws
                                // ClassCastException.
                                tvRefund.setOnClickListener(object : IClickListener {
                                    override fun onClickView(v: View?) {
                                        val bundle = Bundle()
                                        bundle.putSerializable("commodity", suborderList[position] as Serializable)
                                        this@OrderDetailActivity.startActivityForResult(
                                            Intent(
                                                this@OrderDetailActivity,
                                                RefundOrderActivity::class.java
                                            ).putExtras(bundle), 1
                                        )
                                    }
                                })
                                // Tapping the item body opens CommodityDetailActivity with the
                                // item's goodsId as "id".
                                rlContent.setOnClickListener(object : IClickListener {
                                    override fun onClickView(v: View?) {

                                        this@OrderDetailActivity.startActivity(
                                            Intent(this@OrderDetailActivity, CommodityDetailActivity::class.java)
                                                .putExtra("id", suborderList[position].goodsId)
                                        )
                                    }
                                })
                            }
                        })
                    // Both lists give up focus, which stops a RecyclerView from taking focus when
                    // it is laid out.
                    rvCommodityList.isFocusable = false
                }
            })
        rvSeller.adapter = sellerAdapter
        rvSeller.isFocusable = false
    }

    /**
     * Runs after initView, so sellerAdapter exists before getOrderDetail can fill sellerList.
     */
    override fun initData() {
        ImageLoader.showImage(this, R.drawable.bg_order, imgStatus)
        // The popup height is 40% of the screen, truncated: a 2000 px screen gives 800 px.
        popupPay = PopupPay(this, 0, (ScreenUtils.getScreenHeight() * 0.4).toInt())
        popupPay?.setOnCallback(object : OnCallback<String> {
            override fun callback(v: String?) {
                // A null or empty pay type from the popup is ignored.
                if (!TextUtils.isEmpty(v)) {
                    orderPay(v?:"")
                }
            }
        })
        getOrderDetail()
        titleView.btnBack.setOnClickListener(this)
        tvBuy.setOnClickListener(this)
        tvCancel.setOnClickListener(this)
    }

    /**
     * All three buttons set in initData arrive here, and the branch is chosen by view id.
     */
    override fun onClickView(v: View?) {
        when (v?.id) {
            // 去评价 或 去支付
            R.id.tvBuy -> {
                // tvBuy serves as both the pay button and the evaluate button, and the text
                // written by updateInfo picks the branch. 去评价 opens EvaluateActivity with the
                // order and request code 2. Any other text opens the pay popup if it is not
                // already showing.
                if (tvBuy.text == "去评价") {
                    val bundle = Bundle()
                    bundle.putSerializable("order", orderBean as Serializable?)
                    startActivityForResult(Intent(this, EvaluateActivity::class.java).putExtras(bundle), 2)
                } else {
                    if (null != popupPay && !popupPay!!.isShowing) {
                        popupPay!!.showPopupWindow()
                    }
                }
            }
            // 取消订单
            R.id.tvCancel -> {
                // Only a callback value of 1 goes on to orderCancel; any other value, or null,
                // does nothing.
                CustomDialog.showAlert(
                    this,
                    "确定要取消订单吗？",
                    2,
                    object : OnCallback<Int> {
                        override fun callback(v: Int?) {
                            if (v != null && v == 1) {
                                orderCancel()
                            }
                        }
                    })
            }
            R.id.btnBack -> {
                finish()
            }
        }
    }

    /**
     * On success, the refresh indicator is finished first. The order is then stored and the screen
     * redrawn only when the result succeeds and carries data; a server message or a failure is
     * shown as a toast and leaves the screen unchanged.
     */
    fun getOrderDetail() {
        HttpRequest.send(IHttpManager.request().getOrderDetail(orderId), object :
            MyObservableSubscriber<ResultBean<OrderBean>>(this) {
            override fun onSuccess(result: ResultBean<OrderBean>) {
                finishRefresh(refresh)
                if (result.isSuccess()) {
                    result.data?.let {
                        orderBean = it
                        updateInfo()
                    }
                } else {
                    ToastUtils.showShort(result.msg)
                }
            }

            override fun onFailed(msg: String?) {
                ToastUtils.showShort(msg)
            }
        })
    }

    /**
     * After a successful cancel, the caller gets RESULT_OK and the order is reloaded. The posted
     * ActionBean(202) also reaches this activity's own onMessageEvent, which calls getOrderDetail
     * as well.
     */
    fun orderCancel() {
        HttpRequest.send(IHttpManager.request().orderCancel(orderId), object :
            MyObservableSubscriber<ResultBean<String>>(this) {
            override fun onSuccess(result: ResultBean<String>) {
                finishRefresh(refresh)
                if (result.isSuccess()) {
                    setResult(RESULT_OK)
                    getOrderDetail()
                    EventBus.getDefault().post(ActionBean(202))
                } else {
                    ToastUtils.showShort(result.msg)
                }
            }

            override fun onFailed(msg: String?) {
                ToastUtils.showShort(msg)
            }
        })
    }

    /**
     * 更新订单详情
     */
    private fun updateInfo() {
        // The bottom bar and both buttons are hidden first, so each state branch only turns on
        // what it needs. The time and pay-type lines are not reset here; the checks after the
        // state branch settle them.
        orderBean?.let {
            linBottom.visibility = View.GONE
            tvCancel.visibility = View.GONE
            tvBuy.visibility = View.GONE
            sellerList.clear()

            // The filter replaces the order's indentSonList. For example, items a, b and c with
            // sonId b leave [b], and no match leaves an empty list, so the row shows 共0件.
            if (!TextUtils.isEmpty(sonId)) {
                var list = ArrayList<OrderDataBean>()
                it.indentSonList?.let { lists ->
                    for (list1 in lists) {
                        if (list1.id == sonId) {
                            list.add(list1)
                        }
                    }
                }
                it.indentSonList = list

                sellerList.add(it)
            } else {
                sellerList.add(it)
            }

            // The adapter is refreshed after sellerList is rebuilt; the status fields below are
            // set afterwards.
            sellerAdapter?.notifyDataSetChanged()
            when (it.state) {
                // State 0 keeps whatever status text is already on screen, and the buttons stay
                // hidden.
                0 -> {
                    // 此状态不更新状态显示
                }
                // Awaiting payment: both cancel and pay are offered, and the 去支付 text sends tvBuy
                // clicks to the pay popup.
                1 -> {
                    tvStatus.text = "待付款"
                    linBottom.visibility = View.VISIBLE
                    tvCancel.visibility = View.VISIBLE
                    tvBuy.visibility = View.VISIBLE
                    tvBuy.text = "去支付"
                }
                // Paid but not yet delivered or served. Type "service" picks the service wording,
                // and only cancel is offered.
                2 -> {
                    if (orderBean?.type == "service") {
                        tvStatus.text = "待服务"
                    } else {
                        tvStatus.text = "待配送"
                    }
                    linBottom.visibility = View.VISIBLE
                    tvCancel.visibility = View.VISIBLE
                    tvPayTime.visibility = View.VISIBLE
                    tvPayType.visibility = View.VISIBLE
                    tvSendTime.visibility = View.GONE
                }
                3 -> {
                    if (orderBean?.type == "service") {
                        tvStatus.text = "服务中"
                    } else {
                        tvStatus.text = "配送中"
                    }
                    tvPayTime.visibility = View.VISIBLE
                    tvPayType.visibility = View.VISIBLE
                    tvSendTime.visibility = View.VISIBLE
                }
                // The 去评价 text routes the next tvBuy click to EvaluateActivity.
                4 -> {
                    tvStatus.text = "待评价"
                    linBottom.visibility = View.VISIBLE
                    tvBuy.visibility = View.VISIBLE
                    tvBuy.text = "去评价"
                    tvPayTime.visibility = View.VISIBLE
                    tvPayType.visibility = View.VISIBLE
                    tvSendTime.visibility = View.VISIBLE
                    tvCompleteTime.visibility = View.VISIBLE
                }
                8 -> {
                    tvStatus.text = "已评价"
                    tvPayTime.visibility = View.VISIBLE
                    tvPayType.visibility = View.VISIBLE
                    tvSendTime.visibility = View.VISIBLE
                    tvCompleteTime.visibility = View.VISIBLE
                }
                9 -> {
                    tvStatus.text = "已取消"
                    tvPayTime.visibility = View.VISIBLE
                    tvPayType.visibility = View.VISIBLE
                    tvSendTime.visibility = View.VISIBLE
                    tvCompleteTime.visibility = View.VISIBLE
                }
                else -> {
                    // This branch covers states 5 to 7 and any value outside 0 to 4, 8 and 9.
                    // isAuditState becomes null if any item has a null auditState. In that case
                    // state 5 offers evaluation and any other state shows 已评价. Otherwise the text
                    // comes from the inner when, and unlisted states leave it empty. For example,
                    // state 6 with item audits [1, null] shows 已评价.
                    var isAuditState: Int? = 0
                    it.indentSonList?.let { lists ->
                        for (list in lists) {
                            if (list.auditState == null) {
                                isAuditState = null
                            }
                        }
                    }
                    if (isAuditState == null) {
                        if (orderBean?.state != 5) {
                            tvStatus.text = "已评价"
                            linBottom.visibility = View.GONE
                        } else {
                            tvStatus.text = "待评价"
                            linBottom.visibility = View.VISIBLE
                            tvBuy.visibility = View.VISIBLE
                            tvBuy.text = "去评价"
                        }
                    } else {
                        tvStatus.text = ""
                        linBottom.visibility = View.GONE

                        when (orderBean?.state) {
                            5 -> {
                                tvStatus.text = "退款"
                            }
                            6 -> {
                                tvStatus.text = "退款成功"
                            }
                            7 -> {
                                tvStatus.text = "退款失败"
                            }
                            8 -> {
                                tvStatus.text = "已评价"
                            }
                            9 -> {
                                tvStatus.text = "已取消"
                            }

                        }
                    }
                    // These are turned on here, but the checks on payType, buyTime, sendTime and
                    // completeTime below can hide them again.
                    tvPayTime.visibility = View.VISIBLE
                    tvPayType.visibility = View.VISIBLE
                    tvSendTime.visibility = View.VISIBLE
                    tvCompleteTime.visibility = View.VISIBLE
                }
            }
            tvNickname.text = it.linkMan
            tvPhone.text = it.linkPhone
            tvAddress.text = String.format("地址：%s", it.address)
            tvOrderNo.text = String.format("订单编号：%s", it.indentNum)
            tvOrderTime.text = String.format("下单时间：%s", it.createTime)
            tvPayTime.text = String.format("付款时间：%s", it.buyTime)
            // A payType other than the three listed leaves the earlier text in place.
            when (it.payType) {
                "alipay" -> {
                    tvPayType.text = String.format("付款方式：%s", "支付宝支付")
                }
                "wechat" -> {
                    tvPayType.text = String.format("付款方式：%s", "微信支付")
                }
                "integral" -> {
                    tvPayType.text = String.format("付款方式：%s", "积分支付")
                }
            }

            when {
                // These checks run after the state branch and override its visibility. For send
                // and complete time, a non-empty value only sets text, so their visibility stays
                // whatever the state branch chose.
                TextUtils.isEmpty(it.payType) -> {
                    tvPayType.visibility = View.GONE
                }
                else -> {
                    tvPayType.visibility = View.VISIBLE
                }
            }
            when {
                TextUtils.isEmpty(it.buyTime) -> {
                    tvPayTime.visibility = View.GONE
                }
                else -> {
                    tvPayTime.visibility = View.VISIBLE
                }
            }
            when {
                TextUtils.isEmpty(it.sendTime) -> {
                    tvSendTime.visibility = View.GONE
                }
                else -> {
                    tvSendTime.text = String.format("配送时间：%s", it.sendTime)
                }
            }
            when {
                TextUtils.isEmpty(it.completeTime) -> {
                    tvCompleteTime.visibility = View.GONE
                }
                else -> {
                    tvCompleteTime.text = String.format("成交时间：%s", it.completeTime)
                }
            }

            // The span 0 to 5 lines up with each five-character label prefix, such as 订单编号：, so
            // the label and the value get the two colors.
            AppUtils.setTextColor(
                tvOrderNo,
                0,
                5,
                Color.parseColor("#333333"),
                Color.parseColor("#999999")
            )
            AppUtils.setTextColor(
                tvOrderTime,
                0,
                5,
                Color.parseColor("#333333"),
                Color.parseColor("#999999")
            )
            AppUtils.setTextColor(
                tvPayTime,
                0,
                5,
                Color.parseColor("#333333"),
                Color.parseColor("#999999")
            )
            AppUtils.setTextColor(
                tvPayType,
                0,
                5,
                Color.parseColor("#333333"),
                Color.parseColor("#999999")
            )
            AppUtils.setTextColor(
                tvSendTime,
                0,
                5,
                Color.parseColor("#333333"),
                Color.parseColor("#999999")
            )
            AppUtils.setTextColor(
                tvCompleteTime,
                0,
                5,
                Color.parseColor("#333333"),
                Color.parseColor("#999999")
            )
        }
    }

    /**
     * 支付
     */
    private fun orderPay(type: String) {
        // Paying without an order id stops here with a toast, and no request is sent.
        if (TextUtils.isEmpty(orderId)) {
            ToastUtils.showShort("订单不存在")
            return
        }
        HttpRequest.send(
            IHttpManager.request().orderPay(orderId, type),
            object : MyObservableSubscriber<ResultBean<BaseBean<PayBean>>>(this) {
                override fun onSuccess(result: ResultBean<BaseBean<PayBean>>) {
                    if (result.isSuccess()) {
                        // "alipay" passes the payParamsAlipay string to PayUtils.toAliPay. Any
                        // other type hands the whole payParams to PayUtils.wechatPay. A null
                        // payParams skips payment without a message.
                        if (type == "alipay") {
                            result?.data?.payParams?.let {
                                PayUtils.toAliPay(
                                    this@OrderDetailActivity,
                                    it.payParamsAlipay ?: "",
                                    object : OnCallback<String> {
                                        override fun callback(v: String?) {
                                            // Only a callback text containing 9000 shows the
                                            // success toast and posts ActionBean(202) to reload.
                                            // Any other result is ignored.
                                            if (v != null && v.contains("9000")) {
                                                ToastUtils.showShort("支付成功")
                                                EventBus.getDefault().post(ActionBean(202))
                                            }
                                        }
                                    })
                            }
                        } else {
                            result?.data?.payParams?.let {
                                PayUtils.wechatPay(it)
                            }
                        }
                    } else {
                        ToastUtils.showShort(result.msg)
                    }
                }

                override fun onFailed(msg: String?) {
                    ToastUtils.showShort(msg)
                }
            })
    }

    /**
     * Matches the register call in initView.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Any RESULT_OK, whatever the request code (1 for refund, 2 for evaluate), posts
     * ActionBean(202). This activity's own subscriber then reloads the order, and other
     * subscribers receive the event too.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            Activity.RESULT_OK -> EventBus.getDefault().post(ActionBean(202))
        }
    }

    /**
     * BaseActivity inflates this layout; the synthetic view fields used above come from it.
     */
    override fun layoutID(): Int {
        return R.layout.activity_order_detail
    }

    /**
     * Delivered on the main thread, so getOrderDetail and the later view updates run there. Only
     * type 202 is handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(action: ActionBean) {
        when (action.type) {
            202 -> {
                // 更新订单信息
                getOrderDetail()
            }
        }
    }
}
