/*
 * Shows the order screens as six pages in a ViewPager with a MagicIndicator tab strip above them.
 * The first five pages are OrderListFragment instances built with 0 through 4, and the last is a
 * RefundOrderFragment. Tab titles are looked up in cates by index, so cates and fragments must
 * keep the same length and order. Each page change stores the position, rebuilds the titles so
 * only the current one is bold, and posts ActionBean(202) on the default EventBus. Returning from
 * any started activity posts the same event.
 */
package com.obnoria.house.activity.order

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.SizeUtils
import com.obnoria.house.R
import com.obnoria.house.bean.ActionBean
import com.obnoria.house.fragment.personal.OrderListFragment
import com.obnoria.house.fragment.personal.RefundOrderFragment
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.MyFragmentPagerAdapter
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.utils.MyBarUtils
import kotlinx.android.synthetic.main.activity_order_list.*
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView
import org.greenrobot.eventbus.EventBus

class OrderListActivity : BaseActivity(), IClickListener {
    private var commonNavigator: CommonNavigator? = null
    private var pagerAdapter: MyFragmentPagerAdapter? = null
    /**
     * Last selected page index. It starts at 0, so initView opens on the first page.
     */
    private var selectIndex: Int = 0
    private val fragments = ArrayList<Fragment>()
    /**
     * Titles indexed in the same order as fragments. Its size is the tab count the navigator
     * reports.
     */
    var cates = arrayListOf("全部", "待付款", "待配送", "配送中", "已完成", "退款")

    override fun layoutID(): Int = R.layout.activity_order_list

    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView)

        // fragment初始化
        fragments.add(OrderListFragment.newInstance(0))
        // Indices 0 to 4 line up with the first five titles in cates.
        fragments.add(OrderListFragment.newInstance(1))
        fragments.add(OrderListFragment.newInstance(2))
        fragments.add(OrderListFragment.newInstance(3))
        fragments.add(OrderListFragment.newInstance(4))
        // Sixth page, shown under the last title in cates.
        fragments.add(RefundOrderFragment.newInstance(""))

        pagerAdapter = MyFragmentPagerAdapter(this.supportFragmentManager, this.fragments)
        vPager.adapter = pagerAdapter

        commonNavigator = CommonNavigator(this)
        val commonAdapter = object : CommonNavigatorAdapter() {
            override fun getTitleView(context: Context?, index: Int): IPagerTitleView? {
                var pagerTitleView: ColorTransitionPagerTitleView? = null
                // The when has only an else branch, so every index gets the same styling.
                when (index) {
                    else -> {
                        pagerTitleView = ColorTransitionPagerTitleView(context)
                        val titleView: ColorTransitionPagerTitleView = pagerTitleView as ColorTransitionPagerTitleView
                        titleView.normalColor = Color.parseColor("#999999")
                        titleView.selectedColor = Color.parseColor("#333333")
                        titleView.textSize = 14f
                        titleView.text = cates[index]
                        // Bold is decided when the title view is built, so it only changes when
                        // the adapter is told to rebuild, as onPageSelected does.
                        titleView.typeface = if (index == vPager.currentItem) {
                            Typeface.defaultFromStyle(Typeface.BOLD) // 选中加粗
                        } else {
                            Typeface.defaultFromStyle(Typeface.NORMAL) // 未选中去除粗体
                        }
                        // Tapping a title switches the pager, which then fires onPageSelected.
                        titleView.setOnClickListener {
                            vPager.currentItem = index
                        }
                    }
                }
                return pagerTitleView
            }

            override fun getCount(): Int {
                return cates.size
            }

            override fun getIndicator(context: Context?): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                indicator.setColors(ContextCompat.getColor(this@OrderListActivity, R.color.mainColor))
                // With MODE_EXACTLY the line is drawn at this fixed 20dp width instead of matching
                // the title's width.
                indicator.setLineWidth(SizeUtils.dp2px(20f).toFloat())
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                return indicator
            }
        }
        commonNavigator?.adapter = commonAdapter
        // With adjust mode off, each title keeps its own width and the strip can scroll instead of
        // dividing its width evenly among the six tabs.
        commonNavigator?.isAdjustMode = false
        mTab.navigator = commonNavigator
        mTab.isEnabled = false
        // Forwards pager scrolling and selection to the tab strip, so the indicator line follows
        // swipes.
        ViewPagerHelper.bind(mTab, vPager)
        vPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                selectIndex = position
                // Rebuilds the title views so the typeface check runs again against the new
                // currentItem.
                commonAdapter.notifyDataSetChanged()
                // Posted on every selection, whether it comes from a swipe or a title tap.
                EventBus.getDefault().post(ActionBean(202))
            }
        })
        // Runs after the listener is registered. With selectIndex still 0, it selects the first
        // page.
        vPager.currentItem = selectIndex
    }

    override fun initData() {
        titleView.btnBack.setOnClickListener(this)
    }

    override fun onClickView(v: View?) {
        when (v?.id) {
            R.id.btnBack -> {
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Posted whatever requestCode, resultCode or data are, so any activity returning here
        // sends the event.
        EventBus.getDefault().post(ActionBean(202))
    }

}
