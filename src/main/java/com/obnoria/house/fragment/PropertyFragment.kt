/*
 * Builds a property home screen with two parts: a three-column grid of six shortcut categories
 * that each open an activity, and a three-page ViewPager of child fragments with tab labels and a
 * sliding underline cursor. initView sets up the grid layout, the pager and its page listener, the
 * app bar listener and the cursor; initData then fills the category list and wires the tab labels.
 * Page swipes, tab taps (by changing the pager's current item) and app bar state changes all end
 * in checkTab. checkTab animates the cursor from `page` to the new index and restyles the labels
 * according to `isFold`. offset and lineWidth must be set by initCursor before checkTab can place
 * the cursor correctly.
 */
package com.obnoria.house.fragment

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.blankj.utilcode.util.ScreenUtils
import com.google.android.material.appbar.AppBarLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.house.R
import com.obnoria.house.activity.WebActivity
import com.obnoria.house.activity.zcwy.NewHouseActivity
import com.obnoria.house.activity.zcwy.OldHouseActivity
import com.obnoria.house.activity.zcwy.PropertyComputeActivity
import com.obnoria.house.activity.zcwy.PropertyNewsActivity
import com.obnoria.house.activity.zcwy.RentingActivity
import com.obnoria.house.bean.CategoryBean
import com.obnoria.house.fragment.home.NewHouseFragment
import com.obnoria.house.fragment.home.OldHouseFragment
import com.obnoria.house.fragment.home.RentingFragment
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.adapter.MyFragmentPagerAdapter
import com.obnoria.module.callback.AppBarStateChangeListener
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.fragment.BaseFragment
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils

class PropertyFragment : BaseFragment(), IClickListener {

    /**
     * Gap in pixels between a tab cell's left edge and the cursor; initCursor sets it and checkTab
     * adds it to both ends of every cursor animation.
     */
    private var offset = 0f// 偏移量
    /**
     * Pixel width of the underline bitmap; checkTab needs it to derive the width of one tab cell.
     */
    private var lineWidth = 0// 游标宽度
    /**
     * Tab index the cursor sits under. checkTab uses it as the animation's start position and only
     * then overwrites it with the new index.
     */
    var page = 0// 当前页卡编号
    /**
     * True only while the app bar is collapsed; it makes checkTab pick the white palette instead
     * of the gray one.
     */
    private var isFold = false
    /**
     * Backing list shared with categoryAdapter. initData fills it after the adapter is created, so
     * the adapter must be told the data changed.
     */
    private var cateList = arrayListOf<CategoryBean>()
    private var categoryAdapter: BaseRecyclerAdapter<CategoryBean>? = null
    private val fragments = arrayListOf<Fragment>()
    /**
     * Parallel to names by index, so both lists must keep the same length and order. That index is
     * also the position the click handler maps to a target screen.
     */
    private val imgs = arrayListOf(
        R.drawable.icon_zf,
        R.drawable.icon_esf_1,
        R.drawable.icon_xf,
        R.drawable.icon_fdjs,
        R.drawable.icon_mmlc,
        R.drawable.icon_zctt
    )
    private val names = arrayListOf("租房", "二手房", "新房", "房贷计算", "买卖流程", "资产头条")

    /**
     * When the fragment is shown again after being hidden, the title bar setting is applied again;
     * becoming hidden does nothing.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) MyBarUtils.setTitle(this!!.activity!!, false)
    }

    override fun initView() {
        // Three columns, so the six categories form two rows.
        MyBarUtils.setTitleFL(activity!!, false, requireView().findViewById(R.id.linTitle))
        requireView().findViewById<RecyclerView>(R.id.rvCategory).layoutManager =
            GridLayoutManager(
                activity,
                3
            )

        // The order added here fixes the pager indexes (0 new, 1 old, 2 renting). checkTab's label
        // styling and onClickView's targets assume this order.
        fragments.add(NewHouseFragment.newInstance(0))
        fragments.add(OldHouseFragment.newInstance(0))
        fragments.add(RentingFragment.newInstance(0))
        requireView().findViewById<ViewPager>(R.id.vPager).adapter =
            MyFragmentPagerAdapter(childFragmentManager, fragments)
        requireView().findViewById<ViewPager>(R.id.vPager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                // The only listener method with a body; both swipes and tab-label taps reach
                // checkTab through it.
                override fun onPageSelected(position: Int) {
                    checkTab(position)
                }

                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {

                }
            })
        requireView().findViewById<ViewPager>(R.id.vPager).currentItem = 0

        // Every app bar state change calls checkTab with the unchanged page. Start and end of the
        // cursor animation are then equal, so only the label colors switch palette.
        requireView().findViewById<AppBarLayout>(R.id.appbar)
            .addOnOffsetChangedListener(object : AppBarStateChangeListener() {
                override fun onStateChanged(
                    appBarLayout: AppBarLayout,
                    state: State
                ) {
                    // Runs the state update and restyle through the app bar's message queue
                    // instead of directly inside the offset callback.
                    appBarLayout.post {
                        when (state) {
                            State.EXPANDED -> {
                                //展开状态
                                isFold = false
                                checkTab(page)
                            }
                            State.COLLAPSED -> {
                                //折叠状态
                                isFold = true
                                checkTab(page)
                            }
                            else -> {
                                //中间状态
                                isFold = false
                                checkTab(page)
                            }
                        }
                    }
                }
            })
        // Runs last in initView. Until it runs, offset and lineWidth are 0 and any checkTab call
        // would place the cursor at the far left.
        initCursor()
    }

    override fun initData() {
        categoryAdapter = BaseRecyclerAdapter(
            cateList,
            R.layout.view_home_category_list,
            object : BaseRecyclerAdapter.OnBindViewListener<CategoryBean> {
                // Binds one grid cell. The captured position selects the target screen, so it must
                // match the order of imgs and names.
                override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    val cateImage = viewHolder.itemView.findViewById<RoundedImageView>(R.id.imgCate)
                    val cateName = viewHolder.itemView.findViewById<TextView>(R.id.tvCateName)
                    val content = viewHolder.itemView.findViewById<LinearLayout>(R.id.linContent)

                    // activity!! throws if the fragment is detached when a cell binds.
                    ImageLoader.showImage(activity!!, cateList[position].imgLocal, cateImage)
                    cateName.text = cateList[position].name
                    content.setOnClickListener(object : IClickListener {
                        override fun onClickView(view: View?) {
                            when (position) {
                                0 -> startActivity(
                                    Intent(activity, RentingActivity::class.java)
                                )
                                1 -> startActivity(
                                    Intent(activity, OldHouseActivity::class.java)
                                )
                                2 -> startActivity(
                                    Intent(activity, NewHouseActivity::class.java)
                                )
                                // The calculator URL comes from the "house.calcUrl" system
                                // property when set, otherwise from the built-in default, and is
                                // passed under the "data" extra.
                                3 -> startActivity(
                                    Intent(activity, PropertyComputeActivity::class.java)
                                        .putExtra("data", System.getProperty("house.calcUrl", "http://203.0.113.1:8080/communityProperty/web/houseCal/index.html"))
                                )
                                // Opens the generic web screen with a "type" extra of 2; no URL is
                                // passed from here.
                                4 -> startActivity(
                                    Intent(
                                        activity,
                                        WebActivity::class.java
                                    ).putExtra("type", 2)
                                )
                                5 -> startActivity(
                                    Intent(activity, PropertyNewsActivity::class.java)
                                )
                            }
                        }
                    })
                }
            })
        requireView().findViewById<RecyclerView>(R.id.rvCategory).adapter = categoryAdapter
        // Keeps the grid from taking focus inside the scrolling layout.
        requireView().findViewById<RecyclerView>(R.id.rvCategory).isFocusable = false
        // Pairs names[i] with imgs[i]; six entries give positions 0 to 5, matching the click
        // handler's cases.
        for (i in imgs.indices) {
            val bean = CategoryBean()
            bean.name = names[i]
            bean.imgLocal = imgs[i]
            cateList.add(bean)
        }
        // Needed because cateList was filled after the adapter was attached; without it the grid
        // would stay empty.
        categoryAdapter?.notifyDataSetChanged()

        // All three labels route to this fragment's onClickView.
        requireView().findViewById<TextView>(R.id.tvNewHouse).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvOldHouse).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvRenting).setOnClickListener(this)
    }

    /**
     * Centers the cursor under the first tab. Example: a 1080 px screen gives a 360 px cell; with
     * a 60 px bitmap, offset = (360 - 60) / 2 = 150. The cursor jumps from 0 to 150 with no
     * duration, and fillAfter keeps it there.
     */
    private fun initCursor() {
        val bmp = BitmapFactory.decodeResource(resources, R.drawable.icon_underline)
        lineWidth = bmp.width
        // Despite its name this holds one third of the screen width, with integer division, i.e.
        // the width of one tab cell.
        val screenWidth = ScreenUtils.getScreenWidth()/3
        // Integer division happens before toFloat, so an odd remainder is dropped: (361 - 60) / 2
        // gives 150, not 150.5.
        offset = ((screenWidth - lineWidth) / 2).toFloat()
        val animation = TranslateAnimation(0F, offset, 0F, 0F)
        animation.fillAfter = true
        requireView().findViewById<ImageView>(R.id.imgCursor)?.startAnimation(animation)
    }

    fun checkTab(index: Int) {
        // one and two are both the tab cell width (offset on each side plus the line): 150 * 2 +
        // 60 = 360 in the initCursor example.
        val one = (offset * 2 + lineWidth).toInt()
        val two = (offset * 2 + lineWidth).toInt()
        // Moving from page 0 to index 2 with those numbers animates X from 0 * 360 + 150 = 150 to
        // 2 * 360 + 150 = 870 over 300 ms.
        val animation = TranslateAnimation(
            page * two + offset, index * one + offset, 0F, 0F
        )
        animation.fillAfter = true
        animation.duration = 300L
        requireView().findViewById<ImageView>(R.id.imgCursor)?.startAnimation(animation)
        // Assigned only after the animation is built, because the start position must use the
        // previous page.
        page = index
        // When collapsed, the selected label is bold opaque white and the others are normal white
        // at about half alpha (0x80 in ARGB). When not collapsed, the selected label is bold
        // #333333 and the others are #666666. An index outside 0 to 2 still moves the cursor but
        // leaves the labels unchanged.
        if (isFold) {
            when (index) {
                0 -> {
                    requireView().findViewById<TextView>(R.id.tvNewHouse).typeface =
                        Typeface.defaultFromStyle(Typeface.BOLD)
                    requireView().findViewById<TextView>(R.id.tvOldHouse).typeface =
                        Typeface.defaultFromStyle(Typeface.NORMAL)
                    requireView().findViewById<TextView>(R.id.tvRenting).typeface =
                        Typeface.defaultFromStyle(Typeface.NORMAL)

                    requireView().findViewById<TextView>(R.id.tvNewHouse)
                        .setTextColor(Color.parseColor("#FFFFFF"))
                    requireView().findViewById<TextView>(R.id.tvOldHouse)
                        .setTextColor(Color.parseColor("#80FFFFFF"))
                    requireView().findViewById<TextView>(R.id.tvRenting)
                        .setTextColor(Color.parseColor("#80FFFFFF"))
                }
                1 -> {
                    requireView().findViewById<TextView>(R.id.tvNewHouse).typeface =
                        Typeface.defaultFromStyle(Typeface.NORMAL)
                    requireView().findViewById<TextView>(R.id.tvOldHouse).typeface =
                        Typeface.defaultFromStyle(Typeface.BOLD)
                    requireView().findViewById<TextView>(R.id.tvRenting).typeface =
                        Typeface.defaultFromStyle(Typeface.NORMAL)

                    requireView().findViewById<TextView>(R.id.tvNewHouse)
                        .setTextColor(Color.parseColor("#80FFFFFF"))
                    requireView().findViewById<TextView>(R.id.tvOldHouse)
                        .setTextColor(Color.parseColor("#FFFFFF"))
                    requireView().findViewById<TextView>(R.id.tvRenting)
                        .setTextColor(Color.parseColor("#80FFFFFF"))
                }
                2 -> {
                    requireView().findViewById<TextView>(R.id.tvNewHouse).typeface =
                        Typeface.defaultFromStyle(Typeface.NORMAL)
                    requireView().findViewById<TextView>(R.id.tvOldHouse).typeface =
                        Typeface.defaultFromStyle(Typeface.NORMAL)
                    requireView().findViewById<TextView>(R.id.tvRenting).typeface =
                        Typeface.defaultFromStyle(Typeface.BOLD)

                    requireView().findViewById<TextView>(R.id.tvNewHouse)
                        .setTextColor(Color.parseColor("#80FFFFFF"))
                    requireView().findViewById<TextView>(R.id.tvOldHouse)
                        .setTextColor(Color.parseColor("#80FFFFFF"))
                    requireView().findViewById<TextView>(R.id.tvRenting)
                        .setTextColor(Color.parseColor("#FFFFFF"))
                }
            }
        }else{
            when (index) {
                0 -> {
                    requireView().findViewById<TextView>(R.id.tvNewHouse).typeface =
                        Typeface.defaultFromStyle(Typeface.BOLD)
                    requireView().findViewById<TextView>(R.id.tvOldHouse).typeface =
                        Typeface.defaultFromStyle(Typeface.NORMAL)
                    requireView().findViewById<TextView>(R.id.tvRenting).typeface =
                        Typeface.defaultFromStyle(Typeface.NORMAL)

                    requireView().findViewById<TextView>(R.id.tvNewHouse)
                        .setTextColor(Color.parseColor("#333333"))
                    requireView().findViewById<TextView>(R.id.tvOldHouse)
                        .setTextColor(Color.parseColor("#666666"))
                    requireView().findViewById<TextView>(R.id.tvRenting)
                        .setTextColor(Color.parseColor("#666666"))
                }
                1 -> {
                    requireView().findViewById<TextView>(R.id.tvNewHouse).typeface =
                        Typeface.defaultFromStyle(Typeface.NORMAL)
                    requireView().findViewById<TextView>(R.id.tvOldHouse).typeface =
                        Typeface.defaultFromStyle(Typeface.BOLD)
                    requireView().findViewById<TextView>(R.id.tvRenting).typeface =
                        Typeface.defaultFromStyle(Typeface.NORMAL)

                    requireView().findViewById<TextView>(R.id.tvNewHouse)
                        .setTextColor(Color.parseColor("#666666"))
                    requireView().findViewById<TextView>(R.id.tvOldHouse)
                        .setTextColor(Color.parseColor("#333333"))
                    requireView().findViewById<TextView>(R.id.tvRenting)
                        .setTextColor(Color.parseColor("#666666"))
                }
                2 -> {
                    requireView().findViewById<TextView>(R.id.tvNewHouse).typeface =
                        Typeface.defaultFromStyle(Typeface.NORMAL)
                    requireView().findViewById<TextView>(R.id.tvOldHouse).typeface =
                        Typeface.defaultFromStyle(Typeface.NORMAL)
                    requireView().findViewById<TextView>(R.id.tvRenting).typeface =
                        Typeface.defaultFromStyle(Typeface.BOLD)

                    requireView().findViewById<TextView>(R.id.tvNewHouse)
                        .setTextColor(Color.parseColor("#666666"))
                    requireView().findViewById<TextView>(R.id.tvOldHouse)
                        .setTextColor(Color.parseColor("#666666"))
                    requireView().findViewById<TextView>(R.id.tvRenting)
                        .setTextColor(Color.parseColor("#333333"))
                }
            }
        }
    }

    /**
     * Only sets the pager's current item. Cursor and label updates follow from the page listener,
     * not from here, and the label-to-page mapping mirrors the fragment order added in initView.
     */
    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.tvNewHouse -> {
                requireView().findViewById<ViewPager>(R.id.vPager).currentItem = 0
            }
            R.id.tvOldHouse -> {
                requireView().findViewById<ViewPager>(R.id.vPager).currentItem = 1
            }
            R.id.tvRenting -> {
                requireView().findViewById<ViewPager>(R.id.vPager).currentItem = 2
            }
        }
    }

    /**
     * Supplies the layout resource whose views all the requireView().findViewById lookups in this
     * fragment search.
     */
    override fun layoutID(): Int {
        return R.layout.fragment_property
    }


}
