/*
 * Loads and shows one commodity's details. initView sets up a horizontal list of recommended
 * items, and initData reads the "id" extra into detailId and calls myIdleDetail. When that request
 * succeeds, it fills the image banner, the text fields, the favourite icon and the recommended
 * list. detailId is the shared state: tapping a recommended item overwrites it and reloads this
 * same screen in place, and collect sends whatever detailId holds at that moment. isCollect
 * mirrors the favourite icon; each load sets it from the server, and each successful collect call
 * flips it locally.
 */
package com.obnoria.house.activity.commodity

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.PhoneUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.android.material.appbar.AppBarLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.youth.banner.Banner
import com.youth.banner.indicator.RoundLinesIndicator
import com.youth.banner.listener.OnBannerListener
import com.obnoria.house.R
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.activity.showPermissionCallWithPermissionCheck
import com.obnoria.module.adapter.BanAdapter
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.custom.TitleView
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils
import java.math.RoundingMode
import permissions.dispatcher.PermissionUtils

class CommodityReplaceDetailActivity : BaseActivity(), IClickListener {

    private var commodityAdapter: BaseRecyclerAdapter<CommodityBean>? = null
    private var commodityBean: CommodityBean? = null
    /**
     * collect() reads this to decide which icon to show after a successful request, so it must
     * stay in step with the icon on screen.
     */
    private var isCollect = false  //是否已经收藏
    /**
     * The adapter is built over this same list instance, so it is cleared and refilled in place;
     * assigning a new list would leave the adapter bound to the old one.
     */
    var commodityList = arrayListOf<CommodityBean>()
    /**
     * Passed to BanAdapter and banJump2Pics, and refilled in place on each load like
     * commodityList.
     */
    private var banList = arrayListOf<String>()
    /**
     * Item id used by both the detail and collect requests; it comes from the intent extra and is
     * replaced when a recommended item is tapped.
     */
    var detailId = ""

    override fun initView() {
        MyBarUtils.setTitleRL(this, true, findViewById(R.id.titleView))

        //推荐列表
        findViewById<RecyclerView>(R.id.rvRecommend).isNestedScrollingEnabled = false //禁止滑动
        findViewById<RecyclerView>(R.id.rvRecommend).layoutManager =
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        commodityAdapter = BaseRecyclerAdapter(
            commodityList,
            R.layout.view_replace_commodity_list_2,
            object : BaseRecyclerAdapter.OnBindViewListener<CommodityBean> {
                override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    val linContent = viewHolder.itemView.findViewById<LinearLayout>(R.id.linContent)
                    val imgPost =
                        viewHolder.itemView.findViewById<RoundedImageView>(R.id.imgCommodityCover)
                    val imgHead = viewHolder.itemView.findViewById<RoundedImageView>(R.id.imgHead)
                    val tvTitle = viewHolder.itemView.findViewById<TextView>(R.id.tvTitleName)
                    val tvPrice = viewHolder.itemView.findViewById<TextView>(R.id.tvPrice)
                    val tvNickname = viewHolder.itemView.findViewById<TextView>(R.id.tvNickname)
                    val tvDate = viewHolder.itemView.findViewById<TextView>(R.id.tvTime)

                    // Items are read by position from commodityList, so the list must hold what
                    // the adapter was last notified about.
                    val result = commodityList[position]
                    ImageLoader.showImage(
                        this@CommodityReplaceDetailActivity,
                        AppUtils.splitImgs(result.img)[0],
                        imgPost
                    )
                    ImageLoader.showImage(
                        this@CommodityReplaceDetailActivity,
                        result.headImg,
                        R.drawable.icon_mrtx,
                        imgHead
                    )
                    tvTitle.text = result.name
                    // Rounds up to two decimals, as the detail price does; 5 shows as ¥5.00.
                    AppUtils.setTextFont(tvPrice, String.format("¥%s", result.price?.setScale(2, RoundingMode.UP)), 0, 1)
                    tvNickname.text = result.nickname
                    tvDate.text = AppUtils.splitTime(result.createTime)

                    // The position is captured at bind time and read again from commodityList when
                    // the click happens.
                    linContent.setOnClickListener(object : IClickListener {
                        override fun onClickView(view: View?) {
                            // The screen reloads in place with the tapped item; no new activity is
                            // started.
                            detailId = commodityList[position].id ?: ""
                            myIdleDetail()
                        }
                    })
                }
            })

        findViewById<RecyclerView>(R.id.rvRecommend).adapter = commodityAdapter
    }

    override fun initData() {
        // Must be set before myIdleDetail runs, since that request sends detailId.
        detailId = intent.extras?.getString("id") ?: ""

        // Makes the app bar a square as wide as the screen; on a 1080-pixel-wide screen it becomes
        // 1080 by 1080.
        findViewById<AppBarLayout>(R.id.appbar).layoutParams = CoordinatorLayout.LayoutParams(
            ScreenUtils.getScreenWidth(), ScreenUtils.getScreenWidth()
        )
        myIdleDetail()

        findViewById<ImageView>(R.id.imgTel).setOnClickListener(this)
        findViewById<TitleView>(R.id.titleView).btnRightImg.setOnClickListener(this)
        findViewById<TitleView>(R.id.titleView).btnBack.setOnClickListener(this)
    }

    override fun layoutID(): Int = R.layout.activity_commodity_replace_detail

    /**
     * Called after every successful load, so each call rebuilds the banner with a new BanAdapter
     * over the refreshed banList.
     */
    private fun initBan() {
        //轮播图
        findViewById<Banner<*, *>>(R.id.banPics).addBannerLifecycleObserver(this)
            .setAdapter(BanAdapter(banList))
            .setIndicator(RoundLinesIndicator(this))
            .setOnBannerListener(object : OnBannerListener<String> {
                override fun OnBannerClick(data: String?, position: Int) {
                    // The click position and the whole image list go to banJump2Pics.
                    banJump2Pics(position, banList)
                }
            })
            .start()
    }
    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnRightImg -> {
                collect()
            }
            R.id.btnBack -> {
                finish()
            }

            R.id.imgTel -> {
                // The number is dialled only if every permission in callPermiss is already
                // granted; otherwise the permission check is started and no number is dialled.
                val permission = this.callPermiss

                if (PermissionUtils.hasSelfPermissions(this@CommodityReplaceDetailActivity, *permission)) {
                    // commodityBean is set only after a detail load succeeds, so the phone comes
                    // from the last loaded item.
                    PhoneUtils.dial(commodityBean?.linkPhone ?: "")
                } else {
                    showPermissionCallWithPermissionCheck()
                }
            }
        }
    }
    //收藏、取消收藏
    private fun collect() {
        // The same request is used both to add and to remove the favourite; the response data is
        // not read.
        HttpRequest.send(
            IHttpManager.request().collect(
                detailId.toString(),
                "4"
            ), object : MyObservableSubscriber<ResultBean<String>>(this) {

                override fun onSuccess(data: ResultBean<String>) {
                    // The icon is flipped from the local isCollect value, not from anything the
                    // server returns; if the request is rejected, the icon and isCollect stay as
                    // they were.
                    if (data.isSuccess()) {
                        if (isCollect) {
                            isCollect = false
                            findViewById<TitleView>(R.id.titleView).btnRightImg.setImageResource(R.drawable.icon_collect)
                        } else {
                            isCollect = true
                            findViewById<TitleView>(R.id.titleView).btnRightImg.setImageResource(R.drawable.icon_collected)
                        }
                    } else {
                        ToastUtils.showShort(data.msg)
                    }
                }

                override fun onFailed(error: String?) {
                    ToastUtils.showShort(error)
                }
            }
        )
    }

    //商品详情
    fun myIdleDetail() {
        HttpRequest.send(
            IHttpManager.request().myIdleDetail(detailId),
            object : MyObservableSubscriber<ResultBean<CommodityBean>>(this) {
                override fun onSuccess(data: ResultBean<CommodityBean>) {
                    if (data.isSuccess()) {
                        // Expands the header and scrolls to the top, so an item opened from the
                        // recommended list is shown from its start.
                        findViewById<AppBarLayout>(R.id.appbar).setExpanded(true)
                        findViewById<NestedScrollView>(R.id.scroll).smoothScrollTo(0, 0)
                        data.data?.let {
                            commodityBean = it

                            //banPics
                            banList.clear()
                            // banList is cleared and refilled before initBan, so the rebuilt
                            // banner shows only this item's images.
                            banList.addAll(AppUtils.splitImgs(it.img))
                            initBan()

                            // A null value counts as 0, so null or 0 means not collected and 1 or
                            // more means collected.
                            if ((it.isCollection() ?: 0) >= 1) {
                                isCollect = true
                                findViewById<TitleView>(R.id.titleView).btnRightImg.setImageResource(R.drawable.icon_collected)
                            } else {
                                isCollect = false
                                findViewById<TitleView>(R.id.titleView).btnRightImg.setImageResource(R.drawable.icon_collect)
                            }
                            findViewById<TextView>(R.id.tvCommodityName).text = it.name
                            // Uses the same rounding up to two decimals as the recommended list;
                            // 12.341 shows as ¥12.35.
                            AppUtils.setTextFont(findViewById<TextView>(R.id.tvPrice), String.format("¥%s", it.price?.setScale(2, RoundingMode.UP)), 0, 1)
                            findViewById<TextView>(R.id.tvTime).text =
                                AppUtils.splitTime(it.createTime)
                            ImageLoader.showImage(
                                this@CommodityReplaceDetailActivity,
                                it.headImg, R.drawable.icon_mrtx,
                                findViewById<RoundedImageView>(R.id.imgHead)
                            )
                            findViewById<TextView>(R.id.tvNickname).text = it.nickname
                            findViewById<TextView>(R.id.tvLocation).text = it.areaName
                            findViewById<TextView>(R.id.tvDesc).text = it.description


                            //列表
                            commodityList.clear()
                            // Clearing first means a reload replaces the old items; if
                            // assetDealVOList is null, the list stays empty.
                            it.assetDealVOList?.let { it1 -> commodityList.addAll(it1) }
                            // The whole data set is refreshed because the contents were fully
                            // replaced.
                            commodityAdapter?.notifyDataSetChanged()
                        }
                    } else {
                        // Nothing on screen changes besides the toast, so the previously loaded
                        // item stays visible.
                        ToastUtils.showShort(data.msg)
                    }
                }

                override fun onFailed(error: String?) {
                    ToastUtils.showShort(error)
                }
            }
        )
    }
}
