/*
 * Robolectric tests of the message hub and its message lists, run against the StandIn server,
 * which is started once for the class and reset before each test. Each test logs in through
 * Screens and seeds data through the API or server helpers before it opens a screen, because the
 * screen loads its rows when it is created. It then waits with Screens.until for the adapter to
 * reach an expected count. Taps are checked by reading the Intent the shadow activity recorded,
 * and that screen is opened only when its own content matters.
 */
package com.obnoria.house

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obnoria.house.activity.MessageActivity
import com.obnoria.house.activity.WebActivity
import com.obnoria.house.activity.commodity.CommodityReplaceDetailActivity
import com.obnoria.house.activity.msg.FeedbackMsgActivity
import com.obnoria.house.activity.msg.NoticeDetailActivity
import com.obnoria.house.activity.msg.OrderMessageActivity
import com.obnoria.house.activity.msg.PlatformNoticeActivity
import com.obnoria.house.activity.msg.SysMessageActivity
import com.obnoria.house.activity.msg.VerifyMessageActivity
import com.obnoria.house.activity.msg.VillageNewsActivity
import com.obnoria.house.activity.order.OrderDetailActivity
import com.obnoria.house.activity.publish.PublishIdleActivity
import com.obnoria.house.bean.MsgBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.BaseApp
import com.obnoria.module.enumer.Constance
import com.obnoria.module.http.ShareUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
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

/** Messages: the hub and its unread counts, each message list and where a row leads. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessagesTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            StandIn.start()
        }
    }

    /**
     * The getter reads StandIn.server on every access, so each use sees the server that StandIn
     * holds at that moment.
     */
    private val server get() = StandIn.server
    private val api get() = IHttpManager.request()

    /**
     * Runs before every test so that refunds, audits and extra messages added by one test never
     * change the row counts another test expects.
     */
    @Before
    fun freshServer() {
        server.reset()
    }

    /**
     * setup() takes the activity through create, start and resume. The controller is returned, not
     * the activity, so a test can later drive pause and resume, as the hub test does.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)) =
        Robolectric.buildActivity(cls, intent).setup()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Waits for the adapter count first and then idles for 100 ms so that layout has bound the
     * view holders. row() relies on this, because it uses !! on findViewHolderForAdapterPosition,
     * which gives null for a row that has not been laid out.
     */
    private fun rows(a: Activity, id: Int, count: Int): RecyclerView {
        val list = a.findViewById<RecyclerView>(id)
        Screens.until("$count rows") { list.adapter!!.itemCount == count }
        Screens.idle(100)
        return list
    }

    private fun row(list: RecyclerView, i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView

    /** Taps [view] in [from] and returns the Intent of the screen it starts. */
    private fun tap(from: Activity, view: View): Intent {
        // nextStartedActivity removes the next recorded Intent from the shadow's queue, so taps
        // made in sequence give back their Intents in tap order.
        view.performClick()
        return shadowOf(from).nextStartedActivity
    }

    @Test
    fun hubCountsUnreadAndOpensEachList() {
        // This account's data gives one unread system message, two unread notices and no order or
        // audit messages.
        Screens.logIn("13900000801")
        val hubStep = open(MessageActivity::class.java)
        val hub = hubStep.get()
        // The counts arrive asynchronously, so the test waits for a badge to become visible before
        // it reads any of them.
        Screens.until("the badges") { hub.findViewById<View>(R.id.tvSysNum).visibility == View.VISIBLE }
        assertEquals("1", text(hub, R.id.tvSysNum))
        assertEquals("2", text(hub, R.id.tvNoticeNum))
        // A zero count hides its badge instead of showing "0".
        assertEquals(View.GONE, hub.findViewById<View>(R.id.tvOrderNum).visibility)
        assertEquals(View.GONE, hub.findViewById<View>(R.id.tvVerifyNum).visibility)
        Screens.snapshot(hub, "messages-hub")
        val entries = listOf(R.id.rlOrderMsg to OrderMessageActivity::class.java, R.id.rlSysMsg to SysMessageActivity::class.java,
            R.id.rlVerifyMsg to VerifyMessageActivity::class.java, R.id.rlFeedbackMsg to FeedbackMsgActivity::class.java,
            R.id.rlNoticeMsg to PlatformNoticeActivity::class.java, R.id.rlVillageNews to VillageNewsActivity::class.java)
        // map keeps the order of entries, so opened[1] is the Intent for the system list, which is
        // used below.
        val opened = entries.map { tap(hub, hub.findViewById(it.first)) }
        assertEquals(entries.map { it.second.name }, opened.map { it.component!!.className })

        // The system list is opened with the Intent the hub produced, so it gets exactly the
        // extras the hub passes.
        val sys = open(SysMessageActivity::class.java, opened[1]).get()
        val list = rows(sys, R.id.rvSysMsg, 1)
        assertEquals("欢迎加入社区生活平台，完成实名认证后即可发布闲置和房源。", row(list, 0).findViewById<TextView>(R.id.tvContent).text.toString())
        Screens.snapshot(sys, "messages-system")
        // Pausing and resuming the hub makes it count again. Once the system list has shown its
        // single message, that message should no longer count.
        hubStep.pause().resume()
        Screens.until("the read message to stop counting") { hub.findViewById<View>(R.id.tvSysNum).visibility == View.GONE }
    }

    @Test
    fun hubWithoutLoginShowsNoBadge() {
        // An empty token makes the app treat the user as logged out.
        ShareUtils.saveContent(BaseApp.instance, Constance.TOKEN.v2, "")
        val hub = open(MessageActivity::class.java).get()
        Screens.idle()
        for (id in listOf(R.id.tvOrderNum, R.id.tvSysNum, R.id.tvVerifyNum, R.id.tvNoticeNum))
            assertEquals(View.GONE, hub.findViewById<View>(id).visibility)
        // The server log shows that no count request was sent at all. The hidden badges therefore
        // come from skipping the request, not from a zero answer.
        assertFalse(server.log().any { it.contains("findMessageListCount") })
    }

    @Test
    fun orderMessagesOpenTheOrderOrTheRefundedLine() {
        Screens.logIn()
        // Only the first order in state 4 is used; its first line becomes the target of the
        // refund.
        val order = Screens.send(api.getOrderList(hashMapOf("type" to "shop", "states" to "4", "pageNum" to "1", "pageSize" to "20")))
            .first!!.data!!.list!![0]
        val line = order.indentSonList!![0].id!!
        val refund = hashMapOf("indentId" to order.id!!, "indentIdSon" to line, "type" to "1", "description" to "包装破损")
        // The refund adds a message to the order list, and that message becomes row 0 below.
        assertEquals("提交成功", Screens.send(api.applyRefund(refund)).first!!.data)

        val screen = open(OrderMessageActivity::class.java).get()
        // Four rows are expected, with the refund message first.
        val list = rows(screen, R.id.rvOrderMsg, 4)
        val labels = (0 until 4).map { row(list, it).findViewById<TextView>(R.id.tvOrderType).text.toString() }
        assertEquals(listOf("商品订单", "服务订单", "商品订单", "商品订单"), labels)
        Screens.snapshot(screen, "messages-orders")
        val toRefund = tap(screen, row(list, 0).findViewById(R.id.rlContent))
        assertEquals(OrderDetailActivity::class.java.name, toRefund.component!!.className)
        // A refund message opens the order detail at its line, with orderType 1. All three values
        // are put into one list so that they are compared with a single assertion.
        assertEquals(listOf(order.id, line, 1), listOf(toRefund.getStringExtra("orderId"), toRefund.getStringExtra("sonId"), toRefund.getIntExtra("orderType", 0)))
        val toOrder = tap(screen, row(list, 1).findViewById(R.id.rlContent))
        // An ordinary order message carries only the message's objId as orderId and no sonId, so
        // it opens the whole order.
        assertEquals(screen.msgList[1].objId, toOrder.getStringExtra("orderId"))
        assertNull(toOrder.getStringExtra("sonId"))
    }

    @Test
    fun auditMessagesOpenTheItemOrItsPublishScreen() {
        val user = Screens.logIn()
        val deals = Screens.send(api.myIdleList(user.id, "1", "20")).first!!.data!!.list!!.map { it.id!! }
        // The first deal passes and the second is rejected with a reason. The later audit, the
        // rejection, is listed first.
        server.auditDeal(deals[0], true, null)
        server.auditDeal(deals[1], false, "图片不清晰")

        val screen = open(VerifyMessageActivity::class.java).get()
        val list = rows(screen, R.id.rvMsg, 2)
        assertEquals("审核失败", row(list, 0).findViewById<TextView>(R.id.tvOrderType).text.toString())
        assertEquals("审核成功", row(list, 1).findViewById<TextView>(R.id.tvOrderType).text.toString())
        Screens.snapshot(screen, "messages-audit")
        // A rejected deal opens the publish screen with its id under "content", so it can be
        // edited. A passed deal opens the item detail with its id under "id".
        val rejected = tap(screen, row(list, 0).findViewById(R.id.rlContent))
        assertEquals(PublishIdleActivity::class.java.name, rejected.component!!.className)
        assertEquals(deals[1], rejected.getStringExtra("content"))
        val passed = tap(screen, row(list, 1).findViewById(R.id.rlContent))
        assertEquals(CommodityReplaceDetailActivity::class.java.name, passed.component!!.className)
        assertEquals(deals[0], passed.getStringExtra("id"))
    }

    @Test
    fun noticesOpenTheirDetailAndVillageNewsItsPage() {
        val user = Screens.logIn()
        val notices = open(PlatformNoticeActivity::class.java).get()
        val list = rows(notices, R.id.rvNotices, 2)
        assertEquals("国庆假期配送安排", row(list, 0).findViewById<TextView>(R.id.tvTitle).text.toString())
        val toDetail = tap(notices, row(list, 0).findViewById(R.id.linContent))
        // The row hands on the whole MsgBean, serialized under "data", and the detail screen shows
        // its fields from that bean.
        assertEquals("国庆假期配送安排", (toDetail.extras!!.getSerializable("data") as MsgBean).title)
        val detail = open(NoticeDetailActivity::class.java, toDetail).get()
        assertEquals("国庆假期配送安排", text(detail, R.id.tvTitleContent))
        assertEquals("2024-09-28", text(detail, R.id.tvTime))
        Screens.snapshot(detail, "messages-notice")

        // The village news screen reads MyApp.areaId, so it is set to the user's village before
        // the screen is opened.
        MyApp.areaId = user.areaId
        val news = open(VillageNewsActivity::class.java).get()
        val newsList = rows(news, R.id.rvNews, 2)
        val first = row(newsList, 0)
        assertEquals("本周六上午9点至12点锦城花园停水检修，请提前储水。", first.findViewById<TextView>(R.id.tvContent).text.toString())
        val page = tap(news, first.findViewById(R.id.linContent))
        assertEquals(WebActivity::class.java.name, page.component!!.className)
        // The news page opens WebActivity with type 1 and the item's content as its data.
        assertEquals(1, page.getIntExtra("type", 0))
        assertEquals(news.newsList[0].content, page.getStringExtra("data"))
    }

    @Test
    fun listsLoadTheNextPageWhileMoreRemain() {
        Screens.logIn()
        // The 21 added messages and the one already there make 22 in total, which is more than the
        // first page of 20 holds.
        repeat(21) { server.auditMember("13800000000", true, null) }
        val screen = open(SysMessageActivity::class.java).get()
        val list = rows(screen, R.id.rvSysMsg, 20)
        val refresh = screen.findViewById<SmartRefreshLayout>(R.id.refresh)
        // A full first page leaves load-more enabled.
        assertTrue(refresh.isEnableLoadMore)
        list.scrollToPosition(19)
        Screens.idle(100)
        // The drag starts at 80% of the layout's height and moves 400 px upward, once the last row
        // is in view, so SmartRefreshLayout takes it as a pull-up to load more.
        val (x, y) = refresh.width / 2f to refresh.height * 0.8f
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to y, MotionEvent.ACTION_MOVE to y - 150, MotionEvent.ACTION_MOVE to y - 400, MotionEvent.ACTION_UP to y - 400))
            // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState, in that
            // order.
            refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, at, 0))
        // The second page adds the remaining two rows, which makes 22.
        rows(screen, R.id.rvSysMsg, 22)
        // A short second page turns load-more off.
        assertFalse(refresh.isEnableLoadMore)
    }
}
