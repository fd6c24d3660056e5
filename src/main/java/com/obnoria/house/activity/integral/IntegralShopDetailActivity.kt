/*
 * Shows the detail page of a commodity bought with points. initData reads the "id" extra, builds
 * the share and spec popups, wires the click listeners and sends the detail request. A successful
 * response fills the title, name, banner, share data, spec keys, points price, redeemed count and
 * HTML detail, then hands the bean to the spec popup. The spec row, buy and add-to-cart buttons
 * all require a stored token and offer a login dialog without one. Both popups must exist before
 * the response arrives, because the response handler updates them and may replace the spec popup.
 */
package com.obnoria.house.activity.integral

import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View

import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.youth.banner.indicator.RoundLinesIndicator
import com.youth.banner.listener.OnBannerListener
import com.obnoria.house.R
import com.obnoria.house.activity.LoginActivity
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.bean.SpecBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.popup.PopupIntegralSpec
import com.obnoria.module.BaseApp
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.activity.PreviewPicActivity
import com.obnoria.module.adapter.BanAdapter
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.enumer.Constance
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.http.ShareUtils
import com.obnoria.module.popup.PopupShare
import com.obnoria.module.util.RegexUtils
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.GsonUtils
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.WebViewUtils
import kotlinx.android.synthetic.main.activity_integral_shop_detail.*

import java.math.RoundingMode

/**
 * 积分详情
 */
class IntegralShopDetailActivity : BaseActivity(), IClickListener {

    /**
     * Built once in initData; the response handler later fills in its title, text, link and image.
     */
    private var popupShare: PopupShare? = null
    /**
     * Starts at 70% of the screen height and is replaced by a 40% one when the commodity has no
     * spec.
     */
    private var popupSpec: PopupIntegralSpec? = null
    /**
     * Banner image paths, refilled on each successful load; the banner adapter and the preview
     * click read this same list.
     */
    private val bannerList = ArrayList<String>()
    /**
     * Falls back to "" when the intent has no "id" extra, and that value is still sent in the
     * request.
     */
    private var detailId: String = ""
    /**
     * Holds the last bean returned by a successful response; it stays null after a failure.
     */
    private var commodityBean: CommodityBean? = null

    override fun initView() {
        MyBarUtils.setTitleRL(this, true, titleView)
    }

    override fun initData() {
        detailId = intent.extras?.getString("id") ?: ""
        popupShare = PopupShare(this)
        // For example, a 2000px app screen gives a popup height of 1400px.
        popupSpec = PopupIntegralSpec(
            this, 0,
            (ScreenUtils.getAppScreenHeight() * 0.7).toInt()
        )
        // The request is asynchronous, so the listeners below are wired before any data arrives.
        getCommodityDetail()
        linSpec.setOnClickListener(this)
        tvBuy.setOnClickListener(this)
        tvAddCar.setOnClickListener(this)
        titleView.btnBack.setOnClickListener(this)
        titleView.btnRightImg.setOnClickListener(this)
    }

    /**
     * Runs after each successful load, once bannerList has been refilled, so the banner shows the
     * current images.
     */
    private fun initBan() {
        banPics.addBannerLifecycleObserver(this)
            .setAdapter(BanAdapter(bannerList))
            .setIndicator(RoundLinesIndicator(this))
            .setIndicatorSelectedColor(Color.parseColor("#333333"))
            .setIndicatorNormalColor(Color.parseColor("#999999"))
            .setIndicator(RoundLinesIndicator(this))
            .setOnBannerListener(object : OnBannerListener<String> {
                override fun OnBannerClick(data: String?, position: Int) {
                    // Opens the preview at the tapped index, with the whole list passed through
                    // AppUtils.splitImg.
                    startActivity(
                        Intent(
                            this@IntegralShopDetailActivity,
                            PreviewPicActivity::class.java
                        )
                            .putExtra("index", position)
                            .putExtra("path", AppUtils.splitImg(bannerList))
                    )
                }
            })
            .start()
    }

    /**
     * Dispatches on view id; a null view matches no branch and does nothing.
     */
    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnRightImg -> {
                // The isShowing guard keeps a repeated tap from showing the share popup twice.
                popupShare?.apply {
                    if (!isShowing) {
                        showPopupWindow()
                    }
                }
            }
            R.id.btnBack -> {
                finish()
            }
            R.id.linSpec -> {
                // The user counts as logged out when the stored token, read with a "" default, is
                // empty.
                if (TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, Constance.TOKEN.v2, ""))) {
                    CustomDialog.showAlert(
                        this,
                        "您还未登录，是否登录?",
                        2,
                        object : OnCallback<Int> {
                            override fun callback(t: Int?) {
                                // Only a callback value of 1 opens LoginActivity; any other value
                                // just lets the dialog close.
                                if (t == 1) {
                                    startActivity(Intent(this@IntegralShopDetailActivity, LoginActivity::class.java))
                                }
                            }
                        })
                } else {
                    popupSpec?.apply {
                        if (!isShowing) {
                            // The spec popup is shown with type 0 from the spec row, 2 from buy
                            // and 1 from add to cart. The isShowing check keeps a repeated tap
                            // from showing it twice.
                            updateType(0)
                            showPopupWindow()
                        }
                    }
                }
            }
            R.id.tvBuy -> {
                // The same login gate as the spec row, and the popup opens with type 2.
                if (TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, Constance.TOKEN.v2, ""))) {
                    CustomDialog.showAlert(
                        this,
                        "您还未登录，是否登录?",
                        2,
                        object : OnCallback<Int> {
                            override fun callback(t: Int?) {
                                if (t == 1) {
                                    startActivity(Intent(this@IntegralShopDetailActivity, LoginActivity::class.java))
                                }
                            }
                        })
                } else {
                    popupSpec?.apply {
                        if (!isShowing) {
                            updateType(2)
                            showPopupWindow()
                        }
                    }
                }
            }
            R.id.tvAddCar -> {
                // The same login gate again, and the popup opens with type 1.
                if (TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, Constance.TOKEN.v2, ""))) {
                    CustomDialog.showAlert(
                        this,
                        "您还未登录，是否登录?",
                        2,
                        object : OnCallback<Int> {
                            override fun callback(t: Int?) {
                                if (t == 1) {
                                    startActivity(Intent(this@IntegralShopDetailActivity, LoginActivity::class.java))
                                }
                            }
                        })
                } else {
                    popupSpec?.apply {
                        if (!isShowing) {
                            updateType(1)
                            showPopupWindow()
                        }
                    }
                }
            }
        }
    }


    /**
     * Fetches the commodity by detailId, with the other two arguments null, and renders the result
     * on the main screen and in both popups.
     */
    private fun getCommodityDetail() {
        HttpRequest.send(IHttpManager.request().getCommodityDetail(detailId, null, null)
            , object : MyObservableSubscriber<ResultBean<CommodityBean>>(this) {
                override fun onSuccess(t: ResultBean<CommodityBean>) {
                    // A response that reports failure only shows its msg as a toast and leaves the
                    // screen unchanged.
                    if (t.isSuccess) {
                        // The bean label lets the nested popup apply blocks refer to the commodity
                        // rather than to the popup.
                        t.data?.apply bean@{
                            commodityBean = this
                            titleView.tvRightText.text = name
                            tvCommodityName.text = name
                            //轮播
                            bannerList.clear()
                            // The clear just above keeps a reload from adding the images twice.
                            bannerList.addAll(AppUtils.splitImgs(banner))
                            initBan()
                            popupShare?.apply {
                                // Share data is the name, the detail with its HTML removed, a link
                                // built from the commodity id, and the first path split from imgs.
                                updateData(
                                    name ?: "",
                                    RegexUtils.replaceHtml(detail ?: ""),
                                    String.format(
                                        "https://share.example/communityProperty/share/#/?id=%s",
                                        this@bean.id
                                    ),
                                    "http://static.example/web/"
                                            + AppUtils.splitImgs(imgs)[0]
                                )
                            }

                            // Ends with the two-character points unit, which the styling call
                            // further down relies on.
                            var integralText = ""
                            //如果规格为空，表示没有规格
                            if (!TextUtils.isEmpty(norm)) {
                                // A non-empty norm is read as a JSON list of SpecBean, and the
                                // spec row is shown.
                                linSpec.visibility = View.VISIBLE
                                var mSpecBean: List<SpecBean>? = null
                                mSpecBean = GsonUtils.GsonToList(norm, SpecBean::class.java)
                                var keyList = ""
                                mSpecBean?.forEach {
                                    // Each key gets a trailing comma, so keys a and b give "a,b,".
                                    keyList += it.key + ","
                                }
                                if (!TextUtils.isEmpty(keyList)) {
                                    // Drops the last comma, turning "a,b," into "a,b"; an empty
                                    // key list leaves the label untouched.
                                    tvSpecName.text = keyList.substring(0, keyList.length - 1)
                                }
                                // Prices round away from zero to two places, so 9.001 and 12.5
                                // give "9.01~12.50" followed by the unit.
                                integralText = String.format(
                                    "%s~%s积分",
                                    priceMin?.setScale(2, RoundingMode.UP),
                                    priceMax?.setScale(2, RoundingMode.UP)
                                )
                            } else {
                                // Without a spec the popup is rebuilt at 40% height, for example
                                // 800px on a 2000px screen.
                                popupSpec = PopupIntegralSpec(
                                    this@IntegralShopDetailActivity, 0,
                                    (ScreenUtils.getAppScreenHeight() * 0.4).toInt()
                                )
                                integralText = String.format(
                                    "%s积分",
                                    priceMin?.setScale(2, RoundingMode.UP)
                                )
                            }
                            tvIntegral.text = integralText
                            // Styles the last two characters, the unit, so "9.01" plus the unit
                            // has length 6 and styles 4 to 6.
                            AppUtils.setTextFont(
                                tvIntegral,
                                integralText,
                                integralText.length - 2,
                                integralText.length
                            )
                            // Updates whichever popup is current at this point, including the
                            // replacement built above.
                            popupSpec?.apply {
                                updateData(this@bean)
                            }

                            // A null salesNum is shown as 0.
                            tvConvertedNum.text = String.format("已兑换%s件",salesNum?:0)
                            // Loads the HTML detail into the WebView with "#666666" passed along,
                            // and an empty string when detail is null.
                            WebViewUtils.webViewLoad(detail ?: "", webView, "#666666")
                        }
                    } else {
                        ToastUtils.showShort(t.msg)
                    }
                }

                // A failed request only shows the message it carries as a toast.
                override fun onFailed(t: String?) {
                    ToastUtils.showShort(t)
                }
            })
    }

    override fun layoutID(): Int {
        return R.layout.activity_integral_shop_detail
    }
}
