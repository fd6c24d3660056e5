/*
 * Shows service orders in five tabs, each an OrderServerFragment built with its tab index 0 to 4
 * and labelled by the matching entry of cates. initView fills the fragment list and attaches the
 * pager adapter. It then builds a CommonNavigator whose titles and line indicator are bound to the
 * ViewPager, so tab and page stay in step. Each page change rebuilds the titles so the current one
 * is bold and posts an ActionBean of type 202 on the default EventBus, as does returning from
 * another activity.
 */
package com.obnoria.house.activity.order

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.view.View

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.blankj.utilcode.util.SizeUtils
import com.obnoria.house.R
import com.obnoria.house.bean.ActionBean
import com.obnoria.house.fragment.personal.OrderServerFragment
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.MyFragmentPagerAdapter
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.utils.MyBarUtils

import androidx.core.content.ContextCompat

import kotlinx.android.synthetic.main.activity_order_server.*

import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The back button in titleView is routed through onClickView via IClickListener.
 */
class OrderServerActivity : BaseActivity(), IClickListener {
    private var commonNavigator: CommonNavigator? = null
    private var pagerAdapter : MyFragmentPagerAdapter ? = null
    /**
     * Page that initView opens the pager on, and afterwards the last page selected; starts at 0,
     * the first tab.
     */
    private var selectIndex : Int = 0
    private val fragments = ArrayList<Fragment>()
    /**
     * Tab labels: index i labels fragment i. getCount reads this size, so the list must match the
     * five fragments added in initView in length and order.
     */
    var cates: ArrayList<String> = arrayListOf("全部","待付款","待服务","服务中","已完成")

    override fun initData() {
        titleView.btnBack.setOnClickListener(this)
    }

    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView)
        fragments.add(OrderServerFragment.newInstance(0))
        fragments.add(OrderServerFragment.newInstance(1))
        fragments.add(OrderServerFragment.newInstance(2))
        fragments.add(OrderServerFragment.newInstance(3))
        fragments.add(OrderServerFragment.newInstance(4))
        // The adapter gets this same list, so the order of the adds above is the page order.
        pagerAdapter = MyFragmentPagerAdapter(supportFragmentManager, fragments)
        vPager.adapter = pagerAdapter

        commonNavigator = CommonNavigator(this)
        val commonAdapter: CommonNavigatorAdapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return cates.size
            }

            override fun getTitleView(
                context: Context,
                index: Int
            ): IPagerTitleView {
                val simplePagerTitleView = ColorTransitionPagerTitleView(context)
                simplePagerTitleView.normalColor = Color.parseColor("#999999")
                simplePagerTitleView.selectedColor = Color.parseColor("#333333")
                simplePagerTitleView.textSize = 14f
                simplePagerTitleView.text = cates[index]
                // The tab of the current page is shown in bold
                if (index == vPager.currentItem) {
                    simplePagerTitleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
                } else {
                    simplePagerTitleView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
                }
                // Tapping a title moves the pager; the page change listener then handles bolding
                // and the event.
                simplePagerTitleView.setOnClickListener { v -> vPager.currentItem = index }
                return simplePagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                indicator.setColors(ContextCompat.getColor(this@OrderServerActivity,R.color.mainColor))
                // 20dp converted to pixels; with MODE_EXACTLY the line keeps this fixed width
                // rather than the width of the title text.
                indicator.lineWidth = SizeUtils.dp2px(20F).toFloat()
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                return indicator
            }
        }

        commonNavigator?.adapter = commonAdapter
        // Adjust mode spreads the five titles evenly across the indicator's width.
        commonNavigator?.isAdjustMode = true
        mTab.navigator = commonNavigator
        mTab.isEnabled = false
        // Forwards the pager's scroll and selection callbacks to the indicator so its line follows
        // swipes.
        ViewPagerHelper.bind(mTab, vPager)
        vPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                selectIndex = position
                // Rebuilds every title view so getTitleView recomputes which one is bold for the
                // new position.
                commonAdapter.notifyDataSetChanged()
                EventBus.getDefault().post(ActionBean(202))
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        // Opens on selectIndex, which is 0 at this point unless set earlier.
        vPager.currentItem = selectIndex
    }

    override fun onClickView(v: View?) {
        if (v?.id == R.id.btnBack){
            finish()
        }
    }

    override fun layoutID(): Int =R.layout.activity_order_server

    /**
     * Delivered on the main thread. For type 202 it posts a new ActionBean of type 202; other
     * types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(action: ActionBean){
        when(action.type){
            202 ->{
                EventBus.getDefault().post(ActionBean(202))
            }
        }

    }

    /**
     * Posts type 202 after any result, whatever the request or result code, including a cancelled
     * one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        EventBus.getDefault().post(ActionBean(202))
    }
}
