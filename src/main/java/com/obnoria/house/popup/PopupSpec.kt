/*
 * Shows a bottom-sheet popup where the user picks one value per spec group of a commodity, then
 * either adds the matching product to the cart or goes to order creation. updateData loads the
 * commodity, fills the spec groups and shows its price range and stock. Each tag click stores the
 * chosen value in map and calls compareSpec, which looks for the product in productList whose
 * norms match the selection. The match goes into commoditySpec and updates the price, image and
 * stock. The add-to-cart and buy buttons both stop with a toast until commoditySpec is set and,
 * for commodities whose type is not "2", until there is enough stock.
 */
package com.obnoria.house.popup

import com.obnoria.house.conf.ActionCmd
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
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.activity.LoginActivity
import com.obnoria.house.activity.order.OrderCreateActivity
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.bean.SellerBean
import com.obnoria.house.bean.SpecBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.BaseApp
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.bean.MessageBean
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
import com.zhy.view.flowlayout.TagFlowLayout
import java.math.RoundingMode
import org.greenrobot.eventbus.EventBus
import razerdp.basepopup.BasePopupWindow

/**
 * Bottom popup; it finds its views in init, which both constructors call, so updateData must run
 * before the buttons can do anything beyond the login check and the spec toast.
 */
class PopupSpec : BasePopupWindow {
  /**
   * Current selection, one entry per spec group: group key to chosen value. An empty key stands in
   * for a null one.
   */
  private val map: HashMap<String, String> = HashMap()
  /**
   * The spec adapter keeps this same list, so updateData clears and refills it in place and then
   * notifies the adapter.
   */
  private var specList: ArrayList<SpecBean> = ArrayList()
  private var onCallback: OnCallback<Int>? = null
  fun setOnCallback(onCallback: OnCallback<Int>?) { this.onCallback = onCallback }
  private lateinit var numberView: NumberView

  private lateinit var tvPriceRegion: TextView
  private lateinit var tvAddCar: TextView
  private lateinit var tvBuy: TextView
  private lateinit var imgCover: RoundedImageView
  private lateinit var tvSpecName: TextView
  private lateinit var tvStockNum: TextView
  private var specAdapter: BaseNotEmptyRecyclerAdapter<SpecBean>? = null
  private var selectIndex1 = -1
  private var commodity: CommodityBean? = null
  /**
   * The product that matches the current selection, or null. compareSpec and updateData reset it
   * before each new match, and both buttons check it before acting.
   */
  var commoditySpec: CommodityBean? = null

  /**
   * Limits the popup to height h; w is not read.
   */
  constructor(context: Context, w: Int, h: Int) : super(context) {
    setMaxHeight(h)
    setBackPressEnable(true)
    setPopupGravity(Gravity.BOTTOM)
    init()
  }

  constructor(context: Activity) : super(context) {
    setBackPressEnable(true)
    setPopupGravity(Gravity.BOTTOM)
    init()
  }

  /**
   * Always reports 1 to the callback when the popup closes, whether it closed by a button, the
   * close icon or back press.
   */
  override fun onDismiss() {
    super.onDismiss()
    onCallback?.callback(1)
  }

  /**
   * Type 1 shows only add-to-cart, type 2 shows only buy, and any other value shows both.
   */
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
    // These views come from the popup_spec content that onCreateContentView supplies.
    tvAddCar = findViewById(R.id.tvAddCar)
    tvBuy = findViewById(R.id.tvBuy)
    tvPriceRegion = findViewById(R.id.tvPriceRegion)
    tvStockNum = findViewById(R.id.tvStockNum)
    tvSpecName = findViewById(R.id.tvSpecName)
    imgCover = findViewById(R.id.imgCover)
    var rvSpec = findViewById<RecyclerView>(R.id.rvSpec)
    var imgClose = findViewById<ImageView>(R.id.imgClose)
    numberView = findViewById(R.id.numberView)
    rvSpec.isNestedScrollingEnabled = false
    rvSpec.layoutManager = LinearLayoutManager(context ?: BaseApp.instance)
    // Each row shows one spec group: its key as the title and its values as tags in a
    // TagFlowLayout.
    specAdapter = BaseNotEmptyRecyclerAdapter(specList,
      R.layout.view_house_type_list,
      object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<SpecBean> {
        override fun onItemViewBinding(viewHolder: BaseNotEmptyRecyclerAdapter<SpecBean>.ViewHolder,
                                       position: Int) {
          val tvName = viewHolder.itemView.findViewById<TextView>(R.id.tvName)
          val tagflowlayout = viewHolder.itemView.findViewById<TagFlowLayout>(R.id.tagflowlayout)

          tvName.text = specList[position].key
          // The group's values string is split into tag labels, the same way image lists are split
          // elsewhere in this file.
          val datas = AppUtils.splitImgs(specList[position].values)

          LogUtils.e("====datas===${datas.toString()}")

          val oneAdapter = object :
              com.zhy.view.flowlayout.TagAdapter<String>(datas) {
            override fun getView(parent: FlowLayout, tagIndex: Int,
                                 t: String): View {
              val inflater = LayoutInflater.from(context ?: BaseApp.instance)
              val view = inflater.inflate(R.layout.popup_spec_list, parent, false)
              val tvSpec = view.findViewById<TextView>(R.id.tvSpec)
              tvSpec.text = datas[tagIndex]
              val key = specList[position].key
              // A tag is drawn as selected only when map holds exactly this value for the row's
              // key, so each group shows at most one selected tag.
              if (map[key ?: ""] == datas[tagIndex]) {
                tvSpec.setBackgroundResource(R.drawable.bg_arc_green_4)
                tvSpec.setTextColor(ContextCompat.getColor(context ?: BaseApp.instance, R.color.white))
              } else {
                tvSpec.setBackgroundResource(R.drawable.bg_arc_cc_4)
                tvSpec.setTextColor(ContextCompat.getColor(context ?: BaseApp.instance, R.color.black_999))
              }
              return view
            }
          }

          //设置适配器
          tagflowlayout.adapter = oneAdapter

          //添加点击监听器
          tagflowlayout.setOnTagClickListener(object : TagFlowLayout.OnTagClickListener {
            override fun onTagClick(view: View?, tagIndex2: Int,
                                    parent: FlowLayout?): Boolean {
              // Tapping a tag replaces the group's previous choice. Tapping the selected tag again
              // keeps it selected and does not clear it. After the change only this row redraws,
              // and compareSpec looks for a matching product again.
              val key = specList[position].key
              map.remove(key ?: "")
              map[specList[position].key ?: ""] = datas[tagIndex2]
              oneAdapter.notifyDataChanged()
              compareSpec()
              return true
            }
          })
        }

      })
    rvSpec.adapter = specAdapter
    rvSpec.isFocusable = false

    tvAddCar.setOnClickListener(object : IClickListener {
      override fun onClickView(view: View?) {
        // An empty stored token means the user is not logged in. They are offered the login screen
        // and nothing is added.
        if (TextUtils.isEmpty(ShareUtils
            .getContent(BaseApp.instance, Constance.TOKEN.v2, ""))) {
          CustomDialog.showAlert(context, "您还未登录，是否登录?", 2, object : OnCallback<Int?> {
            override fun callback(t: Int?) {
              if (t != null && t == 1) {
                context.startActivity(Intent(context, LoginActivity::class.java))
              }
            }

          })
          return
        }
        // Commodities of type "2" only need a matched product. For any other type, the count in
        // numberView must not be larger than the product's repertory, with null counted as 0. For
        // example, repertory 3 and a count of 4 is blocked.
        if (commodity?.type == "2") {
          if (commoditySpec == null) {
            ToastUtils.showShort("请选择规格")
            return
          }
        } else {
          if (commoditySpec == null) {
            ToastUtils.showShort("请选择规格")
            return
          } else if ((commoditySpec?.repertory
              ?: 0) < numberView.currentNum) {
            ToastUtils.showShort("商品库存不足")
            return
          }
        }
        // Reached only when logged in with a valid selection.
        addCar()
      }
    })

    tvBuy.setOnClickListener(object : IClickListener {
      override fun onClickView(view: View?) {
        // Same login and selection checks as add-to-cart, so both buttons reject the same cases.
        if (TextUtils.isEmpty(ShareUtils
            .getContent(BaseApp.instance, Constance.TOKEN.v2, ""))) {
          CustomDialog.showAlert(context, "您还未登录，是否登录?", 2, object : OnCallback<Int?> {
            override fun callback(t: Int?) {
              if (t != null && t == 1) {
                context.startActivity(Intent(context, LoginActivity::class.java))
              }
            }

          })
          return
        }

        if (commodity?.type == "2") {
          if (commoditySpec == null) {
            ToastUtils.showShort("请选择规格")
            return
          }
        } else {
          if (commoditySpec == null) {
            ToastUtils.showShort("请选择规格")
            return
          } else if ((commoditySpec?.repertory
              ?: 0) < numberView.currentNum) {
            ToastUtils.showShort("商品库存不足")
            return
          }
        }

        // Builds one SellerBean for the shop with the matched product as its only item. The
        // product carries the chosen count in buyNum, and it is passed to OrderCreateActivity with
        // type -1.
        val beans = ArrayList<SellerBean>()
        val selectBean = SellerBean()
        selectBean.id = commodity?.shopId
        selectBean.name = commodity?.shopName
        selectBean.commodityId = commodity?.id
        selectBean.moneyFull = commodity?.moneyFull
        selectBean.saleType = commodity?.saleType
        selectBean.type = commodity?.type?.toInt()
        selectBean.moneyDistribution = commodity?.moneyDistribution
        commoditySpec?.buyNum = numberView.currentNum
        val commodityBeans: MutableList<CommodityBean> = ArrayList()
        // The checks above return early when commoditySpec is null, so the non-null assertion
        // holds here.
        commodityBeans.add(commoditySpec!!)
        selectBean.selectList = commodityBeans
        beans.add(selectBean)

        val bundle = Bundle()
        bundle.putInt("type", -1)
        bundle.putSerializable("datas", beans)
        context.startActivity(Intent(context, OrderCreateActivity::class.java).putExtras(bundle))
        dismiss()
      }
    })
    imgClose.setOnClickListener { dismiss() }
  }

  /**
   * Null leaves the popup as it was. Otherwise the first image is shown as the cover and stock is
   * shown unless the type is "2". For other types, the count limit is set to repertoryNum, or 1
   * when that is null.
   */
  fun updateData(commodityBean: CommodityBean?) {
    commodity = commodityBean
    if (commodityBean != null) {
      ImageLoader.showImage(context,
        AppUtils.splitImgs(commodity?.imgs)[0],
        R.drawable.bg_img_def,
        imgCover)
      if (commodity?.type == "2") {
        tvStockNum.visibility = View.INVISIBLE
      } else {
        numberView.maxNum(commodityBean.repertoryNum ?: 1)
        tvStockNum.text = String.format("库存%s件", commodityBean.repertoryNum ?: "0")
      }

      //金额
      when (commodityBean.saleType) {
        // saleType 0 shows the original price range and every other saleType shows the sale price
        // range. Prices are rounded up to two decimals, so 12.341 shows as 12.35.
        0 -> {
          tvPriceRegion.text = String.format("¥%s ~ ¥%s", commodityBean.priceOriginalMin?.setScale(2, RoundingMode.UP), commodityBean.priceOriginalMax?.setScale(2, RoundingMode.UP))
        }
        1 -> {
          tvPriceRegion.text = String.format("¥%s ~ ¥%s", commodityBean.priceMin?.setScale(2, RoundingMode.UP)
            ?: 0, commodityBean.priceMax?.setScale(2, RoundingMode.UP)
            ?: 0)
        }
        2 -> {
          tvPriceRegion.text = String.format("¥%s ~ ¥%s", commodityBean.priceMin?.setScale(2, RoundingMode.UP)
            ?: 0, commodityBean.priceMax?.setScale(2, RoundingMode.UP)
            ?: 0)
        }
        else -> {
          tvPriceRegion.text = String.format("¥%s ~ ¥%s", commodityBean.priceMin?.setScale(2, RoundingMode.UP)
            ?: 0, commodityBean.priceMax?.setScale(2, RoundingMode.UP)
            ?: 0)
        }
      }

      //规格
      // Cleared first so repeated updateData calls do not stack groups or keep an old selection.
      specList.clear()
      map.clear()
      commoditySpec = null
      // With no norm, compareSpec runs on an empty selection. A product whose norms is empty then
      // becomes commoditySpec at once, with no tag to tap.
      if (TextUtils.isEmpty(commodityBean.norm)) {
        tvSpecName.text = ""
        specAdapter?.notifyDataSetChanged()
        compareSpec()
      } else {
        // With a norm present, commoditySpec stays null until the user taps a tag, because
        // compareSpec is not called here.
        val norms = GsonUtils.GsonToList(commodityBean.norm,
          SpecBean::class.java)
        var str = ""
        norms?.forEach {
          str += "${it.key},"
          specList.add(it)
        }

        // The keys are joined with a trailing comma, which is removed. For example, keys Color and
        // Size give "Color,Size" in the title.
        if (!TextUtils.isEmpty(str)) {
          str = str.substring(0, str.length - 1)
          tvSpecName.text = String.format("选择%s类型", str)
        } else {
          tvSpecName.text = ""
        }
        specAdapter?.notifyDataSetChanged()
      }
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

  /**
   * Rebuilds the selection as a JSON list of key and value pairs in HashMap iteration order. It
   * then scans every product, so when several products match, the last one in productList wins.
   */
  private fun compareSpec() {
    val specs = ArrayList<SpecBean>()
    var str = ""
    for (entry in map.entries) {
      val spec = SpecBean()
      spec.key = entry.key
      spec.value = entry.value
      specs.add(spec)
      str += "${entry.value},"
    }

    commoditySpec = null
    val jsonStr = GsonUtils.toJson(specs)
    LogUtils.e("====选择的规格===${jsonStr}")
    commodity?.productList?.forEach {
      // A product with empty norms matches any selection. It takes the commodity's images and
      // total repertoryNum as its own.
      if (TextUtils.isEmpty(it.norms)) {
        it.img = commodity?.imgs
        it.imgs = commodity?.imgs
        commoditySpec = it
        it.repertory = commodity?.repertoryNum
      } else {
        // The match depends entirely on GsonUtils.compare between the selection JSON and the
        // product's norms JSON.
        val result = GsonUtils.compare(JsonParser.parseString(jsonStr),
          JsonParser.parseString(it.norms))
        if (result) {
          LogUtils.e("====规格相等===${it.id}")
          commoditySpec = it
        }
      }
    }

    LogUtils.e("===当前选择数量--${numberView.currentNum}")

    // Without a match, the price, image and stock from updateData or from the last match stay on
    // screen, but commoditySpec is null so both buttons refuse.
    if (commoditySpec != null) {
      // The chosen values joined by commas, in map order, become buySpecName for the cart or
      // order. An empty selection leaves the existing name unchanged.
      if (!TextUtils.isEmpty(str)) {
        str = str.substring(0, str.length - 1)
        commoditySpec?.buySpecName = str
      }

      commoditySpec?.name = commodity?.name
      commoditySpec?.shopName = commodity?.shopName
      commoditySpec?.imgs = commoditySpec?.img


      if (!TextUtils.isEmpty(commoditySpec?.img)) {
        ImageLoader.showImage(context,
          commoditySpec?.img,
          R.drawable.bg_img_def,
          imgCover)
      } else {
        // no image on the selected spec: fall back to the commodity's first image
        ImageLoader.showImage(context,
          AppUtils.splitImgs(commodity?.imgs)[0],
          R.drawable.bg_img_def,
          imgCover)
      }
      //金额
      when (commodity?.saleType) {
        // For a single product, saleType 0 shows its original price and any other saleType shows
        // its price, both rounded up to two decimals.
        0 -> {
          tvPriceRegion.text = String.format("¥%s", commoditySpec?.priceOriginal?.setScale(2, RoundingMode.UP))
        }
        else -> {
          tvPriceRegion.text = String.format("¥%s", commoditySpec?.price?.setScale(2, RoundingMode.UP))
        }
      }

      if (commodity?.type == "2") {
        tvStockNum.visibility = View.INVISIBLE
      } else {
        // The count limit follows the matched product's repertory, so a product with no repertory
        // gets a limit of 0.
        numberView.maxNum(commoditySpec?.repertory ?: 0)
        tvStockNum.text = String.format("库存 %s件", commoditySpec?.repertory ?: 0)
      }
    }
  }

  /**
   * Reused for every request and cleared first, so keys from an earlier call cannot leak into the
   * next one.
   */
  private val param: HashMap<String, String> = HashMap()
  private fun addCar() {
    param.clear()
    param["areaId"] = MyApp.areaId ?: ""
    param["shopId"] = commodity?.shopId ?: ""
    param["goodsId"] = commodity?.id ?: ""
    param["productId"] = commoditySpec?.id ?: ""
    param["num"] = String.format("%s", numberView.currentNum)
    // Commodity type "2" is sent as cart type "1" and every other type as "0".
    if (commodity?.type == "2") {
      param["type"] = "1"
    } else {
      param["type"] = "0"
    }
    // The request shows progress on the current top activity. On success it posts UPDATE_CAR for
    // other listeners and closes the popup. A server refusal or a network failure only shows the
    // message and leaves the popup open.
    HttpRequest.send(IHttpManager.request().addToCar(param),
      object : MyObservableSubscriber<ResultBean<String>>(ActivityUtils.getTopActivity()) {
        override fun onSuccess(t: ResultBean<String>) {
          if (t.isSuccess) {
            EventBus.getDefault().post(MessageBean(ActionCmd.UPDATE_CAR))
            ToastUtils.showShort("添加成功")
            dismiss()
          } else {
            ToastUtils.showShort(t.msg)
          }
        }

        override fun onFailed(t: String) {
          ToastUtils.showShort(t)
        }

      })
  }
}
