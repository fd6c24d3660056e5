/*
 * Drives the home screen: it works out the user's area, requests the home payload for it, and
 * fills two banners, a paged category grid with page dots, a horizontal promotion list, a goods
 * list and a rotating notice. AddressBean events start the area chain getVillage, then
 * bindVillage, then homeData; each step ends by writing "areaId" into param and loading.
 * updateInfo refills the backing lists in place, then tells adapters and banners to redraw.
 * initView must run before any response arrives, since addImgs and updateCate read the lateinit
 * layout params it creates.
 */
package com.obnoria.house.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import cn.jpush.android.api.JPushInterface

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.youth.banner.listener.OnBannerListener
import com.obnoria.house.MainActivity
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.activity.MessageActivity
import com.obnoria.house.activity.SearchActivity
import com.obnoria.house.activity.SelectVillageActivity
import com.obnoria.house.activity.WebActivity
import com.obnoria.house.activity.commodity.CommodityDetailActivity
import com.obnoria.house.activity.commodity.MorePresaleActivity
import com.obnoria.house.activity.commodity.PromotionMoreActivity
import com.obnoria.house.activity.msg.VillageNewsActivity
import com.obnoria.house.activity.seller.SellerDetailActivity
import com.obnoria.house.bean.ActionBean
import com.obnoria.house.bean.AddressBean
import com.obnoria.house.bean.BanBean
import com.obnoria.house.bean.CategoryBean
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.bean.HomeBean
import com.obnoria.house.bean.MsgBean
import com.obnoria.house.bean.UserBean
import com.obnoria.house.fragment.home.CategoryFragment
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.BaseApp
import com.obnoria.module.adapter.BanAdapter
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.adapter.FragmentPageAdapter
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.enumer.Constance
import com.obnoria.module.fragment.BaseFragment
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.http.ShareUtils
import com.obnoria.module.util.RegexUtils
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ClickUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils

import java.math.RoundingMode

import kotlinx.android.synthetic.main.fragment_home.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements IClickListener so the header views registered at the end of initData all route their
 * clicks to onClickView.
 */
class HomeFragment : BaseFragment(), IClickListener {

    companion object {
        /**
         * Kept at class level, so it outlives any one fragment instance; updateInfo replaces its
         * contents just before updateCategory creates the pages, which receive only their page
         * index.
         */
        var categoryList = ArrayList<CategoryBean>()
    }

    /**
     * Layout for the highlighted page dot, 13 by 6 dp with a 5 dp right margin, set up in
     * initView.
     */
    private lateinit var params: LinearLayout.LayoutParams
    /**
     * Layout for the other dots, 6 by 6 dp; addImgs gives it the same margin and centering. Every
     * dot shares one of these two objects rather than owning its own.
     */
    private lateinit var params2: LinearLayout.LayoutParams
    private var pagerAdapter: FragmentPageAdapter? = null
    private var promotionAdapter: BaseRecyclerAdapter<CommodityBean>? = null
    private var dataAdapter: BaseRecyclerAdapter<CommodityBean>? = null

    /**
     * Image strings handed to the top banner, kept index-aligned with bannerList so a clicked
     * position picks the matching BanBean.
     */
    private val bannerNameList = ArrayList<String>()
    private val bannerList = ArrayList<BanBean>()
    private val bannerNextNameList = ArrayList<String>()
    private val bannerNextList = ArrayList<BanBean>()
    /**
     * Notice texts for tvNotice, aligned with noticeList, whose raw content is what a notice click
     * opens.
     */
    private val notices = ArrayList<String>()
    private val noticeList = ArrayList<BanBean>()
    private val fragments = ArrayList<Fragment>()
    private val promotionList = ArrayList<CommodityBean>()
    private val dataList = ArrayList<CommodityBean>()
    /**
     * Query parameters for homeData; this class only writes the "areaId" key, and each area path
     * sets it before calling homeData.
     */
    private val param = HashMap<String, String>()

    override fun layoutID(): Int {
        return R.layout.fragment_home
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initView() {
        MyBarUtils.setTitleRL(
            activity!!,
            false,
            linTitle
        )
        // EventBus throws if the same subscriber registers twice, and unregistering happens only
        // in onDetach, so a second initView on a recreated view must skip registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        rvPromotionList.isNestedScrollingEnabled = false
        rvPromotionList.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        rvData.isNestedScrollingEnabled = false
        rvData.layoutManager = LinearLayoutManager(activity)
        val cw = SizeUtils.dp2px(13f)
        val ch = SizeUtils.dp2px(6f)
        params =
                LinearLayout.LayoutParams(cw, ch)
        params.setMargins(0, 0, SizeUtils.dp2px(5f), 0)
        params.gravity = Gravity.CENTER
        val cwD = SizeUtils.dp2px(6f)
        val chD = SizeUtils.dp2px(6f)
        params2 =
            LinearLayout.LayoutParams(cwD, chD)
        // Starts with the empty fragments list; real pages appear only when updateCategory
        // installs a new adapter after home data arrives.
        pagerAdapter = FragmentPageAdapter(activity?.supportFragmentManager!!, fragments)
        vPager.adapter = pagerAdapter
        vPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                updateCate(position)
            }

        })
    }

    /**
     * Splits categories into pages of eight, rounding up: 17 categories give 17/8 = 2 with
     * remainder 1, so 3 pages; 16 give exactly 2. With a null or empty list the old pages and dots
     * stay, but the adapter is still rebuilt.
     */
    private fun updateCategory(cates: List<CategoryBean>?) {
        if (!cates.isNullOrEmpty()) {
            val len = if (cates.size % 8 > 0) {
                (cates.size / 8) + 1
            } else {
                cates.size / 8
            }
            fragments.clear()
            for (i in 0 until len) {
                fragments.add(CategoryFragment.newInstance(i))
            }
            addImgs(fragments.size)
        }
        // Runs on every call, outside the emptiness check; page 0 matches addImgs, which
        // highlights the first dot.
        pagerAdapter = FragmentPageAdapter(activity!!.supportFragmentManager, fragments)
        vPager.adapter = pagerAdapter
        vPager.currentItem = 0
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The bar style is reapplied whenever the fragment becomes visible again after its host
        // hid it.
        if (!hidden) {
            MyBarUtils.setTitle(
                activity!!,
                false
            )
        }
    }

    @SuppressLint("SetTextI18n")
    override fun initData() {
        // Only pull-to-refresh is used. An empty location label means no area is known yet, so the
        // area is resolved again with empty coordinates; otherwise the home data reloads with the
        // current param.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener { _ ->
            if (TextUtils.isEmpty(tvLocation.text.toString())) {
                getVillage("", "")
            } else {
                homeData()
            }
        }
        // The adapter reads promotionList itself, so updateInfo refills that same list and calls
        // notifyDataSetChanged.
        promotionAdapter = BaseRecyclerAdapter<CommodityBean>(promotionList, R.layout.view_promotion_list,
            object : BaseRecyclerAdapter.OnBindViewListener<CommodityBean> {
                override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    val rl = viewHolder.itemView.findViewById<RelativeLayout>(R.id.rlContent)
                    val img = viewHolder.itemView.findViewById<RoundedImageView>(R.id.imgPromotionPic)
                    val name = viewHolder.itemView.findViewById<TextView>(R.id.tvPromotionName)
                    val price = viewHolder.itemView.findViewById<TextView>(R.id.tvOldPrice)
                    val price2 = viewHolder.itemView.findViewById<TextView>(R.id.tvPrice)
                    val item = promotionList[position]
                    name.text = item.name
                    // Index 0 is read without a check, so AppUtils.splitImgs must return at least
                    // one element for each item.
                    ImageLoader.showImage(activity!!, AppUtils.splitImgs(item.imgs)[0], R.drawable.bg_img_def, img)
                    // priceOriginalMin goes to tvPrice and priceMin to the struck-through
                    // tvOldPrice, both rounded up to two places: 12.341 becomes 12.35 and shows as
                    // ¥12.35.
                    val price1 = String.format("¥%.2f", item.priceOriginalMin?.setScale(2, RoundingMode.UP))
                    AppUtils.setTextFont(price2, price1)
                    val price3 = String.format("¥%s", item.priceMin?.setScale(2, RoundingMode.UP))
                    // OR keeps the view's existing paint flags and adds strike-through; recycled
                    // views keep it, which suits every row here.
                    price.paint.flags = price.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG  //中划线
                    AppUtils.setTextFont(price, price3)

                    rl.setOnClickListener(object : IClickListener {
                        override fun onClickView(v: View?) {
                            // The id is read from promotionList at click time, not captured at
                            // bind time, so it reflects whatever the list holds at that position
                            // when tapped.
                            startActivity(Intent(activity, CommodityDetailActivity::class.java).putExtra("id", promotionList[position].id))
                        }
                    })
                }
            })
        rvPromotionList.adapter = promotionAdapter
        rvPromotionList.isFocusable = false
        // Goods rows follow the promotion pattern but show only priceMin, rounded up to two
        // places, and look up the id from dataList at click time.
        dataAdapter = BaseRecyclerAdapter<CommodityBean>(dataList, R.layout.view_home_data_list,
            object : BaseRecyclerAdapter.OnBindViewListener<CommodityBean> {
                @SuppressLint("SetTextI18n")
                override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    val rl = viewHolder.itemView.findViewById<RelativeLayout>(R.id.rlContent)
                    val img = viewHolder.itemView.findViewById<RoundedImageView>(R.id.imgShopPic)
                    val name = viewHolder.itemView.findViewById<TextView>(R.id.tvShopName)
                    val price = viewHolder.itemView.findViewById<TextView>(R.id.tvDataPrice)
                    val price2 = viewHolder.itemView.findViewById<TextView>(R.id.tvPrice)
                    val item = dataList[position]
                    ImageLoader.showImage(activity!!, AppUtils.splitImgs(item.imgs)[0], R.drawable.bg_img_def, img)
                    name.text = item.name
                    val price1 = String.format("¥%s", item.priceMin?.setScale(2, RoundingMode.UP))
                    AppUtils.setTextFont(price2, price1)
                    rl.setOnClickListener(object : IClickListener {
                        override fun onClickView(v: View?) {
                            startActivity(Intent(activity, CommodityDetailActivity::class.java).putExtra("id", dataList[position].id))
                        }

                    })
                }
            })
        rvData.adapter = dataAdapter
        rvData.isFocusable = false

        // A non-empty stored token marks a signed-in user; only then is the profile fetched, which
        // later feeds the area choice in onMessageEvent.
        if (!TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, Constance.TOKEN.v2, ""))) {
            userInfo()
        }

        // Both banners are configured once with their empty lists; updateInfo fills those same
        // lists and passes them in through setDatas.
        initBan()
        initBanNext()

        tvLocation.setOnClickListener(this)
        flMsg.setOnClickListener(this)
        rlSearch.setOnClickListener(this)
        tvPresaleMore.setOnClickListener(this)
        tvNewsMore.setOnClickListener(this)
        rlPromotionMore.setOnClickListener(this)
        tvNotice.setOnClickListener(this)
    }

    /**
     * Click routing by skipWay: 1 or 2 open the commodity detail and 3 the seller detail, with
     * content as the id; 4 and 6 open WebActivity with type 1 and content as data; any other value
     * does nothing.
     */
    private fun initBan() {
        banHome.addBannerLifecycleObserver(this)
            .setAdapter(BanAdapter(1, 8, bannerNameList))
            .setBannerGalleryEffect(30, 10)
            .setOnBannerListener(object : OnBannerListener<String> {
                override fun OnBannerClick(data: String?, position: Int) {
                    // When ClickUtils.isFastClick2 returns false the click is dropped before any
                    // lookup.
                    if (!ClickUtils.isFastClick2()) {
                        return
                    }
                    // position indexes bannerList, which updateInfo keeps aligned with the image
                    // list given to the adapter.
                    when (bannerList[position].skipWay) {
                        1, 2 -> {
                            startActivity(
                                Intent(activity, CommodityDetailActivity::class.java)
                                    .putExtra("id", bannerList[position].content)
                            )
                        }
                        3 -> startActivity(Intent(activity, SellerDetailActivity::class.java).putExtra("id", bannerList[position].content))
                        4 -> {
                            val bundle = Bundle()
                            bundle.putInt("type", 1)
                            bundle.putString("data", bannerList[position].content)
                            startActivity(Intent(activity, WebActivity::class.java).putExtras(bundle))
                        }
                        6 -> {
                            val bundle = Bundle()
                            bundle.putInt("type", 1)
                            bundle.putString("data", bannerList[position].content)
                            startActivity(Intent(activity, WebActivity::class.java).putExtras(bundle))
                        }
                    }
                }

            })
            .start()
    }

    /**
     * Second banner, set not to loop on its own; its clicks use the same skipWay routing as the
     * top banner, read from bannerNextList.
     */
    private fun initBanNext() {
        banHomeNext.addBannerLifecycleObserver(this)
            .setAdapter(BanAdapter(1, 8, bannerNextNameList))
            .setBannerGalleryEffect(30, 10)
            .isAutoLoop(false)
            .setOnBannerListener(object : OnBannerListener<String> {
                override fun OnBannerClick(data: String?, position: Int) {
                    if (!ClickUtils.isFastClick2()) {
                        return
                    }
                    when (bannerNextList[position].skipWay) {
                        1, 2 -> {
                            startActivity(
                                Intent(activity, CommodityDetailActivity::class.java)
                                    .putExtra("id", bannerNextList[position].content)
                            )
                        }
                        3 -> startActivity(Intent(activity, SellerDetailActivity::class.java).putExtra("id", bannerNextList[position].content))
                        4 -> {
                            val bundle = Bundle()
                            bundle.putInt("type", 1)
                            bundle.putString("data", bannerNextList[position].content)
                            startActivity(Intent(activity, WebActivity::class.java).putExtras(bundle))
                        }
                        6 -> {
                            val bundle = Bundle()
                            bundle.putInt("type", 1)
                            bundle.putString("data", bannerNextList[position].content)
                            startActivity(Intent(activity, WebActivity::class.java).putExtras(bundle))
                        }
                    }
                }
            })
            .start()
    }

    override fun onResume() {
        super.onResume()
        // Unread counts are refreshed on every resume for signed-in users, so the badge catches up
        // after returning from other screens.
        if (!TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, Constance.TOKEN.v2, ""))) {
            msgNum()
        }
    }

    /**
     * Builds one dot per category page, the first highlighted. params2 gets its margin and gravity
     * here, so updateCate relies on addImgs having run first.
     */
    private fun addImgs(len: Int) {
        params2.setMargins(0, 0, SizeUtils.dp2px(5f), 0)
        params2.gravity = Gravity.CENTER
        linCateIndex.removeAllViews()
        for (i in 0 until len) {
            val img = ImageView(activity)
            if (i == 0) {
                img.layoutParams = params
                img.setImageResource(R.drawable.icon_page1)
            } else {
                img.layoutParams = params2
                img.setImageResource(R.drawable.icon_page2)
            }
            linCateIndex.addView(img)
        }
    }

    /**
     * 更新分类图标
     */
    private fun updateCate(select: Int) {
        // The range includes childCount itself, one past the last child; getChildAt returns null
        // there and the check skips it. With 3 dots, i runs 0 to 3 and i = 3 is skipped.
        for (i in 0..linCateIndex.childCount) {
            if (linCateIndex.getChildAt(i) != null) {
                val img = linCateIndex.getChildAt(i) as ImageView
                if (select == i) {
                    img.layoutParams = params
                    img.setImageResource(R.drawable.icon_page1)
                } else {
                    img.layoutParams = params2
                    img.setImageResource(R.drawable.icon_page2)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        banHome.destroy()
    }

    override fun onStop() {
        super.onStop()
        banHome.stop()
    }

    override fun onClickView(v: View?) {
        when (v?.id) {
            R.id.tvLocation -> {
                startActivity(Intent(activity, SelectVillageActivity::class.java))
            }
            R.id.flMsg -> {
                startActivity(Intent(activity, MessageActivity::class.java))
            }
            R.id.rlSearch -> {
                startActivity(Intent(activity, SearchActivity::class.java))
            }
            R.id.tvPresaleMore -> {
                startActivity(Intent(activity, MorePresaleActivity::class.java))
            }
            R.id.tvNewsMore -> {
                startActivity(Intent(activity, VillageNewsActivity::class.java))
            }
            R.id.rlPromotionMore -> {
                startActivity(Intent(activity, PromotionMoreActivity::class.java))
            }
            R.id.tvNotice -> {
                // Returns early when no notices are loaded, since indexing an empty noticeList
                // would throw.
                if (noticeList.isEmpty()) {
                    return
                }
                val bundle = Bundle()
                bundle.putInt("type", 1)
                // tvNotice.index selects the bean, which relies on noticeList and the texts given
                // to tvNotice sharing one order, as updateInfo keeps them. A null content is sent
                // as an empty string.
                bundle.putString("data", noticeList[tvNotice.index].content ?: "")
                startActivity(Intent(activity, WebActivity::class.java).putExtras(bundle))
            }
            else -> {

            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Type 1 asks MainActivity to start locating, so the host must be a MainActivity or the cast
     * throws. Type 2 is an area the user picked: it updates the app-wide fields, the user and the
     * label, then binds. Any other type carries coordinates.
     */
    @SuppressLint("SetTextI18n")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(addressBean: AddressBean) {
        when (addressBean.type) {
            1 -> {
                (activity as MainActivity).initLocation()
            }
            2 -> {
                MyApp.userBean?.areaName = addressBean.name
                MyApp.userBean?.areaId = addressBean.id
                MyApp.areaName = addressBean.name
                MyApp.areaId = addressBean.id
                LogUtils.e("区域id===" + addressBean.id)
                tvLocation.text = addressBean.name
                tvLocation.isSelected = true
                bindVillage(addressBean.id ?: "")
            }
            else -> {
                val location = tvLocation.text.toString()
                // With no area shown yet, a loaded user's stored areaId wins over coordinates:
                // areaId "A1" is copied to MyApp and param, then homeData loads. A null userBean,
                // or one without areaId, resolves by coordinates.
                if (TextUtils.isEmpty(location.trim())) {
                    if (MyApp.userBean != null) {
                        if (TextUtils.isEmpty(MyApp.userBean?.areaId)) {
                            getVillage(addressBean.lat, addressBean.lon)
                        } else {
                            MyApp.areaId = MyApp.userBean?.areaId
                            MyApp.areaName = MyApp.userBean?.areaName
                            tvLocation.text = MyApp.userBean?.areaName
                            tvLocation.isSelected = true
                            param["areaId"] = MyApp.userBean?.areaId ?: ""
                            homeData()
                        }
                    } else {
                        getVillage(addressBean.lat, addressBean.lon)
                    }
                } else {
                    // When a label is already set, the coordinates are ignored and the village is
                    // resolved with empty strings.
                    getVillage("", "")
                }
            }
        }
    }

    /**
     * Type 200 carries the unread count posted by msgNum; type 201 reapplies the signed-in user's
     * stored area and reloads the home data.
     */
    @SuppressLint("SetTextI18n")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(action: ActionBean) {
        when (action.type) {
            200 -> {
                // The data is compared in its string form; a count of 0 from msgNum gives "0" and
                // hides the badge.
                if (!TextUtils.isEmpty("${action.data}") && "${action.data}" != "0") {
                    tvMsgNum.visibility = View.VISIBLE
                    tvMsgNum.text = "${action.data}"
                } else {
                    tvMsgNum.visibility = View.GONE
                }
            }
            201 -> {//更新地址到home
                MyApp.areaId = MyApp.userBean?.areaId
                MyApp.areaName = MyApp.userBean?.areaName
                tvLocation.text = MyApp.userBean?.areaName
                tvLocation.isSelected = true
                param["areaId"] = MyApp.userBean?.areaId ?: ""
                homeData()
            }
        }
    }

    /**
     * Asks for the village at the given coordinates, which may be empty strings. A non-null result
     * is stored, shown and bound, and bindVillage then loads; any other outcome, including a
     * failure flag, null data or a network error, loads home data with whatever param already
     * holds.
     */
    private fun getVillage(lat: String?, lon: String?) {
        HttpRequest.send(IHttpManager.request().getHomeVillage(lat, lon), object : MyObservableSubscriber<ResultBean<AddressBean>>() {
            override fun onSuccess(t: ResultBean<AddressBean>) {
                if (t.isSuccess) {
                    if (t.data != null) {
                        MyApp.areaName = t.data?.name
                        MyApp.areaId = t.data?.id
                        tvLocation.text = t.data?.name
                        tvLocation.isSelected = true
                        // Only true when the returned name was empty; home data then loads here
                        // and a second time through bindVillage.
                        if (TextUtils.isEmpty(tvLocation.text.toString())) {
                            param["areaId"] = MyApp.areaId ?: ""
                            homeData()
                        }
                        bindVillage(t.data?.id ?: "")
                        // Skips the homeData call below, since bindVillage already leads to one.
                        return
                    }
                } else {
                    ToastUtils.showShort(t.msg)
                }
                homeData()
            }

            override fun onFailed(t: String) {
                ToastUtils.showShort(t)
                homeData()
            }
        })
    }

    /**
     * Without a stored token nothing is bound on the server and the id goes straight into param.
     * When signed in, MyApp.areaId changes only on success, yet param gets the id and home data
     * loads on every outcome, so the screen fills even when binding fails.
     */
    private fun bindVillage(id: String) {
        if (TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, Constance.TOKEN.v2, ""))) {
            param["areaId"] = id
            homeData()
            return
        }

        HttpRequest.send(IHttpManager.request().bindVillage(id), object : MyObservableSubscriber<ResultBean<String>>() {
            override fun onSuccess(t: ResultBean<String>) {
                if (t.isSuccess) {
                    MyApp.areaId = id
                } else {
                    ToastUtils.showShort(t.msg)
                }
                param["areaId"] = id
                homeData()
            }

            override fun onFailed(t: String) {
                ToastUtils.showShort(t)
                param["areaId"] = id
                homeData()
            }

        })
    }
    /**
     * Both callbacks end the pull-to-refresh animation before anything else; a successful result
     * is passed to updateInfo.
     */
    private fun homeData() {
        HttpRequest.send(
            IHttpManager.request().homeData(param),
            object : MyObservableSubscriber<ResultBean<HomeBean>>() {
                override fun onSuccess(t: ResultBean<HomeBean>) {
                    finishRefresh(refresh)
                    if (t.isSuccess) {
                        updateInfo(t.data)
                    } else {
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String) {
                    finishRefresh(refresh)
                    ToastUtils.showShort(t)
                }
            })
    }

    /**
     * Each section is replaced only when its list field is non-null, so a null field leaves the
     * previous content on screen; a null homeBean changes nothing.
     */
    @SuppressLint("SetTextI18n")
    private fun updateInfo(homeBean: HomeBean?) {
        if (homeBean != null) {

            tvNotice.reset()

            /*banner*/
            notices.clear()
            // The notice lists are always cleared, but tvNotice gets new texts only if
            // bannerListArea has entries; with none, the empty noticeList makes notice clicks
            // return early.
            noticeList.clear()
            if (homeBean.bannerListTop != null) {
                bannerList.clear()
                bannerNameList.clear()
                homeBean.bannerListTop?.forEach { it1 ->
                    bannerNameList.add(it1.img ?: "")
                    bannerList.add(it1)
                }
                // The banner gets the same list object that was just refilled, keeping click
                // positions aligned with bannerList.
                banHome.addBannerLifecycleObserver(activity!!).setDatas(bannerNameList)
            }

            /*categories*/
            if (homeBean.typeList != null) {
                categoryList.clear()
                categoryList.addAll(homeBean.typeList!!)
                updateCategory(categoryList)
            }

            /*promotion list*/
            if (homeBean.goodsListTime != null) {
                promotionList.clear()
                promotionList.addAll(homeBean.goodsListTime!!)
                promotionAdapter?.notifyDataSetChanged()
            }

            /*data list*/
            if (homeBean.goodsListValue != null) {
                dataList.clear()
                dataList.addAll(homeBean.goodsListValue!!)
                dataAdapter?.notifyDataSetChanged()
            }

            /*notice*/
            if (homeBean.bannerListArea != null) {
                homeBean.bannerListArea?.forEach {
                    // The shown text is passed through RegexUtils.replaceHtml, while noticeList
                    // keeps the bean with its raw content for WebActivity.
                    val s = RegexUtils.replaceHtml(it.content)
                    notices.add(s)
                    noticeList.add(it)
                }
                if (notices.isNotEmpty()) {
                    tvNotice.setResources(notices)
                    tvNotice.setTextStillTime(5000)
                }
            }

            if (homeBean.bannerListAdvertis != null) {
                bannerNextNameList.clear()
                bannerNextList.clear()
                homeBean.bannerListAdvertis?.forEach { it1 ->
                    bannerNextNameList.add(it1.img ?: "")
                    bannerNextList.add(it1)
                }
                banHomeNext.addBannerLifecycleObserver(activity!!).setDatas(bannerNextNameList)
            }

        }
    }

    /**
     * Sums four unread counters, each taken as 0 when null or not positive: noticeNum 3, indentNum
     * null, systemNum -1 and auditNum 2 give 3 + 0 + 0 + 2 = 5. The total is posted as
     * ActionBean(200, "5"), which this fragment's own handler turns into the badge. Failures are
     * ignored.
     */
    private fun msgNum() {
        HttpRequest.send(
            IHttpManager.request().msgNum(),
            object : MyObservableSubscriber<ResultBean<MsgBean>>() {
                override fun onSuccess(t: ResultBean<MsgBean>) {
                    if (t.isSuccess) {
                        if (t.data != null) {
                            val num = (if ((t.data?.noticeNum ?: 0) > 0) {
                                t.data?.noticeNum ?: 0
                            } else {
                                0
                            }) + (if ((t.data?.indentNum ?: 0) > 0) {
                                t.data?.indentNum ?: 0
                            } else {
                                0
                            }) + (if ((t.data?.systemNum ?: 0) > 0) {
                                t.data?.systemNum ?: 0
                            } else {
                                0
                            }) + (if ((t.data?.auditNum ?: 0) > 0) {
                                t.data?.auditNum ?: 0
                            } else {
                                0
                            })
                            EventBus.getDefault().post(ActionBean(200, num.toString()))
                        }
                    }
                }

                override fun onFailed(t: String) {
                }
            })
    }

    /**
     * Stores the profile app-wide and sets the push alias to the user id, with 1 as the sequence
     * argument and an empty string when the id is null. Failures are ignored.
     */
    private fun userInfo() {
        HttpRequest.send(
            IHttpManager.request().userInfo(),
            object : MyObservableSubscriber<ResultBean<UserBean>>() {
                override fun onSuccess(t: ResultBean<UserBean>) {
                    if (t.isSuccess) {
                        if (t.data != null) {
                            MyApp.userBean = t.data
                            JPushInterface.setAlias(activity, 1, t.data?.id ?: "")
                        }
                    }
                }

                override fun onFailed(t: String) {
                }

            }
        )
    }
}
