/*
 * Drives the points store screens under Robolectric against the StandIn server. The server is
 * started once for the class and reset before each test, so every case begins from the same seeded
 * data. Each test logs in through Screens and seeds what it needs straight through IHttpManager
 * calls, such as cart lines and orders. It then builds each activity from the Intent the previous
 * screen started. The checks cover both what the screens show and what the server holds
 * afterwards. Conditions given to Screens.until gate every assertion that depends on a network
 * answer, and snapshots follow a Screens.idle.
 */
package com.obnoria.house

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.obnoria.house.activity.integral.AddressReceiptActivity
import com.obnoria.house.activity.integral.IntegralCarActivity
import com.obnoria.house.activity.integral.IntegralDetailActivity
import com.obnoria.house.activity.integral.IntegralOrderCreateActivity
import com.obnoria.house.activity.integral.IntegralShopDetailActivity
import com.obnoria.house.activity.integral.IntegralStoreActivity
import com.obnoria.house.bean.AddressBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.popup.PopupIntegralSpec
import com.obnoria.module.custom.NumberView
import com.obnoria.module.custom.TitleView
import com.zhy.view.flowlayout.TagFlowLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The points store: browse, detail and spec, points cart, exchange, points history. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PointsStoreTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            StandIn.start()
        }
    }

    /**
     * Read through a getter on each use rather than stored, so a test always talks to whatever
     * server StandIn currently holds.
     */
    private val server get() = StandIn.server

    @Before
    fun freshServer() {
        // Reset before each test, so the cart lines, balances and orders one test changes cannot
        // leak into the next; the store test's 2000-point balance relies on this.
        server.reset()
    }

    @Test
    fun storeShowsGoodsBalanceAndCartBadge() {
        Screens.logIn()
        // One cup line (goods 8501, product 8601) is put in the cart first, so the cart badge on
        // the store reads 1.
        addToCart("8501", "8601", 1)
        val store = Robolectric.buildActivity(IntegralStoreActivity::class.java).setup().get()
        val title = store.findViewById<TitleView>(R.id.titleView)
        // The balance arrives asynchronously; the condition holds only once the title's right text
        // shows the seeded 2000 points with two decimals.
        Screens.until("the balance") { title.tvRightText.text.toString() == "2000.00积分" }
        val list = store.findViewById<RecyclerView>(R.id.rvCommodity)
        // The seeded store holds three goods.
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals("1", store.findViewById<TextView>(R.id.tvMsgNum).text.toString())
        Screens.idle()
        Screens.snapshot(store, "points-store")
        // Row 0 is goods 8501, so tapping it must start the detail screen with that id as its
        // extra.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.linContent).performClick()
        assertEquals("8501", shadowOf(store).nextStartedActivity.getStringExtra("id"))
    }

    @Test
    fun addToCartAsksForASpecThenAddsTheChosenOne() {
        Screens.logIn()
        val detail = Robolectric.buildActivity(IntegralShopDetailActivity::class.java,
            Intent().putExtra("id", "8501")).setup().get()
        // The price line shows the lowest and highest spec price; 300.00 on both sides means every
        // spec of goods 8501 costs 300.
        Screens.until("the detail") { detail.findViewById<TextView>(R.id.tvIntegral).text.toString() == "300.00~300.00积分" }
        detail.findViewById<View>(R.id.tvAddCar).performClick()
        Screens.idle()
        // The spec popup is a private field of the detail screen, read by name through
        // ListingTaps.field.
        val popup = ListingTaps.field<PopupIntegralSpec>(detail, "popupSpec")
        assertTrue(popup.isShowing)
        Screens.idle()
        Screens.snapshot(detail, "points-detail-spec")
        val add = popup.findViewById<View>(R.id.tvAddCar)
        // Opened from the add-to-cart button, the popup offers only its own add button and hides
        // buy.
        assertEquals(View.VISIBLE, add.visibility)
        assertEquals(View.GONE, popup.findViewById<View>(R.id.tvBuy).visibility)
        add.performClick()
        // No spec is chosen yet, so the add is refused with a toast and no cart line reaches the
        // server.
        assertEquals("请选择规格", Screens.toast())
        // The first row of the spec list holds the tags of the first spec group.
        val tags = popup.findViewById<RecyclerView>(R.id.rvSpec).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<TagFlowLayout>(R.id.tagFlowLayout)
        // The second tag is product 8602, the one the new cart line must carry.
        tags.getChildAt(1).performClick()
        add.performClick()
        Screens.until("the cart line") { cartLines().size == 1 }
        assertEquals("8602", cartLines()[0].productId)
    }

    @Test
    fun cartChecksOutTheSelectedLines() {
        // Rows follow the cart's order: row 0 is the cup line and row 1 is the two-bag line of
        // goods 8502.
        val car = twoLineCart()
        val list = car.findViewById<RecyclerView>(R.id.rvList)
        // Nothing is selected when the cart opens, so submit is refused.
        car.findViewById<View>(R.id.tvSubmit).performClick()
        assertEquals("至少选中一项", Screens.toast())
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.linContent).performClick()
        assertEquals("8502", shadowOf(car).nextStartedActivity.getStringExtra("id"))
        // Only the bag line is checked: 2 × 80 = 160 points in total, and the cup's 300 does not
        // count.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.rlCheck).performClick()
        assertEquals("160.00积分", car.findViewById<TextView>(R.id.tvTotalPrice).text.toString())
        Screens.idle()
        Screens.snapshot(car, "points-cart")
        car.findViewById<View>(R.id.tvSubmit).performClick()
        // The order screen is started for a result, carrying type 1 and request code 2.
        val next = shadowOf(car).nextStartedActivityForResult
        assertEquals(IntegralOrderCreateActivity::class.java.name, next.intent.component!!.className)
        assertEquals(1, next.intent.getIntExtra("type", 0))
        assertEquals(2, next.requestCode)
    }

    @Test
    fun exchangeFromTheCartTakesThePoints() {
        val user = Screens.logIn()
        // Two cups at 300 each, so 600 points against the seeded 2000.
        addToCart("8501", "8601", 2)
        val car = Robolectric.buildActivity(IntegralCarActivity::class.java).setup().get()
        // The cart is ready once it shows one row with a delete button, that is, a data row.
        Screens.until("the cart") { ListingTaps.shows(car.findViewById(R.id.rvList), 1, R.id.tvDel) }
        // Check-all selects the single line, so submit goes on to the order screen.
        car.findViewById<View>(R.id.rlCheckAll).performClick()
        car.findViewById<View>(R.id.tvSubmit).performClick()
        val order = Robolectric.buildActivity(IntegralOrderCreateActivity::class.java,
            shadowOf(car).nextStartedActivityForResult.intent).setup().get()
        order.findViewById<View>(R.id.tvAddAddress).performClick()
        // The address button asks AddressReceiptActivity for a result; the same Intent is handed
        // to receiveResult later, so the order screen matches the answer to its request.
        val asked = shadowOf(order).nextStartedActivityForResult.intent
        val form = Robolectric.buildActivity(AddressReceiptActivity::class.java, asked).setup().get()
        form.findViewById<TextView>(R.id.editName).text = "李四"
        form.findViewById<TextView>(R.id.editPhone).text = "13911112222"
        // The city is set as text in the same dash-joined province-city-district form the picker
        // would give.
        form.findViewById<TextView>(R.id.tvCity).text = "四川省-成都市-武侯区"
        form.findViewById<TextView>(R.id.editDetail).text = "1栋1单元101"
        form.findViewById<View>(R.id.tvComplete).performClick()
        // The form's result Intent is handed back to the order screen as if the form had finished
        // with RESULT_OK.
        shadowOf(order).receiveResult(asked, Activity.RESULT_OK, shadowOf(form).resultIntent)
        // The order screen replaces the dashes with spaces and puts the address after the 地址：
        // label.
        assertEquals("地址：四川省 成都市 武侯区 1栋1单元101", order.findViewById<TextView>(R.id.tvAddress).text.toString())
        Screens.idle()
        Screens.snapshot(order, "points-exchange")
        order.findViewById<View>(R.id.tvSubmit).performClick()
        // Submitting asks for confirmation, and ListingTaps.answer taps the dialog's tvComplete.
        ListingTaps.answer(R.id.tvComplete)
        Screens.until("the order") { order.isFinishing }
        // 2000 − 2 × 300 = 1400 points left, and the exchanged line is gone from the cart.
        assertEquals(1400, server.user(user.phone).get("integral").asInt)
        assertTrue(cartLines().isEmpty())
        // The placed order is the first on the first page of sys orders, and it keeps the
        // space-joined address.
        val placed = Screens.send(IHttpManager.request().getOrderList(hashMapOf("type" to "sys", "pageNum" to "1", "pageSize" to "10"))).first!!.data!!.list!![0]
        assertEquals("四川省 成都市 武侯区 1栋1单元101", placed.address)
    }

    @Test
    fun historyListsIncomeAndSpending() {
        Screens.logIn()
        // A direct one-bag order (goods 8502, product 8603) paid in points gives the history a
        // spending entry.
        val map = hashMapOf("shopId" to "sys", "goodsId" to "8502", "productId" to "8603", "address" to "1栋",
            "linkMan" to "张三", "linkPhone" to "13800000000", "type" to "sys", "payType" to "integral", "num" to "1")
        assertTrue(Screens.send(IHttpManager.request().createOrderJF1(map)).first!!.isSuccess)
        val store = Robolectric.buildActivity(IntegralStoreActivity::class.java).setup().get()
        store.findViewById<TitleView>(R.id.titleView).btnRightText.performClick()
        val history = Robolectric.buildActivity(IntegralDetailActivity::class.java, shadowOf(store).nextStartedActivity).setup().get()
        // Each fragment of the history screen holds one list: fragment 0 for income, fragment 1
        // for spending.
        val tabs = ListingTaps.field<List<Fragment>>(history, "fragments").map { it.requireView().findViewById<RecyclerView>(R.id.rvBill) }
        // Two income rows, and one spending row from the order placed above.
        Screens.until("both tabs") { ListingTaps.shows(tabs[0], 2, R.id.tvTitleName) && ListingTaps.shows(tabs[1], 1, R.id.tvTitleName) }
        Screens.idle()
        Screens.snapshot(history, "points-history")
        assertEquals("历史积分", rowText(tabs[0], R.id.tvTitleName))
        assertEquals("积分兑换", rowText(tabs[1], R.id.tvTitleName))
        history.findViewById<TitleView>(R.id.titleView).btnRightText.performClick()
        // The history screen's right button starts a screen with type 6.
        assertEquals(6, shadowOf(history).nextStartedActivity.getIntExtra("type", 0))
    }

    @Test
    fun tooFewPointsAreRefusedOnTheScreenAndByTheServer() {
        // This user has only 100 points, below the cup's 300, as the final balance check confirms.
        val user = Screens.logIn("13900005555")
        val detail = Robolectric.buildActivity(IntegralShopDetailActivity::class.java,
            Intent().putExtra("id", "8501")).setup().get()
        Screens.until("the detail") { detail.findViewById<TextView>(R.id.tvIntegral).text.isNotEmpty() }
        detail.findViewById<View>(R.id.tvBuy).performClick()
        Screens.idle()
        val popup = ListingTaps.field<PopupIntegralSpec>(detail, "popupSpec")
        // Opened from buy, the popup hides add-to-cart.
        assertEquals(View.GONE, popup.findViewById<View>(R.id.tvAddCar).visibility)
        // The first tag of the first spec group is chosen, so buy can go ahead.
        popup.findViewById<RecyclerView>(R.id.rvSpec).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<TagFlowLayout>(R.id.tagFlowLayout).getChildAt(0).performClick()
        popup.findViewById<View>(R.id.tvBuy).performClick()
        val order = Robolectric.buildActivity(IntegralOrderCreateActivity::class.java,
            shadowOf(detail).nextStartedActivity).setup().get()
        order.findViewById<View>(R.id.tvSubmit).performClick()
        // Without an address, submit stops before any balance check.
        assertEquals("请先添加地址", Screens.toast())
        order.findViewById<View>(R.id.tvAddAddress).performClick()
        // An AddressBean is handed back directly as the address screen's result, so the form is
        // never filled in.
        shadowOf(order).receiveResult(shadowOf(order).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("data", AddressBean().apply { linkMan = "王五"; linkPnone = "13900005555"; address = "2栋" }))
        order.findViewById<View>(R.id.tvSubmit).performClick()
        // The screen compares the logged-in user's balance with the price and refuses on its own.
        assertEquals("积分余额不足", Screens.toast())
        // With no cached user, the screen has no balance to compare, so the submit goes on to the
        // confirm dialog and the request reaches the server.
        MyApp.userBean = null
        order.findViewById<View>(R.id.tvSubmit).performClick()
        ListingTaps.answer(R.id.tvComplete)
        // The server's refusal uses the same text; requiring at least three toasts (address,
        // refusal on the screen, server refusal) separates it from the earlier one.
        Screens.until("the refusal") { Screens.toast() == "积分余额不足" && ShadowToast.shownToastCount() >= 3 }
        // Still 100, so nothing was taken.
        assertEquals(100, server.user(user.phone).get("integral").asInt)
    }

    @Test
    fun cartQuantityAndDeleteReachTheServer() {
        val car = twoLineCart()
        val list = car.findViewById<RecyclerView>(R.id.rvList)
        // Plus on the cup line raises its quantity from 1 to 2 on the server.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<NumberView>(R.id.numberView).btnPlus.performClick()
        Screens.until("the new quantity") { cartLines()[0].num == 2 }
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.tvDel).performClick()
        // Cancelling the delete dialog keeps both lines.
        ListingTaps.answer(R.id.tvCancel)
        assertEquals(2, cartLines().size)
        // The title's right button switches the cart to edit mode, where submit deletes the
        // selected lines.
        car.findViewById<TitleView>(R.id.titleView).btnRightText.performClick()
        car.findViewById<View>(R.id.tvSubmit).performClick()
        assertEquals("至少选中一项", Screens.toast())
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.rlCheck).performClick()
        // In edit mode the submit label counts the selected lines.
        assertEquals("删除(1)", car.findViewById<TextView>(R.id.tvSubmit).text.toString())
        car.findViewById<View>(R.id.tvSubmit).performClick()
        ListingTaps.answer(R.id.tvComplete)
        Screens.until("the delete") { cartLines().size == 1 }
        // The bag line is deleted and the cup line (8601) stays.
        assertEquals("8601", cartLines()[0].productId)
    }

    @Test
    fun outOfStockAndEmptyAddressFieldsAreRefused() {
        Screens.logIn()
        // Goods 8503 has no stock on the seeded server.
        val detail = Robolectric.buildActivity(IntegralShopDetailActivity::class.java,
            Intent().putExtra("id", "8503")).setup().get()
        Screens.until("the detail") { detail.findViewById<TextView>(R.id.tvIntegral).text.isNotEmpty() }
        detail.findViewById<View>(R.id.tvAddCar).performClick()
        Screens.idle()
        // The popup refuses the add of an out-of-stock goods with its stock toast.
        ListingTaps.field<PopupIntegralSpec>(detail, "popupSpec").findViewById<View>(R.id.tvAddCar).performClick()
        assertEquals("商品库存不足", Screens.toast())
        // Opened with no extras, the form starts empty.
        val form = Robolectric.buildActivity(AddressReceiptActivity::class.java).setup().get()
        form.findViewById<View>(R.id.tvComplete).performClick()
        assertEquals("请输入联系人", Screens.toast())
        form.findViewById<TextView>(R.id.editName).text = "李四"
        form.findViewById<View>(R.id.tvComplete).performClick()
        assertEquals("请输入联系方式", Screens.toast())
        // A refused form stays open.
        assertTrue(!form.isFinishing)
    }

    /**
     * Text of view id in row 0 of the list.
     */
    private fun rowText(list: RecyclerView, id: Int) =
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(id).text.toString()

    /** The points cart as the store's cart button opens it, holding a cup (300) and two bags (80 each). */
    private fun twoLineCart(): IntegralCarActivity {
        Screens.logIn()
        addToCart("8501", "8601", 1)
        addToCart("8502", "8603", 2)
        val car = Robolectric.buildActivity(IntegralCarActivity::class.java).setup().get()
        // The cart is ready once its adapter counts both lines.
        Screens.until("the cart") { car.findViewById<RecyclerView>(R.id.rvList).adapter!!.itemCount == 2 }
        Screens.idle()
        return car
    }

    private fun addToCart(goodsId: String, productId: String, num: Int) {
        // The quantity goes as a string; type "2" is the cart kind that cartLines reads back.
        val map = hashMapOf("shopId" to "sys", "goodsId" to goodsId, "productId" to productId, "num" to "$num", "type" to "2")
        assertTrue(Screens.send(IHttpManager.request().addToCar(map)).first!!.isSuccess)
    }

    /**
     * Reads the first page of up to 20 lines of cart type "2" straight from the server, not from
     * the screen.
     */
    private fun cartLines() = Screens.send(IHttpManager.request().integralCarList("2", "1", "20")).first!!.data!!.list!!
}
