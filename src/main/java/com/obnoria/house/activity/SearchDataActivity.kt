package com.obnoria.house.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.SizeUtils
import com.obnoria.house.R
import com.obnoria.house.fragment.search.CommodityFragment
import com.obnoria.house.fragment.search.SellerFragment
import com.obnoria.house.fragment.search.ServerFragment
import com.obnoria.module.adapter.MyFragmentPagerAdapter
import com.obnoria.module.utils.MyBarUtils
import kotlinx.android.synthetic.main.activity_search_data.*
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

/**
 * 搜索结果: goods, services and sellers matching the "content" extra, one tab each. The three
 * fragments read [content] when their views are made, and a new search from this screen's own
 * box (wired as SearchActivity's) goes to [reload].
 */
class SearchDataActivity : SearchActivity() {

    /**
     * The search text the result fragments read; set from the "content" extra before they are
     * made, and by every new search.
     */
    var content: String = ""

    private var commonNavigator: CommonNavigator? = null
    private lateinit var pagerAdapter: MyFragmentPagerAdapter
    private lateinit var commodityFragment: CommodityFragment
    private lateinit var serverFragment: ServerFragment
    private lateinit var sellerFragment: SellerFragment
    private val fragments = arrayListOf<Fragment>()

    /**
     * Titles match fragments by position.
     */
    var cates = arrayListOf("商品", "服务", "商家")

    override fun layoutID(): Int = R.layout.activity_search_data

    override fun initView() {
        MyBarUtils.setTitle(this, true, linTop)
        content = intent.getStringExtra("content") ?: ""
        editSearch.setText(content)
        editSearch.setSelection(editSearch.text.length)

        commodityFragment = CommodityFragment.newInstance(0, content)
        serverFragment = ServerFragment.newInstance(0, content)
        sellerFragment = SellerFragment.newInstance(0, content)
        fragments.add(commodityFragment)
        fragments.add(serverFragment)
        fragments.add(sellerFragment)
        pagerAdapter = MyFragmentPagerAdapter(supportFragmentManager, fragments)
        vPager.adapter = pagerAdapter
        // All three pages stay made, so a new search reaches every tab at once.
        vPager.offscreenPageLimit = fragments.size - 1

        commonNavigator = CommonNavigator(this)
        val commonAdapter = object : CommonNavigatorAdapter() {
            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val view = ColorTransitionPagerTitleView(context)
                view.apply {
                    normalColor = Color.parseColor("#999999")
                    selectedColor = Color.parseColor("#333333")
                    textSize = 15f
                    text = cates[index]
                    typeface = if (index == vPager.currentItem) {
                        Typeface.defaultFromStyle(Typeface.BOLD)
                    } else {
                        Typeface.defaultFromStyle(Typeface.NORMAL)
                    }
                    setOnClickListener { vPager.currentItem = index }
                }
                return view
            }

            override fun getCount(): Int = cates.size

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                indicator.apply {
                    setColors(ContextCompat.getColor(this@SearchDataActivity, R.color.mainColor))
                    lineWidth = SizeUtils.dp2px(20f).toFloat()
                    mode = LinePagerIndicator.MODE_EXACTLY
                }
                return indicator
            }
        }
        commonNavigator?.apply {
            adapter = commonAdapter
            // Three tabs share the width evenly.
            adjustMode = true
        }
        mTab.navigator = commonNavigator
        ViewPagerHelper.bind(mTab, vPager)
        vPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Rebuilds the titles so the bold one follows the page.
                commonAdapter.notifyDataSetChanged()
            }
        })
        vPager.currentItem = 0
    }

    override fun search(content: String) = reload(content)

    /**
     * A new search: every result list whose view is made starts again from page 1 with [name];
     * a fragment not made yet reads [content] when it is.
     */
    fun reload(name: String) {
        content = name
        if (commodityFragment.view != null) commodityFragment.reload(name)
        if (serverFragment.view != null) serverFragment.reload(name)
        if (sellerFragment.view != null) sellerFragment.reload(name)
    }
}
