/*
 * Robolectric tests for the new-house, second-hand and rental lists, their filter popups, property
 * news and MainActivity's property tab, all against StandIn's server. Filters are checked end to
 * end. A test taps a tab in rvType, fills or ticks the popup it opens, confirms, then waits until
 * the list's titles equal what the server answers for that filter. Rows are read and clicked
 * through the companion helpers, which create and bind a holder for each adapter position
 * themselves, so results don't depend on which rows the RecyclerView has laid out. HouseDetailTest
 * imports the same helpers.
 */
package com.obnoria.house

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.NumberPicker
import android.view.accessibility.AccessibilityNodeInfo
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obnoria.house.Screens.toast
import com.obnoria.house.activity.zcwy.NewHouseActivity
import com.obnoria.house.activity.zcwy.NewHouseDetailActivity
import com.obnoria.house.activity.zcwy.OldHouseActivity
import com.obnoria.house.activity.zcwy.PropertyComputeActivity
import com.obnoria.house.activity.zcwy.PropertyNewsActivity
import com.obnoria.house.activity.zcwy.PropertyNewsDetailActivity
import com.obnoria.house.activity.zcwy.RentingActivity
import com.obnoria.house.activity.zcwy.RentingDetailActivity
import com.zhy.view.flowlayout.TagFlowLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.net.URL
import java.time.Duration

/**
 * The three house lists, property news and the mortgage calculator as PropertyFragment's tiles open
 * them, against the stand-in: rows from the server, each filter popup narrowing what the server
 * answers, the popups' rules, an article's comment, the calculator page the setting names.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HouseListTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Runs StandIn.start once, before any test in the class.
            StandIn.start()
        }

        /** The text of view [id] in every row the list's adapter binds (the empty row has none). */
        fun rows(rv: RecyclerView, id: Int): List<String> {
            // The unchecked cast lets createViewHolder and bindViewHolder be called on an adapter
            // of any holder type.
            @Suppress("UNCHECKED_CAST") val a = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            // Each position is bound into a new holder of its own view type; mapNotNull drops rows
            // whose layout has no view [id], so a list showing only its empty row yields an empty
            // list.
            return (0 until a.itemCount).mapNotNull {
                val h = a.createViewHolder(rv, a.getItemViewType(it))
                a.bindViewHolder(h, it)
                h.itemView.findViewById<TextView>(id)?.text?.toString()
            }
        }

        /** Binds row [index] of [rv] and clicks its view [id]. */
        fun clickRow(rv: RecyclerView, index: Int, id: Int) {
            @Suppress("UNCHECKED_CAST") val a = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            // The click runs on a holder that is not attached to the list, so only listeners set
            // during binding take effect.
            val h = a.createViewHolder(rv, a.getItemViewType(index))
            a.bindViewHolder(h, index)
            h.itemView.findViewById<View>(id).performClick()
        }

        /** Clicks the tab [index] of the screen's tab row (rvType). */
        fun tab(activity: Activity, index: Int) = clickRow(activity.findViewById(R.id.rvType), index, R.id.linContent)

        /** Clicks the tag labelled [label] in a tag layout. */
        fun tag(layout: ViewGroup, label: String) {
            // first throws when no child carries the label, failing the test at the lookup rather
            // than on a wrong click.
            val t = (0 until layout.childCount).map { layout.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.tvTagName).text.toString() == label }
            t.performClick()
        }
    }

    private fun <T : Activity> start(c: Class<T>, listId: Int, count: Int): T {
        val activity = Robolectric.buildActivity(c).setup().get()
        // Waits until exactly [count] titled rows are bound; a list that answers with more or
        // fewer rows times out here.
        Screens.until("$count rows") { rows(activity.findViewById(listId), R.id.tvTitleName).size == count }
        return activity
    }

    private fun titles(a: Activity, listId: Int) = rows(a.findViewById(listId), R.id.tvTitleName)

    @Test
    fun newHousesListAndPriceFilterNarrowsTheServerAnswer() {
        val a = start(NewHouseActivity::class.java, R.id.rvHouse, 3)
        assertEquals(listOf("天府云城", "锦江壹号", "桐梓林雅居"), titles(a, R.id.rvHouse))
        Screens.snapshot(a, "new-houses")
        tab(a, 1)
        Screens.idle()
        // The popup exists only after its tab is tapped; the !! fails the test if the tap did not
        // create it.
        val popup = a.popupRange!!
        assertTrue(popup.isShowing)
        // rb2 with a low and a high price filters by unit price; 20000 to 40000 keeps the two
        // houses inside that range and drops the third.
        popup.findViewById<View>(R.id.rb2).performClick()
        popup.findViewById<EditText>(R.id.editLowPrice).setText("20000")
        popup.findViewById<EditText>(R.id.editHeiPrice).setText("40000")
        popup.findViewById<View>(R.id.tvConfirm).performClick()
        Screens.until("2 rows") { titles(a, R.id.rvHouse) == listOf("天府云城", "锦江壹号") }
        // The second row of the filtered list opens its detail with houseId 3002.
        clickRow(a.findViewById(R.id.rvHouse), 1, R.id.rlContent)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(NewHouseDetailActivity::class.java.name, next.component!!.className)
        assertEquals("3002", next.getStringExtra("houseId"))
        // A total-price tag is in 万 and goes out as a total in 元.
        tab(a, 1)
        Screens.idle()
        // rb1 switches to total price; the 150-300万 tag goes out as 1500000 to 3000000 元, which
        // keeps only 天府云城 at 180.00万 a unit.
        popup.findViewById<View>(R.id.rb1).performClick()
        tag(popup.findViewById(R.id.tagLayout1), "150-300万")
        popup.findViewById<View>(R.id.tvConfirm).performClick()
        Screens.until("1 row") { titles(a, R.id.rvHouse) == listOf("天府云城") }
    }

    @Test
    fun secondHandListAndPriceTagFilter() {
        val a = start(OldHouseActivity::class.java, R.id.rvHouse, 3)
        // Second-hand prices are shown in 万, so one row must start with 128 and end in 万.
        assertTrue(rows(a.findViewById(R.id.rvHouse), R.id.tvPrice).any { it.startsWith("128") && it.endsWith("万") })
        tab(a, 1)
        Screens.idle()
        val popup = a.popupPriceRange!!
        // The 100-200万 tag keeps only the house priced at 128万, and tvEnsure applies it.
        tag(popup.findViewById(R.id.tagLayout1), "100-200万")
        popup.findViewById<View>(R.id.tvEnsure).performClick()
        Screens.until("1 row") { titles(a, R.id.rvHouse) == listOf("锦城花园 南北通透两室") }
    }

    @Test
    fun rentalsListAndRentingTypeFilter() {
        val a = start(RentingActivity::class.java, R.id.rvRenting, 3)
        assertTrue(rows(a.findViewById(R.id.rvRenting), R.id.tvPrice).contains("1500.00元/月"))
        Screens.snapshot(a, "rentals")
        tab(a, 1)
        Screens.idle()
        val popup = a.popupRentingType!!
        val groups = popup.findViewById<RecyclerView>(R.id.recyclerView)
        // The type popup's groups form a RecyclerView; position 1 is bound into a new holder, its
        // name is checked, and 主卧 is ticked in that group's flow layout.
        @Suppress("UNCHECKED_CAST") val ad = groups.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val h = ad.createViewHolder(groups, 0)
        ad.bindViewHolder(h, 1)
        assertEquals("合租", h.itemView.findViewById<TextView>(R.id.tvName).text.toString())
        tag(h.itemView.findViewById<TagFlowLayout>(R.id.flowLayout), "主卧")
        popup.findViewById<View>(R.id.tvSure).performClick()
        Screens.until("1 row") { titles(a, R.id.rvRenting) == listOf("桐梓林 合租主卧") }
        clickRow(a.findViewById(R.id.rvRenting), 0, R.id.rlContent)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(RentingDetailActivity::class.java.name, next.component!!.className)
        assertEquals("3202", next.getStringExtra("houseId"))
    }

    @Test
    fun filterRulesHalfRangeNoCityHouseTypeAndSort() {
        val a = start(NewHouseActivity::class.java, R.id.rvHouse, 3)
        // a half-filled price range is refused and the popup stays open
        tab(a, 1)
        Screens.idle()
        a.popupRange!!.findViewById<EditText>(R.id.editLowPrice).setText("100")
        a.popupRange!!.findViewById<View>(R.id.tvConfirm).performClick()
        // A low price without a high one is refused with a toast and the popup stays open, so the
        // test dismisses it before opening another tab.
        assertEquals("请输入最高价格", toast())
        assertTrue(a.popupRange!!.isShowing)
        a.popupRange!!.dismiss()
        Screens.idle()
        // the area tab wants a city first
        tab(a, 0)
        // This test never picks a city, so the area tab only shows a toast.
        assertEquals("请选择城市", toast())
        // house type: one tag narrows, "不限" lifts the filter again
        tab(a, 2)
        Screens.idle()
        val shape = a.popupHouseShape!!
        // 二室 leaves 桐梓林雅居; later tvReset followed by tvConfirm clears the type, and all three rows
        // return.
        tag(shape.findViewById(R.id.tagLayout), "二室")
        shape.findViewById<View>(R.id.tvConfirm).performClick()
        Screens.until("one type") { titles(a, R.id.rvHouse) == listOf("桐梓林雅居") }
        Screens.idle()
        tab(a, 2)
        Screens.idle()
        shape.findViewById<View>(R.id.tvReset).performClick()
        shape.findViewById<View>(R.id.tvConfirm).performClick()
        Screens.until("all types") { titles(a, R.id.rvHouse).size == 3 }
        // sort by unit price, highest first
        Screens.idle()
        tab(a, 4)
        Screens.idle()
        // Row 1 of the sort popup sorts by unit price, highest first, which puts 锦江壹号 before 天府云城.
        clickRow(a.popupSort!!.findViewById(R.id.rvList), 1, R.id.tvName)
        Screens.until("sorted") { titles(a, R.id.rvHouse) == listOf("锦江壹号", "天府云城", "桐梓林雅居") }
    }

    @Test
    fun newHousesRegionFilterAfterPickingTheCity() {
        // MainActivity fetches the region tree into MyApp.cityList, which the city picker below
        // needs, so it must be loaded before the list opens.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Screens.until("the regions MainActivity fetches") { MyApp.cityList != null }
        val a = start(NewHouseActivity::class.java, R.id.rvHouse, 3)
        a.findViewById<View>(R.id.btnRightText).performClick()
        val picker = ShadowDialog.getLatestDialog().window!!.decorView as ViewGroup
        // The confirm button is found by its visible text; confirming without turning any wheel
        // gives 成都市.
        val sure = ArrayList<View>().also { picker.findViewsWithText(it, "确定", View.FIND_VIEWS_WITH_TEXT) }
        sure[0].performClick()
        assertEquals("成都市", a.findViewById<TextView>(R.id.tvRightText).text.toString())
        Screens.idle()
        tab(a, 0)
        Screens.idle()
        val popup = a.popupLocation!!
        // Region rows start with 不限; position 3 is 高新区, whose sub-areas then fill rvThree, where
        // position 2 is 金融城, the area of 天府云城.
        assertEquals(listOf("不限", "锦江区", "武侯区", "高新区"), rows(popup.findViewById(R.id.rvTwo), R.id.tvCateName))
        clickRow(popup.findViewById(R.id.rvTwo), 3, R.id.tvCateName)
        assertEquals(listOf("不限", "天府软件园", "金融城"), rows(popup.findViewById(R.id.rvThree), R.id.tvName))
        clickRow(popup.findViewById(R.id.rvThree), 2, R.id.linContent)
        popup.findViewById<View>(R.id.tvConfirm).performClick()
        Screens.until("one region") { titles(a, R.id.rvHouse) == listOf("天府云城") }
        // another city of the same province: the area tab offers that city's regions
        a.findViewById<View>(R.id.btnRightText).performClick()
        val picker2 = ShadowDialog.getLatestDialog().window!!.decorView as ViewGroup
        Screens.idle()
        // allPickers returns wheels in layout order, so index 1 is the second wheel; turning it
        // one step and confirming gives 绵阳市.
        turn(allPickers(picker2)[1])
        val sure2 = ArrayList<View>().also { picker2.findViewsWithText(it, "确定", View.FIND_VIEWS_WITH_TEXT) }
        sure2[0].performClick()
        assertEquals("绵阳市", a.findViewById<TextView>(R.id.tvRightText).text.toString())
        Screens.idle()
        // The same popup object now lists 绵阳市's regions without being opened again.
        assertEquals(listOf("不限", "涪城区"), rows(popup.findViewById(R.id.rvTwo), R.id.tvCateName))
    }

    /**
     * Depth-first search of the view tree for every NumberPicker, returned in layout order.
     */
    private fun allPickers(v: View): List<NumberPicker> =
        if (v is NumberPicker) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { allPickers(v.getChildAt(it)) } else emptyList()

    /** Turns a picker wheel on by one, as a swipe does. */
    private fun turn(p: NumberPicker) {
        val before = p.value
        // The accessibility scroll action starts the wheel's scroll animation instead of setting
        // the value outright.
        p.accessibilityNodeProvider!!.performAction(View.NO_ID, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null)
        // Each pass idles the main looper 50 ms and calls computeScroll so the scroller advances;
        // the wait ends once the value has changed.
        Screens.until("the wheel turns") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            p.computeScroll()
            p.value != before
        }
    }

    @Test
    fun secondHandScreeningFilterKeepsOneNoLimitTag() {
        val a = start(OldHouseActivity::class.java, R.id.rvHouse, 3)
        tab(a, 3)
        Screens.idle()
        val popup = a.popupHouseFilter!!
        val groups = popup.findViewById<RecyclerView>(R.id.rvScreen)
        // Reset clears earlier choices before any group is bound, so the bound rows show the
        // cleared state.
        popup.findViewById<View>(R.id.tvReset).performClick()
        Screens.idle()
        @Suppress("UNCHECKED_CAST") val ad = groups.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val h = ad.createViewHolder(groups, 0)
        // Group 0 must offer 不限 first and then its three tags; ticking 满五年 here is what the query
        // below must keep.
        ad.bindViewHolder(h, 0)
        val tags = h.itemView.findViewById<TagFlowLayout>(R.id.tfl)
        assertEquals(listOf("不限", "满五年", "近地铁", "电梯房"), (0 until tags.childCount).map { tags.getChildAt(it).findViewById<TextView>(R.id.tvTagName).text.toString() })
        tag(tags, "满五年")
        // 不限 in another row keeps this row's choice.
        val other = ad.createViewHolder(groups, 0)
        ad.bindViewHolder(other, 1)
        tag(other.itemView.findViewById(R.id.tfl), "不限")
        // The query must narrow the list to the one house matching 满五年, with the 不限 in group 1
        // adding no condition.
        popup.findViewById<View>(R.id.tvQuery).performClick()
        Screens.until("screened") { titles(a, R.id.rvHouse) == listOf("锦城花园 南北通透两室") }
    }

    @Test
    fun propertyNewsListAndDetailTakeAComment() {
        Screens.logIn()
        val list = Robolectric.buildActivity(PropertyNewsActivity::class.java).setup().get()
        // The news list must show three rows; the second is opened through its rlContent.
        Screens.until("news") { rows(list.findViewById(R.id.rvMsg), R.id.tvTitle).size == 3 }
        assertEquals("高新区新建地铁站点公布", rows(list.findViewById(R.id.rvMsg), R.id.tvTitle)[1])
        clickRow(list.findViewById(R.id.rvMsg), 1, R.id.rlContent)
        val intent = shadowOf(list).nextStartedActivity
        val a = Robolectric.buildActivity(PropertyNewsDetailActivity::class.java, intent).setup().get()
        Screens.until("article") { a.findViewById<TextView>(R.id.tvTitleName).text.toString() == "高新区新建地铁站点公布" }
        Screens.snapshot(a, "property-news-detail")
        a.findViewById<EditText>(R.id.editContent).setText("什么时候通车？")
        a.findViewById<View>(R.id.tvSend).performClick()
        // The sent comment must come back as the only row, and the count above it must read (1).
        Screens.until("the comment") { rows(a.findViewById(R.id.rvEvaluate), R.id.tvCommentContent) == listOf("什么时候通车？") }
        assertEquals("(1)", a.findViewById<TextView>(R.id.tvCommentNum).text.toString())
        a.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun propertyTabEmbedsTheThreeListsThatOpenTheirDetails() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // rb2 is the bottom tab that shows the fragment tagged tag2, read below through the
        // fragment manager.
        main.findViewById<View>(R.id.rb2).performClick()
        Screens.idle()
        val tab = main.supportFragmentManager.findFragmentByTag("tag2")!!.requireView()
        // The ?.let with == true keeps waiting while the list is not yet inflated or not yet
        // shown.
        Screens.until("new houses on the property tab") { tab.findViewById<RecyclerView>(R.id.rvNewHouse)?.let { it.isShown && rows(it, R.id.tvTitle).size == 3 } == true }
        Screens.snapshot(main, "property-tab")
        // tvRenting switches the embedded list to rentals; its third row opens the rental detail
        // with houseId 3203.
        tab.findViewById<View>(R.id.tvRenting).performClick()
        Screens.until("rentals on the property tab") { tab.findViewById<RecyclerView>(R.id.rvRenting)?.let { rows(it, R.id.tvTitle).size == 3 } == true }
        clickRow(tab.findViewById(R.id.rvRenting), 2, R.id.rlContent)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(RentingDetailActivity::class.java.name, next.component!!.className)
        assertEquals("3203", next.getStringExtra("houseId"))
        // The embedded second-hand list is read with tvTitleName, while the new-house and rental
        // rows use tvTitle.
        assertTrue(rows(tab.findViewById(R.id.rvOldHouse), R.id.tvTitleName).contains("桐梓林小区 三室电梯房"))
    }

    @Test
    fun mortgageCalculatorOpensTheServedPageFromTheSetting() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.rb2).performClick()
        Screens.idle(1000)
        // Category tile 3 starts PropertyComputeActivity with the calculator URL from the server's
        // setting in the data extra.
        clickRow(main.supportFragmentManager.findFragmentByTag("tag2")!!.requireView().findViewById(R.id.rvCategory), 3, R.id.linContent)
        val intent = shadowOf(main).nextStartedActivity
        val url = StandIn.server.calcUrl()
        assertEquals(url, intent.getStringExtra("data"))
        val a = Robolectric.buildActivity(PropertyComputeActivity::class.java, intent).setup().get()
        // The WebView must load exactly that URL, and reading the URL directly must return the
        // calculator page's text.
        assertEquals(url, shadowOf(a.findViewById<WebView>(R.id.webContent)).lastLoadedUrl)
        assertTrue(URL(url).readText().contains("房贷计算器"))
    }
}
