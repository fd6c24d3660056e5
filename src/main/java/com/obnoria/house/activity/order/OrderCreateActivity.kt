/*
 * Builds the order confirmation screen from a list of sellers passed in the intent. initView walks
 * each seller's selected commodities to fill in line prices, per-seller subtotals and counts,
 * delivery fees and the grand total, then binds a nested seller/commodity list. initData creates
 * the pay popup and loads a default address. Submitting checks that the address's area matches
 * MyApp.areaId and then opens the popup. The popup's callback sends createOrder1 when type is -1,
 * or createOrder2 for cart items (built from carIds). On success it posts UPDATE_CAR and starts
 * Alipay or WeChat payment.
 */
package com.obnoria.house.activity.order

import com.obnoria.house.conf.ActionCmd
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.activity.address.AddressListActivity
import com.obnoria.house.bean.AddressBean
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.bean.SellerBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.popup.PopupPay
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.MessageBean
import com.obnoria.module.bean.PageBean
import com.obnoria.module.bean.PayBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.PayUtils
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.android.synthetic.main.activity_order_create.*
import org.greenrobot.eventbus.EventBus

class OrderCreateActivity : BaseActivity(), IClickListener {

    private var sellerAdapter: BaseRecyclerAdapter<SellerBean>? = null

    /**
     * Sellers rebuilt in initView with totals filled in; this is also the backing list of
     * sellerAdapter, so bindings read the computed values from here.
     */
    var sellerList = ArrayList<SellerBean>()

    /**
     * Sum of line prices across all sellers, without delivery; the fee is added only when the
     * grand total is displayed.
     */
    private var totalPrice = BigDecimal(0)
    /**
     * Sum of buyNum quantities across all lines, sent as the quantity argument of createOrder1.
     * For example, lines with buyNum 3 and 2 give totalNum 5 but totalCount 2.
     */
    private var totalNum = 0
    private var totalCount = 0 // 统计商品总件数(用于显示)

    private var popupPay: PopupPay? = null

    override fun layoutID(): Int = R.layout.activity_order_create

    private var addressBean: AddressBean? = null

    /**
     * Bundle.getInt returns 0 for a missing key, so type stays -1 only when the intent has no
     * extras at all.
     */
    private var type = -1
    /**
     * Cart ids joined with a trailing comma, such as "12,15,"; createOrder2 strips the last
     * character before sending.
     */
    private var carIds = ""
    /**
     * Overwritten for each commodity, so after initView it holds the id of the last commodity
     * processed.
     */
    private var productId: String? = null // 商品ID
    /**
     * Sum of moneyDistribution for sellers that have no moneyFull threshold or whose subtotal is
     * below it.
     */
    private var deliveryFee = BigDecimal(0)

    /**
     * Reassigned for each seller, so createOrder1 uses the last seller in the list.
     */
    private var sellerBean: SellerBean? = null // 商家信息

    companion object {

        /**
         * Static handle to the live screen, set in initView and cleared in onDestroy.
         */
        var instance: OrderCreateActivity? = null
    }

    override fun initView() {
        MyBarUtils.setTitleRL(this, true, titleView)
        instance = this
        rvList.isNestedScrollingEnabled = false
        rvList.layoutManager = LinearLayoutManager(this)

        // Unchecked cast; a null list leaves sellerList empty, all totals at zero and carIds
        // empty.
        val list = intent.extras?.getSerializable("datas") as ArrayList<SellerBean>?
        type = intent.extras?.getInt("type") ?: -1

        sellerList.clear()
        if (list != null) {
            for (seller in list) {
                // Last seller wins; createOrder1 reads its id, commodityId and type.
                sellerBean = seller
                // On the cart path the display name is replaced with shopName, which the seller
                // row shows.
                if (type != -1) seller.name = seller.shopName

                // 当前商家总金额
                var moneyTotal = BigDecimal(0)

                val commoditys = seller.selectList
                var num = 0 // 当前商家商品总数量
                if (commoditys != null) {
                    for (commodity in commoditys) {
                        // The cart path takes productId and the price mode from each commodity.
                        // The other path copies saleType from the seller so the row binder picks
                        // the matching price.
                        if (type != -1) {
                            // 来源于购物车
                            productId = commodity.productId
                            carIds += "${commodity.carId},"
                            // saleType 0 uses priceOriginal, anything else uses price, multiplied
                            // by buyNum (1 if null). For example, priceOriginal 12.50 with buyNum
                            // 2 gives 25.00. The result must be non-null, because BigDecimal.add
                            // throws on a null argument.
                            val price = if (commodity.saleType != null && commodity.saleType!! == 0) {
                                commodity.priceOriginal?.multiply(BigDecimal(commodity.buyNum ?: 1))
                            } else {
                                commodity.price?.multiply(BigDecimal(commodity.buyNum ?: 1))
                            }
                            totalPrice = totalPrice.add(price)

                            commodity.totalPrice = price
                            seller.totalNum = seller.totalNum?.plus(commodity.buyNum ?: 0)
                            totalNum += (commodity.buyNum ?: 0)
                            num++
                            totalCount++

                            moneyTotal = if (commodity.saleType != null && commodity.saleType!! == 0) {
                                // The running subtotal is rounded up to two decimals after each
                                // line, so 0.333 becomes 0.34 before the next line is added.
                                moneyTotal.add(commodity.priceOriginal?.multiply(BigDecimal(commodity.buyNum ?: 1))).setScale(2, RoundingMode.UP)
                            } else {
                                moneyTotal.add(commodity.price?.multiply(BigDecimal(commodity.buyNum ?: 1))).setScale(2, RoundingMode.UP)
                            }
                        } else {
                            // The non-cart path uses the commodity's own id, and its counts come
                            // from buyNum (0 if null) while its price treats a null buyNum as 1.
                            productId = commodity.id
                            commodity.saleType = seller.saleType
                            val price = if (seller.saleType != null && seller.saleType!! == 0) {
                                commodity.priceOriginal?.multiply(BigDecimal(commodity.buyNum ?: 1))
                            } else {
                                commodity.price?.multiply(BigDecimal(commodity.buyNum ?: 1))
                            }
                            totalPrice = totalPrice.add(price)

                            commodity.totalPrice = price
                            moneyTotal = if (seller.saleType != null && seller.saleType!! == 0) {
                                moneyTotal.add(commodity.priceOriginal?.multiply(BigDecimal(commodity.buyNum ?: 1))).setScale(2, RoundingMode.UP)
                            } else {
                                moneyTotal.add(commodity.price?.multiply(BigDecimal(commodity.buyNum ?: 1))).setScale(2, RoundingMode.UP)
                            }
                            // Also set after the loop, so the seller always ends with the full
                            // subtotal even when it has no commodities.
                            seller.totalPrice = moneyTotal

                            totalNum += (commodity.buyNum ?: 0)
                            num++
                            totalCount++
                        }
                        // Number of commodity lines, not the quantity sum; the seller row prints
                        // it as the item count.
                        seller.totalNum = num
                    }
                }

                // 计算配送费
                if (seller.moneyFull != null) {
                    // The fee is charged only when the subtotal is strictly below moneyFull. With
                    // moneyFull 50, a subtotal of 49.99 adds the fee and 50.00 does not.
                    if (moneyTotal.compareTo(seller.moneyFull) == -1) {
                        deliveryFee = deliveryFee.add(seller.moneyDistribution ?: BigDecimal(0))
                    }
                } else {
                    // With no threshold the seller's fee is always added; a null fee counts as
                    // zero.
                    deliveryFee = deliveryFee.add(seller.moneyDistribution ?: BigDecimal(0))
                }
                seller.totalPrice = moneyTotal
                sellerList.add(seller)
            }
        }


        // Each seller row shows name, count and subtotal, and hosts a nested commodity list bound
        // from the seller's selectList.
        sellerAdapter = BaseRecyclerAdapter(sellerList, R.layout.view_order_seller_list, object : BaseRecyclerAdapter.OnBindViewListener<SellerBean> {
            override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                val rvCommodity = viewHolder.itemView.findViewById<RecyclerView>(R.id.rvList)
                val tvSellerName = viewHolder.itemView.findViewById<TextView>(R.id.tvSellerName)
                val tvTotalNum = viewHolder.itemView.findViewById<TextView>(R.id.tvTotalNum)
                val tvTotalPrice = viewHolder.itemView.findViewById<TextView>(R.id.tvTotalPrice)
                val tvMoneyDistribution = viewHolder.itemView.findViewById<TextView>(R.id.tvMoneyDistribution)

                rvCommodity.isNestedScrollingEnabled = false
                rvCommodity.layoutManager = LinearLayoutManager(this@OrderCreateActivity)
                tvSellerName.text = sellerList[position].name

                if (sellerList[position].moneyFull != null) {
                    // Mirrors the fee rule in initView with >= 0. A subtotal at or above moneyFull
                    // shows the fee as waived and prints the subtotal alone.
                    if (sellerList[position].totalPrice != null && sellerList[position].totalPrice!!.compareTo(sellerList[position].moneyFull) >= 0) {
                        // 配送费已免减
                        tvMoneyDistribution.text = "配送费已免减"
                        tvTotalPrice.text = String.format("¥%s", sellerList[position].totalPrice?.setScale(2, RoundingMode.UP))
                    } else {
                        tvMoneyDistribution.text = String.format("¥%s", sellerList[position].moneyDistribution?.setScale(2, RoundingMode.UP))
                        // Below the threshold, the shown subtotal includes this seller's fee, with
                        // a null fee treated as zero.
                        tvTotalPrice.text = String.format("¥%s", sellerList[position].totalPrice?.add(sellerList[position].moneyDistribution
                                ?: BigDecimal(0))?.setScale(2, RoundingMode.UP))
                    }
                } else {
                    tvMoneyDistribution.text = String.format("¥%s", sellerList[position].moneyDistribution?.setScale(2, RoundingMode.UP))
                    tvTotalPrice.text = String.format("¥%s", sellerList[position].totalPrice?.add(sellerList[position].moneyDistribution
                            ?: BigDecimal(0))?.setScale(2, RoundingMode.UP))
                }


                // A null or empty selectList gives an empty list, so the nested adapter gets no
                // rows.
                val list = if (sellerList.get(position).selectList.isNullOrEmpty()) ArrayList() else sellerList.get(position).selectList!!

                tvTotalNum.text = String.format("共%s件 小计：", sellerList[position].totalNum)

                rvCommodity.adapter = BaseNotEmptyRecyclerAdapter(list, R.layout.view_order_seller_commodity_list, object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<CommodityBean> {
                    // This position parameter shadows the outer one, so list[position] indexes the
                    // seller's commodities, not sellerList.
                    override fun onItemViewBinding(viewHolder: BaseNotEmptyRecyclerAdapter<CommodityBean>.ViewHolder, position: Int) {
                        val image = viewHolder.itemView.findViewById<RoundedImageView>(R.id.image)
                        val tvCommodityName = viewHolder.itemView.findViewById<TextView>(R.id.tvCommodityName)
                        val tvTag = viewHolder.itemView.findViewById<TextView>(R.id.tvTag)
                        val tvPrice = viewHolder.itemView.findViewById<TextView>(R.id.tvPrice)
                        val tvNum = viewHolder.itemView.findViewById<TextView>(R.id.tvNum)

                        val bean = list[position]
                        // Shows the first of the split image paths, with bg_img_def as the
                        // fallback drawable.
                        ImageLoader.showImage(this@OrderCreateActivity, AppUtils.splitImgs(bean.imgs)[0], R.drawable.bg_img_def, image)
                        tvCommodityName.text = bean.name
                        tvTag.text = bean.buySpecName

                        // Shows the unit price by the same saleType rule used for line totals,
                        // without multiplying by buyNum.
                        if (bean.saleType != null && bean.saleType!! == 0) {
                            tvPrice.text = String.format("¥%s", bean.priceOriginal?.setScale(2, RoundingMode.UP))
                        } else {
                            tvPrice.text = String.format("¥%s", bean.price?.setScale(2, RoundingMode.UP))
                        }

                        tvNum.text = String.format("x%s", bean.buyNum)
                    }
                })
                rvCommodity.isFocusable = false
            }
        })
        rvList.adapter = sellerAdapter
        rvList.isFocusable = false

        // totalCount counts lines, matching the per-seller count shown in each row.
        tvTotalNum.text = String.format("共%s件 合计：", totalCount)
        // The grand total is the line sum plus all delivery fees, rounded up to two decimals.
        tvTotalPriceAll.text = String.format("¥%s", totalPrice.add(deliveryFee).setScale(2, RoundingMode.UP))
    }

    override fun initData() {
        // Popup height is 40% of the screen; for example, a 2000 px screen gives 800.
        val height = (ScreenUtils.getScreenHeight() * 0.4).toInt()
        popupPay = PopupPay(this, 0, height)
        popupPay?.setOnCallback(object : OnCallback<String> {
            override fun callback(params: String?) {
                // params is the chosen pay method and is later compared with "alipay"; an empty
                // value sends no order.
                if (!TextUtils.isEmpty(params)) {
                    if (type == -1) {
                        createOrder1(params ?: "")
                    } else {
                        createOrder2(params ?: "")
                    }
                }
            }
        })

        // Only the first returned address is taken, and the area check is deferred until submit.
        getAddressList()

        titleView.btnBack.setOnClickListener(this)
        tvSubmit.setOnClickListener(this)
        rlAddress.setOnClickListener(this)
        tvAddAddress.setOnClickListener(this)
    }

    override fun onClickView(view: View?) {
        val intent: Intent
        when (view?.id) {
            R.id.btnBack -> finish()
            R.id.tvAddAddress, R.id.rlAddress -> {
                // 选择地址
                intent = Intent(this, AddressListActivity::class.java).putExtra("type", 1)
                startActivityForResult(intent, 1)
            }
            R.id.tvSubmit -> {
                if (addressBean == null) {
                    ToastUtils.showShort("请添加收货地址")
                    return
                }

                // 判断收货地址是否在当前服务范围内
                if (addressBean!!.areaId != MyApp.areaId) {
                    ToastUtils.showShort("当前收货地址不在服务范围内，请重新选择收货地址")
                    return
                }

                // Prevents opening a second popup while one is showing.
                if (popupPay != null) {
                    if (!popupPay!!.isShowing) {
                        popupPay?.showPopupWindow()
                    }
                }
            }
        }
    }

    /**
     * 更新收货地址
     */
    private fun updateAddress() {
        // Swaps the add-address prompt for the filled address panel; a null address leaves the
        // prompt as it is.
        if (addressBean != null) {
            tvAddAddress.visibility = View.GONE
            rlAddress.visibility = View.VISIBLE

            tvNickname.text = addressBean!!.linkMan
            tvPhone.text = addressBean!!.linkPnone
            tvAddress.text = String.format("地址：%s %s %s %s %s", addressBean!!.province, addressBean!!.city, addressBean!!.region, addressBean!!.areaNme, addressBean!!.address)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results leave the current address unchanged.
        if (resultCode != RESULT_OK) return

        // 选择收货地址
        if (requestCode == 1) {
            val bean = data?.extras?.getSerializable("address") as AddressBean?
            if (bean != null) {
                // An address outside the service area is rejected with a toast, and the previously
                // chosen address stays.
                if (bean.areaId == MyApp.areaId) {
                    addressBean = bean
                    updateAddress()
                } else {
                    ToastUtils.showShort("当前收货地址不在服务范围内，请重新选择收货地址")
                }
            }
        }
    }

    /**
     * 获取收货地址列表, 默认使用第一个
     */
    private fun getAddressList() {
        // A failed request or empty list keeps the add-address prompt, and submit then stops at
        // the null-address check.
        val subscriber = object : MyObservableSubscriber<ResultBean<BaseBean<AddressBean>>>() {
            override fun onSuccess(t: ResultBean<BaseBean<AddressBean>>) {
                if (!t.isSuccess) return
                t.data ?: return
                t.data!!.list ?: return

                if (!t.data!!.list.isNullOrEmpty()) {
                    addressBean = t.data!!.list!![0]
                    updateAddress()
                }
            }

            override fun onFailed(t: String?) {
            }
        }
        // Sends PageBean.DEF_NUM and "20" as paging arguments; only the first entry of the result
        // is used.
        HttpRequest.send(IHttpManager.request().getAddressList(PageBean.DEF_NUM.toString(), "20"), subscriber)
    }

    /**
     * 生成订单1(商铺 服务)
     */
    private fun createOrder1(payparams: String) {
        // Sends a single order built from the last seller, productId and totalNum, with shop or
        // service chosen from the seller type.
        val subscriber = object : MyObservableSubscriber<ResultBean<BaseBean<PayBean>>>(this) {
            override fun onSuccess(t: ResultBean<BaseBean<PayBean>>) {
                if (t.isSuccess) {
                    // The cart refresh is posted as soon as the order is created, before any
                    // payment result arrives.
                    EventBus.getDefault().post(MessageBean(ActionCmd.UPDATE_CAR))

                    // Any pay method other than "alipay" goes to WeChat pay with the same
                    // payParams.
                    if (payparams == "alipay") {
                        t.data?.payParams?.let {
                            PayUtils.toAliPay(this@OrderCreateActivity, it.payParamsAlipay
                                    ?: "", object : OnCallback<String> {
                                override fun callback(params: String?) {
                                    if (params != null) {
                                        if (params.contains("9000")) {
                                            ToastUtils.showShort("支付成功")

                                            // The screen closes only on an Alipay result
                                            // containing 9000; the WeChat branch does not finish
                                            // it here.
                                            finish()
                                        }
                                    }
                                }
                            })
                        }
                    } else {
                        t.data?.payParams?.let { PayUtils.wechatPay(it) }
                    }
                } else {
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String?) {
                ToastUtils.showShort(t)
            }
        }

        // Seller type 2 maps to "service"; a null seller or any other type maps to "shop".
        val paytype = if (sellerBean?.type != null && sellerBean?.type!! == 2) "service" else "shop" // shop 商铺; service 服务店铺
        HttpRequest.send(IHttpManager.request().createOrder1(addressBean?.id ?: "", sellerBean?.id
                ?: "", sellerBean?.commodityId ?: "", productId ?: "", paytype, totalNum.toString(), payparams), subscriber)
    }

    /**
     * 生成订单2(购物车商品)
     */
    private fun createOrder2(payparams: String) {
        // Guards the substring below, since an empty carIds would give an end index of -1.
        if (TextUtils.isEmpty(carIds)) {
            ToastUtils.showShort("请选择购物车商品")
            return
        }

        val subscriber = object : MyObservableSubscriber<ResultBean<BaseBean<PayBean>>>(this) {
            override fun onSuccess(t: ResultBean<BaseBean<PayBean>>) {
                if (t.isSuccess) {
                    EventBus.getDefault().post(MessageBean(ActionCmd.UPDATE_CAR))

                    if (payparams == "alipay") {
                        t.data?.payParams?.let {
                            PayUtils.toAliPay(this@OrderCreateActivity, it.payParamsAlipay
                                    ?: "", object : OnCallback<String> {
                                override fun callback(params: String?) {
                                    if (params != null) {
                                        if (params.contains("9000")) {
                                            ToastUtils.showShort("支付成功")

                                            finish()
                                        }
                                    }
                                }
                            })
                        }
                    } else {
                        t.data?.payParams?.let { PayUtils.wechatPay(it) }
                    }
                } else {
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String?) {
                ToastUtils.showShort(t)
            }
        }

        // Drops the trailing comma, so "12,15," is sent as "12,15"; type is sent as a string.
        HttpRequest.send(IHttpManager.request().createOrder2(addressBean?.id ?: "", "$type", carIds.substring(0, carIds.length - 1), payparams), subscriber)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Releases the static reference so it never outlives the screen.
        instance = null
    }
}
