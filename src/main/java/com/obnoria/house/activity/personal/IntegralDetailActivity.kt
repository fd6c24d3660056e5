/*
 * Shows a points history split into two pages, each an IntegralBillFragment created with 0 or 1,
 * in a ViewPager. The pager has a tab strip above it whose titles come from cates. initView builds
 * the fragments and adapter first, then the navigator, binds the strip to the pager and tracks the
 * selected page in selectIndex. Tab index, page index and cates position all refer to the same
 * entry, so fragments and cates must keep the same length and order. The right title button opens
 * WebActivity with type 6.
 */
package com.obnoria.house.activity.personal

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.blankj.utilcode.util.SizeUtils
import com.obnoria.house.R
import com.obnoria.house.activity.WebActivity
import com.obnoria.house.fragment.personal.IntegralBillFragment
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.MyFragmentPagerAdapter
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.utils.MyBarUtils

import kotlinx.android.synthetic.main.activity_house_location.*

import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

class IntegralDetailActivity : BaseActivity(), IClickListener {
    private var commonNavigator: CommonNavigator? = null
    /**
     * Position 0 holds newInstance(0) under cates[0], and position 1 holds newInstance(1) under
     * cates[1].
     */
    private val fragments = ArrayList<Fragment>()
    private var pagerAdapter: MyFragmentPagerAdapter? = null
    private var selectIndex = 0

    override fun layoutID(): Int = R.layout.activity_house_location

    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView)
        this.fragments.add(IntegralBillFragment.newInstance(0))
        this.fragments.add(IntegralBillFragment.newInstance(1))
        pagerAdapter = MyFragmentPagerAdapter(supportFragmentManager, fragments)
        vPager.adapter = pagerAdapter

        commonNavigator = CommonNavigator(this)
        // Adjust mode spreads the titles across the full strip width instead of sizing them to
        // their text.
        commonNavigator?.isAdjustMode = true
        commonNavigator?.adapter = object : CommonNavigatorAdapter() {

            override fun getCount(): Int {
                // The count comes from cates, not fragments. If the two lists differ in length, a
                // title could point at a page that does not exist, or a page could have no title.
                return cates.size
            }

            override fun getTitleView(ctx: Context, index: Int): IPagerTitleView {
                val simplePagerTitleView = ColorTransitionPagerTitleView(ctx)
                simplePagerTitleView.normalColor = Color.parseColor("#999999")
                simplePagerTitleView.selectedColor = Color.parseColor("#333333")
                simplePagerTitleView.textSize = 14f
                simplePagerTitleView.text = cates[index]
                // A tap only changes the pager page. The strip's colour and indicator then follow
                // through the ViewPagerHelper binding.
                simplePagerTitleView.setOnClickListener { vPager.currentItem = index }
                return simplePagerTitleView
            }

            override fun getIndicator(ctx: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(ctx)
                indicator.setColors(ContextCompat.getColor(this@IntegralDetailActivity, R.color.mainColor))
                // The 20 dp line is converted to pixels, and MODE_EXACTLY keeps the line at that
                // width whatever the title length.
                indicator.lineWidth = SizeUtils.dp2px(20f).toFloat()
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                return indicator
            }

        }

        mTab.navigator = commonNavigator
        mTab.isEnabled = false
        // Forwards the pager's scroll and selection events to the strip, so swiping moves the
        // indicator and the title colours.
        ViewPagerHelper.bind(mTab, vPager)

        vPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Written only here and read once at the end of initView.
                this@IntegralDetailActivity.selectIndex = position
            }

        })

        // selectIndex is still 0 when this runs on first creation, so the screen opens on the
        // first tab.
        vPager.currentItem = selectIndex
    }

    override fun initData() {
        titleView.btnBack.setOnClickListener(this)
        titleView.btnRightText.setOnClickListener(this)
    }

    //返回展示的标签
    var cates=arrayListOf("收入","支出")


    override fun onClickView(v: View?) {
        when (v?.id) {
            R.id.btnBack -> finish()
            // Only the type extra is passed, and WebActivity decides what to load from it.
            R.id.btnRightText -> startActivity(Intent(this, WebActivity::class.java).putExtra("type", 6))
        }
    }

}
