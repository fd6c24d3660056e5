/*
 * Hosts three pager tabs of property listings, titled from cates and backed by one
 * LeaveUnusedFragment page and two LeaseFragment pages in the same order. initView builds the
 * pager first. It then builds a MagicIndicator navigator whose titles and underline follow the
 * pager through ViewPagerHelper. Last, it moves to the page asked for by the launching intent.
 * Each page change records selectIndex and rebuilds the titles, so the bold title follows the
 * selection. The companion instance exposes the live activity between initView and onDestroy.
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
import com.obnoria.house.fragment.personal.LeaseFragment
import com.obnoria.house.fragment.personal.LeaveUnusedFragment
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.MyFragmentPagerAdapter
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.utils.MyBarUtils

import kotlinx.android.synthetic.main.activity_property_manager.*

import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

//物业管理
class PropertyManagerActivity : BaseActivity(), IClickListener {


    companion object{
        /**
         * Points at the running activity from initView until onDestroy clears it, so callers must
         * handle null once the screen is gone.
         */
        var instance: PropertyManagerActivity? = null
    }

    //我的房源
    var cates = arrayListOf<String>("闲置","租赁","二手房")

    /**
     * Last selected page, updated on every page change.
     */
    private var selectIndex = 0
    private val fragments = ArrayList<Fragment>()
    private lateinit var pagerAdapter: MyFragmentPagerAdapter
    private var commonNavigator: CommonNavigator? = null

    override fun layoutID(): Int {
        return R.layout.activity_property_manager
    }

    override fun initView() {
        titleView.apply {
            MyBarUtils.setTitle(this@PropertyManagerActivity, true, this)
        }

        instance = this

        // Falls back to 0 when the extras bundle is missing, so the first tab opens by default.
        selectIndex = intent.extras?.getInt("index")?:0

        // Order must match cates, so position 0 pairs with the first title; the two LeaseFragment
        // pages differ only by the argument 0 or 1.
        fragments.add(LeaveUnusedFragment.newInstance(0))
        fragments.add(LeaseFragment.newInstance(0))
        fragments.add(LeaseFragment.newInstance(1))

        pagerAdapter = MyFragmentPagerAdapter(supportFragmentManager, fragments)
        vPager.adapter = pagerAdapter

        commonNavigator = CommonNavigator(this)
        val commonAdapter: CommonNavigatorAdapter = object : CommonNavigatorAdapter() {
            override fun getTitleView(context: Context, index: Int): IPagerTitleView? {
                val simpleTitleView =
                    ColorTransitionPagerTitleView(context).apply {
                        normalColor = Color.parseColor("#999999")
                        selectedColor = Color.parseColor("#333333")
                        textSize = 14f
                        text = cates[index]
                        // Bold is decided once per build from the pager's current item, so the
                        // whole title set has to be rebuilt to move it.
                        if (index == vPager.currentItem) {
                            typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                        } else {
                            typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                        }
                        setOnClickListener {
                            // Tapping a title only moves the pager; the indicator follows through
                            // the binding below.
                            vPager.currentItem = index
                        }
                    }

                return simpleTitleView
            }

            override fun getCount(): Int {
                return cates.size
            }

            override fun getIndicator(context: Context): IPagerIndicator? {
                val linePagerIndicator =  LinePagerIndicator(context).apply {
                    setColors(ContextCompat.getColor(this@PropertyManagerActivity,R.color.mainColor))
                    setLineWidth(SizeUtils.dp2px(20f).toFloat())
                    // MODE_EXACTLY keeps the underline at the fixed 20dp width set above rather
                    // than the title's width.
                    mode = LinePagerIndicator.MODE_EXACTLY
                }

                return linePagerIndicator
            }

        }
        commonNavigator?.adapter= commonAdapter
        // Adjust mode spreads the titles evenly across the bar's width.
        commonNavigator?.isAdjustMode = true

        mTab.navigator=commonNavigator
        mTab.isEnabled = false
        // Forwards the pager's scrolling and selection to the indicator, so the underline and
        // title colours track swipes.
        ViewPagerHelper.bind(mTab, vPager)

        vPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(
                position: Int, positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                selectIndex = position
                // Calls getTitleView again for every index, which moves the bold style to the
                // newly selected page.
                commonAdapter.notifyDataSetChanged()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        // Runs after the listener is added, so starting on a non-zero page goes through
        // onPageSelected and refreshes the titles; with index 2 the third title turns bold.
        vPager.currentItem=selectIndex

    }

    override fun initData() {
        titleView.btnBack.setOnClickListener(this)
    }

    override fun onClickView(view: View?) {
        when(view?.id){
            //点击返回
            R.id.btnBack -> {
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared after super so instance does not keep holding a destroyed activity.
        instance = null
    }


}
