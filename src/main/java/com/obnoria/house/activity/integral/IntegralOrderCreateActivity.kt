/*
 * Places an order paid with points for goods handed in through the intent, either as a direct
 * purchase or as a cart checkout, depending on the "type" extra. initView binds the list adapter
 * to commodityList, and initData then fills that list, adds up quantities and the points total,
 * shows the user's balance and loads the last saved address. Submitting checks the address and
 * balance, asks for confirmation, then sends one of two requests built from the shared param map
 * plus the address views. A new address comes back through onActivityResult and is saved for later
 * visits; a successful order returns RESULT_OK and closes.
 */
package com.obnoria.house.activity.integral

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.bean.AddressBean
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.bean.SpecBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PayBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.custom.TitleView
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.GsonUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.SharePreUtils
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList
import java.util.HashMap

class IntegralOrderCreateActivity : BaseActivity(), IClickListener {

    /**
     * Wraps commodityList itself, so initData changes the list in place and then calls
     * notifyDataSetChanged instead of building a new adapter.
     */
    private var commodityAdapter: BaseRecyclerAdapter<CommodityBean>? = null
    private var commodityList: ArrayList<CommodityBean> = ArrayList()

    /**
     * Sum of item quantities; only createOrder1 sends it.
     */
    private var commodityNum = 0
    /**
     * Running sum of price × buyNum over all items, compared against the user's points on submit.
     */
    private var totalPrice = BigDecimal(0)
    /**
     * Read from the "type" extra: initData treats 1 as a cart checkout and any other value as a
     * direct purchase.
     */
    var type = 0
    private var addressBean: AddressBean? = null
    /**
     * Shared by initData, which sets the product ids for direct purchases, and by both createOrder
     * methods, which add the rest.
     */
    private val param = HashMap<String, String>()
    /**
     * Cart ids joined with a trailing comma, e.g. "a,b,"; createOrder2 strips the last character
     * before sending.
     */
    private var carIds = ""

    override fun layoutID(): Int {
        return R.layout.activity_integral_order_create
    }

    override fun initView() {
        MyBarUtils.setTitleRL(this, true, findViewById(R.id.titleView))
        findViewById<RecyclerView>(R.id.rvList).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(this)
        commodityAdapter =
            BaseRecyclerAdapter<CommodityBean>(
                commodityList,
                R.layout.view_order_seller_commodity_list,
                object : BaseRecyclerAdapter.OnBindViewListener<CommodityBean> {
                    override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                        val holder = viewHolder.itemView
                        val ivImg = holder.findViewById<RoundedImageView>(R.id.ivImg)
                        val tvPrice = holder.findViewById<TextView>(R.id.tvPrice)
                        val tvName = holder.findViewById<TextView>(R.id.tvCommodityName)
                        val tvSpec = holder.findViewById<TextView>(R.id.tvTag)
                        val tvNum = holder.findViewById<TextView>(R.id.tvNum)
                        val commodity = commodityList[position]

                        // Uses the first entry of img when it is set, otherwise the first entry of
                        // imgs.
                        if (!TextUtils.isEmpty(commodity.img)) {
                            ImageLoader.showImage(
                                this@IntegralOrderCreateActivity,
                                AppUtils.splitImgs(commodity.img)[0],
                                R.drawable.bg_img_def, ivImg
                            )
                        } else {
                            ImageLoader.showImage(
                                this@IntegralOrderCreateActivity,
                                AppUtils.splitImgs(commodity.imgs)[0],
                                R.drawable.bg_img_def, ivImg
                            )
                        }
                        tvName.text = commodity.name
                        // Two decimals rounded up, e.g. 12.341 gives "12.35积分"; the last two
                        // characters, the unit, are the range passed to setTextFont.
                        val price = String.format("%s积分", commodity.price?.setScale(2, RoundingMode.UP))
                        AppUtils.setTextFont(tvPrice, price, price.length - 2, price.length)
                        // An item without buyNum shows as "x1".
                        val num = String.format("x%d", commodity.buyNum ?: 1)
                        tvNum.text = num
                        // norms holds a JSON list of SpecBean; their values are joined with a
                        // trailing space, e.g. "Red L ".
                        if (!TextUtils.isEmpty(commodity.norms)) {
                            var strSpec = ""
                            val specList = GsonUtils.GsonToList(commodity.norms, SpecBean::class.java)
                            specList?.let { list ->
                                list.forEach { strSpec += it.value + " " }
                            }
                            tvSpec.text = strSpec
                        } else {
                            tvSpec.text = ""
                        }


                    }
                })
        findViewById<RecyclerView>(R.id.rvList).adapter = commodityAdapter
        findViewById<RecyclerView>(R.id.rvList).isFocusable = false

    }

    override fun initData() {
        // Defaults to 0, a direct purchase, when the intent has no extras.
        type = intent.extras?.getInt("type") ?: 0
        val datas = intent.extras?.getSerializable("datas") as ArrayList<CommodityBean>?

        commodityList.clear()
        datas?.let {
            it.forEach { j ->
                if (type == 1) {
                    carIds += j.carId + ","
                    j.buyNum = j.num
                    commodityNum += j.num ?: 1
                } else {
                    // These keys are overwritten for every item, so with several items only the
                    // last one's ids are sent.
                    param["shopId"] = "sys"
                    param["goodsId"] = j.goodsId ?: ""
                    param["productId"] = j.id ?: ""
                    commodityNum += j.buyNum ?: 1
                }
                // Example: price 10.5 with buyNum 2 adds 21.0; a missing buyNum counts as 1.
                totalPrice = totalPrice.add(j.price?.multiply(BigDecimal(j.buyNum ?: 1)))
                commodityList.add(j)
            }
        }

        commodityAdapter?.notifyDataSetChanged()
        // Counts list entries, not quantities: two items bought three times each still show "共2件".
        findViewById<TextView>(R.id.tvTotalNum).text =
            String.format("共%d件 合计：", commodityList.size)
        val total = String.format("%s积分", totalPrice.setScale(2, RoundingMode.UP))
        AppUtils.setTextFont(
            findViewById(R.id.tvTotalPrice), total, total.length - 2, total.length
        )
        //当前积分
        MyApp.userBean?.let {
            val text = String.format("当前积分 %s", it.integral?.setScale(2, RoundingMode.UP))
            findViewById<TextView>(R.id.tvCurrentIntegral).text = text
        }
        // Restores the address saved by onActivityResult; with nothing stored the default is empty
        // and the add-address button stays visible.
        addressBean = GsonUtils.asEntity(SharePreUtils.getStr(this, "address", ""), AddressBean::class.java)
        updateAddress()

        findViewById<TitleView>(R.id.titleView).getBtnBack().setOnClickListener(this)
        findViewById<TextView>(R.id.tvSubmit).setOnClickListener(this)

        findViewById<RelativeLayout>(R.id.rlAddress).setOnClickListener(this)
        findViewById<TextView>(R.id.tvAddAddress).setOnClickListener(this)

    }

    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnBack -> {
                finish()
            }
            R.id.tvSubmit -> {
                if (addressBean == null) {
                    ToastUtils.showShort("请先添加地址")
                    return
                }
                // The balance check runs only when a user is loaded; the balance is rounded up
                // first, and a balance equal to the total passes.
                MyApp.userBean?.let {
                    val currentIntegral = it.integral?.setScale(2, RoundingMode.UP) ?: BigDecimal(0)
                    if (currentIntegral.compareTo(totalPrice) < 0) {
                        ToastUtils.showShort("积分余额不足")
                        return
                    }
                }
                val msg = "确定要兑换这个商品吗?"
                // Only a callback value of 1 goes on to create the order; any other value or null
                // does nothing.
                CustomDialog.showAlert(this, msg, 2, object : OnCallback<Int> {
                    override fun callback(t: Int?) {
                        t?.let {
                            if (it == 1) {
                                // Type 0 sends the direct-purchase request and every other type
                                // the cart request.
                                if (type == 0) {
                                    createOrder1()
                                } else {
                                    createOrder2()
                                }
                            }
                        }
                    }

                })

            }
            // Passes the current address, when there is one, so the picker can open on it; all
            // three entry points use request code 1, which onActivityResult checks.
            R.id.rlAddress -> {
                addressBean?.let {
                    val bundle = Bundle()
                    bundle.putSerializable("address", it)
                    startActivityForResult(
                        Intent(this@IntegralOrderCreateActivity, AddressReceiptActivity::class.java)
                            .putExtras(bundle), 1
                    )
                } ?: startActivityForResult(
                    Intent(this@IntegralOrderCreateActivity, AddressReceiptActivity::class.java), 1
                )
            }
            R.id.tvAddAddress -> {
                startActivityForResult(
                    Intent(this@IntegralOrderCreateActivity, AddressReceiptActivity::class.java), 1
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK reply to request code 1 is handled; the chosen address is both kept and
        // saved as JSON under "address" for the next visit.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                val extras = data?.extras
                val data1 = extras?.getSerializable("data")
                data1?.let {
                    addressBean = data1 as AddressBean
                    SharePreUtils.saveStr(this, "address", GsonUtils.toJson(it))
                }
                // Runs even when no address came back, leaving the previous one on screen.
                updateAddress()
            }
        }
    }

    /**
     * Does nothing when there is no address, so the views keep whatever state they had before.
     */
    private fun updateAddress() {
        addressBean?.let {
            findViewById<TextView>(R.id.tvAddAddress).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rlAddress).visibility = View.VISIBLE

            findViewById<TextView>(R.id.tvNickname).text = it.linkMan
            findViewById<TextView>(R.id.tvPhone).text = it.linkPnone

            // Example: parts A, B, C, D give "地址：A B C D"; a null part is printed as "null".
            val addr = String.format("地址：%s %s %s %s", it.province, it.city, it.region, it.address)
            findViewById<TextView>(R.id.tvAddress).text = addr

        }
    }


    /**
     * 商品型订单
     */
    internal fun createOrder1() {
        // The address, name and phone are read back from the views that updateAddress filled, so
        // "address" is the four parts joined by spaces, the "地址：" label taken off.
        param["address"] = findViewById<TextView>(R.id.tvAddress).text.toString().removePrefix("地址：")
        param["linkMan"] = findViewById<TextView>(R.id.tvNickname).text.toString()
        param["linkPhone"] = findViewById<TextView>(R.id.tvPhone).text.toString()
        param["type"] = "sys"
        param["payType"] = "integral"
        // Sends at least 1 even if the summed quantity is zero or negative.
        val num = String.format("%d", if (commodityNum <= 0) 1 else commodityNum)
        param["num"] = num
        HttpRequest.send(
            IHttpManager.request().createOrderJF1(param),
            object : MyObservableSubscriber<ResultBean<BaseBean<PayBean>>>(this) {
                override fun onSuccess(t: ResultBean<BaseBean<PayBean>>) {
                    // A reply that is not marked successful shows the server's message and keeps
                    // the screen open so the user can retry.
                    if (t.isSuccess) {
                        ToastUtils.showShort("下单成功")
                        setResult(Activity.RESULT_OK)
                        finish()

                    } else {
                        ToastUtils.showShort(t.msg)
                    }
                }

                // Network or parse failures only show the error text; the screen stays open.
                override fun onFailed(t: String?) {
                    ToastUtils.showShort(t)
                }
            })

    }


    /**
     * 购物车订单
     */
    internal fun createOrder2() {
        // carIds stays empty when initData ran in the direct-purchase branch or received no items.
        if (TextUtils.isEmpty(carIds)) {
            ToastUtils.showShort("商品id不存在")
            return
        }
        param["address"] = findViewById<TextView>(R.id.tvAddress).text.toString().removePrefix("地址：")
        param["linkMan"] = findViewById<TextView>(R.id.tvNickname).text.toString()
        param["linkPhone"] = findViewById<TextView>(R.id.tvPhone).text.toString()
        param["type"] = "sys"
        // Only the cart request carries buyType.
        param["buyType"] = "2"
        param["payType"] = "integral"
        // Drops the trailing comma added in initData, e.g. "a,b," becomes "a,b".
        param["carIds"] = carIds.substring(0, carIds.length - 1)
        HttpRequest.send(
            IHttpManager.request().createOrderJF2(param),
            object : MyObservableSubscriber<ResultBean<BaseBean<PayBean>>>(this) {
                override fun onSuccess(t: ResultBean<BaseBean<PayBean>>) {
                    // Same handling as createOrder1: success closes the screen with RESULT_OK,
                    // anything else shows the message.
                    if (t.isSuccess) {
                        ToastUtils.showShort("下单成功")
                        setResult(Activity.RESULT_OK)
                        finish()

                    } else {
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String?) {
                    ToastUtils.showShort(t)
                }
            })

    }


}
