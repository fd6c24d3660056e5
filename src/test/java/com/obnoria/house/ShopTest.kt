/*
 * Drives the shop screens under Robolectric against the in-process HouseServer that StandIn
 * starts. Each test builds an activity and waits with Screens.until for server data to fill its
 * lists. It then taps rows and buttons and checks what followed: the Intent the screen started, a
 * toast or dialog text, or the server's own state (cart lines, collected goods). The server starts
 * once for the class and is reset before each test, so what one test writes never reaches the
 * next. The private helpers and the shared ShopScreens object find list rows, spec tags and search
 * tabs for the tests.
 */
package com.obnoria.house

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obnoria.house.ShopScreens.cart
import com.obnoria.house.ShopScreens.row
import com.obnoria.house.ShopScreens.text
import com.obnoria.house.ShopScreens.texts
import com.obnoria.house.Screens.toast
import com.obnoria.house.activity.SearchActivity
import com.obnoria.house.activity.SearchDataActivity
import com.obnoria.house.activity.commodity.CategoryActivity
import com.obnoria.house.activity.commodity.CommodityDetailActivity
import com.obnoria.house.activity.commodity.CommodityReplaceActivity
import com.obnoria.house.activity.commodity.CommodityReplaceDetailActivity
import com.obnoria.house.activity.commodity.EvaluateCommodityListActivity
import com.obnoria.house.activity.commodity.MorePresaleActivity
import com.obnoria.house.activity.commodity.PromotionMoreActivity
import com.obnoria.house.activity.order.OrderCreateActivity
import com.obnoria.house.activity.seller.SellerDetailActivity
import com.obnoria.house.bean.CategoryBean
import com.obnoria.house.bean.SellerBean
import com.obnoria.house.fragment.HomeFragment
import com.obnoria.house.fragment.home.CategoryFragment
import com.obnoria.house.fragment.seller.SellerCommodityFragment
import com.obnoria.house.fragment.seller.SellerServerFragment
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.popup.PopupSpec
import com.obnoria.module.custom.TitleView
import com.zhy.view.flowlayout.TagFlowLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The shop: a category's goods, promotion and presale lists, search, goods and service
 * detail with spec, cart, buy now and collect, seller detail, the second-hand market.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShopTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            StandIn.start()
        }
    }

    /**
     * A getter, so IHttpManager.request() is evaluated on each use rather than captured once when
     * the test instance is built.
     */
    private val api get() = IHttpManager.request()

    /**
     * Runs before every test, so cart lines or collections an earlier test wrote are gone before
     * this one reads the server.
     */
    @Before
    fun freshServer() {
        StandIn.server.reset()
    }

    @Test
    fun categoryFromTheHomeTabShowsItsSubcategoriesAndTheirGoods() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // homeCategory builds the home category page itself and returns the row's tappable view; a
        // tap on this category starts CategoryActivity rather than switching a tab.
        homeCategory(main, "生鲜").performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(CategoryActivity::class.java.name, open.component!!.className)
        // Built from the started Intent, so the screen gets the extras the home row put in it.
        val screen = Robolectric.buildActivity(CategoryActivity::class.java, open).setup().get()
        val goods = screen.findViewById<RecyclerView>(R.id.rvCommodity)
        // List equality checks both the names and their order, and until keeps polling while the
        // request is still in flight.
        Screens.until("the goods") { texts(goods, R.id.tvName) == listOf("阿克苏冰糖心苹果", "丹东草莓（预售）") }
        assertEquals("生鲜", screen.findViewById<TitleView>(R.id.titleView).tvTitle.text.toString())
        assertEquals(listOf("水果", "蔬菜"), texts(screen.findViewById(R.id.rvCategory), R.id.tvCateName))
        Screens.snapshot(screen, "shop-category")
        // Tapping the second subcategory reloads the same goods RecyclerView, so the goods
        // reference taken above still sees the new rows.
        row(screen.findViewById(R.id.rvCategory), 1).findViewById<View>(R.id.tvCateName).performClick()
        Screens.until("the vegetables") { texts(goods, R.id.tvName) == listOf("有机西兰花") }
        row(goods, 0).findViewById<View>(R.id.rlContent).performClick()
        // The row passes the goods id from the server's data as the "id" extra of the screen it
        // opens.
        assertEquals("8002", shadowOf(screen).nextStartedActivity.getStringExtra("id"))
    }

    @Test
    fun homeCategoriesOpenTheSecondHandMarketAndThePropertyTab() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        homeCategory(main, "二手").performClick()
        assertEquals(CommodityReplaceActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Unlike the second-hand category, this one opens no screen; idle lets the tab switch and
        // its fragment transaction run before the checks.
        homeCategory(main, "房产").performClick()
        Screens.idle()
        assertTrue(main.findViewById<RadioButton>(R.id.rb2).isChecked)
        // Exactly one fragment tagged tag2 shows the property tab was added once, not stacked.
        assertEquals(1, main.supportFragmentManager.fragments.count { it.tag == "tag2" })
    }

    @Test
    fun promotionAndPresaleListsShowTheirGoods() {
        val promotion = Robolectric.buildActivity(PromotionMoreActivity::class.java).setup().get()
        val promoted = promotion.findViewById<RecyclerView>(R.id.rvPromotionList)
        Screens.until("the promotions") { texts(promoted, R.id.tvName) == listOf("阿克苏冰糖心苹果") }
        // The promoted price is in tvOriginalPrice, and the struck-through one is
        // tvPreferentialPrice; the strike is checked through the paint flags, not the text.
        assertEquals("¥29.90", text(row(promoted, 0), R.id.tvOriginalPrice))
        val struck = row(promoted, 0).findViewById<TextView>(R.id.tvPreferentialPrice).paint
        assertTrue(struck.isStrikeThruText && struck.isAntiAlias)
        row(promoted, 0).findViewById<View>(R.id.rlContent).performClick()
        assertEquals("8001", shadowOf(promotion).nextStartedActivity.getStringExtra("id"))

        // A separate screen in the same test, built without an Intent.
        val presale = Robolectric.buildActivity(MorePresaleActivity::class.java).setup().get()
        val list = presale.findViewById<RecyclerView>(R.id.rvCommodity)
        Screens.until("the presales") { texts(list, R.id.tvCommodityName) == listOf("丹东草莓（预售）") }
        // The presale row shows its tvTag badge.
        assertEquals(View.VISIBLE, row(list, 0).findViewById<View>(R.id.tvTag).visibility)
        presale.findViewById<TitleView>(R.id.titleView).btnBack.performClick()
        assertTrue(presale.isFinishing)
    }

    @Test
    fun searchShowsGoodsServicesAndSellersAndOpensAResult() {
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // The spaces around the word check that SearchActivity trims the text before putting it in
        // the "content" extra.
        search.findViewById<EditText>(R.id.editSearch).setText("  洁家 ")
        search.findViewById<View>(R.id.tvSearch).performClick()
        val next = shadowOf(search).nextStartedActivity
        assertEquals(SearchDataActivity::class.java.name, next.component!!.className)
        assertEquals("洁家", next.getStringExtra("content"))

        // The result screen's fragments hold goods, services and sellers at positions 0, 1 and 2;
        // list() relies on that order.
        val results = Robolectric.buildActivity(SearchDataActivity::class.java, next).setup().get()
        val goods = list(results, 0, R.id.rvCommodity)
        val services = list(results, 1, R.id.rvServer)
        val sellers = list(results, 2, R.id.rvSeller)
        // One wait covers all three lists because they load separately and may finish in any
        // order.
        Screens.until("the results") {
            texts(goods, R.id.tvName) == listOf("浓缩洗衣液", "原木抽纸") && texts(services, R.id.tvName) == listOf("日常保洁") &&
                texts(sellers, R.id.tvSellerName) == listOf("洁家生活馆")
        }
        Screens.snapshot(results, "shop-search")

        // Searching again from the result screen refills the same fragments, so the lists fetched
        // above update in place. An empty seller list yields no texts, so isEmpty holds.
        results.findViewById<EditText>(R.id.editSearch).setText("苹果")
        results.findViewById<View>(R.id.tvSearch).performClick()
        Screens.until("the new results") { texts(goods, R.id.tvName) == listOf("阿克苏冰糖心苹果") && texts(sellers, R.id.tvSellerName).isEmpty() }
        row(goods, 0).findViewById<View>(R.id.rlContent).performClick()
        val opened = shadowOf(results).nextStartedActivity
        assertEquals(CommodityDetailActivity::class.java.name, opened.component!!.className)
        assertEquals("8001", opened.getStringExtra("id"))
    }

    @Test
    fun anEmptySearchOpensNothing() {
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // Only blanks count as empty after trimming: a toast, no new screen, and the search screen
        // stays open.
        search.findViewById<EditText>(R.id.editSearch).setText("   ")
        search.findViewById<View>(R.id.tvSearch).performClick()
        assertEquals("请输入搜索内容", toast())
        assertNull(shadowOf(search).nextStartedActivity)
        assertFalse(search.isFinishing)
    }

    @Test
    fun goodsDetailAddsTheChosenSpecToTheCart() {
        // Without a login, the add-to-cart button opens a login dialog instead of the spec popup,
        // as the guest test below shows.
        Screens.logIn()
        val detail = detail("8001")
        assertEquals("阿克苏冰糖心苹果", text(detail, R.id.tvCommodityName))
        assertEquals("鲜果时光", text(detail, R.id.tvSellerName))
        assertEquals("规格", text(detail, R.id.tvSpecName))
        // Before a spec is chosen, the price region spans the cheapest to the dearest spec.
        assertEquals("¥29.90 ~ ¥55.00", text(detail, R.id.tvPriceRegion))
        Screens.snapshot(detail, "shop-goods-detail")
        // Opened from add-to-cart, the popup hides its buy button; from buy-now it hides
        // add-to-cart instead.
        detail.findViewById<View>(R.id.tvAddCar).performClick()
        val popup = detail.popupSpec!!
        assertTrue(popup.isShowing)
        assertEquals(View.GONE, popup.findViewById<View>(R.id.tvBuy).visibility)
        // Adding before any tag is chosen is refused with a toast and sends nothing.
        popup.findViewById<View>(R.id.tvAddCar).performClick()
        assertEquals("请选择规格", toast())
        // The second tag of the first spec group narrows the price region to that spec's single
        // price.
        tag(popup, 1).performClick()
        assertEquals("¥55.00", popup.findViewById<TextView>(R.id.tvPriceRegion).text.toString())
        popup.findViewById<View>(R.id.tvAddCar).performClick()
        // cart("0") reads the goods cart back from the server, polling until the add request has
        // landed.
        Screens.until("the cart line") { cart("0").size == 1 }
        val line = cart("0")[0]
        // The line carries product id 8102, not the goods id 8001 the detail opened with.
        assertEquals("8102", line.productId)
        assertEquals(1, line.num)
    }

    @Test
    fun buyNowOpensTheOrderWithTheChosenSpec() {
        Screens.logIn()
        // 8006 is the service that the seller's service list opens below, so its cart is type "1".
        val detail = detail("8006")
        detail.findViewById<View>(R.id.tvBuy).performClick()
        // Lets the popup open before popupSpec is read.
        Screens.idle()
        val popup = detail.popupSpec!!
        assertEquals(View.GONE, popup.findViewById<View>(R.id.tvAddCar).visibility)
        tag(popup, 0).performClick()
        popup.findViewById<View>(R.id.tvBuy).performClick()
        val order = shadowOf(detail).nextStartedActivity
        assertEquals(OrderCreateActivity::class.java.name, order.component!!.className)
        // getIntExtra defaults to 0 here, so reading -1 proves the extra was set.
        assertEquals(-1, order.getIntExtra("type", 0))
        @Suppress("UNCHECKED_CAST")
        val seller = (order.getSerializableExtra("datas") as ArrayList<SellerBean>).single()
        assertEquals("7002", seller.id)
        assertEquals(2, seller.type)
        assertEquals("8111", seller.selectList!!.single().id)
        assertEquals(1, seller.selectList!!.single().buyNum)
        // Buy-now goes straight to the order, so the server's service cart stays empty.
        assertTrue(cart("1").isEmpty())
    }

    @Test
    fun detailGatesOnLoginCollectsSharesAndLeavesAMissingGoods() {
        // Opened with no login.
        val guest = detail("8002")
        guest.findViewById<View>(R.id.tvAddCar).performClick()
        assertEquals("您还未登录，是否登录?", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvContent).text.toString())
        // The spec popup object exists but stays hidden behind the login dialog.
        assertFalse(guest.popupSpec!!.isShowing)
        // Sharing needs no login.
        guest.findViewById<TitleView>(R.id.titleView).btnRightImg.performClick()
        assertTrue(guest.popupShare!!.isShowing)
        guest.findViewById<View>(R.id.tvMoreEvaluate).performClick()
        val reviews = shadowOf(guest).nextStartedActivity
        assertEquals(EvaluateCommodityListActivity::class.java.name, reviews.component!!.className)
        // Both extras are compared as one pair, so a failure shows both values.
        assertEquals("8002" to "0", reviews.getStringExtra("detailId") to reviews.getStringExtra("type"))

        Screens.logIn()
        // A new screen, because the guest one loaded its state before the login.
        val detail = detail("8002")
        assertFalse(detail.findViewById<CheckBox>(R.id.cbCollect).isChecked)
        // Collecting is a server request, so the check box is polled until the reply ticks it.
        detail.findViewById<View>(R.id.rlCollect).performClick()
        Screens.until("the collect") { detail.findViewById<CheckBox>(R.id.cbCollect).isChecked }
        // Reads page 1 (size 20) of the server's collected goods, which now holds exactly the one
        // collected.
        assertEquals(1, Screens.send(api.collectCommodityList("1", "20")).first!!.data!!.list!!.size)

        // An id the server does not know: the screen answers with a dialog, and tvSure closes it.
        val missing = Robolectric.buildActivity(CommodityDetailActivity::class.java, Intent().putExtra("id", "9999")).setup().get()
        Screens.until("the refusal") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvContent)?.text?.toString() == "该商品不存在" }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvSure).performClick()
        assertTrue(missing.isFinishing)
    }

    @Test
    fun sellerDetailShowsItsGoodsAndServicesAndDistance() {
        // 7002 is the same seller the buy-now order above is built for.
        val seller = Robolectric.buildActivity(SellerDetailActivity::class.java, Intent().putExtra("id", "7002")).setup().get()
        Screens.until("the seller") { text(seller, R.id.tvSellerName) == "洁家生活馆" }
        val fragments = seller.supportFragmentManager.fragments
        // Each tab fragment is found by type; single() asserts there is one of each.
        val goods = fragments.filterIsInstance<SellerCommodityFragment>().single().requireView().findViewById<RecyclerView>(R.id.rvCommodity)
        val services = fragments.filterIsInstance<SellerServerFragment>().single().requireView().findViewById<RecyclerView>(R.id.rvServer)
        // Goods are counted rather than named; services are compared by name.
        Screens.until("the tabs") { goods.adapter!!.itemCount == 2 && texts(services, R.id.tvName) == listOf("日常保洁") }
        // Only the address prefix is compared, and the first argument reports the whole text if it
        // fails; whatever follows the prefix is not compared.
        assertTrue(text(seller, R.id.tvLocation), text(seller, R.id.tvLocation).startsWith("桐梓林北路20号 <"))
        assertEquals("好评率 92.00%", text(seller, R.id.tvInfo))
        Screens.snapshot(seller, "shop-seller")
        // The service row opens its detail with id 8006.
        row(services, 0).findViewById<View>(R.id.rlContent).performClick()
        assertEquals("8006", shadowOf(seller).nextStartedActivity.getStringExtra("id"))
    }

    @Test
    fun secondHandListOpensAnItemThatCallsItsSeller() {
        val market = Robolectric.buildActivity(CommodityReplaceActivity::class.java).setup().get()
        val list = market.findViewById<RecyclerView>(R.id.rvCommodity)
        // Compared as sets, so the order the server returns the items in does not matter.
        Screens.until("the market") { texts(list, R.id.tvCommodityName).toSet() == setOf("九成新布艺沙发", "微波炉") }
        Screens.snapshot(market, "shop-second-hand")
        row(list, 0).findViewById<View>(R.id.linContent).performClick()
        val open = shadowOf(market).nextStartedActivity

        val item = Robolectric.buildActivity(CommodityReplaceDetailActivity::class.java, open).setup().get()
        // Row 0 is whichever item the server listed first; the detail must show that same name.
        Screens.until("the item") { text(item, R.id.tvCommodityName) == text(row(list, 0), R.id.tvCommodityName) }
        assertEquals("演示用户", text(item, R.id.tvNickname))
        // With CALL_PHONE granted, tapping imgTel starts the dial directly, and the test reads it
        // from the application's shadow rather than the item screen's.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        item.findViewById<View>(R.id.imgTel).performClick()
        val dial = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("tel:13800000000", dial.data.toString())
    }

    /**
     * The category [name] on the home tab's first category page: the page HomeFragment makes from
     * its categoryList (the home data's typeList, the top categories that findTypeList also gives).
     */
    private fun homeCategory(main: MainActivity, name: String): View {
        // categoryList is a static list on HomeFragment that lives across tests in the sandbox.
        // Clearing it before refilling it from the server keeps the page from doubling its rows.
        HomeFragment.categoryList.clear()
        HomeFragment.categoryList.addAll(Screens.send(api.categoryList2("0")).first!!.data!!)
        // Page 0 of the category pager; commitNow makes its view exist before requireView is
        // called.
        val page = CategoryFragment.newInstance(0)
        main.supportFragmentManager.beginTransaction().add(R.id.linRootView, page).commitNow()
        val list = page.requireView().findViewById<RecyclerView>(R.id.rvCategory)
        Screens.until("the home categories") { texts(list, R.id.tvCateName).contains(name) }
        // The row's position is found from its text, and linContent is the part that takes the
        // click.
        return row(list, texts(list, R.id.tvCateName).indexOf(name)).findViewById(R.id.linContent)
    }

    private fun detail(id: String): CommodityDetailActivity {
        val detail = Robolectric.buildActivity(CommodityDetailActivity::class.java, Intent().putExtra("id", id)).setup().get()
        // The name appears once the detail reply arrives; idle then runs the work posted after it.
        Screens.until("the detail") { detail.findViewById<TextView>(R.id.tvCommodityName).text.isNotEmpty() }
        Screens.idle()
        return detail
    }

    /**
     * Only the first spec group (row 0 of rvSpec) is used; index picks a tag inside its
     * TagFlowLayout.
     */
    private fun tag(popup: PopupSpec, index: Int): View =
        row(popup.findViewById(R.id.rvSpec), 0).findViewById<TagFlowLayout>(R.id.tagflowlayout).getChildAt(index)

    /**
     * Picks the fragment by its position in the fragment manager, not by type or tag.
     */
    private fun list(results: SearchDataActivity, page: Int, id: Int): RecyclerView =
        results.supportFragmentManager.fragments[page].requireView().findViewById(id)

    /**
     * The Activity overload of text; the imported ShopScreens.text takes a View and is chosen by
     * the argument's type.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
}

/** What the shop and cart tests share: the server's cart, rows of lists, the latest toast. */
object ShopScreens {
    /** The cart lines of [type] (0 goods, 1 services) on the server, as the logged-in user's. */
    fun cart(type: String) =
        Screens.send(IHttpManager.request().carList("", type, "1", "20")).first!!.data!!.list!!.flatMap { it.sonEntityList ?: arrayListOf() }

    /**
     * Does not lay the list out first, so it throws if the row at position has no view holder yet.
     */
    fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    /** The texts of the shown rows (an empty list shows one row without them). */
    fun texts(list: RecyclerView, id: Int) = (0 until list.adapter!!.itemCount)
        .mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(id)?.text?.toString() }

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
}
