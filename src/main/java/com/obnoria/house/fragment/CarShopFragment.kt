/*
 * Hosts a two-tab car page: a ViewPager holding a commodity child and a service child, with a
 * MagicIndicator tab strip bound to it. selectIndex tracks the current page and decides which
 * child receives the title bar's right-button clicks, the checked listener's state and UPDATE_CAR
 * events, by position (0 commodity, 1 service). Each page change reads a per-tab flag from
 * SharePreUtils to set the title's right text. The fragment registers with the default EventBus in
 * initView and unregisters in onDetach, so events reach it only between those calls.
 */
package com.obnoria.house.fragment

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.CompoundButton

import androidx.fragment.app.Fragment
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.blankj.utilcode.util.SizeUtils
import com.obnoria.house.R
import com.obnoria.house.bean.SellerBean
import com.obnoria.house.conf.ActionCmd.UPDATE_CAR
import com.obnoria.house.fragment.home.CarCommodityFragment
import com.obnoria.house.fragment.home.CarServerFragment
import com.obnoria.module.adapter.MyFragmentPagerAdapter
import com.obnoria.module.bean.MessageBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.custom.TitleView
import com.obnoria.module.fragment.BaseFragment
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.SharePreUtils

import java.util.HashMap

import net.lucode.hackware.magicindicator.MagicIndicator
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

class CarShopFragment : BaseFragment(), IClickListener {
    private var pagerAdapter: MyFragmentPagerAdapter? = null
    private var commonNavigator: CommonNavigator? = null
    /**
     * Current page position, written by onPageSelected and reapplied at the end of initView, so a
     * rebuilt view returns to the last tab; the routing code acts only on 0 and 1.
     */
    var selectIndex = 0
    /**
     * Child pages, filled once; the casts in updateStatus, CheckedListener and onMessageEvent
     * assume index 0 is CarCommodityFragment and index 1 is CarServerFragment.
     */
    private val fragments = ArrayList<Fragment>()
    /**
     * Tab titles; the size sets the tab count, and each index must line up with the same index in
     * fragments.
     */
    var cates = arrayListOf("商品", "服务")

    override fun layoutID(): Int {
        return R.layout.fragment_car_shop
    }

    /**
     * Reruns MyBarUtils.setTitle only when the fragment becomes visible again; this two-argument
     * call differs from the one in initView, which also passes the TitleView.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            MyBarUtils.setTitle(activity!!, true)
        }
    }

    override fun initView() {
        MyBarUtils.setTitle(activity!!, true, requireView().findViewById(R.id.titleView))
        // INVISIBLE hides the back button but keeps its layout space, unlike GONE.
        requireView().findViewById<TitleView>(R.id.titleView).getBtnBack().visibility = View.INVISIBLE

        // The guard keeps EventBus from throwing on a second register when initView runs again for
        // a new view.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)

        // Children are created only on the first initView; later calls reuse the same instances in
        // a new adapter.
        if (fragments.isEmpty()) {
            fragments.add(CarCommodityFragment.newInstance(0))
            fragments.add(CarServerFragment.newInstance(0))
        }

        pagerAdapter = MyFragmentPagerAdapter(childFragmentManager, fragments)
        requireView().findViewById<ViewPager>(R.id.vPager).adapter = pagerAdapter
        commonNavigator = CommonNavigator(activity)
        // Adjust mode spreads the titles across the strip's width instead of making it scroll.
        commonNavigator?.isAdjustMode = true
        commonNavigator?.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return cates?.size!!
            }

            override fun getTitleView(context: Context?, index: Int): IPagerTitleView {
                val simplePagerTitleView = ColorTransitionPagerTitleView(context)
                simplePagerTitleView.normalColor = Color.parseColor("#999999")
                simplePagerTitleView.selectedColor = Color.parseColor("#333333")
                simplePagerTitleView.textSize = 14f
                simplePagerTitleView.text = cates!![index]
                // Tapping a title switches the pager; the indicator then follows through the
                // ViewPagerHelper binding below.
                simplePagerTitleView.setOnClickListener { requireView().findViewById<ViewPager>(R.id.vPager).currentItem = index }
                return simplePagerTitleView
            }

            override fun getIndicator(context: Context?): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                indicator.setColors(ContextCompat.getColor(activity!!, R.color.mainColor))
                indicator.lineWidth = SizeUtils.dp2px(20f).toFloat()
                // MODE_EXACTLY draws the underline at exactly lineWidth, 20dp converted to pixels,
                // whatever the title's width.
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                return indicator
            }
        }
        requireView().findViewById<MagicIndicator>(R.id.mTab).navigator = commonNavigator
        requireView().findViewById<MagicIndicator>(R.id.mTab).isEnabled = false
        // Forwards the pager's scroll and selection callbacks to the indicator so the underline
        // and title colors follow swipes.
        ViewPagerHelper.bind(requireView().findViewById(R.id.mTab), requireView().findViewById(R.id.vPager))
        requireView().findViewById<ViewPager>(R.id.vPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Stores the position, then reads "isShop" for page 0 and "isServer" for any other
            // page; true sets the right text to 完成 and false to 编辑. For example, swiping to page 1
            // with isServer unset reads the default false, giving 編辑.
            override fun onPageSelected(position: Int) {
                selectIndex = position
                val checkedStatus = if (position == 0) {
                    SharePreUtils.getBool(activity!!, "isShop", false)
                } else {
                    SharePreUtils.getBool(activity!!, "isServer", false)
                }

                if (checkedStatus) {
                    requireView().findViewById<TitleView>(R.id.titleView)?.tvRightText?.setText("完成")
                } else {
                    requireView().findViewById<TitleView>(R.id.titleView)?.tvRightText?.setText("编辑")
                }
            }

        })

        // Restores the page kept in selectIndex, for example tab 1 after the view is rebuilt.
        requireView().findViewById<ViewPager>(R.id.vPager).currentItem = selectIndex
    }

    override fun initData() {


        // Clicks on the title's right text button are handled by this fragment's onClickView.
        requireView().findViewById<TitleView>(R.id.titleView).btnRightText.setOnClickListener(this)
    }

    override fun onDetach() {
        super.onDetach()
        // Matches the guarded register in initView.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Receives HashMap<Int, SellerBean> events on the main thread; the body does nothing with
     * them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(map: HashMap<Int, SellerBean>?) {
    }

    /**
     * Passes a CompoundButton's isChecked to the current tab's child through updateCar; positions
     * other than 0 or 1 are ignored.
     */
    inner class CheckedListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

            when (selectIndex) {
                0 -> {
                    (fragments[0] as CarCommodityFragment?)?.updateCar(isChecked)
                }
                1 -> {
                    (fragments[1] as CarServerFragment?)?.updateCar(isChecked)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Only the right text button's id acts; a null view or any other id falls through.
     */
    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnRightText -> {
                updateStatus()
            }
        }
    }

    /**
     * Hands the TitleView to the current tab's child through updateEditStatus; positions other
     * than 0 or 1 do nothing.
     */
    private fun updateStatus() {
        when (selectIndex) {
            0 -> {
                (fragments[0] as CarCommodityFragment?)?.updateEditStatus(requireView().findViewById<TitleView>(R.id.titleView))
            }
            1 -> {
                (fragments[1] as CarServerFragment?)?.updateEditStatus(requireView().findViewById<TitleView>(R.id.titleView))
            }
        }
    }


    /**
     * On the main thread, a MessageBean of type UPDATE_CAR makes only the current tab's child
     * reload with getCommodityList(false), so the other tab is not refreshed; null beans and other
     * types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(bean: MessageBean?) {
        when (bean?.type) {
            UPDATE_CAR -> {
                when (selectIndex) {
                    0 -> {
                        (fragments[0] as CarCommodityFragment?)?.getCommodityList(false)
                    }
                    1 -> {
                        (fragments[1] as CarServerFragment?)?.getCommodityList(false)
                    }
                }
            }
        }
    }
}
