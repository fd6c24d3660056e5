/*
 * Shows one service item's detail page, keyed by the "id" extra, and lets the user open its
 * seller, location, spec popup, full reviews and favourite toggle. initView reads the id and
 * builds the spec popup, then initData wires the banner, review list and click listeners before
 * firing two independent requests: item detail and the first reviews. The detail response caches
 * the item in commodityBean, fills the banner, prices, seller block and web detail, and feeds the
 * spec popup. The reviews response refills evaluateList in place for its adapter, and the location
 * click and comment count read the cached item, so both depend on the detail response having
 * arrived.
 */
package com.obnoria.house.activity.commodity

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.youth.banner.indicator.RoundLinesIndicator
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.activity.seller.SellerDetailActivity
import com.obnoria.house.activity.zcwy.HouseLocationActivity
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.bean.EvaluateBean
import com.obnoria.house.bean.SellerBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.popup.PopupSpec
import com.obnoria.house.utils.MapUtils
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.activity.PreviewPicActivity
import com.obnoria.module.adapter.BanAdapter
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.popup.PopupShare
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.WebViewUtils
import kotlinx.android.synthetic.main.activity_server_detail.*
import java.math.BigDecimal

/**
 * Every registered view routes its clicks through onClickView, because the activity is the one
 * IClickListener passed to each setOnClickListener in initData.
 */
class ServerDetailActivity : BaseActivity(), IClickListener {


    /**
     * The same list instance is handed to BanAdapter, so the detail response clears and refills it
     * rather than replacing it.
     */
    private val bannerList = ArrayList<String>()
    /**
     * Stays null until a successful detail response with data, and nothing resets it afterwards.
     */
    private var commodityBean: CommodityBean? = null
    /**
     * Owned by evaluateAdapter's binder, which indexes it by position, so it is only mutated in
     * place and followed by notifyDataSetChanged.
     */
    private var evaluateList = ArrayList<EvaluateBean>()
    private var evaluateAdapter: BaseNotEmptyRecyclerAdapter<EvaluateBean>? = null

    private var popupShare: PopupShare? = null
    private var popupSpec: PopupSpec? = null

    /**
     * Empty until initView runs, and empty afterwards when the extra is absent, yet it is still
     * sent as-is to the detail, review and collect requests.
     */
    private var detailId = ""
    override fun initView() {
        MyBarUtils.setTitleRL(
            this,
            true,
            findViewById(R.id.titleView)
        )

        val bundle = intent.extras

        // A missing bundle or missing "id" key both fall back to the empty string, so detailId is
        // never null.
        detailId = bundle?.getString("id") ?: ""

        // With nested scrolling off, the review list does not scroll on its own and moves with the
        // surrounding layout instead.
        rvEvaluate.isNestedScrollingEnabled = false

        rvEvaluate.layoutManager = LinearLayoutManager(this)

        // The popup height is 70% of the app screen height, truncated toward zero: a 2000 px
        // screen gives 1400, and 1333 px gives 933 (from 933.1).
        popupSpec = PopupSpec(
            this,
            0,
            (ScreenUtils.getAppScreenHeight() * 0.7).toInt()
        )
    }

    override fun initData() {

        popupShare = PopupShare(this)

        initBan()
        // Each row reads its review straight from evaluateList[position], so the binder shows
        // whatever the list holds when the adapter is notified.
        evaluateAdapter =
            BaseNotEmptyRecyclerAdapter(evaluateList,
                R.layout.view_evaluate_list, object :
                    BaseNotEmptyRecyclerAdapter.OnBindViewListener<EvaluateBean> {
                    override fun onItemViewBinding(
                        viewHolder: BaseNotEmptyRecyclerAdapter<EvaluateBean>.ViewHolder,
                        position: Int
                    ) {
                        val avatar =
                            viewHolder.itemView.findViewById<RoundedImageView>(R.id.imgHead)
                        val tvName =
                            viewHolder.itemView.findViewById<TextView>(R.id.tvNickname)
                        val tvCreateTime =
                            viewHolder.itemView.findViewById<TextView>(R.id.tvCreateTime)
                        val tvContent =
                            viewHolder.itemView.findViewById<TextView>(R.id.tvCommentContent)
                        // The creation-time view in the shared row layout is always hidden on this
                        // page, leaving only avatar, nickname and content.
                        tvCreateTime.visibility = View.GONE

                        tvName.text = evaluateList[position].nickname
                        tvContent.text = evaluateList[position].content

                        // When headImg cannot be shown, ImageLoader is given R.drawable.icon_mrtx
                        // as the placeholder for the round avatar.
                        ImageLoader.showImage(
                            this@ServerDetailActivity,
                            evaluateList[position].headImg,
                            R.drawable.icon_mrtx,
                            avatar
                        )
                    }
                })
        rvEvaluate.adapter = evaluateAdapter
        rvEvaluate.isFocusable = false
        // Both requests start together with no ordering between their responses, which is why
        // getEvaluateList has its own fallback for the comment count.
        getCommodityDetail()
        getEvaluateList()

        tvToSeller.setOnClickListener(this)
        linSpec.setOnClickListener(this)
        imgSeller.setOnClickListener(this)
        tvLocation.setOnClickListener(this)
        tvAddCar.setOnClickListener(this)
        tvBuy.setOnClickListener(this)
        tvMoreEvaluate.setOnClickListener(this)
        rlCollect.setOnClickListener(this)
        titleView.btnBack.setOnClickListener(this)
        titleView.btnRightImg.setOnClickListener(this)
    }

    /**
     * The banner starts empty here and is filled later by getCommodityDetail; a tap opens the
     * preview screen at the tapped index with the whole banner list passed through
     * AppUtils.splitImg.
     */
    private fun initBan() {
        banPics.addBannerLifecycleObserver(this)
            .setAdapter(BanAdapter(bannerList))
            .setIndicator(RoundLinesIndicator(this))
            .setOnBannerListener { _, position ->
                startActivity(
                    Intent(
                        this,
                        PreviewPicActivity::class.java
                    ).putExtra("index", position).putExtra(
                        "path",
                        AppUtils.splitImg(bannerList)
                    )
                )
            }.start()
    }

    /**
     * A null view matches no branch, so the call does nothing.
     */
    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnBack -> finish()

            R.id.btnRightImg -> {

                // The isShowing check keeps a second tap from reopening a popup that is already on
                // screen.
                if (popupShare != null && (!popupShare!!.isShowing))
                    popupShare!!.showPopupWindow()
            }

            R.id.imgSeller, R.id.tvToSeller ->
                startActivity(
                    Intent(
                        this,
                        SellerDetailActivity::class.java
                    )
                )

            // The seller fields are copied from the cached item; before the detail response
            // arrives, commodityBean is null and every copied field is null too.
            R.id.tvLocation -> {
                val sellerBean = SellerBean()
                sellerBean.name = commodityBean?.shopName
                sellerBean.address = commodityBean?.address
                sellerBean.lat = commodityBean?.lat
                sellerBean.lon = commodityBean?.lon
                sellerBean.logo = commodityBean?.logo

                val bundle = Bundle()

                // The destination screen receives type 1 and the SellerBean as a Serializable
                // under "seller".
                bundle.putInt("type", 1)
                bundle.putSerializable("seller", sellerBean)
                startActivity(
                    Intent(
                        this,
                        HouseLocationActivity::class.java
                    ).putExtras(bundle)
                )
            }

            // The spec entry, add-to-cart button and buy button share one popup and differ only in
            // the type set before showing: 0, 1 and 2 in that order.
            R.id.linSpec -> {
                if (popupSpec != null && (!popupSpec!!.isShowing)) {
                    popupSpec!!.updateType(0)
                    popupSpec!!.showPopupWindow()
                }
            }
            R.id.tvAddCar -> {
                if (popupSpec != null && (!popupSpec!!.isShowing)) {
                    popupSpec!!.updateType(1)
                    popupSpec!!.showPopupWindow()
                }
            }

            R.id.tvBuy -> {
                if (popupSpec != null && (!popupSpec!!.isShowing)) {
                    popupSpec!!.updateType(2)
                    popupSpec!!.showPopupWindow()
                }
            }

            // The review list screen gets the same detailId plus the string "1" under "type".
            R.id.tvMoreEvaluate -> {
                startActivity(
                    Intent(
                        this,
                        EvaluateCommodityListActivity::class.java
                    ).putExtra("detailId", detailId).putExtra(
                        "type",
                        "1"
                    )
                )
            }

            R.id.rlCollect -> collect()
        }
    }

    /**
     * The device location is sent as longitude then latitude, and both are null when
     * MyApp.aMapLocation has not been set.
     */
    private fun getCommodityDetail() {
        HttpRequest.send(
            IHttpManager.request().getCommodityDetail(
                detailId,
                MyApp.aMapLocation?.longitude,
                MyApp.aMapLocation?.latitude
            ),
            object : MyObservableSubscriber<ResultBean<CommodityBean>>() {
                override fun onSuccess(t: ResultBean<CommodityBean>) {
                    // A non-success result only shows its msg as a toast, while a success with
                    // null data changes nothing on screen.
                    if (t.isSuccess) {
                        val bean = t.data

                        if (bean != null) {
                            commodityBean = bean
                            titleView.tvRightText.text = bean.name
                            tvCommodityName.text = bean.name

                            bannerList.clear()
                            // The banner is rebuilt from bean.banner via AppUtils.splitImgs and
                            // handed back to the banner with setDatas so it redraws.
                            bannerList.addAll(AppUtils.splitImgs(bean.banner))
                            banPics.addBannerLifecycleObserver(this@ServerDetailActivity)
                                .setDatas(bannerList)

                            // The spec popup gets the full bean, so the spec, cart and buy actions
                            // all work from this response's data.
                            popupSpec?.updateData(bean)

                            // saleType 0 and 2 show the struck-through original price range; 1 and
                            // any other value hide it. Every price is rounded up to two decimals,
                            // so priceMin 12.341 and priceMax 20 become "¥12.35 ~ ¥20.00", and a
                            // null bound prints as "0".
                            when (bean.saleType) {
                                0 -> {
                                    tvPriceRegion.text = String.format(
                                        "¥%s ~ ¥%s",
                                        bean.priceMin?.setScale(2, BigDecimal.ROUND_UP) ?: 0,
                                        bean.priceMax?.setScale(2, BigDecimal.ROUND_UP) ?: 0
                                    )

                                    tvOldPrice.text = String.format(
                                        "¥%s ~ ¥%s",
                                        bean.priceOriginalMin?.setScale(2, BigDecimal.ROUND_UP)
                                            ?: 0,
                                        bean.priceOriginalMax?.setScale(2, BigDecimal.ROUND_UP)
                                            ?: 0
                                    )
                                    tvOldPrice.paintFlags =
                                        tvOldPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                                }

                                1 -> {
                                    tvPriceRegion.text = String.format(
                                        "¥%s ~ ¥%s",
                                        bean.priceMin?.setScale(2, BigDecimal.ROUND_UP) ?: 0,
                                        bean.priceMax?.setScale(2, BigDecimal.ROUND_UP) ?: 0
                                    )
                                    tvOldPrice.visibility = View.GONE
                                }

                                2 -> {
                                    tvPriceRegion.text = String.format(
                                        "¥%s ~ ¥%s",
                                        bean.priceMin?.setScale(2, BigDecimal.ROUND_UP) ?: 0,
                                        bean.priceMax?.setScale(2, BigDecimal.ROUND_UP) ?: 0
                                    )

                                    tvOldPrice.text = String.format(
                                        "¥%s ~ ¥%s",
                                        bean.priceOriginalMin?.setScale(2, BigDecimal.ROUND_UP)
                                            ?: 0,
                                        bean.priceOriginalMax?.setScale(2, BigDecimal.ROUND_UP)
                                            ?: 0
                                    )
                                    tvOldPrice.paintFlags =
                                        tvOldPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                                }
                                else -> {
                                    tvPriceRegion.text = String.format(
                                        "¥%s ~ ¥%s",
                                        bean.priceMin?.setScale(2, BigDecimal.ROUND_UP) ?: 0,
                                        bean.priceMax?.setScale(2, BigDecimal.ROUND_UP) ?: 0
                                    )
                                    tvOldPrice.visibility = View.GONE
                                }
                            }



                            //商家信息
                            tvSellerName.text = bean.shopName
                            ImageLoader.showImage(
                                this@ServerDetailActivity,
                                bean.logo,
                                R.drawable.bg_img_def,
                                imgSellerLogo
                            )

                            tvSales.text =
                                String.format(
                                    "销量%d",
                                    bean.salesNum ?: 0
                                )
                            // The score is halved for the rating bar, so a score of 9 shows 4.5
                            // stars, and a null score shows 0.
                            ratingBar.rating = (bean.score ?: 0).div(2.0).toFloat()
                            // scoreRatio is rounded up to two decimals with a percent sign: 97.123
                            // gives "97.13%", and null gives "0.00%".
                            tvInfo.text = "${bean.scoreRatio?.setScale(
                                2,
                                BigDecimal.ROUND_UP
                            ) ?: BigDecimal(0).setScale(2, BigDecimal.ROUND_UP)}%"

                            // Any isCollection value of 1 or more checks the box; null or 0 leaves
                            // it unchecked.
                            cbCollect.isChecked = (bean.isCollection ?: 0) >= 1

                            // The address is followed by the distance as formatted by
                            // MapUtils.distance.
                            tvLocation.text =
                                String.format("%s <%s", bean.address, MapUtils.distance(bean.distance))

                            //商品详情
                            tvCommentNum.text =
                                String.format("(%s)", commodityBean?.commentNum)
                            // A null detail loads as an empty string, and the page is rendered
                            // with #666666 passed to WebViewUtils.webViewLoad.
                            WebViewUtils.webViewLoad(
                                bean.detail ?: "",
                                webView,
                                "#666666"
                            )
                        }
                    } else
                        ToastUtils.showShort(t.msg)
                }

                // Network or parse failures only toast the message and leave the page as it was.
                override fun onFailed(t: String) {
                    ToastUtils.showShort(t)
                }
            })
    }

    /**
     * It fetches a short first page of reviews for this item using fixed request arguments; the
     * full list is on the screen opened by tvMoreEvaluate.
     */
    private fun getEvaluateList() {
        HttpRequest.send(
            IHttpManager.request()
                .getEvaluateList(detailId, "1", "1", "2"),
            object :
                MyObservableSubscriber<ResultBean<BaseBean<EvaluateBean>>>() {
                override fun onSuccess(t: ResultBean<BaseBean<EvaluateBean>>) {
                    if (t.isSuccess) {
                        evaluateList.clear()
                        // The old reviews are dropped even when data or its list is null, so such
                        // a response leaves the list empty.
                        t.data?.list?.let { evaluateList.addAll(it) }

                        // TextUtils.isEmpty is true for null, so until the detail has loaded, or
                        // when it has no commentNum, the count falls back to the loaded rows: two
                        // reviews give "(2)".
                        if (TextUtils.isEmpty(commodityBean?.commentNum))
                            tvCommentNum.text = String.format("(%d)", evaluateList.size)
                        else
                            tvCommentNum.text =
                                String.format("(%s)", commodityBean?.commentNum)

                        evaluateAdapter?.notifyDataSetChanged()
                    }
                }

                // A failed review request leaves the list and count as they were, with no message.
                override fun onFailed(t: String) {

                }
            })
    }

    /**
     * Passing the activity to the subscriber, unlike the two loading requests, is the only
     * difference in how this request is sent.
     */
    private fun collect() {
        HttpRequest.send(
            IHttpManager.request().collect(detailId, "1"),
            object : MyObservableSubscriber<ResultBean<String>>(this) {
                override fun onSuccess(t: ResultBean<String>) {
                    if (t.isSuccess) {
                        // the server toggles the collect state, mirror it locally
                        cbCollect.isChecked = !cbCollect.isChecked
                    } else
                        ToastUtils.showShort(t.msg)
                }

                override fun onFailed(t: String) {
                    ToastUtils.showShort(t)
                }
            })
    }

    /**
     * The view fields used throughout, such as rvEvaluate and banPics, come from this layout
     * through the synthetic import, so their ids must match it.
     */
    override fun layoutID(): Int = R.layout.activity_server_detail
}
