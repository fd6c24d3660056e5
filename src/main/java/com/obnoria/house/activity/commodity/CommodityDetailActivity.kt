/*
 * Shows one commodity's detail screen. It reads an id from the launching intent, fetches the
 * commodity from the server, and fills a banner, a price block, a seller row, a rating, a comment
 * preview and an HTML description from the response. initView and initData run first to prepare
 * the lists, popups and listeners, and initData then calls getCommodityDetail. Its success handler
 * stores commodityBean, rebuilds the spec popup when needed and only then calls getEvaluateList.
 * All clicks go through onClickView, where spec selection, cart, buy and collect first require a
 * stored token and otherwise offer a login dialog.
 */
package com.obnoria.house.activity.commodity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.android.material.appbar.AppBarLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.youth.banner.Banner
import com.youth.banner.indicator.RoundLinesIndicator
import com.youth.banner.listener.OnBannerListener
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.activity.LoginActivity
import com.obnoria.house.activity.seller.SellerDetailActivity
import com.obnoria.house.activity.zcwy.HouseLocationActivity
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.bean.EvaluateBean
import com.obnoria.house.bean.SellerBean
import com.obnoria.house.bean.SpecBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.popup.PopupSpec
import com.obnoria.house.utils.MapUtils
import com.obnoria.module.BaseApp
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.activity.PreviewPicActivity
import com.obnoria.module.adapter.Ban2Adapter
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.AppBarStateChangeListener
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.custom.TitleView
import com.obnoria.module.enumer.Constance
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.http.ShareUtils
import com.obnoria.module.popup.PopupShare
import com.obnoria.module.util.RegexUtils
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.GsonUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.WebViewUtils

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Implements IClickListener, so every view registered in initData sends its click to onClickView,
 * which dispatches on the view id.
 */
class CommodityDetailActivity : BaseActivity(), IClickListener {

    /**
     * Commodity id taken from the "id" intent extra in initView. It is sent with the detail,
     * comment list and collect requests, so when the extra is absent those requests carry an empty
     * id.
     */
    private var detailId = ""

    /**
     * Stays null until the detail request succeeds. Click handlers read shopId, type and location
     * fields through safe calls, so a click before loading passes nulls or an empty shop id
     * instead of crashing.
     */
    var commodityBean: CommodityBean? = null

    /**
     * Created in initView at 70 percent of the app screen height. The detail callback may replace
     * it with a 40 percent one when the commodity has no spec data.
     */
    var popupSpec: PopupSpec? = null

    /**
     * Created in initData and given title, text, link and image once the detail loads. The share
     * button shows it only when it is not already showing.
     */
    var popupShare: PopupShare? = null

    /**
     * All findViewById lookups in this class depend on the ids defined in this layout.
     */
    override fun layoutID(): Int {
        return R.layout.activity_commodity_detail
    }

    override fun initView() {
        MyBarUtils.setTitleRL(this, true, findViewById(R.id.titleView))
        // A missing extras bundle or a missing key both fall back to the empty string, so detailId
        // is never null.
        detailId = intent.extras?.getString("id") ?: ""
        findViewById<RecyclerView>(R.id.rvEvaluate).run {
            // Nested scrolling is turned off so the comment list moves with the outer page instead
            // of scrolling on its own.
            this.isNestedScrollingEnabled = false
        }
        findViewById<RecyclerView>(R.id.rvEvaluate).run {
            layoutManager = LinearLayoutManager(this@CommodityDetailActivity)
        }
        // Height example: with an app screen height of 2000 pixels the popup is 1400 pixels tall.
        // The 0 is passed through unchanged.
        popupSpec = PopupSpec(this, 0, (ScreenUtils.getAppScreenHeight() * 0.7).toInt())
    }

    override fun initData() {
        popupShare = PopupShare(this)
        // Makes the collapsing app bar a square whose side equals the screen width, so a
        // 1080-pixel-wide screen gets a 1080 by 1080 header for the banner.
        findViewById<AppBarLayout>(R.id.appbar).layoutParams = CoordinatorLayout.LayoutParams(
            ScreenUtils.getScreenWidth(),
            ScreenUtils.getScreenWidth()
        )
        // The adapter is built on evaluateList itself, so getEvaluateList only has to refill that
        // same list and notify the adapter. Assigning a new list object would leave the adapter
        // showing the old one.
        evaluateAdapter = BaseNotEmptyRecyclerAdapter(
            evaluateList, R.layout.view_evaluate_list,
            object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<EvaluateBean> {
                override fun onItemViewBinding(
                    viewHolder: BaseNotEmptyRecyclerAdapter<EvaluateBean>.ViewHolder,
                    position: Int
                ) {
                    val imgHead = viewHolder.itemView.findViewById<RoundedImageView>(R.id.imgHead)
                    val tvNickname = viewHolder.itemView.findViewById<TextView>(R.id.tvNickname)
                    val tvCreateTime = viewHolder.itemView.findViewById<TextView>(R.id.tvCreateTime)
                    val tvCommentContent =
                        viewHolder.itemView.findViewById<TextView>(R.id.tvCommentContent)

                    // The creation time view is always hidden in this preview. Nickname, content
                    // and avatar come from the item at the bound position.
                    tvCreateTime.visibility = View.GONE
                    tvNickname.text = evaluateList[position].nickname
                    tvCommentContent.text = evaluateList[position].content

                    // Loads the commenter's avatar, with the default head image as the
                    // placeholder.
                    ImageLoader.showImage(
                        this@CommodityDetailActivity,
                        evaluateList[position].headImg,
                        R.drawable.icon_mrtx,
                        imgHead
                    )
                }
            }
        )
        // The adapter is attached here while the list is still empty. It is filled later by
        // getEvaluateList.
        findViewById<RecyclerView>(R.id.rvEvaluate).adapter = evaluateAdapter
        // Keeping the list unfocusable stops it from grabbing focus while it is laid out inside
        // the scrolling page.
        findViewById<RecyclerView>(R.id.rvEvaluate).isFocusable = false
        findViewById<AppBarLayout>(R.id.appbar).addOnOffsetChangedListener(object :
            AppBarStateChangeListener() {
            override fun onStateChanged(
                appBarLayout: AppBarLayout,
                state: State
            ) {
                // The color change is posted to the app bar's message queue, so it runs after the
                // current offset callback returns. If the view cannot be found, the safe call
                // skips the post.
                findViewById<AppBarLayout>(R.id.appbar)?.post {
                    // Title text is white while the header is expanded or mid-scroll, and dark
                    // grey only when the bar is fully collapsed.
                    when (state) {
                        State.EXPANDED -> findViewById<TitleView>(R.id.titleView).tvTitle.setTextColor(
                            Color.parseColor("#FFFFFF")
                        )
                        State.COLLAPSED -> findViewById<TitleView>(R.id.titleView).tvTitle.setTextColor(
                            Color.parseColor("#333333")
                        )
                        else -> findViewById<TitleView>(R.id.titleView).tvTitle.setTextColor(
                            Color.parseColor("#FFFFFF")
                        )

                    }
                }

            }

        })

        // The detail request starts here and its callbacks run later, so the listeners set just
        // below are in place before any response is handled.
        getCommodityDetail()
        findViewById<TextView>(R.id.tvToSeller).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.linSpec).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgSeller).setOnClickListener(this)
        findViewById<TextView>(R.id.tvLocation).setOnClickListener(this)
        findViewById<TextView>(R.id.tvAddCar).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlCollect).setOnClickListener(this)
        findViewById<TextView>(R.id.tvBuy).setOnClickListener(this)
        findViewById<TextView>(R.id.tvMoreEvaluate).setOnClickListener(this)
        // The title view's back and right buttons share this listener, and onClickView tells them
        // apart by id.
        findViewById<TitleView>(R.id.titleView).btnBack.setOnClickListener(this)
        findViewById<TitleView>(R.id.titleView).btnRightImg.setOnClickListener(this)
    }

    /**
     * Image names for the banner. The detail callback refills this list before initBan is called.
     */
    val bannerList = ArrayList<String>()
    /**
     * Must run after bannerList is filled, because the adapter is created over that list and start
     * begins cycling whatever it holds at that moment.
     */
    fun initBan() {
        // Binding the banner to this activity's lifecycle lets the library follow the screen's
        // lifecycle events.
        findViewById<Banner<*, *>>(R.id.banPics).addBannerLifecycleObserver(this)
            .setAdapter(Ban2Adapter(bannerList))
            .setIndicator(RoundLinesIndicator(this))
            .setIndicatorSelectedColor(Color.parseColor("#333333"))
            .setIndicatorNormalColor(Color.parseColor("#999999"))
            .setOnBannerListener(object : OnBannerListener<String> {
                // Opens the picture preview at the tapped position, passing all banner images
                // joined by AppUtils.splitImg so the preview can page through them.
                override fun OnBannerClick(data: String?, position: Int) {
                    startActivity(
                        Intent(this@CommodityDetailActivity, PreviewPicActivity::class.java)
                            .putExtra("index", position)
                            .putExtra("path", AppUtils.splitImg(bannerList))
                    )
                }
            })
            .start()
    }

    @SuppressLint("SetTextI18n")
    override fun onClickView(view: View?) {
        // A null view gives a null id, which matches no branch, so the click is ignored.
        when (view?.id) {
            R.id.btnRightImg -> {
                // Checking isShowing first avoids showing the share popup twice on repeated taps.
                // While the popup is null, nothing happens.
                if (popupShare?.isShowing == false) {
                    popupShare?.showPopupWindow()
                }
            }
            R.id.btnBack -> {
                finish()
            }
            R.id.linSpec -> {
                // 选择规格
                if (TextUtils.isEmpty(
                        ShareUtils.getContent(
                            BaseApp.instance,
                            Constance.TOKEN.v2, ""
                        )
                    )
                ) {
                    // An empty stored token counts as not logged in. The alert is shown with mode
                    // 2, and only a callback value of 1 opens LoginActivity; any other value or
                    // null leaves the user on this screen.
                    CustomDialog.showAlert(
                        this, "您还未登录，是否登录?", 2,
                        object : OnCallback<Int> {
                            override fun callback(t: Int?) {
                                if (t != null) {
                                    when (t) {
                                        1 -> startActivity(
                                            Intent(
                                                this@CommodityDetailActivity,
                                                LoginActivity::class.java
                                            )
                                        )
                                    }
                                }
                            }
                        })
                    // Returning here keeps the spec popup closed until the user is logged in.
                    return
                }
                if (popupSpec?.isShowing == false) {
                    // updateType runs before showPopupWindow so the popup opens in this entry's
                    // mode. The value is 0 here, 1 for add to cart and 2 for buy now.
                    popupSpec?.updateType(0)
                    popupSpec?.showPopupWindow()
                }
            }
            R.id.tvAddCar -> {
                // 添加购物车
                if (TextUtils.isEmpty(
                        ShareUtils.getContent(
                            BaseApp.instance,
                            Constance.TOKEN.v2, ""
                        )
                    )
                ) {
                    // Same login gate as spec selection. Only the mode handed to the popup
                    // afterwards differs.
                    CustomDialog.showAlert(
                        this, "您还未登录，是否登录?", 2,
                        object : OnCallback<Int> {
                            override fun callback(t: Int?) {
                                if (t != null) {
                                    when (t) {
                                        1 -> startActivity(
                                            Intent(
                                                this@CommodityDetailActivity,
                                                LoginActivity::class.java
                                            )
                                        )
                                    }
                                }
                            }
                        })
                    return
                }
                if (popupSpec?.isShowing == false) {
                    // The same popup instance serves all three entries, so its mode has to be set
                    // again right before each display.
                    popupSpec?.updateType(1)
                    popupSpec?.showPopupWindow()
                }
            }
            R.id.tvBuy -> {
                // 立即购买
                if (TextUtils.isEmpty(
                        ShareUtils.getContent(
                            BaseApp.instance,
                            Constance.TOKEN.v2, ""
                        )
                    )
                ) {
                    // Buying is gated on the same stored token as the other popup entries.
                    CustomDialog.showAlert(
                        this, "您还未登录，是否登录?", 2,
                        object : OnCallback<Int> {
                            override fun callback(t: Int?) {
                                if (t != null) {
                                    when (t) {
                                        1 -> startActivity(
                                            Intent(
                                                this@CommodityDetailActivity,
                                                LoginActivity::class.java
                                            )
                                        )
                                    }
                                }
                            }
                        })
                    return
                }
                if (popupSpec?.isShowing == false) {
                    // Buy now opens the same popup in mode 2; the purchase continues from inside
                    // the popup.
                    popupSpec?.updateType(2)
                    popupSpec?.showPopupWindow()
                }

            }
            R.id.rlCollect -> {
                if (TextUtils.isEmpty(
                        ShareUtils.getContent(
                            BaseApp.instance,
                            Constance.TOKEN.v2, ""
                        )
                    )
                ) {
                    // Collecting also requires a token. Without one the login dialog is offered
                    // and collect is never called.
                    CustomDialog.showAlert(
                        this, "您还未登录，是否登录?", 2,
                        object : OnCallback<Int> {
                            override fun callback(t: Int?) {
                                if (t != null) {
                                    when (t) {
                                        1 -> startActivity(
                                            Intent(
                                                this@CommodityDetailActivity,
                                                LoginActivity::class.java
                                            )
                                        )
                                    }
                                }
                            }
                        })
                    return
                }
                // collect changes the checkbox only after the server reports success.
                collect()
            }
            R.id.tvLocation -> {
                // 查看位置
                val sellerBean = SellerBean().apply {
                    this.name = commodityBean?.shopName
                    this.address = commodityBean?.address
                    this.lat = commodityBean?.lat
                    this.lon = commodityBean?.lon
                    this.logo = commodityBean?.logo
                }
                val bundle = Bundle()
                // The location screen gets type 1 and the seller as a Serializable extra, both in
                // one bundle.
                bundle.putInt("type", 1)
                bundle.putSerializable("seller", sellerBean)
                startActivity(
                    Intent(this, HouseLocationActivity::class.java)
                        .putExtras(bundle)
                )
            }
            // The shop image and the shop text button open the same seller screen with shopId, or
            // with an empty id if the detail has not loaded.
            R.id.imgSeller ->
                // 查看店铺详情
                startActivity(
                    Intent(this, SellerDetailActivity::class.java)
                        .putExtra("id", commodityBean?.shopId ?: "")
                )
            R.id.tvToSeller -> {
                // 查看店铺详情
                startActivity(
                    Intent(this, SellerDetailActivity::class.java)
                        .putExtra("id", commodityBean?.shopId ?: "")
                )
            }
            R.id.tvMoreEvaluate -> {
                // A commodity type of "2" maps to "1", and every other value, null included, maps
                // to "0". getEvaluateList uses the same mapping, so the preview and the full list
                // query the same kind of comments.
                val type = if (commodityBean?.type == "2") "1" else "0"
                startActivity(
                    Intent(this, EvaluateCommodityListActivity::class.java)
                        .putExtra("detailId", detailId)
                        .putExtra("type", type)
                )
            }
        }
    }

    @SuppressLint("SetTextI18n", "SetJavaScriptEnabled")
    private fun getCommodityDetail() {
        // Sends the id together with the last known location stored in MyApp. If no location is
        // stored, both coordinates are null.
        HttpRequest.send(
            IHttpManager.request().getCommodityDetail(
                detailId,
                MyApp.aMapLocation?.longitude,
                MyApp.aMapLocation?.latitude
            ),
            object : MyObservableSubscriber<ResultBean<CommodityBean>>(this) {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(t: ResultBean<CommodityBean>) {
                    // The screen is filled only when the result succeeds and its data is non-null.
                    // A successful result with null data leaves the views as they are.
                    if (t.isSuccess) {
                        t.data?.run {
                            // Stored first, so the click handlers and getEvaluateList, which is
                            // called near the end of this block, see the loaded commodity.
                            commodityBean = this
                            findViewById<TitleView>(R.id.titleView).tvRightText.text = this.name
                            findViewById<TextView>(R.id.tvCommodityName).text = this.name
                            findViewById<TitleView>(R.id.titleView).tvTitle.text =
                                this.name ?: ""
                            // Clearing before adding stops the banner from piling up images if the
                            // detail is loaded again.
                            bannerList.clear()
                            bannerList.addAll(AppUtils.splitImgs(this.banner))
                            initBan()
                            // An empty norm means the commodity has no specs. The spec row is
                            // hidden, and the popup is replaced with a shorter one at 40 percent
                            // of screen height, for example 800 pixels on a 2000-pixel screen.
                            if (TextUtils.isEmpty(this.norm)) {
                                findViewById<LinearLayout>(R.id.linSpec).visibility = View.GONE
                                popupSpec = PopupSpec(
                                    this@CommodityDetailActivity,
                                    0,
                                    (ScreenUtils.getAppScreenHeight() * 0.4).toInt()
                                )
                            } else {
                                // Spec example: keys "Red" and "Large" build "Red,Large,", and the
                                // trailing comma is cut off to show "Red,Large". If parsing
                                // returns null or no entries, norm stays empty and the label keeps
                                // its layout text.
                                val specs = GsonUtils.GsonToList(this.norm, SpecBean::class.java)
                                var norm = ""
                                if (specs != null) {
                                    for (spec in specs) {
                                        norm += spec.key + ","
                                    }
                                }
                                if (!TextUtils.isEmpty(norm)) {
                                    findViewById<TextView>(R.id.tvSpecName).text =
                                        norm.substring(0, norm.length - 1)
                                }
                                findViewById<LinearLayout>(R.id.linSpec).visibility = View.VISIBLE
                            }

                            // Runs after the possible replacement above, so the popup that will
                            // actually be shown receives the commodity.
                            popupSpec?.updateData(this)
                            // The share text is the description with its HTML stripped. The link
                            // is built from the commodity id and the image from the first entry of
                            // the imgs field.
                            popupShare?.updateData(
                                this.name ?: "",
                                RegexUtils.replaceHtml(this.detail ?: ""),
                                "https://share.example/communityProperty/share/#/?id=${this.id}",
                                "http://static.example/Web/${AppUtils.splitImgs(this.imgs)[0]}"
                            )


                            // saleType picks the badge and the price layout. Type 0 adds a sale
                            // badge, shows the original price as the main price and strikes
                            // through the other price. Type 2 adds a different badge, and types 1,
                            // 2 and any other value show only the current price.
                            when (this.saleType) {
                                0 -> {
                                    findViewById<TextView>(R.id.tvCommodityName).setCompoundDrawablesWithIntrinsicBounds(
                                        ContextCompat.getDrawable(
                                            this@CommodityDetailActivity,
                                            R.drawable.table_sale
                                        ),
                                        null,
                                        null,
                                        null
                                    )
                                    // Without specs a single price is shown; with specs the view
                                    // shows a min to max range.
                                    if (TextUtils.isEmpty(this.norm)) {
                                        // Rounding example: setScale(2, RoundingMode.UP) turns
                                        // 12.341 into 12.35 and 12 into 12.00. A null price prints
                                        // as 0.
                                        findViewById<TextView>(R.id.tvPriceRegion).text =
                                            String.format(
                                                "¥%s",
                                                priceOriginalMin?.setScale(2, RoundingMode.UP) ?: 0
                                            )
                                        findViewById<TextView>(R.id.tvOldPrice).visibility =
                                            View.VISIBLE
                                        findViewById<TextView>(R.id.tvOldPrice).text = String.format(
                                            "¥%s",
                                            priceMin?.setScale(2, RoundingMode.UP) ?: 0
                                        )
                                        // The strike-through flag is combined with "or" so the
                                        // view's other paint flags are kept.
                                        findViewById<TextView>(R.id.tvOldPrice).paintFlags =
                                            findViewById<TextView>(R.id.tvOldPrice).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                                    } else {
                                        // Range example: original prices of 10 and 25.5 render as
                                        // "¥10.00 ~ ¥25.50".
                                        findViewById<TextView>(R.id.tvPriceRegion).text =
                                            String.format(
                                                "¥%s ~ ¥%s",
                                                priceOriginalMin?.setScale(2, RoundingMode.UP) ?: 0,
                                                priceOriginalMax?.setScale(2, RoundingMode.UP) ?: 0
                                            )
                                        findViewById<TextView>(R.id.tvOldPrice).visibility =
                                            View.VISIBLE
                                        findViewById<TextView>(R.id.tvOldPrice).text = String.format(
                                            "¥%s ~ ¥%s",
                                            priceMin?.setScale(2, RoundingMode.UP) ?: 0,
                                            priceMax?.setScale(2, RoundingMode.UP) ?: 0
                                        )
                                        findViewById<TextView>(R.id.tvOldPrice).paintFlags =
                                            findViewById<TextView>(R.id.tvOldPrice).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                                    }
                                }
                                1 -> {
                                    if (TextUtils.isEmpty(this.norm)) {
                                        findViewById<TextView>(R.id.tvPriceRegion).text =
                                            String.format(
                                                "¥%s",
                                                priceMin?.setScale(2, RoundingMode.UP) ?: 0
                                            )
                                        // Only sale type 0 shows the old-price view, so every
                                        // other branch hides it.
                                        findViewById<TextView>(R.id.tvOldPrice).visibility = View.GONE
                                    } else {
                                        findViewById<TextView>(R.id.tvPriceRegion).text =
                                            String.format(
                                                "¥%s ~ ¥%s",
                                                priceMin?.setScale(2, RoundingMode.UP) ?: 0,
                                                priceMax?.setScale(2, RoundingMode.UP) ?: 0
                                            )
                                        findViewById<TextView>(R.id.tvOldPrice).visibility = View.GONE
                                    }
                                }
                                // Sale type 2 differs from type 1 only in the badge set on the
                                // name.
                                2 -> {
                                    findViewById<TextView>(R.id.tvCommodityName).setCompoundDrawablesWithIntrinsicBounds(
                                        ContextCompat.getDrawable(
                                            this@CommodityDetailActivity,
                                            R.drawable.table_startsale
                                        ),
                                        null,
                                        null,
                                        null
                                    )
                                    if (TextUtils.isEmpty(this.norm)) {
                                        findViewById<TextView>(R.id.tvPriceRegion).text =
                                            String.format(
                                                "¥%s",
                                                priceMin?.setScale(2, RoundingMode.UP) ?: 0
                                            )
                                        findViewById<TextView>(R.id.tvOldPrice).visibility = View.GONE
                                    } else {
                                        findViewById<TextView>(R.id.tvPriceRegion).text =
                                            String.format(
                                                "¥%s ~ ¥%s",
                                                priceMin?.setScale(2, RoundingMode.UP) ?: 0,
                                                priceMax?.setScale(2, RoundingMode.UP) ?: 0
                                            )
                                        findViewById<TextView>(R.id.tvOldPrice).visibility = View.GONE
                                    }
                                }
                                else -> {
                                    // Any other sale type, null included, gets the plain current
                                    // price and no badge.
                                    if (TextUtils.isEmpty(this.norm)) {
                                        findViewById<TextView>(R.id.tvPriceRegion).text =
                                            String.format(
                                                "¥%s",
                                                priceMin?.setScale(2, RoundingMode.UP) ?: 0
                                            )
                                        findViewById<TextView>(R.id.tvOldPrice).visibility = View.GONE
                                    } else {
                                        findViewById<TextView>(R.id.tvPriceRegion).text =
                                            String.format(
                                                "¥%s ~ ¥%s",
                                                priceMin?.setScale(2, RoundingMode.UP) ?: 0,
                                                priceMax?.setScale(2, RoundingMode.UP) ?: 0
                                            )
                                        findViewById<TextView>(R.id.tvOldPrice).visibility = View.GONE
                                    }
                                }
                            }
                            findViewById<TextView>(R.id.tvSellerName).text = this.shopName
                            ImageLoader.showImage(
                                this@CommodityDetailActivity,
                                this.logo,
                                R.drawable.bg_img_def,
                                findViewById(R.id.imgSellerLogo)
                            )
                            // A null collection flag counts as 0, so only values of 1 or more
                            // check the collect box.
                            findViewById<CheckBox>(R.id.cbCollect).isChecked =
                                (this.isCollection ?: 0) >= 1

                            // A null sales count is shown as 0.
                            findViewById<TextView>(R.id.tvSales).text =
                                String.format("销量%d", this.salesNum ?: 0)
                            // The score is halved for the rating bar, so a score of 7 shows 3.5
                            // stars and a missing score shows none.
                            findViewById<RatingBar>(R.id.ratingBar).rating =
                                ((this.score ?: 0) / 2.0).toFloat()
                            // The positive rate is rounded up to two decimals, for example 96.451
                            // becomes 96.46. A missing rate shows 0.00.
                            findViewById<TextView>(R.id.tvInfo).text = "好评率 ${
                                this.scoreRatio?.setScale(2, RoundingMode.UP) ?: BigDecimal(0).setScale(
                                    2,
                                    RoundingMode.UP
                                )
                            }%"
                            // Shows the address followed by the distance as formatted by MapUtils.
                            findViewById<TextView>(R.id.tvLocation).text =
                                String.format(
                                    "%s <%s",
                                    this.address,
                                    MapUtils.distance(this.distance)
                                )

                            // This count is only provisional. getEvaluateList overwrites the same
                            // view with the total from the comment response when that request
                            // succeeds.
                            findViewById<TextView>(R.id.tvCommentNum).text =
                                String.format("(%s)", commodityBean?.commentNum)
                            // Comments are requested only after commodityBean is set, because
                            // their type argument is derived from it.
                            getEvaluateList()
                            // The HTML description is loaded into the web view with #666666 as the
                            // text color. A null detail loads an empty string.
                            WebViewUtils.webViewLoad(
                                this.detail ?: "",
                                findViewById(R.id.webView),
                                "#666666"
                            )
                        }
                    } else {
                        // Code 801 shows a one-button alert and closes the screen when its
                        // callback returns 1. Any other failure code just shows the server
                        // message.
                        if (t.code == 801) {
                            CustomDialog.showAlert(
                                this@CommodityDetailActivity,
                                "该商品不存在",
                                1,
                                object : OnCallback<Int> {
                                    override fun callback(t: Int?) {
                                        if (t != null) {
                                            if (t == 1) {
                                                this@CommodityDetailActivity.finish()
                                            }
                                        }
                                    }
                                })
                        } else {
                            ToastUtils.showShort(t.msg)
                        }
                    }
                }

                // Network or parsing failures only show a toast, and the screen keeps its layout
                // values.
                override fun onFailed(t: String?) {
                    ToastUtils.showShort(t)
                }
            })

    }

    private var evaluateAdapter: BaseNotEmptyRecyclerAdapter<EvaluateBean>? = null
    private var evaluateList = ArrayList<EvaluateBean>()
    /**
     * Fetches the comment preview, then refreshes the shared list and the count. It is called from
     * the detail success handler after commodityBean is set.
     */
    fun getEvaluateList() {
        // Same mapping as the "more comments" button: "2" becomes "1", anything else becomes "0".
        val type = if (commodityBean?.type == "2") "1" else "0"
        HttpRequest.send(
            IHttpManager.request().getEvaluateList(detailId, type, "1", "2"),
            object : MyObservableSubscriber<ResultBean<BaseBean<EvaluateBean>>>() {
                override fun onSuccess(t: ResultBean<BaseBean<EvaluateBean>>) {
                    if (t.isSuccess) {
                        // The list is cleared and refilled in place, so the adapter that holds it
                        // shows the new items after notifyDataSetChanged.
                        evaluateList.clear()
                        if (t.data?.list != null) {
                            evaluateList.addAll(t.data!!.list!!)
                        }
                        // Replaces the count from the detail response with the total reported
                        // here, or 0 when the response has none.
                        findViewById<TextView>(R.id.tvCommentNum).text =
                            String.format("(%d)", t.data?.total ?: 0)
                        evaluateAdapter?.notifyDataSetChanged()
                    }
                }

                override fun onFailed(t: String?) {
                }
            })
    }

    /**
     * Sends a collect request with a type derived from the commodity type, and toggles the
     * checkbox when it succeeds.
     */
    private fun collect() {
        // Type "1" maps to "0" and "2" maps to "1". Anything else, including a null commodity,
        // keeps the default "0".
        var type = "0"
        if (commodityBean?.type == "1") {
            type = "0"
        } else if (commodityBean?.type == "2") {
            type = "1"
        }
        HttpRequest.send(
            IHttpManager.request().collect(
                detailId,
                type
            ),
            object : MyObservableSubscriber<ResultBean<String>>(this) {
                override fun onSuccess(t: ResultBean<String>) {
                    if (t.isSuccess) {
                        // The new state is not read from the response; the checkbox is simply
                        // inverted. It therefore stays correct only if it matched the server state
                        // before the call.
                        this@CommodityDetailActivity.findViewById<CheckBox>(R.id.cbCollect).isChecked =
                            !this@CommodityDetailActivity.findViewById<CheckBox>(R.id.cbCollect).isChecked

                    } else {
                        ToastUtils.showShort(t.msg)
                    }
                }

                // A failed request shows the message and leaves the checkbox unchanged.
                override fun onFailed(t: String?) {
                    ToastUtils.showShort(t)
                }
            })
    }
}
