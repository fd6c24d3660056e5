/*
 * Builds a seller detail screen from a seller id passed in the launching intent's extras. initData
 * wires an image banner, then a two-page pager of commodity and service fragments with a
 * MagicIndicator tab bar, and finally requests the seller detail using the device's last known
 * coordinates. A successful response fills the header views, refills the banner and is kept in
 * sellerBean, which the location click later copies into the map screen's extras. The collect
 * button first checks for a stored token; without one it offers login, otherwise it sends a
 * collect request whose success flips the checkbox.
 */
package com.obnoria.house.activity.seller

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.youth.banner.indicator.RoundLinesIndicator
import com.youth.banner.listener.OnBannerListener
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.activity.LoginActivity
import com.obnoria.house.activity.zcwy.HouseLocationActivity
import com.obnoria.house.bean.SellerBean
import com.obnoria.house.fragment.seller.SellerCommodityFragment
import com.obnoria.house.fragment.seller.SellerServerFragment
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.utils.MapUtils
import com.obnoria.module.BaseApp
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.activity.PreviewPicActivity
import com.obnoria.module.adapter.BanAdapter
import com.obnoria.module.adapter.MyFragmentPagerAdapter
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.enumer.Constance
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.http.ShareUtils
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils

import java.math.BigDecimal
import java.math.RoundingMode

import kotlinx.android.synthetic.main.activity_seller_detail.*

import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

class SellerDetailActivity : BaseActivity(), IClickListener {

    /**
     * The banner adapter is built around this same list instance in initBan, so the detail
     * response clears and refills it in place before calling setDatas, and the preview click reads
     * it too.
     */
    private val bannerList = ArrayList<String>()
    private val fragments = ArrayList<Fragment>()
    private var commonNavigator: CommonNavigator? = null
    private lateinit var pagerAdapter: MyFragmentPagerAdapter

    /**
     * Updated by onPageSelected; it is applied to the pager only once, during initData, when it is
     * still 0.
     */
    private var selectIndex = 0
    /**
     * Stays null until the detail request succeeds, so tapping the location before then sends a
     * bean whose copied fields are all null.
     */
    private var sellerBean:SellerBean? = null
    /**
     * Becomes an empty string when the extra is absent, and is passed unchanged to both fragments
     * and to both requests.
     */
    private var detailId = ""

    /**
     * Tab titles by index; their count and order must match the fragments list (0 commodity, 1
     * service), since getCount and getTitleView index into this list.
     */
    private var cates = arrayListOf(
            "商品",
            "服务"
    )


    override fun layoutID(): Int {
        return R.layout.activity_seller_detail
    }

    override fun onClickView(v: View?) {
        when (v?.id) {
            R.id.btnBack -> {
                finish()
            }
            R.id.rlCollect -> {
                // An empty stored token counts as logged out.
                if (TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, Constance.TOKEN.v2, ""))) {
                    CustomDialog.showAlert(this, "您还未登录，是否登录?", 2, object : OnCallback<Int> {
                        override fun callback(t: Int?) {
                            // Only a callback value of 1 opens the login screen; any other value
                            // just dismisses.
                            if (t == 1)
                                startActivity(Intent(this@SellerDetailActivity, LoginActivity::class.java))
                        }
                    })
                    // Returning here keeps the collect request from being sent without a token.
                    return
                }
                collect()
            }
            R.id.tvLocation -> {
                // Only name, address, coordinates and logo are copied into a fresh bean for the
                // map screen; the other fields are left unset.
                val bean = SellerBean()
                bean.name = sellerBean?.name
                bean.address = sellerBean?.address
                bean.lat = sellerBean?.lat
                bean.lon = sellerBean?.lon
                bean.logo= sellerBean?.logo
                val bundle = Bundle()
                bundle.putInt("type", 1)
                bundle.putSerializable("seller",bean)
                startActivity(
                        Intent(this,HouseLocationActivity::class.java)
                                .putExtras(bundle))
            }
        }
    }

    override fun initView() {
        MyBarUtils.setTitleRL(this, true, titleView)
    }

    override fun initData() {
        // Must run before the fragments are created and before getSellerDetail, since both use
        // detailId.
        detailId = intent.extras?.getString("id") ?: ""
        initBan()
        // Fragments are added in the same order as cates so tab index and page index line up.
        fragments.add(SellerCommodityFragment.newInstance(1, detailId))
        fragments.add(SellerServerFragment.newInstance(1, detailId))
        pagerAdapter = MyFragmentPagerAdapter(supportFragmentManager, fragments)
        vPager.adapter = pagerAdapter
        this.commonNavigator = CommonNavigator(this) //实例化title导航栏
        // Adjust mode lays the titles out to share the bar's width instead of scrolling.
        commonNavigator?.isAdjustMode = true
        commonNavigator?.adapter = object : CommonNavigatorAdapter() {
            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val simplePagerTitleView = ColorTransitionPagerTitleView(context)
                simplePagerTitleView.normalColor = (Color.parseColor("#999999"))
                simplePagerTitleView.selectedColor = (Color.parseColor("#333333"))
                simplePagerTitleView.textSize = 14.0f
                simplePagerTitleView.text = cates[index]
                // Tapping a title switches the pager to that page by its index.
                simplePagerTitleView.setOnClickListener {
                    vPager.currentItem = index
                }
                return simplePagerTitleView
            }

            override fun getCount(): Int {
                return cates.size
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                indicator.setColors(ContextCompat.getColor(this@SellerDetailActivity, R.color.mainColor))
                indicator.lineWidth = SizeUtils.dp2px(20f).toFloat()
                // MODE_EXACTLY makes the indicator line use the fixed 20dp lineWidth rather than
                // the title's width.
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                return indicator
            }
        }
        mTab.navigator = commonNavigator
        mTab.isEnabled = false
        // Binding forwards the pager's scroll and selection events to the tab bar so the indicator
        // follows swipes.
        ViewPagerHelper.bind(mTab, vPager) //把Viewpager与MagicIndicator绑定
        vPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                selectIndex = position
            }
        })
        vPager.currentItem = selectIndex


        // Requested only after the pager and tab bar are wired, so the response can fill views
        // already set up.
        getSellerDetail()
        titleView.btnBack.setOnClickListener(this)
        rlCollect.setOnClickListener(this)
        tvLocation.setOnClickListener(this)

    }

    private fun initBan() {
        // At this point bannerList is still empty; the pictures arrive with the detail response.
        banPics?.addBannerLifecycleObserver(this@SellerDetailActivity)?.setAdapter(BanAdapter(bannerList))?.setIndicator(RoundLinesIndicator(this))
                ?.setIndicatorSelectedColor(Color.parseColor("#333333"))
                ?.setIndicatorNormalColor(Color.parseColor("#999999"))
                ?.setOnBannerListener(object : OnBannerListener<String> {
                    override fun OnBannerClick(data: String?, position: Int) {
                        // The preview receives the tapped position plus bannerList combined into
                        // one value by AppUtils.splitImg.
                        startActivity(Intent(this@SellerDetailActivity, PreviewPicActivity::class.java).putExtra("index", position)
                                .putExtra("path", AppUtils.splitImg(bannerList)))
                    }

                })?.start()
    }

    private fun getSellerDetail() {
        HttpRequest.send(IHttpManager.request()
                .getSellerDetail(
                        detailId,
                        "${MyApp.aMapLocation?.latitude ?: 0.0}",
                        "${MyApp.aMapLocation?.longitude ?: 0.0}"
                ),
                object : MyObservableSubscriber<ResultBean<SellerBean>>(this) {
                    override fun onSuccess(t: ResultBean<SellerBean>) {
                        if (t.isSuccess) {
                            t.data?.let { bean->
                                sellerBean = bean
                                titleView.tvTitle.text = bean.name
                                bannerList.clear()
                                bannerList.addAll(AppUtils.splitImgs(bean.banner))
                                // setDatas hands the refilled bannerList to the banner so it
                                // redraws with the new pictures.
                                banPics?.addBannerLifecycleObserver(this@SellerDetailActivity)
                                        ?.setDatas(bannerList)
                                ImageLoader.showImage(
                                        this@SellerDetailActivity,
                                        bean.logo,
                                        R.drawable.bg_img_def,
                                        imgSellerLogo)
                                tvSellerName.text = bean.name
                                // The score is halved onto the rating bar, e.g. a score of 9 shows
                                // 4.5; a null score shows 0.
                                ratingBar.rating = ((bean.score ?: 0) / 2.0).toFloat()
                                // The ratio is rounded up to two decimals, e.g. 97.341 shows "好评率
                                // 97.35%"; a null ratio shows 0.00.
                                tvInfo.text = "好评率 ${bean.scoreRatio?.setScale(2, RoundingMode.UP) ?: BigDecimal(0).setScale(2, RoundingMode.UP)}%"
                                // Any isCollection value of 1 or more checks the box; null counts
                                // as 0, leaving it unchecked.
                                cbCollect.isChecked = (bean.isCollection ?: 0) >= 1
                                // Shows the address, then "<" and the distance text that
                                // MapUtils.distance builds.
                                tvLocation.text = String.format("%s <%s",bean.address,MapUtils.distance(bean.distance))
                                LogUtils.e("===坐标值---${MyApp.aMapLocation?.longitude}===${MyApp.aMapLocation?.latitude}")

                            }
                        } else {
                            // The request reached the server but was rejected, so only its message
                            // is shown and no views change.
                            ToastUtils.showShort(t.msg)
                        }

                    }

                    // Transport or parsing failures show the message and leave the screen in its
                    // initial state.
                    override fun onFailed(t: String) {
                        ToastUtils.showShort(t)
                    }
                })
    }

    private fun collect() {
        HttpRequest.send(

                IHttpManager.request().collect(detailId, "2"),

                object : MyObservableSubscriber<ResultBean<String>>(this@SellerDetailActivity) {
                    override fun onSuccess(t: ResultBean<String>) {
                        if (t.isSuccess)
                            // No collection state is read from the response; the checkbox is
                            // flipped from its current value, so each successful call toggles it
                            // once.
                            cbCollect.isChecked = !cbCollect.isChecked
                        else ToastUtils.showShort(t.msg)
                    }

                    // On failure the checkbox keeps its previous state.
                    override fun onFailed(t: String) {
                        ToastUtils.showShort(t)
                    }
                })
    }
}
