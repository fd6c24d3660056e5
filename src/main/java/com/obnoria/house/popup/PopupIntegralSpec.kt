/*
 * Shows a bottom sheet for picking the spec values of a commodity whose prices carry the 积分
 * suffix, then adds the matched variant to the cart or starts an order for it. updateData resets
 * the selection, shows the commodity-level image, price range and stock, and parses its norm JSON
 * into specList. Each spec group is drawn as a row of tags. Tapping a tag stores key to value in
 * map and calls compareSpec, which searches productList for the matching variant, stores it in
 * commoditySpec and shows its own price and stock. The two buttons then check for a login token, a
 * matched variant and positive stock before acting.
 */
package com.obnoria.house.popup

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.JsonParser
import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.house.R
import com.obnoria.house.activity.LoginActivity
import com.obnoria.house.activity.integral.IntegralOrderCreateActivity
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.bean.SellerBean
import com.obnoria.house.bean.SpecBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.BaseApp
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.custom.NumberView
import com.obnoria.module.enumer.Constance
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.http.ShareUtils
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.GsonUtils
import com.obnoria.module.utils.ImageLoader
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout
import java.math.RoundingMode
import razerdp.basepopup.BasePopupWindow

class PopupIntegralSpec : BasePopupWindow {
    private lateinit var tvAddCar: TextView
    private lateinit var tvBuy: TextView
    private lateinit var tvPriceRegion: TextView
    private lateinit var tvStockNum: TextView
    private lateinit var tvSpecName: TextView
    private lateinit var imgCover: RoundedImageView
    private lateinit var numberView: NumberView
    private var commodity: CommodityBean? = null
    private var specAdapter: BaseNotEmptyRecyclerAdapter<SpecBean>? = null
    /**
     * The adapter keeps this same list instance, so updateData clears and refills it in place and
     * then notifies the adapter, rather than assigning a new list.
     */
    private var specList = ArrayList<SpecBean>()
    /**
     * Holds the current selection as spec key to chosen value, one entry per key. The tag views
     * read it to decide highlighting, and compareSpec reads it to find the variant; updateData
     * clears it.
     */
    private val map = HashMap<String, String>()
    /**
     * Holds the productList entry that matches the selection, or null when nothing matches. Both
     * buttons refuse to act while it is null.
     */
    var commoditySpec: CommodityBean? = null
    /**
     * Request parameters that addCar reuses; it clears them on each call so values from an earlier
     * request do not carry over.
     */
    private val param = HashMap<String, String>()

    /**
     * Anchors the popup at the bottom and lets the back key dismiss it, then calls init, which
     * looks up the views of the popup_spec layout.
     */
    constructor(context: Activity) : super(context) {
        popupGravity = Gravity.BOTTOM
        isBackPressEnable = true
        init()
    }

    /**
     * Only height is used, as the popup's maximum height; width is ignored.
     */
    constructor(context: Context, width: Int, height: Int) : super(context) {
        maxHeight = height
        popupGravity = Gravity.BOTTOM
        isBackPressEnable = true
        init()
    }

    /**
     * Type 1 shows only the add-to-cart button, 2 shows only buy, and any other value shows both.
     * The spec rows are then rebound.
     */
    @SuppressLint("SetTextI18n")
    fun updateType(type: Int) {
        when (type) {
            1 -> {
                tvAddCar.visibility = View.VISIBLE
                tvBuy.visibility = View.GONE
            }
            2 -> {
                tvAddCar.visibility = View.GONE
                tvBuy.visibility = View.VISIBLE
            }
            else -> {
                tvAddCar.visibility = View.VISIBLE
                tvBuy.visibility = View.VISIBLE
            }
        }
        specAdapter?.notifyDataSetChanged()
    }

    private fun init() {
        tvAddCar = findViewById(R.id.tvAddCar)
        tvBuy = findViewById(R.id.tvBuy)
        tvPriceRegion = findViewById(R.id.tvPriceRegion)
        tvStockNum = findViewById(R.id.tvStockNum)
        tvSpecName = findViewById(R.id.tvSpecName)
        imgCover = findViewById(R.id.imgCover)
        val rvSpec: RecyclerView = findViewById(R.id.rvSpec)
        val imgClose: ImageView = findViewById(R.id.imgClose)
        numberView = findViewById<View>(R.id.numberView) as NumberView
        rvSpec.setNestedScrollingEnabled(false)
        rvSpec.layoutManager = LinearLayoutManager(context)
        // Each row shows one SpecBean: its key as the title, and its values string split into tag
        // labels by AppUtils.splitImgs.
        specAdapter = BaseNotEmptyRecyclerAdapter<SpecBean>(specList, R.layout.view_house_type_list,
                object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<SpecBean> {
                    override fun onItemViewBinding(viewHolder: BaseNotEmptyRecyclerAdapter<SpecBean>.ViewHolder, position: Int) {
                        val tvName = viewHolder.itemView.findViewById<View>(R.id.tvName) as TextView
                        val tagFlowLayout = viewHolder.itemView.findViewById<View>(R.id.tagFlowLayout) as TagFlowLayout
                        tvName.text = specList.get(position).key
                        val datas = AppUtils.splitImgs(specList.get(position).values)
                        LogUtils.e("====datas===" + datas.toString())
                        // The tag adapter is held in a local variable so the click listener below
                        // can redraw this row after a selection.
                        var oneAdapter: TagAdapter<String>
                        oneAdapter = object : TagAdapter<String>(datas) {
                            @SuppressLint("ResourceType")
                            override fun getView(parent: FlowLayout, position1: Int, s: String): View {
                                val pv = LayoutInflater.from(context).inflate(R.layout.popup_spec_list, parent, false)
                                val tvSpec = pv.findViewById<View>(R.id.tvSpec) as TextView
                                tvSpec.text = datas[position1]
                                // A tag is drawn as selected when map's value for this row's key
                                // equals its label; a null key is looked up as "". For example,
                                // with map {Color=Red}, the Color row draws Red with the green
                                // background and white text, and Blue with the grey background and
                                // grey text.
                                if (map.get(specList.get(position).key ?: "").equals(datas.get(position1))) {
                                    tvSpec.setBackgroundResource(R.drawable.bg_arc_green_4)
                                    tvSpec.setTextColor(ContextCompat.getColor(context!!, R.color.white))
                                } else {
                                    tvSpec.setBackgroundResource(R.drawable.bg_arc_cc_4)
                                    tvSpec.setTextColor(ContextCompat.getColor(context!!, R.color.black_999))
                                }
                                return pv
                            }
                        }
                        tagFlowLayout.setAdapter(oneAdapter)
                        tagFlowLayout.setOnTagClickListener(object : TagFlowLayout.OnTagClickListener {
                            override fun onTagClick(view: View?, pos: Int, parent: FlowLayout?): Boolean {
                                // Because the entry is replaced, each key keeps exactly one value,
                                // and tapping the tag that is already selected leaves it selected.
                                // Only this row is redrawn; compareSpec then recomputes the
                                // variant.
                                map.remove(specList.get(position).key ?: "")
                                map.put(specList.get(position).key ?: "", datas.get(pos))
                                oneAdapter.notifyDataChanged()
                                compareSpec()
                                return true
                            }

                        })
                    }
                })
        rvSpec.adapter = specAdapter
        rvSpec.isFocusable = false

        // Checks run in order: with no stored token a login prompt appears, and a result of 1
        // opens LoginActivity; then a matched variant is required; then positive stock; only then
        // is addCar called.
        tvAddCar.setOnClickListener(object : IClickListener {
            override fun onClickView(view: View?) {
                val token = ShareUtils.getContent(BaseApp.instance, Constance.TOKEN.v2, "")
                if (TextUtils.isEmpty(token)) {
                    CustomDialog.showAlert(context, "您还未登录，是否登录?", 2, object : OnCallback<Int?>{
                        override fun callback(result: Int?) {
                            if (result == 1) {
                                context.startActivity(Intent(context, LoginActivity::class.java))
                            }
                        }
                    })
                    return
                }
                if (commoditySpec == null) {
                    ToastUtils.showShort("请选择规格")
                    return
                }
                // A null repertory counts as 0, so a variant with no stock value cannot be added.
                val showStockNum = if (commoditySpec?.repertory == null) 0 else commoditySpec!!.repertory
                if (showStockNum!! <= 0) {
                    ToastUtils.showShort("商品库存不足")
                    return
                }
                addCar()
            }
        })
        tvBuy.setOnClickListener(object : IClickListener {
            override fun onClickView(v: View?) {
                val token = ShareUtils.getContent(BaseApp.instance, Constance.TOKEN.v2, "")
                if (TextUtils.isEmpty(token)) {
                    CustomDialog.showAlert(context, "您还未登录，是否登录?", 2, object : OnCallback<Int?>{
                        override fun callback(result: Int?) {
                            if (result == 1) {
                                context.startActivity(Intent(context, LoginActivity::class.java))
                            }
                        }
                    })
                    return
                }
                if (commoditySpec == null) {
                    ToastUtils.showShort("请选择规格")
                    return
                }
                // Same null-as-zero stock rule as the add-to-cart path.
                val showStockNum = if (commoditySpec?.repertory == null) 0 else commoditySpec!!.repertory
                if (showStockNum!! <= 0) {
                    ToastUtils.showShort("商品库存不足")
                    return
                }
                val datas = ArrayList<SellerBean>()
                val bean = SellerBean()
                bean.id = commodity?.shopId
                bean.name = commodity?.shopName
                bean.commodityId = commodity?.id
                val specs = ArrayList<CommodityBean>()
                // The name and the NumberView quantity are written onto the matched variant object
                // itself, and that object is passed on to the order screen.
                commoditySpec?.name = commodity?.name
                commoditySpec?.buyNum = numberView.currentNum
                specs.add(commoditySpec!!)
                bean.selectList = specs
                datas.add(bean)
                val bundle = Bundle()
                // The order screen receives specs, a list holding the single matched variant,
                // under the key "datas".
                bundle.putSerializable("datas", specs)
                context.startActivity(Intent(context, IntegralOrderCreateActivity::class.java)
                        .putExtras(bundle))
                dismiss()
            }
        })
        imgClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
            }
        })
    }

    @SuppressLint("SetTextI18n")
    fun updateData(commodity: CommodityBean?) {
        // The selection is reset before the null check, so a null commodity still clears map and
        // commoditySpec, but the views keep their previous content.
        this.commodity = commodity
        map.clear()
        commoditySpec = null
        if (commodity == null) return
        ImageLoader.showImage(context, AppUtils.splitImgs(this.commodity?.imgs)[0], R.drawable.bg_img_def, imgCover)
        // The quantity limit and the stock text start from the commodity-level repertoryNum, with
        // null treated as 0, until compareSpec replaces them with the variant's stock.
        numberView.maxNum(if (commodity.repertoryNum == null) 0 else commodity.repertoryNum!!)
        tvStockNum.text = String.format("库存%s件", if (commodity.repertoryNum == null) "0" else commodity.repertoryNum)
        var priceRegion: String?
        priceRegion = when (commodity.saleType) {
            0 -> String.format("%s~%s积分", commodity.priceMin?.setScale(2, RoundingMode.UP),
                    commodity.priceMax?.setScale(2, RoundingMode.UP))
            1 -> String.format("%s~%s积分", (if (commodity.priceMin == null) 0 else commodity.priceMin!!.setScale(2, RoundingMode.UP)),
                    (if (commodity.priceMax == null) 0 else commodity.priceMax!!.setScale(2, RoundingMode.UP)))
            2 -> String.format("%s~%s积分", (if (commodity.priceMin == null) 0 else commodity.priceMin!!.setScale(2, RoundingMode.UP)),
                    (if (commodity.priceMax == null) 0 else commodity.priceMax!!.setScale(2, RoundingMode.UP)))
            else -> String.format("%s~%s积分", (if (commodity.priceMin == null) 0 else commodity.priceMin!!.setScale(2, RoundingMode.UP)),
                    (if (commodity.priceMax == null) 0 else commodity.priceMax!!.setScale(2, RoundingMode.UP)))
        }
        tvPriceRegion.text = priceRegion
        // The styled range is the last two characters, which is the two-character suffix.
        AppUtils.setTextFont(tvPriceRegion, priceRegion, priceRegion.length - 2, priceRegion.length)
        // With no norm there are no spec rows, so compareSpec runs at once with an empty
        // selection; this picks the variant whose norms are empty.
        if (TextUtils.isEmpty(this.commodity!!.norm)) {
            compareSpec()
        } else {
            val specBeans = GsonUtils.GsonToList(this.commodity!!.norm, SpecBean::class.java) as ArrayList<SpecBean?>?
            var specs = ""
            specList.clear()
            if (specBeans != null) {
                for (bean in specBeans) {
                    // The keys are joined with commas and the trailing comma is cut below; for
                    // example, keys Size and Color give "Size,Color".
                    specs = specs + (bean!!.key + ",")
                    specList.add(bean)
                }
            }
            if (!TextUtils.isEmpty(specs)) {
                specs = specs.substring(0, specs.length - 1)
                val content = String.format("选择%s类型", specs)
                tvSpecName.text = content
            } else {
                tvSpecName.text = ""
            }
            specAdapter?.notifyDataSetChanged()
        }
    }

    override fun onCreateShowAnimation(): Animation? {
        return getTranslateVerticalAnimation(1f, 0f, 500)
    }

    override fun onCreateDismissAnimation(): Animation? {
        return getTranslateVerticalAnimation(0f, 1f, 500)
    }

    override fun onCreateContentView(): View? {
        return createPopupById(R.layout.popup_spec)
    }

    override fun onDismiss() {
        super.onDismiss()
    }

    // Picks the product whose norms match the selected spec values (a product without norms is the default)
    // and shows its image, price and stock.
    @SuppressLint("SetTextI18n")
    private fun compareSpec() {
        // The selection is turned into a list of key/value SpecBeans in the HashMap's iteration
        // order. specName joins the chosen values the same way the keys are joined in updateData.
        val compareSpec = ArrayList<SpecBean>()
        var specName = ""
        for ((key, value) in map) {
            val bean = SpecBean()
            bean.value = value
            bean.key = key
            compareSpec.add(bean)
            specName += "$value,"
        }
        commoditySpec = null
        var jsonObj = GsonUtils.toJson(compareSpec)
        LogUtils.e("====选择的规格===$jsonObj")
        if (commodity?.productList != null) {
            // The loop variable hides the field; this.commoditySpec is the field. Each candidate
            // overwrites the field, so the last matching or norm-less product in the list wins.
            for (commoditySpec in commodity!!.productList!!) {
                // A product with empty norms is taken as the default. It is given the commodity's
                // repertoryNum as its stock and, if it has no image, the commodity's imgs.
                if (TextUtils.isEmpty(commoditySpec.norms)) {
                    this.commoditySpec = commoditySpec
                    this.commoditySpec!!.repertory = commodity!!.repertoryNum
                    if (TextUtils.isEmpty(this.commoditySpec!!.img)) {
                        this.commoditySpec!!.img = commodity!!.imgs
                    }
                    continue
                }
                // The selection JSON is compared with the product's norms JSON through
                // GsonUtils.compare on parsed trees.
                val bool = GsonUtils.compare(JsonParser.parseString(jsonObj), JsonParser.parseString(commoditySpec.norms))
                if (bool) {
                    LogUtils.e("====规格相等===" + commoditySpec.id)
                    this.commoditySpec = commoditySpec
                }
            }
        }
        LogUtils.e("===当前选择数量--" + numberView.currentNum)
        // If no product matches, nothing is updated here, so the price range and stock from
        // earlier stay on screen.
        if (this.commoditySpec != null) {
            if (!TextUtils.isEmpty(specName)) {
                this.commoditySpec!!.buySpecName = specName.substring(0, specName.length - 1)
            }
            commoditySpec!!.name = commodity?.name
            this.commoditySpec!!.shopName = commodity?.shopName
            ImageLoader.showImage(context, this.commoditySpec!!.img, R.drawable.bg_img_def, imgCover)
            // The single price is rounded up to two decimals, for example 12.001 becomes "12.01",
            // followed by the same two-character suffix that setTextFont styles.
            val price = String.format("%s积分", this.commoditySpec!!.price?.setScale(2, RoundingMode.UP))
            tvPriceRegion.text = price
            AppUtils.setTextFont(tvPriceRegion, price, price.length - 2, price.length)
            val stock = if (this.commoditySpec!!.repertory == null) 0 else this.commoditySpec!!.repertory
            tvStockNum.text = String.format("库存 %s件", stock)
            // The stock, with null taken as 0, also caps the quantity that NumberView allows.
            numberView.maxNum(stock!!)
        }
    }

    /**
     * Sends an add-to-cart request with shopId fixed at "sys" and type "2". A null goods or
     * product id is sent as "". The subscriber is bound to the top activity; a successful result
     * shows a toast and dismisses the popup, while a failed result or error shows its message.
     */
    private fun addCar() {
        param.clear()
        param["shopId"] = "sys"
        param["goodsId"] = if (commodity?.id == null) "" else commodity?.id!!
        param["productId"] = if (commoditySpec?.id == null) "" else commoditySpec?.id!!
        param["num"] = String.format("%s", numberView.currentNum)
        param["type"] = "2"
        HttpRequest.send(IHttpManager.request().addToCar(param), object : MyObservableSubscriber<ResultBean<String>>(ActivityUtils.getTopActivity()) {
            override fun onSuccess(result: ResultBean<String>) {
                if (result.isSuccess) {
                    ToastUtils.showShort("添加成功")
                    dismiss()
                } else {
                    ToastUtils.showShort(result.msg)
                }
            }

            override fun onFailed(errorMsg: String?) {
                ToastUtils.showShort(errorMsg)
            }
        })
    }

    /**
     * Opens the order screen without extras, unlike the buy button, which passes the matched
     * variant.
     */
    private inner class OrderClickListener : IClickListener {
        override fun onClickView(v: View?) {
            context.startActivity(Intent(context, IntegralOrderCreateActivity::class.java))
        }
    }
}
