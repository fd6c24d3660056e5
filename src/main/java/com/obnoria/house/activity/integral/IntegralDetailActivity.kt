/*
 * Shows a points bill split into two swipeable pages, income and expenses, each an
 * IntegralBillFragment created with type 0 or 1. initView builds the fragments and pager adapter.
 * It then builds a CommonNavigator whose tab titles come from cates and binds it to the ViewPager
 * so the tab strip follows swipes and taps. selectIndex records the page last selected. initData
 * wires the back button and the right-hand text button, which opens WebActivity with a "type"
 * extra of 6.
 */
package com.obnoria.house.activity.integral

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

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_integral_detail.*

import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

class IntegralDetailActivity : BaseActivity(), IClickListener {
    override fun layoutID(): Int {
        return R.layout.activity_integral_detail
    }

    private val fragments = ArrayList<Fragment>()
    /**
     * Titles are looked up by page position and the tab count comes from cates.size, so this list
     * must stay in the same order and length as the fragments added in initView.
     */
    var cates: ArrayList<String> = arrayListOf("收入", "支出")
    private var commonNavigator: CommonNavigator? = null
    private var pagerAdapter: MyFragmentPagerAdapter? = null
    private var selectIndex = 0
    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView)
        // Arguments 0 and 1 line up with tab positions 0 and 1, the income and expense titles.
        fragments.add(IntegralBillFragment.newInstance(0))
        fragments.add(IntegralBillFragment.newInstance(1))
        pagerAdapter = MyFragmentPagerAdapter(
            supportFragmentManager,
            fragments
        )
        vPager.adapter = pagerAdapter
        commonNavigator = CommonNavigator(this)
        // Adjust mode spreads the titles evenly across the strip's width instead of letting it
        // scroll.
        commonNavigator?.isAdjustMode = true
        commonNavigator?.adapter = object : CommonNavigatorAdapter() {
            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val simplePagerTitleView = ColorTransitionPagerTitleView(context)
                simplePagerTitleView.normalColor = Color.parseColor("#999999")
                simplePagerTitleView.selectedColor = Color.parseColor("#333333")
                simplePagerTitleView.textSize = 14f
                simplePagerTitleView.text = cates[index]
                // Tapping a title only changes the pager page; the binding below then moves the
                // indicator to match.
                simplePagerTitleView.setOnClickListener { vPager.currentItem = index }
                return simplePagerTitleView
            }

            override fun getCount(): Int {
                return cates.size
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                indicator.setColors(
                    ContextCompat.getColor(
                        this@IntegralDetailActivity,
                        R.color.mainColor
                    )
                )
                // In MODE_EXACTLY the indicator line uses this fixed 20dp width rather than the
                // width of the title text.
                indicator.lineWidth = SizeUtils.dp2px(20f).toFloat()
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                return indicator
            }
        }
        mTab.navigator = commonNavigator
        mTab.isEnabled = false
        // Binding forwards the pager's scroll and selection events to the tab strip so the
        // indicator and title colours animate during swipes.
        ViewPagerHelper.bind(mTab, vPager)
        vPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                // Only the selected position is kept; scroll offsets and state changes are
                // ignored.
                selectIndex = position
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })
        // selectIndex is still 0 here, so the income page is shown first.
        vPager.currentItem = selectIndex
    }

    override fun initData() {
        titleView.btnBack.setOnClickListener(this)
        titleView.btnRightText.setOnClickListener(this)
    }

    override fun onClickView(v: View?) {
        when (v?.id) {
            R.id.btnBack -> finish()
            R.id.btnRightText -> {
                // Opens WebActivity with the "type" extra set to 6.
                startActivity(
                    Intent(this, WebActivity::class.java)
                        .putExtra(
                            "type",
                            6
                        )
                )
            }
        }
    }
}
