/*
 * Exercises the goods cart (type "0") and the services cart (type "1") under Robolectric against
 * the StandIn server. The server is started once per class and reset before each test. Each test
 * puts lines in through the API with add and then drives the screens. MainActivity's cart tab is a
 * CarShopFragment whose child fragments hold the goods and services lists; each list is a
 * RecyclerView of sellers, and each seller row holds its own RecyclerView of lines. Assertions
 * read both the screen and the server's cart through ShopScreens.cart, and private popups are
 * reached by reflection with field.
 */
package com.obnoria.house

import android.content.Intent
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.obnoria.house.ShopScreens.cart
import com.obnoria.house.ShopScreens.row
import com.obnoria.house.ShopScreens.text
import com.obnoria.house.ShopScreens.texts
import com.obnoria.house.Screens.toast
import com.obnoria.house.activity.commodity.CategoryActivity
import com.obnoria.house.activity.order.OrderCreateActivity
import com.obnoria.house.bean.SellerBean
import com.obnoria.house.fragment.CarShopFragment
import com.obnoria.house.fragment.home.CarCommodityFragment
import com.obnoria.house.fragment.home.CarServerFragment
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.popup.PopupShopCar
import com.obnoria.house.popup.PopupSpec
import com.obnoria.module.custom.NumberView
import com.obnoria.module.custom.TitleView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The goods and services carts: the cart tab with its login gate, selecting, quantity,
 * deleting, checkout; and a category's cart bar and cart popup.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CartTest {

    /**
     * Runs once before any test; freshServer then resets this same server before each test.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            StandIn.start()
        }
    }

    /**
     * A getter, so every call asks IHttpManager for its request object again.
     */
    private val api get() = IHttpManager.request()

    @Before
    fun freshServer() {
        // Resetting before each test keeps lines added by one test out of the next test's carts.
        StandIn.server.reset()
    }

    @Test
    fun cartTabChecksOutTheSelectedLine() {
        Screens.logIn()
        // Two goods lines in two shops; the cart lists their sellers in this order, 鲜果时光 then
        // 洁家生活馆.
        add("7001", "8001", "8101", 1, "0")
        add("7002", "8004", "8106", 2, "0")
        val main = cartTab()
        val goods = goodsTab(main)
        val sellers = goods.requireView().findViewById<RecyclerView>(R.id.rvCommodity)
        Screens.until("the cart") { texts(sellers, R.id.tvSellerName) == listOf("鲜果时光", "洁家生活馆") }
        assertEquals("阿克苏冰糖心苹果", text(line(sellers, 0), R.id.tvName))
        // The first argument is only the failure message; the line's tag must show its spec,
        // 2.5kg.
        assertEquals("规格", "2.5kg", text(line(sellers, 0), R.id.tvTag))
        // Selecting only the first line makes the button count 1 and the total that line's price:
        // one unit at ¥29.90.
        line(sellers, 0).findViewById<View>(R.id.rlCheck).performClick()
        assertEquals("结算(1)", text(goods.requireView(), R.id.tvSubmit))
        assertEquals("¥29.90", text(goods.requireView(), R.id.tvTotalPrice))
        Screens.snapshot(main, "shop-cart")
        goods.requireView().findViewById<View>(R.id.tvSubmit).performClick()
        // The checkout Intent carries type 0 and the selected sellers as datas: a single seller
        // with its single selected line, 8101.
        val order = shadowOf(main).nextStartedActivity
        assertEquals(OrderCreateActivity::class.java.name, order.component!!.className)
        assertEquals(0, order.getIntExtra("type", -1))
        @Suppress("UNCHECKED_CAST")
        val seller = (order.getSerializableExtra("datas") as ArrayList<SellerBean>).single()
        assertEquals("8101", seller.selectList!!.single().productId)
    }

    @Test
    fun quantityAndDeleteChangeTheServersCart() {
        Screens.logIn()
        add("7001", "8001", "8101", 1, "0")
        add("7002", "8006", "8111", 1, "1")
        val main = cartTab()
        val goods = goodsTab(main).requireView().findViewById<RecyclerView>(R.id.rvCommodity)
        Screens.until("the goods cart") { texts(goods, R.id.tvSellerName) == listOf("鲜果时光") }
        // Plus sends the new quantity to the server; the wait passes once the server's goods cart
        // reads 2.
        line(goods, 0).findViewById<NumberView>(R.id.number).btnPlus.performClick()
        Screens.until("the new quantity") { cart("0").single().num == 2 }

        // Moving the cart's own pager to page 1 brings up the services fragment.
        pager(main).currentItem = 1
        val services = servicesTab(main).requireView().findViewById<RecyclerView>(R.id.rvServer)
        Screens.until("the services cart") { texts(services, R.id.tvSellerName) == listOf("洁家生活馆") }
        val stepper = line(services, 0).findViewById<NumberView>(R.id.number)
        // Services lines show the quantity stepper too, and plus updates the server's services
        // cart in the same way.
        assertEquals(View.VISIBLE, stepper.visibility)
        stepper.btnPlus.performClick()
        Screens.until("the new service quantity") { cart("1").single().num == 2 }

        // Cancelling the delete question keeps the line; confirming it removes the line from the
        // server, and the goods cart is left untouched.
        line(services, 0).findViewById<View>(R.id.tvDel).performClick()
        answer("确认要删除这个商品吗？", R.id.tvCancel)
        assertEquals(1, cart("1").size)
        line(services, 0).findViewById<View>(R.id.tvDel).performClick()
        answer("确认要删除这个商品吗？", R.id.tvComplete)
        Screens.until("the deleted line") { cart("1").isEmpty() }
        assertEquals(1, cart("0").size)
    }

    @Test
    fun aRefusedQuantityGoesBackToTheSavedCount() {
        Screens.logIn()
        // The line starts at 30, and one more is refused with the out-of-stock toast.
        add("7001", "8001", "8102", 30, "0")
        val main = cartTab()
        val goods = goodsTab(main).requireView().findViewById<RecyclerView>(R.id.rvCommodity)
        Screens.until("the goods cart") { texts(goods, R.id.tvSellerName) == listOf("鲜果时光") }
        val number = line(goods, 0).findViewById<NumberView>(R.id.number)
        number.btnPlus.performClick()
        Screens.until("the refusal") { toast() == "商品库存不足" }
        // After the refusal the stepper returns to the saved count, and the server still holds 30.
        assertEquals(30, number.currentNum)
        assertEquals(30, cart("0").single().num)
    }

    @Test
    fun editModeDeletesTheSelectedLinesAndEndsEditing() {
        Screens.logIn()
        add("7002", "8006", "8111", 1, "1")
        add("7003", "8007", "8113", 1, "1")
        val main = cartTab()
        val pager = pager(main)
        pager.currentItem = 1
        val fragment = servicesTab(main)
        val services = fragment.requireView().findViewById<RecyclerView>(R.id.rvServer)
        Screens.until("the services cart") { texts(services, R.id.tvSellerName) == listOf("洁家生活馆", "安心维修") }
        val title = carShop(main).requireView().findViewById<TitleView>(R.id.titleView)
        // The title's right button switches edit mode, and its text becomes 完成.
        title.btnRightText.performClick()
        assertEquals("完成", title.tvRightText.text.toString())
        val submit = fragment.requireView().findViewById<TextView>(R.id.tvSubmit)
        // In edit mode submit deletes the selection; with nothing selected it refuses with a
        // toast.
        submit.performClick()
        assertEquals("至少选中一项", toast())
        // findViewById returns the first rlCheck in the fragment's view tree; after pressing it
        // and confirming, the test expects the server's services cart to be empty.
        fragment.requireView().findViewById<View>(R.id.rlCheck).performClick()
        submit.performClick()
        answer("确定要删除选中内容吗？", R.id.tvComplete)
        Screens.until("the empty cart") { cart("1").isEmpty() }
        // After the delete, edit mode ends and the title returns to 编辑, and it stays so after
        // paging away and back.
        Screens.idle()
        assertEquals("编辑", title.tvRightText.text.toString())
        pager.currentItem = 0
        pager.currentItem = 1
        assertEquals("编辑", title.tvRightText.text.toString())
    }

    @Test
    fun cartTabAsksAGuestToLogIn() {
        // No logIn here, so MainActivity runs for a guest.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screens.idle(1000)
        main.findViewById<RadioButton>(R.id.rb3).performClick()
        Screens.idle()
        // A guest tapping the cart gets the login question; the bottom bar falls back to rb1 and
        // no fragment is added under tag3.
        assertEquals("您还未登录，是否登录?", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvContent).text.toString())
        assertTrue(main.findViewById<RadioButton>(R.id.rb1).isChecked)
        assertNull(main.supportFragmentManager.findFragmentByTag("tag3"))
    }

    @Test
    fun categoryCartBarAddsFromTheListAndChecksOutFromThePopup() {
        Screens.logIn()
        // The 生鲜 category is read from the API and passed as the cate extra, as the screen
        // expects.
        val fresh = Screens.send(api.categoryList2("0")).first!!.data!!.first { it.name == "生鲜" }
        val screen = Robolectric.buildActivity(CategoryActivity::class.java, Intent().putExtra("cate", fresh)).setup().get()
        val categories = screen.findViewById<RecyclerView>(R.id.rvCategory)
        Screens.until("the subcategories") { texts(categories, R.id.tvCateName) == listOf("水果", "蔬菜") }
        // Buying with an empty cart is refused.
        screen.findViewById<View>(R.id.tvBuy).performClick()
        assertEquals("请先添加商品", toast())
        // Picks the second subcategory, 蔬菜, whose list holds a single product.
        row(categories, 1).findViewById<View>(R.id.tvCateName).performClick()
        val list = screen.findViewById<RecyclerView>(R.id.rvCommodity)
        Screens.until("the vegetables") { texts(list, R.id.tvName) == listOf("有机西兰花") }
        // imgAdd opens the spec popup kept in popupSpec, and its add button puts one unit in the
        // cart.
        row(list, 0).findViewById<View>(R.id.imgAdd).performClick()
        Screens.idle()
        val spec = field<PopupSpec>(screen, "popupSpec")
        assertTrue(spec.isShowing)
        spec.findViewById<View>(R.id.tvAddCar).performClick()
        Screens.until("the cart bar") { text(screen.window.decorView, R.id.tvTotalNum) == "1" }
        assertEquals("¥12.80", text(screen.window.decorView, R.id.tvTotalPrice))

        screen.findViewById<View>(R.id.flCar).performClick()
        Screens.idle()
        val popup = field<PopupShopCar>(screen, "popupCar")
        assertTrue(popup.isShowing)
        Screens.snapshot(screen, "shop-category-cart")
        val lines = popup.findViewById<RecyclerView>(R.id.rvCar)
        // Plus in the cart popup raises the line to 2, so the bar total becomes 2 × ¥12.80 =
        // ¥25.60 once the server has saved it.
        row(lines, 0).findViewById<NumberView>(R.id.numberView).btnPlus.performClick()
        Screens.until("the new quantity") { cart("0").single().num == 2 }
        Screens.until("the new total") { text(screen.window.decorView, R.id.tvTotalPrice) == "¥25.60" }
        // Buying from the popup sends type 0 with the one seller, whose line now carries buyNum 2.
        popup.findViewById<View>(R.id.tvBuy).performClick()
        val order = shadowOf(screen).nextStartedActivity
        assertEquals(OrderCreateActivity::class.java.name, order.component!!.className)
        assertEquals(0, order.getIntExtra("type", -1))
        @Suppress("UNCHECKED_CAST")
        val seller = (order.getSerializableExtra("datas") as ArrayList<SellerBean>).single()
        assertEquals(2, seller.selectList!!.single().buyNum)
    }

    /** MainActivity with the cart tab picked from the bottom bar. */
    private fun cartTab(): MainActivity {
        // Waits 1000 ms after setup before tapping rb3; the cart tab's fragment is added under the
        // tag tag3.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screens.idle(1000)
        main.findViewById<RadioButton>(R.id.rb3).performClick()
        Screens.idle()
        assertTrue(main.supportFragmentManager.findFragmentByTag("tag3") is CarShopFragment)
        return main
    }

    /**
     * single() fails unless exactly one fragment of that class is among the cart's child
     * fragments.
     */
    private fun goodsTab(main: MainActivity) = tabs(main).filterIsInstance<CarCommodityFragment>().single()

    private fun servicesTab(main: MainActivity) = tabs(main).filterIsInstance<CarServerFragment>().single()

    /**
     * The goods and services lists are child fragments of the cart tab, not of MainActivity.
     */
    private fun tabs(main: MainActivity) = carShop(main).childFragmentManager.fragments

    private fun carShop(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("tag3")!!

    /** The cart's own pager (the home tab's pager has the same id). */
    private fun pager(main: MainActivity) = carShop(main).requireView().findViewById<ViewPager>(R.id.vPager)

    /**
     * Adds a line through the API, with every value sent as a string; the test fails at once if
     * the server reports failure.
     */
    private fun add(shopId: String, goodsId: String, productId: String, num: Int, type: String) {
        val map = hashMapOf("shopId" to shopId, "goodsId" to goodsId, "productId" to productId, "num" to "$num", "type" to type)
        assertTrue(Screens.send(api.addToCar(map)).first!!.isSuccess)
    }

    /** The first line of the seller in [position]. */
    private fun line(sellers: RecyclerView, position: Int) = row(row(sellers, position).findViewById(R.id.rvNext), 0)

    /** Presses [button] on the dialog that asks [question]. */
    private fun answer(question: String, button: Int) {
        // Waits 100 ms for the dialog, checks its question text, then presses the given button and
        // lets the screen settle.
        Screens.idle(100)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(question, text(dialog.window!!.decorView, R.id.tvContent))
        dialog.findViewById<View>(button).performClick()
        Screens.idle()
    }

    /**
     * The cast is unchecked, so a wrong type T only fails where the returned value is first used
     * as T.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T
}
