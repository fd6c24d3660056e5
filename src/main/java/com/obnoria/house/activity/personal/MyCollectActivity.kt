/*
 * Shows five fragment pages in a ViewPager, each created with argument 0, under a MagicIndicator
 * tab bar whose titles come from cates. A CommonNavigator builds the tab titles and a fixed-width
 * line indicator, and ViewPagerHelper keeps the bar in step with pager scrolling. When a page is
 * selected, its index is stored and the navigator adapter is notified, so the titles are rebuilt
 * and the bold title moves to the current page. The back button in the title bar, wired in
 * initData, closes the activity.
 */
package com.obnoria.house.activity.personal

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.SizeUtils
import com.obnoria.house.R
import com.obnoria.house.fragment.personal.CollectCommodityFragment
import com.obnoria.house.fragment.personal.CollectCommodityReplaceFragment
import com.obnoria.house.fragment.personal.CollectHouseFragment
import com.obnoria.house.fragment.personal.CollectSellerFragment
import com.obnoria.house.fragment.personal.CollectServerFragment
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.MyFragmentPagerAdapter
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.utils.MyBarUtils
import kotlinx.android.synthetic.main.activity_my_collect.*
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

class MyCollectActivity : BaseActivity(), IClickListener {

    /**
     * Written only by onPageSelected; it is still 0 when initView applies it at the end, so the
     * screen opens on the first page.
     */
    private var selectIndex: Int = 0
    private var commonNavigator: CommonNavigator? = null
    private lateinit var pagerAdapter: MyFragmentPagerAdapter
    /**
     * Page i here is titled by cates[i], so this list must keep the same length and order as
     * cates.
     */
    private val fragments = arrayListOf<Fragment>()
    /**
     * getCount returns this size, so the tab count follows this list rather than the fragment
     * list.
     */
    var cates = arrayListOf("商品", "服务", "商家", "房源", "物品置换")

    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView)
        fragments.add(CollectCommodityFragment.newInstance(0))
        fragments.add(CollectServerFragment.newInstance(0))
        fragments.add(CollectSellerFragment.newInstance(0))
        fragments.add(CollectHouseFragment.newInstance(0))
        fragments.add(CollectCommodityReplaceFragment.newInstance(0))
        pagerAdapter = MyFragmentPagerAdapter(supportFragmentManager, fragments)
        vPager.adapter = pagerAdapter
        commonNavigator = CommonNavigator(this)
        val commonAdapter = object : CommonNavigatorAdapter() {
            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val view = ColorTransitionPagerTitleView(context)
                view.apply {
                    normalColor = Color.parseColor("#999999")
                    selectedColor = Color.parseColor("#333333")
                    textSize = 14f
                    text = cates[index]
                    // Typeface is fixed when the title view is built, so bold only follows the
                    // selection because onPageSelected makes the navigator rebuild every title.
                    if (index == vPager.currentItem) {
                        typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                    } else {
                        typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                    }
                    // Tapping a title only pages the ViewPager; the bound helper and the page
                    // listener then move the indicator and the bold title.
                    setOnClickListener { vPager.currentItem = index }
                }
                return view
            }

            override fun getCount(): Int {
                return cates.size
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                indicator.apply {
                    setColors(
                        ContextCompat.getColor(
                            this@MyCollectActivity, R.color.mainColor
                        )
                    )
                    // With MODE_EXACTLY the line is exactly this width whatever the title width,
                    // e.g. 20dp becomes 60px on a density-3 screen.
                    lineWidth = SizeUtils.dp2px(20f).toFloat()
                    mode = LinePagerIndicator.MODE_EXACTLY
                }
                return indicator
            }
        }
        commonNavigator?.apply {
            adapter = commonAdapter
            // Titles keep their own width and the bar can scroll, instead of being stretched to
            // share the screen width.
            adjustMode = false
        }
        mTab.navigator = commonNavigator
        mTab.isEnabled = false
        // Forwards the pager's scroll and selection events to the bar, which animates the line and
        // the title color changes.
        ViewPagerHelper.bind(mTab, vPager)
        vPager.addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    selectIndex = position
                    // Rebuilds the title views so getTitleView re-checks vPager.currentItem for
                    // every tab.
                    commonAdapter.notifyDataSetChanged()
                }

            }
        )
        vPager.currentItem = selectIndex
    }

    override fun initData() {
        titleView.btnBack.setOnClickListener(this)
    }

    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnBack -> {
                finish()
            }
        }
    }

    override fun layoutID(): Int {
        return R.layout.activity_my_collect
    }
}
