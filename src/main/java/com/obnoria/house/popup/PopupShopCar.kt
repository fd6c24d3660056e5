package com.obnoria.house.popup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.house.R
import com.obnoria.house.activity.order.OrderCreateActivity
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.bean.SellerBean
import com.obnoria.house.bean.SpecBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.BaseApp
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.custom.NumberView
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.GsonUtils
import com.obnoria.module.utils.ImageLoader
import java.math.BigDecimal
import java.math.RoundingMode
import razerdp.basepopup.BasePopupWindow

/**
 * Popup of CategoryActivity's cart, over its cart bar: the lines of the cart of one type (0 goods, 1 services),
 * as the screen hands them over with updateData. A quantity changed here (or a line removed) is
 * saved at once, and the callback then reports 1 so the screen reloads its cart; checkout opens
 * OrderCreateActivity with every line, grouped by seller, as the cart screen does.
 */
class PopupShopCar : BasePopupWindow {
    private var onCallback: OnCallback<Int>? = null
    fun setOnCallback(onCallback: OnCallback<Int>?) { this.onCallback = onCallback }

    /**
     * The cart's type, sent to OrderCreateActivity as "type".
     */
    private var type = 0
    private val carList = ArrayList<CommodityBean>()
    private var carAdapter: BaseRecyclerAdapter<CommodityBean>? = null
    private lateinit var tvCarNum: TextView
    private lateinit var tvTotalPrice: TextView

    constructor(context: Context, w: Int, h: Int, type: Int) : super(context) {
        this.type = type
        if (w > 0) setWidth(w)
        setMaxHeight(h)
        setBackPressEnable(true)
        // Above the cart bar it is shown under.
        setPopupGravity(Gravity.TOP)
        init()
    }

    private fun init() {
        tvCarNum = findViewById(R.id.tvCarNum)
        tvTotalPrice = findViewById(R.id.tvTotalPrice)
        val tvClear = findViewById<TextView>(R.id.tvClear)
        val tvBuy = findViewById<TextView>(R.id.tvBuy)
        val rvCar = findViewById<RecyclerView>(R.id.rvCar)
        rvCar.layoutManager = LinearLayoutManager(context ?: BaseApp.instance)
        carAdapter = BaseRecyclerAdapter(carList,
            R.layout.popup_shop_car_list,
            object : BaseRecyclerAdapter.OnBindViewListener<CommodityBean> {
                override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    val imgCover = viewHolder.itemView.findViewById<RoundedImageView>(R.id.imgCover)
                    val tvInvalid = viewHolder.itemView.findViewById<TextView>(R.id.tvInvalid)
                    val tvName = viewHolder.itemView.findViewById<TextView>(R.id.tvName)
                    val tvSpec = viewHolder.itemView.findViewById<TextView>(R.id.tvSpec)
                    val tvPrice = viewHolder.itemView.findViewById<TextView>(R.id.tvPrice)
                    val numberView = viewHolder.itemView.findViewById<NumberView>(R.id.numberView)
                    val tvDel = viewHolder.itemView.findViewById<TextView>(R.id.tvDel)
                    val bean = carList[position]

                    // The spec's own picture when it has one, else the goods' first.
                    ImageLoader.showImage(context ?: BaseApp.instance,
                        if (TextUtils.isEmpty(bean.img)) AppUtils.splitImgs(bean.imgs)[0] else bean.img,
                        R.drawable.bg_img_def,
                        imgCover)
                    tvName.text = bean.name
                    tvSpec.text = bean.buySpecName
                    AppUtils.setTextFont(tvPrice, String.format("¥%s", (unitPrice(bean) ?: BigDecimal.ZERO).setScale(2, RoundingMode.UP)), 0, 1)

                    // Rows are recycled: the old row's listener goes before the count is set.
                    numberView.setOnUpdateNumListener(null)
                    numberView.edit(String.format("%d", bean.num ?: 1))
                    // The count changes only through - and +, each change saved at once.
                    numberView.editNum.isFocusable = false
                    if (isValid(bean)) {
                        tvInvalid.visibility = View.GONE
                        tvDel.visibility = View.GONE
                        numberView.visibility = View.VISIBLE
                        numberView.setOnUpdateNumListener(object : OnCallback<Int> {
                            override fun callback(t: Int?) {
                                val num = t ?: 1
                                if (num <= 0) {
                                    // Below 1 asks whether to remove the line; cancelling keeps it.
                                    CustomDialog.showAlert(context, "确认要删除这个商品吗?", 2, object : OnCallback<Int> {
                                        override fun callback(t: Int?) {
                                            if (t != null && t == 1) {
                                                carDel(bean.carId ?: "")
                                            } else {
                                                carAdapter?.notifyDataSetChanged()
                                            }
                                        }
                                    })
                                } else {
                                    updateCarNum(bean, num)
                                }
                            }
                        })
                    } else {
                        // No longer sold (or out of stock): it can only be removed.
                        tvInvalid.visibility = View.VISIBLE
                        tvDel.visibility = View.VISIBLE
                        numberView.visibility = View.GONE
                    }
                    tvDel.setOnClickListener(object : IClickListener {
                        override fun onClickView(v: View?) {
                            CustomDialog.showAlert(context, "确认要删除这个商品吗?", 2, object : OnCallback<Int> {
                                override fun callback(t: Int?) {
                                    if (t != null && t == 1) carDel(bean.carId ?: "")
                                }
                            })
                        }
                    })
                }
            })
        rvCar.adapter = carAdapter

        //清空购物车
        tvClear.setOnClickListener(object : IClickListener {
            override fun onClickView(v: View?) {
                if (carList.isEmpty()) {
                    ToastUtils.showShort("购物车是空的")
                    return
                }
                CustomDialog.showAlert(context, "确定要清空购物车吗？", 2, object : OnCallback<Int> {
                    override fun callback(t: Int?) {
                        if (t != null && t == 1) {
                            carDel(carList.joinToString(",") { it.carId ?: "" })
                        }
                    }
                })
            }
        })

        //去结算
        tvBuy.setOnClickListener(object : IClickListener {
            override fun onClickView(v: View?) {
                toOrder()
            }
        })
        updateTotal()
    }

    /**
     * The cart's lines, as CategoryActivity reads them (buySpecName and buyNum filled in). The list
     * is copied, so the screen may refill its own.
     */
    fun updateData(list: List<CommodityBean>?) {
        carList.clear()
        list?.let { carList.addAll(it) }
        carList.forEach {
            if (TextUtils.isEmpty(it.buySpecName)) it.buySpecName = specName(it)
        }
        carAdapter?.notifyDataSetChanged()
        updateTotal()
    }

    /**
     * Checkout with every line, as the cart screen sends it: "type" the cart's type and "datas" one
     * SellerBean per shop (in the order of its first line) whose selectList holds its lines, buyNum
     * taken from num. An invalid line must be removed first.
     */
    private fun toOrder() {
        if (carList.isEmpty()) {
            ToastUtils.showShort("请先添加商品")
            return
        }
        val invalid = carList.firstOrNull { !isValid(it) }
        if (invalid != null) {
            ToastUtils.showShort("请先移除失效商品《${invalid.name ?: ""}》")
            return
        }
        val sellers = LinkedHashMap<String, SellerBean>()
        carList.forEach { line ->
            line.buyNum = line.num
            val seller = sellers.getOrPut(line.shopId ?: "") {
                SellerBean().apply {
                    id = line.shopId
                    shopName = line.shopName
                    name = line.shopName
                    logo = line.logo
                    type = this@PopupShopCar.type
                    moneyFull = line.moneyFull
                    moneyDistribution = line.moneyDistribution
                    sonEntityList = ArrayList()
                }
            }
            seller.sonEntityList?.add(line)
        }
        val datas = ArrayList<SellerBean>()
        sellers.values.forEach {
            it.selectList = it.sonEntityList
            datas.add(it)
        }

        val bundle = Bundle()
        bundle.putInt("type", type)
        bundle.putSerializable("datas", datas)
        context.startActivity(Intent(context, OrderCreateActivity::class.java).putExtras(bundle))
        dismiss()
    }

    /**
     * The count of units and the price of all lines: priceOriginal for saleType 0, price
     * otherwise, as CategoryActivity sums them.
     */
    private fun updateTotal() {
        var total = BigDecimal.ZERO
        var num = 0
        carList.forEach {
            total = total.add((unitPrice(it) ?: BigDecimal.ZERO).multiply(BigDecimal(it.num ?: 1)))
            num += it.num ?: 1
        }
        tvCarNum.text = String.format("共%d件", num)
        AppUtils.setTextFont(tvTotalPrice, String.format("¥%s", total.setScale(2, RoundingMode.UP)), 0, 1)
    }

    private fun unitPrice(bean: CommodityBean): BigDecimal? =
        if (bean.saleType != null && bean.saleType == 0) bean.priceOriginal else bean.price

    private fun isValid(bean: CommodityBean): Boolean =
        bean.isGoodsValid() == null || bean.isGoodsValid() != 0

    /**
     * The spec values joined by commas, e.g. "红,XL"; "" without a spec.
     */
    private fun specName(bean: CommodityBean): String {
        val specs = GsonUtils.GsonToList(bean.norm, SpecBean::class.java) ?: return ""
        return specs.mapNotNull { it.value }.joinToString(",")
    }

    /**
     * Saves a line's new count. On success the total follows and the callback reports 1; a refusal
     * (e.g. too little stock) puts the saved count back.
     */
    private fun updateCarNum(bean: CommodityBean, num: Int) {
        HttpRequest.send(IHttpManager.request().carUpdate(bean.carId ?: "", num.toString()),
            object : MyObservableSubscriber<ResultBean<String>>(context) {
                override fun onSuccess(t: ResultBean<String>) {
                    if (t.isSuccess) {
                        bean.num = num
                        bean.buyNum = num
                        updateTotal()
                        onCallback?.callback(1)
                    } else {
                        ToastUtils.showShort(t.msg)
                        carAdapter?.notifyDataSetChanged()
                    }
                }

                override fun onFailed(msg: String) {
                    ToastUtils.showShort(msg)
                    carAdapter?.notifyDataSetChanged()
                }
            })
    }

    /**
     * Removes lines by cart id ("id1,id2"). On success they leave the popup and the callback
     * reports 1.
     */
    private fun carDel(ids: String) {
        if (TextUtils.isEmpty(ids)) return
        HttpRequest.send(IHttpManager.request().carDel(ids),
            object : MyObservableSubscriber<ResultBean<String>>(context) {
                override fun onSuccess(t: ResultBean<String>) {
                    if (t.isSuccess) {
                        val removed = ids.split(",")
                        carList.removeAll { removed.contains(it.carId) }
                        carAdapter?.notifyDataSetChanged()
                        updateTotal()
                        onCallback?.callback(1)
                    } else {
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(msg: String) {
                    ToastUtils.showShort(msg)
                }
            })
    }

    override fun onCreateShowAnimation(): Animation? {
        return getTranslateVerticalAnimation(1f, 0f, 500)
    }

    override fun onCreateDismissAnimation(): Animation? {
        return getTranslateVerticalAnimation(0f, 1f, 500)
    }

    override fun onCreateContentView(): View? {
        return createPopupById(R.layout.popup_shop_car)
    }
}
