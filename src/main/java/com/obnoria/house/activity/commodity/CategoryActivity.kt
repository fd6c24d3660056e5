/*
 * Shows a two-pane product browser for the category passed in the "cate" extra: a left list of its
 * subcategories and a right paged list of products for the selected one. Selecting a subcategory,
 * pull-to-refresh and load-more all go through getCommodityList, which shares the PageBean.DEF_NUM
 * counter and the reused param map. Tapping a product's add button fetches its detail into the
 * spec popup. When that popup or the cart popup reports 1, and on every resume, getCarList reloads
 * the whole cart, recomputes the total price and count, and records any invalid item. The type
 * derived in initData is sent with cart requests and passed on to the cart popup and order
 * creation.
 */
package com.obnoria.house.activity.commodity

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.activity.LoginActivity
import com.obnoria.house.activity.order.OrderCreateActivity
import com.obnoria.house.bean.CategoryBean
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.bean.SellerBean
import com.obnoria.house.bean.SpecBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.popup.PopupShopCar
import com.obnoria.house.popup.PopupSpec
import com.obnoria.module.BaseApp
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PageBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.enumer.Constance
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.http.ShareUtils
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.GsonUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils
import kotlinx.android.synthetic.main.activity_category.*
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Acts as the IClickListener for the back button, the cart frame and the buy button, all
 * dispatched in onClickView.
 */
class CategoryActivity : BaseActivity(), IClickListener {

    /**
     * Subcategory that drives product queries: its id, upId and areaId go into the commodity
     * request. It is set to the first loaded entry, then to whichever row is tapped.
     */
    var cateOne: CategoryBean? = null
    var categoryAdapter: BaseNotEmptyRecyclerAdapter<CategoryBean>? = null
    private var categoryBean: CategoryBean? = null
    private var commodityAdapter: BaseRecyclerAdapter<CommodityBean>? = null

    private var popupCar: PopupShopCar? = null
    private var popupSpec: PopupSpec? = null
    /**
     * Position of the highlighted subcategory row; binding compares each position against it to
     * choose white bold or background-colored normal text.
     */
    var selectIndex = 0
    var categoryList = arrayListOf<CategoryBean>()
    var commodityList = arrayListOf<CommodityBean>()
    /**
     * Flat list of cart items across all sellers, handed to the cart popup; its size is the count
     * shown, so 3 items with quantity 2 each show 3.
     */
    private var carList = arrayListOf<CommodityBean>()

    //购物车数据
    private var carObjList = arrayListOf<SellerBean>()
    /**
     * Cart and order mode set in initData; it stays 1 when no category extra arrives.
     */
    private var type = 1

    override fun layoutID(): Int = R.layout.activity_category

    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView)

        rvCategory.layoutManager = LinearLayoutManager(this)
        rvCommodity.layoutManager = LinearLayoutManager(this)

        //一级品类列表
        categoryAdapter = BaseNotEmptyRecyclerAdapter(categoryList, R.layout.view_category_list, object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<CategoryBean> {
            override fun onItemViewBinding(viewHolder: BaseNotEmptyRecyclerAdapter<CategoryBean>.ViewHolder, position: Int) {
                val tvCateName = viewHolder.itemView.findViewById<TextView>(R.id.tvCateName)
                tvCateName.text = categoryList[position].name
                // Only this comparison sets the style, so the highlight moves because the tap
                // handler rebinds every row.
                if (selectIndex == position) {
                    tvCateName.setBackgroundColor(ContextCompat.getColor(this@CategoryActivity, R.color.white))
                    tvCateName.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                } else {
                    tvCateName.setBackgroundColor(ContextCompat.getColor(this@CategoryActivity, R.color.bgColor))
                    tvCateName.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                }

                tvCateName.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The index and cateOne must be set before getCommodityList reads cateOne,
                        // which also resets paging to page 1.
                        selectIndex = position
                        categoryAdapter?.notifyDataSetChanged()
                        cateOne = categoryList[position]
                        getCommodityList(false)
                    }
                })
            }
        })
        rvCategory.adapter = categoryAdapter

        //商品 小品类列表
        commodityAdapter = BaseRecyclerAdapter(commodityList, R.layout.view_category_commodity_list, object : BaseRecyclerAdapter.OnBindViewListener<CommodityBean> {
            override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                val rlContent = viewHolder.itemView.findViewById<RelativeLayout>(R.id.rlContent)
                val img = viewHolder.itemView.findViewById<RoundedImageView>(R.id.img)
                val imgAdd = viewHolder.itemView.findViewById<ImageView>(R.id.imgAdd)
                val tvName = viewHolder.itemView.findViewById<TextView>(R.id.tvName)

                val bean = commodityList[position]
                // Only the first image in bean.imgs is shown, with a default drawable as
                // placeholder.
                ImageLoader.showImage(this@CategoryActivity, AppUtils.splitImgs(bean.imgs)[0], R.drawable.bg_img_def, img)
                tvName.text = bean.name
                //添加到购物车
                imgAdd.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Login is judged here by a non-empty stored token; choosing option 1 in
                        // the dialog opens LoginActivity and the add is abandoned.
                        if (TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, Constance.TOKEN.v2, ""))) {
                            //判断是否登录
                            CustomDialog.showAlert(this@CategoryActivity, "您还未登录，是否登录?", 2, object : OnCallback<Int> {
                                override fun callback(page: Int?) {
                                    if (page != null && page == 1) {
                                        startActivity(Intent(this@CategoryActivity, LoginActivity::class.java))
                                    }
                                }
                            })
                            return
                        }

                        //商品详情
                        getCommodityDetail(commodityList[position].id ?: "")
                    }
                })
                //商品详情
                rlContent.setOnClickListener(object : IClickListener {
                    override fun onClickView(v: View?) {
                        startActivity(Intent(this@CategoryActivity, CommodityDetailActivity::class.java).putExtra("id", commodityList[position].id ?: ""))
                    }
                })
            }
        })
        rvCommodity.adapter = commodityAdapter
    }

    override fun initData() {
        // Without this extra, categoryBean stays null, so no subcategories are fetched, type stays
        // 1 and the title is not set, though popups and listeners are still set up.
        categoryBean = intent.extras?.getSerializable("cate") as CategoryBean?

        if (categoryBean != null) {
            // For type "2" the value comes from sort: sort 3, 5 or 6 gives 1, while sort 2 or a
            // missing sort, which defaults to 1, gives 0. Any other type is parsed as the number
            // itself, with "0" when missing; parseInt throws on a non-numeric value.
            if (categoryBean!!.type == "2") {
                type = when (categoryBean!!.sort ?: 1) {
                    3, 5, 6 -> 1
                    else -> 0
                }
            } else {
                type = Integer.parseInt(categoryBean!!.type ?: "0")
            }

            titleView.tvTitle.text = categoryBean?.name

            LogUtils.e("====分类的区域id==${MyApp.areaId}")
            getList()
        }

        //商品详情
        popupSpec = PopupSpec(this, 0, (ScreenUtils.getAppScreenHeight() * 0.7).toInt())

        //购物车
        popupCar = PopupShopCar(this, 0, (ScreenUtils.getAppScreenHeight() * 0.5).toInt(), type)
        // The cart popup is built with the type computed above, so it has to come after that step.
        // A callback value of 1 reloads the cart and other values are ignored.
        popupCar?.setOnCallback(object : OnCallback<Int> {
            override fun callback(page: Int?) {
                LogUtils.e("===回调了")
                if (page != null) {//刷新一下 购买页
                    when (page) {
                        1 -> getCarList(false)
                    }
                }
            }
        })
        //商品详情回调
        popupSpec?.setOnCallback(object : OnCallback<Int> {
            // Follows the same rule as the cart popup: 1 reloads the cart so totals stay current.
            override fun callback(page: Int?) {
                if (page != null) {
                    when (page) {
                        1 -> getCarList(false)
                    }
                }
            }
        })

        // Load-more starts off and is switched on only after a page response shows that fewer
        // items are loaded than the total.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener(object : OnRefreshListener {   //刷新
            override fun onRefresh(it: RefreshLayout) {
                getCommodityList(false)
            }
        })
        refresh.setOnLoadMoreListener(object : OnLoadMoreListener {   //加载更多
            override fun onLoadMore(it: RefreshLayout) {
                getCommodityList(true)
            }
        })

        titleView.btnBack.setOnClickListener(this)
        flCar.setOnClickListener(this)
        tvBuy.setOnClickListener(this)
    }

    override fun onClickView(v: View?) {
        when (v?.id) {
            // Login here uses AppUtils.isLogin rather than the token check used by the add button.
            // The cart popup is anchored to cardView and is not reopened while it is already
            // showing.
            R.id.flCar -> {  //购物车  商品列表
                if (!AppUtils.isLogin()) {
                    CustomDialog.showAlert(this@CategoryActivity, "您还未登录，是否登录?", 2, object : OnCallback<Int> {
                        override fun callback(page: Int?) {
                            if (page != null && page == 1) {
                                startActivity(Intent(this@CategoryActivity, LoginActivity::class.java))
                            }
                        }
                    })
                    return
                }

                //购物车里面的商品
                if (popupCar != null && !popupCar!!.isShowing) {
                    popupCar!!.showPopupWindow(cardView)
                }
            }

            R.id.tvBuy -> {  //去结算  创建订单
                if (!AppUtils.isLogin()) {
                    CustomDialog.showAlert(this@CategoryActivity, "您还未登录，是否登录?", 2, object : OnCallback<Int> {
                        override fun callback(page: Int?) {
                            if (page != null && page == 1) {
                                startActivity(Intent(this@CategoryActivity, LoginActivity::class.java))
                            }
                        }
                    })
                    return
                }

                //提示失效的商品
                if (!TextUtils.isEmpty(validGoodsName)) {
                    ToastUtils.showShort("请先移除失效商品《${validGoodsName}》")
                    return
                }

                if (carObjList.isEmpty()) {
                    ToastUtils.showShort("请先添加商品")
                    return
                }

                val bundle = Bundle()
                // The seller list from the last cart load is passed whole, along with the same
                // type used to fetch the cart.
                bundle.putSerializable("datas", carObjList)
                bundle.putInt("type", type)

                startActivity(Intent(this@CategoryActivity, OrderCreateActivity::class.java).putExtras(bundle))
            }

            R.id.btnBack -> finish()
        }
    }

    /**
     * Fetches the subcategories of the passed category. On success it replaces the list and
     * selects the first entry, which also loads the first product page; an empty result leaves
     * cateOne and the products untouched. selectIndex is not reset here; the only caller is
     * initData, while the index is still 0.
     */
    private fun getList() {
        HttpRequest.send(IHttpManager.request().categoryList2(categoryBean?.id
                ?: ""), object : MyObservableSubscriber<ResultBean<MutableList<CategoryBean>>>(this) {
            override fun onSuccess(t: ResultBean<MutableList<CategoryBean>>) {
                if (t.isSuccess()) {
                    categoryList.clear()
                    t.data?.let { categoryList.addAll(it) }
                    categoryAdapter?.notifyDataSetChanged()
                    if (!categoryList.isEmpty()) {
                        cateOne = categoryList[0]
                        getCommodityList(false)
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

    /**
     * This map is reused across calls, and every key is overwritten on each request, so no value
     * from a previous subcategory carries over.
     */
    private val param = HashMap<String, String>()

    /**
     * PageBean.DEF_NUM is a shared page counter: a refresh sets it to 1 and each load-more adds 1.
     */
    fun getCommodityList(isLoad: Boolean) {
        // With no selected subcategory id, only the refresh spinner is stopped and the page
        // counter is left unchanged.
        if (TextUtils.isEmpty(cateOne?.id)) {
            finishRefresh(refresh)
            return
        }

        if (isLoad) {
            PageBean.DEF_NUM++
        } else {
            PageBean.DEF_NUM = 1
        }
        param["areaId"] = cateOne?.areaId ?: ""
        param["goodsTypeIdOne"] = cateOne?.upId ?: ""
        param["goodsTypeIdTwo"] = cateOne?.id ?: ""
        // For example, a fresh selection sends pageNum 1, and two load-mores then send 2 and 3.
        param["pageNum"] = PageBean.DEF_NUM.toString()
        param["pageSize"] = "20"

        HttpRequest.send(IHttpManager.request().getCommodityList(param), object : MyObservableSubscriber<ResultBean<BaseBean<CommodityBean>>>() {
            override fun onSuccess(t: ResultBean<BaseBean<CommodityBean>>) {
                finishRefresh(refresh)

                if (t.isSuccess()) {
                    if (!isLoad) {
                        commodityList.clear()
                    }

                    if (t.data != null) {
                        t.data!!.list?.let { commodityList.addAll(it) }

                        // Load-more is switched off once the loaded count equals total. With total
                        // 45 and pages of 20, the counts go 20, 40, 45, so it turns off only after
                        // the third page. A missing total keeps it on.
                        if (t.data!!.total != null && t.data!!.total == commodityList.size) {
                            refresh?.setEnableLoadMore(false)
                        } else {
                            refresh?.setEnableLoadMore(true)
                        }
                    }
                    commodityAdapter?.notifyDataSetChanged()
                } else {
                    // Undoing the increment lets the next load-more retry the same page instead of
                    // skipping it.
                    if (isLoad) PageBean.DEF_NUM--
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String?) {
                finishRefresh(refresh)
                if (isLoad) PageBean.DEF_NUM--
                ToastUtils.showShort(t)
            }
        })
    }

    //获取商品详情
    fun getCommodityDetail(cateId: String) {
        // Location may be absent, in which case null coordinates are passed.
        HttpRequest.send(IHttpManager.request().getCommodityDetail(
                cateId,
                MyApp.aMapLocation?.longitude,
                MyApp.aMapLocation?.latitude
        ), object : MyObservableSubscriber<ResultBean<CommodityBean>>(this) {
            override fun onSuccess(t: ResultBean<CommodityBean>) {
                if (t.isSuccess()) {
                    if (t.data != null) {
                        //显示 商品详情
                        if (popupSpec != null && !popupSpec!!.isShowing) {
                            t.data?.let { popupSpec?.updateData(it) }
                            popupSpec?.updateType(1)
                            popupSpec?.showPopupWindow()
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

    override fun onResume() {
        super.onResume()

        // Reloading on every resume keeps the totals and the invalid-item check current whenever
        // the screen returns.
        getCarList(false)
    }

    private var validGoodsName = ""    //失效的商品名称
    fun getCarList(isLoad: Boolean) {
        // Without a stored token nothing is fetched, so the totals, the cart popup and
        // validGoodsName keep their previous values.
        if (TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, Constance.TOKEN.v2, ""))) return

        // Page 1 with size 999 fetches the whole cart in one request, filtered by area and type.
        HttpRequest.send(IHttpManager.request().carList(
                MyApp.areaId ?: "",
                type.toString(),
                "1",
                "999"
        ), object : MyObservableSubscriber<ResultBean<BaseBean<SellerBean>>>() {
            override fun onSuccess(t: ResultBean<BaseBean<SellerBean>>) {
                finishRefresh(refresh)

                if (t.isSuccess()) {
                    // Cart state is rebuilt from scratch. If data is null the lists end up empty,
                    // but the displayed totals keep their old values.
                    carObjList.clear()
                    carList.clear()
                    validGoodsName = ""
                    var priceTotal = BigDecimal.ZERO

                    if (t.data != null) {
                        if (t.data!!.list != null) {
                            t.data!!.list?.run {
                                forEach {
                                    // Every item of every seller starts out selected.
                                    it.selectList = it.sonEntityList
                                    it.sonEntityList?.forEach { son ->
                                        //判断是否有失效的商品
                                        if (son.isGoodsValid() != null && son.isGoodsValid() == 0) {
                                            validGoodsName = son.name ?: ""
                                        }

                                        // Spec values are joined with commas and the trailing
                                        // comma is dropped, so values Red and L give "Red,L".
                                        var specName = ""
                                        if (!TextUtils.isEmpty(son.norm)) {
                                            val specList = GsonUtils.GsonToList(son.norm, SpecBean::class.java)
                                            specList?.forEach { spec ->
                                                specName += spec.value + ","
                                            }

                                            if (!TextUtils.isEmpty(specName)) {
                                                specName = specName.substring(0, specName.length - 1)
                                            }
                                        }
                                        son.buySpecName = specName
                                        son.buyNum = son.num
                                        /**
                                         * 普通商品price 重点商品 priceOriginal
                                         */
                                        if (son.saleType == null || son.saleType != 0) {    //普通商品
                                            // A saleType that is null or non-zero uses price, and
                                            // saleType 0 uses priceOriginal. A null quantity
                                            // counts as 1 and a null price adds nothing; for
                                            // example, price 2.50 with num 3 adds 7.50.
                                            priceTotal = priceTotal.add(son.price?.multiply(BigDecimal(son.num ?: 1))
                                                    ?: BigDecimal.ZERO)
                                        } else {
                                            priceTotal = priceTotal.add(son.priceOriginal?.multiply(BigDecimal(son.num ?: 1))
                                                    ?: BigDecimal.ZERO)
                                        }

                                        carList.add(son)
                                    }
                                }
                                // carObjList keeps each seller together with its items, and
                                // checkout sends it to order creation.
                                carObjList.addAll(this)

                                popupCar?.updateData(carList)
                            }
                        }
                        // The total is rounded up to two decimals, so 7.501 shows as ¥7.51.
                        AppUtils.setTextFont(tvTotalPrice,
                                String.format("¥%s", priceTotal.setScale(2, RoundingMode.UP)), 0, 1)
                        // Counts cart lines, not quantities.
                        tvTotalNum.text = String.format("%d", carList.size)

                    }
                } else {
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String?) {
                // A failed cart load also stops the refresh spinner.
                finishRefresh(refresh)
                ToastUtils.showShort(t)
            }
        })
    }

}
