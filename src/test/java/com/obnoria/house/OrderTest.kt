/*
 * Robolectric tests of ordering, run against the StandIn server, with PayUtils.aliPayStatus
 * replaced by ShadowPayUtils so that Alipay's answer follows a static flag. Before each test the
 * server is reset, the flag is cleared, the default user logs in and village 101 is chosen. After
 * each test PayScreens.closeAll runs. Orders are made either through the API or by opening
 * OrderCreateActivity with the extras that the buy-now and cart paths pass. The tests then drive
 * screens through PayScreens helpers and check the outcome through the API, toasts and Intents the
 * screens start. Photo steps need initOss first, and pickPhoto delivers a picture through the
 * picker's static listener.
 */
package com.obnoria.house

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import android.graphics.Bitmap
import android.widget.EditText
import android.widget.RatingBar
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.obnoria.house.activity.address.AddressListActivity
import com.obnoria.house.activity.commodity.EvaluateCommodityListActivity
import com.obnoria.house.activity.order.EvaluateActivity
import com.obnoria.house.activity.order.OrderCreateActivity
import com.obnoria.house.activity.order.OrderDetailActivity
import com.obnoria.house.activity.order.OrderListActivity
import com.obnoria.house.activity.order.OrderServerActivity
import com.obnoria.house.activity.order.RefundOrderActivity
import com.obnoria.house.fragment.personal.OrderListFragment
import com.obnoria.house.fragment.personal.OrderServerFragment
import com.obnoria.house.fragment.personal.RefundOrderFragment
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.utils.FileUtils
import com.obnoria.module.utils.OssUtils
import java.io.File
import java.io.FileOutputStream
import com.obnoria.house.bean.SellerBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.utils.PayUtils
import com.obnoria.standin.HouseServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import com.obnoria.house.PayScreens.choosePay
import com.obnoria.house.PayScreens.dialogTap
import com.obnoria.house.PayScreens.dialogTapText
import com.obnoria.house.PayScreens.next
import com.obnoria.house.PayScreens.open
import com.obnoria.house.PayScreens.row
import com.obnoria.house.PayScreens.shown
import com.obnoria.house.PayScreens.text
import com.obnoria.house.Screens.toast

/** Billing among the tests only: Alipay answers what [paid] says, "9000" (paid) or "6001" (left unpaid). */
@Implements(PayUtils::class)
class ShadowPayUtils {
    /**
     * The flag is static and outlives a test, which is why logIn() sets it back to false before
     * every test.
     */
    companion object { var paid = false }

    /**
     * Robolectric substitutes this only while its signature matches the real method. Both
     * parameters are ignored.
     */
    @Implementation
    fun aliPayStatus(activity: Activity, orderInfo: String): String = if (paid) "9000" else "6001"
}

/** Orders: placing one from "buy now" or the cart, lists, detail, pay, cancel, refund, evaluate. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPayUtils::class])
class OrderTest {

    companion object {
        lateinit var server: HouseServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandIn.start()
        }
    }

    private val api get() = IHttpManager.request()

    @After
    fun closeScreens() = PayScreens.closeAll()

    /**
     * The server is reset before logging in, so the login runs against fresh seed data. Village
     * 101 is the one the demo user's address belongs to.
     */
    @Before
    fun logIn() {
        server.reset()
        ShadowPayUtils.paid = false
        Screens.logIn()
        MyApp.areaId = "101"
    }

    /** What PopupSpec's "buy now" hands on: one seller with the chosen product of goods [goodsId]. */
    private fun buyNow(goodsId: String, product: Int, num: Int): Intent {
        // Details are fetched from the server so that the seller is built from the same fields the
        // product screen would read.
        val goods = Screens.send(api.getCommodityDetail(goodsId, null, null)).first!!.data!!
        val seller = SellerBean()
        seller.id = goods.shopId
        seller.name = goods.shopName
        seller.commodityId = goods.id
        seller.moneyFull = goods.moneyFull
        seller.saleType = goods.saleType
        seller.type = goods.type?.toInt()
        seller.moneyDistribution = goods.moneyDistribution
        // [product] indexes productList directly, so an index out of range throws. The chosen
        // product is changed in place to carry the quantity, name and image.
        val spec = goods.productList!![product]
        spec.buyNum = num
        spec.name = goods.name
        spec.imgs = spec.img
        seller.selectList = arrayListOf(spec)
        // Extra type -1 marks buy-now, while the cart path below passes 0. "datas" must be a
        // Serializable ArrayList of sellers.
        return Intent(RuntimeEnvironment.getApplication(), OrderCreateActivity::class.java)
            .putExtras(Bundle().apply { putInt("type", -1); putSerializable("datas", arrayListOf(seller)) })
    }

    /** The user's orders of [type] as the server lists them, newest first. */
    private fun orders(type: String = "shop") =
        Screens.send(api.getOrderList(hashMapOf("type" to type, "pageNum" to "1", "pageSize" to "50"))).first!!.data!!.list!!

    /** An unpaid order of one pack of tissues, made as "buy now" makes it. */
    private fun unpaidOrder() {
        val address = Screens.send(api.getAddressList("1", "20")).first!!.data!!.list!![0].id!!
        // The order is created with payType "wechat". A later switch to "alipay" therefore shows
        // that the screen's pay request reached the server.
        Screens.send(api.createOrder1(address, "7002", "8005", "8110", "shop", "1", "wechat"))
    }

    private fun detail(orderId: String) = open(OrderDetailActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity::class.java).putExtra("orderId", orderId))

    @Test
    fun buyNowPlacesAnOrderThatStaysUnpaid() {
        // The order count is taken before anything happens, so that the wait below notices exactly
        // one new order.
        val before = orders().size
        val a = open(OrderCreateActivity::class.java, buyNow("8001", 0, 1))
        // The address loads asynchronously, and submitting before it arrives would hit the
        // no-address check.
        Screens.until("the address") { text(a, R.id.tvNickname) == "张三" }
        // saleType 0 prices by priceOriginal: 29.90, under the seller's 59 threshold, so the 5 fee is added.
        assertEquals("¥34.90", text(a, R.id.tvTotalPriceAll))
        assertEquals("共1件 合计：", text(a, R.id.tvTotalNum))
        Screens.snapshot(a, "order-create")
        a.findViewById<View>(R.id.tvSubmit).performClick()
        // Option 0 is Alipay, as the payType asserted below shows.
        choosePay(a, 0)
        Screens.until("the order") { orders().size == before + 1 }
        // The idle gives the shadowed Alipay answer, "6001", time to come back before the state is
        // read.
        Screens.idle(1000)
        val made = orders()[0]
        // Left unpaid, the order keeps state 1.
        assertEquals(1, made.state)
        assertEquals("alipay", made.payType)
        assertEquals("8001", made.indentSonList!![0].goodsId)
        // An unpaid answer leaves the order screen open, unlike the paid case, which finishes it.
        assertFalse(a.isFinishing)
    }

    @Test
    fun cartCheckoutOrdersTheTickedLinesAndEmptiesTheCart() {
        Screens.send(api.addToCar(hashMapOf("productId" to "8106", "type" to "0", "num" to "2")))
        // CarCommodityFragment's checkout: each seller with its ticked lines, buyNum = num.
        val sellers = Screens.send(api.carList("101", "0", "1", "20")).first!!.data!!.list!!
        // onEach returns the same list, so each seller's selected lines are all of its cart lines,
        // with buyNum set to num.
        for (s in sellers) s.selectList = s.sonEntityList!!.onEach { it.buyNum = it.num }
        val intent = Intent(RuntimeEnvironment.getApplication(), OrderCreateActivity::class.java)
            .putExtras(Bundle().apply { putInt("type", 0); putSerializable("datas", ArrayList(sellers)) })
        val a = open(OrderCreateActivity::class.java, intent)
        // 2 x 29.90 (saleType 1: price) under 99, plus the 8 fee.
        assertEquals("¥67.80", text(a, R.id.tvTotalPriceAll))
        Screens.until("the address") { text(a, R.id.tvNickname) == "张三" }
        a.findViewById<View>(R.id.tvSubmit).performClick()
        // Option 1 is WeChat Pay, as the payType asserted below shows.
        choosePay(a, 1)
        // The wait is on the newest order having goods 8004 and state 1, not on a count, because
        // the cart order's line names the goods and not product 8106.
        Screens.until("the order") { orders()[0].indentSonList!![0].goodsId == "8004" && orders()[0].state == 1 }
        assertEquals("wechat", orders()[0].payType)
        // Ordering removes the ticked lines, so the cart count drops to "0".
        assertEquals("0", Screens.send(api.getCarNum("0")).first!!.data)
    }

    @Test
    fun paidAlipayClosesTheOrderScreen() {
        // The flag is set before the screen opens, so the payment answers paid.
        ShadowPayUtils.paid = true
        val a = open(OrderCreateActivity::class.java, buyNow("8001", 0, 2))
        Screens.until("the address") { text(a, R.id.tvNickname) == "张三" }
        // 2 x 29.90 reaches the seller's 59: no delivery fee.
        assertEquals("¥59.80", text(a, R.id.tvTotalPriceAll))
        assertEquals("配送费已免减", row(a.findViewById(R.id.rvList), 0).findViewById<TextView>(R.id.tvMoneyDistribution).text.toString())
        a.findViewById<View>(R.id.tvSubmit).performClick()
        choosePay(a, 0)
        // A paid answer finishes the order screen.
        Screens.until("the paid answer") { a.isFinishing }
        assertEquals("支付成功", toast())
    }

    @Test
    fun theOrderNeedsAnAddressInTheServedVillage() {
        // A new user has no address: submit asks for one and no sheet opens.
        Screens.logIn("13900002222")
        MyApp.areaId = "101"
        // a is reopened below for the second user and village. A fresh screen is needed because
        // the address loads when the screen is created.
        var a = open(OrderCreateActivity::class.java, buyNow("8001", 0, 1))
        Screens.idle()
        a.findViewById<View>(R.id.tvSubmit).performClick()
        // This toast comes from the no-address check, which runs before the payment sheet.
        assertEquals("请添加收货地址", toast())
        // The demo user's address is in village 101; with 102 chosen it is refused.
        Screens.logIn()
        MyApp.areaId = "102"
        a = open(OrderCreateActivity::class.java, buyNow("8001", 0, 1))
        Screens.until("the address") { text(a, R.id.tvNickname) == "张三" }
        a.findViewById<View>(R.id.tvSubmit).performClick()
        assertEquals("当前收货地址不在服务范围内，请重新选择收货地址", toast())
        // Picking it from the address list (type 1) is refused the same way.
        a.findViewById<View>(R.id.rlAddress).performClick()
        // Extra type 1 opens the address list in choosing mode, in which tapping a row sets a
        // result.
        val list = next(a, AddressListActivity::class.java)
        assertEquals(1, list.intent.getIntExtra("type", 0))
        Screens.until("the addresses") { shown(list.findViewById(R.id.rvAddress), 1) }
        row(list.findViewById(R.id.rvAddress), 0).findViewById<View>(R.id.rlContent).performClick()
        val result = shadowOf(list)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The toasts are cleared so that the next check reads the toast raised by the returned
        // address, not the identical one raised by submit.
        ShadowToast.reset()
        // receiveResult needs the request Intent. If no for-result start was recorded, the list's
        // own Intent stands in.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult?.intent ?: list.intent, result.resultCode, result.resultIntent)
        assertEquals("当前收货地址不在服务范围内，请重新选择收货地址", toast())
    }

    @Test
    fun ordersListedByStateOpenTheirDetailWhichCancelsAnUnpaidOne() {
        // The unpaid order is made first, so it is the newest and appears as row 0 of the list.
        unpaidOrder()
        val list = open(OrderListActivity::class.java)
        // The pager holds several OrderListFragment pages, and the one built with param1 0 is the
        // "all" page.
        val all = list.supportFragmentManager.fragments.first { it is OrderListFragment && it.arguments!!.getInt("param1") == 0 }
        val rv = all.view!!.findViewById<RecyclerView>(R.id.rvOrder)
        Screens.until("the goods orders") { shown(rv, 3) }
        Screens.snapshot(list, "order-list")
        val first = row(rv, 0)
        assertEquals("待付款", first.findViewById<TextView>(R.id.tvStatus).text.toString())
        assertEquals("待评价", row(rv, 2).findViewById<TextView>(R.id.tvStatus).text.toString())
        first.findViewById<View>(R.id.linContent).performClick()
        // The list starts the detail for result, so the Intent is read from the for-result queue.
        val intent = shadowOf(list).nextStartedActivityForResult.intent
        val a = open(OrderDetailActivity::class.java, intent)
        Screens.until("the detail") { text(a, R.id.tvStatus) == "待付款" }
        assertEquals("去支付", text(a, R.id.tvBuy))
        assertEquals("张三", text(a, R.id.tvNickname))
        Screens.snapshot(a, "order-detail")
        a.findViewById<View>(R.id.tvCancel).performClick()
        // Cancelling asks for confirmation, and tvComplete is the confirming button.
        dialogTap(R.id.tvComplete)
        Screens.until("the cancel") { text(a, R.id.tvStatus) == "已取消" }
        // Cancelling sets the order to state 9 on the server, and the bottom bar with its buttons
        // is hidden.
        assertEquals(9, orders()[0].state)
        assertEquals(View.GONE, a.findViewById<View>(R.id.linBottom).visibility)
    }

    @Test
    fun serviceOrdersListTheirOwnStates() {
        val a = open(OrderServerActivity::class.java)
        val all = a.supportFragmentManager.fragments.first { it is OrderServerFragment && it.arguments!!.getInt("param1") == 0 }
        val rv = all.view!!.findViewById<RecyclerView>(R.id.rvOrder)
        Screens.until("the service order") { shown(rv, 1) }
        // Each order row holds its own nested list of lines, so the name is read from that inner
        // list.
        assertEquals("日常保洁", row(row(rv, 0).findViewById(R.id.rvOrderData), 0).findViewById<TextView>(R.id.tvCommodityName).text.toString())
    }

    @Test
    fun payingAnUnpaidOrderFromItsDetail() {
        unpaidOrder()
        val id = orders()[0].id!!
        // Alipay answers unpaid: the order stays unpaid, now to be paid by Alipay.
        var a = detail(id)
        Screens.until("the detail") { text(a, R.id.tvBuy) == "去支付" }
        a.findViewById<View>(R.id.tvBuy).performClick()
        choosePay(a, 0)
        Screens.until("the pay request") { orders()[0].payType == "alipay" }
        // The idle lets the unpaid answer arrive before the state and the label are checked.
        Screens.idle(1000)
        assertEquals(1, orders()[0].state)
        assertEquals("待付款", text(a, R.id.tvStatus))
        // Paid: the screen says so and reloads.
        ShadowPayUtils.paid = true
        ShadowToast.reset()
        a = detail(id)
        Screens.until("the detail") { text(a, R.id.tvBuy) == "去支付" }
        a.findViewById<View>(R.id.tvBuy).performClick()
        choosePay(a, 0)
        Screens.until("the paid answer") { toast() == "支付成功" }
        // A cancelled order can no longer be paid: the server's refusal is shown.
        server.setOrderState(id, 9)
        a.findViewById<View>(R.id.tvBuy).performClick()
        choosePay(a, 1)
        Screens.until("the refusal") { toast() == "订单不是待付款状态" }
    }

    @Test
    fun refundWithReasonAndPhotoShowsInTheRefundList() {
        // The refund photo is uploaded through OssUtils, which needs initOss first.
        initOss()
        val order = orders().first { it.state == 4 }
        val a = detail(order.id!!)
        val rv = a.findViewById<RecyclerView>(R.id.rvSeller)
        Screens.until("the lines") { shown(rv, 1) }
        // The refund button sits in the first line of the first seller, inside two nested lists.
        val refund = row(row(rv, 0).findViewById(R.id.rvCommodityList), 0).findViewById<TextView>(R.id.tvRefund)
        assertEquals("申请退款", refund.text.toString())
        refund.performClick()
        val r = next(a, RefundOrderActivity::class.java)
        Screens.idle()
        // No reason chosen yet: refused before anything is sent.
        r.findViewById<View>(R.id.tvSubmit).performClick()
        assertEquals("请选择退款原因", toast())
        r.findViewById<View>(R.id.tvReason).performClick()
        // Confirming the picker without changing it picks its first reason.
        dialogTapText("确定")
        assertEquals("收到商品破损", text(r, R.id.tvReason))
        r.findViewById<View>(R.id.tvSubmit).performClick()
        assertEquals("请输入退款原因", toast())
        r.findViewById<EditText>(R.id.editReason).setText("苹果压坏了")
        pickPhoto(r, r.findViewById(R.id.rvPics))
        Screens.snapshot(r, "refund")
        r.findViewById<View>(R.id.tvSubmit).performClick()
        Screens.until("the refund") { r.isFinishing }
        assertEquals("提交成功", toast())
        val line = Screens.send(api.getOrderDetail(order.id!!)).first!!.data!!.indentSonList!![0]
        // A new refund waits with auditState 0 until the server audits it.
        assertEquals(0, line.auditState)
        val saved = Screens.send(api.refundDetail(line.refundId!!)).first!!.data!!
        assertEquals("收到商品破损", saved.type)
        assertTrue(server.`object`("example-bucket", "Hgwy_Web/" + saved.imgs) != null)
        // The refund tab lists it; once passed, its screen shows the outcome.
        server.auditRefund(line.refundId, true, null)
        val list = open(OrderListActivity::class.java)
        // Page 5 of the pager is the refund tab. Selecting it lets its RefundOrderFragment be
        // created and load its rows.
        list.findViewById<ViewPager>(R.id.vPager).currentItem = 5
        Screens.idle()
        val tab = list.supportFragmentManager.fragments.first { it is RefundOrderFragment }
        val rows = tab.view!!.findViewById<RecyclerView>(R.id.rvOrder)
        Screens.until("the refund row") { shown(rows, 1) }
        assertEquals("退款成功", row(rows, 0).findViewById<TextView>(R.id.tvStatus).text.toString())
        // The line is fetched again so that it carries the refund. Opened with it, the screen
        // shows the outcome and hides submit.
        val shown = open(RefundOrderActivity::class.java, Intent(RuntimeEnvironment.getApplication(), RefundOrderActivity::class.java)
            .putExtra("commodity", Screens.send(api.getOrderDetail(order.id!!)).first!!.data!!.indentSonList!![0]))
        Screens.until("the outcome") { text(shown, R.id.tvOrderStatus) == "退款成功" }
        assertEquals(View.GONE, shown.findViewById<View>(R.id.tvSubmit).visibility)
    }

    @Test
    fun evaluatingAnOrderShowsTheReviewOnTheGoods() {
        val order = orders().first { it.state == 4 }
        val a = detail(order.id!!)
        Screens.until("the detail") { text(a, R.id.tvBuy) == "去评价" }
        a.findViewById<View>(R.id.tvBuy).performClick()
        val e = next(a, EvaluateActivity::class.java)
        val rv = e.findViewById<RecyclerView>(R.id.rvList)
        val line = row(rv, 0)
        line.findViewById<EditText>(R.id.editContent).setText("很甜，下次还买")
        // The rating is set on the first line only, since this order has one line.
        line.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        Screens.snapshot(e, "evaluate")
        e.findViewById<View>(R.id.tvSubmit).performClick()
        Screens.until("the review") { e.isFinishing }
        // The goods detail's review list shows it, 4 stars (grade 8).
        val reviews = open(EvaluateCommodityListActivity::class.java, Intent(RuntimeEnvironment.getApplication(), EvaluateCommodityListActivity::class.java)
            .putExtra("detailId", "8001").putExtra("type", "0"))
        val rv2 = reviews.findViewById<RecyclerView>(R.id.rvEvaluate)
        Screens.until("the review") { shown(rv2, 1) }
        assertEquals("很甜，下次还买", row(rv2, 0).findViewById<TextView>(R.id.tvContent).text.toString())
        assertEquals(4f, row(rv2, 0).findViewById<RatingBar>(R.id.ratingBar).rating)
        // After evaluation the order moves to state 8.
        assertEquals(8, orders().first { it.id == order.id }.state)
    }

    @Test
    fun anEvaluationWhosePhotoWasRemovedIsStillSent() {
        initOss()
        val order = orders().first { it.state == 4 }
        val e = open(EvaluateActivity::class.java, Intent(RuntimeEnvironment.getApplication(), EvaluateActivity::class.java)
            .putExtra("order", order))
        val pics = row(e.findViewById(R.id.rvList), 0).findViewById<RecyclerView>(R.id.rvPics)
        pickPhoto(e, pics)
        // After the picked photo is removed by its close button, submit must still send the review
        // and finish the screen.
        row(pics, 0).findViewById<View>(R.id.imgClose).performClick()
        e.findViewById<View>(R.id.tvSubmit).performClick()
        Screens.until("the review") { e.isFinishing }
    }

    /** Sets up the OSS client as MainActivity does, with the server's STS credentials. */
    private fun initOss() {
        val sts = Screens.send(api.getOssInfo()).first!!.data!!
        OssUtils.get().initAliOss(sts.accessKeyId, sts.accessKeySecret, sts.securityToken, "example-bucket", server.ossEndpoint())
        // The short idle gives the OSS client time to finish setting up before any upload.
        Screens.idle(300)
    }

    /** Taps the add tile of [pics] on [a] and answers the picker with one compressed picture. */
    private fun pickPhoto(a: Activity, pics: RecyclerView) {
        // Granting the activity's camera permissions lets the tap open the picker instead of
        // asking for permission. The cast throws for an activity that is not a BaseActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*(a as BaseActivity).cameraPermiss)
        // The add tile is always the adapter's last item, after any pictures already chosen.
        row(pics, pics.adapter!!.itemCount - 1).findViewById<View>(R.id.linImg).performClick()
        val file = File(FileUtils.getImageDir(), "pick.png")
        file.parentFile!!.mkdirs()
        // A real 4×4 PNG is written so that the upload has an actual file to send.
        FileOutputStream(file).use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // compressPath and isCompressed are set to the same file, so code that prefers the
        // compressed copy still finds it.
        val media = LocalMedia().apply { path = file.path; compressPath = file.path; isCompressed = true }
        // The tap above must come first, because it is what leaves PictureSelectionConfig.listener
        // set. The result is then delivered as the picker would deliver it.
        PictureSelectionConfig.listener.onResult(mutableListOf(media))
        Screens.idle()
    }
}
