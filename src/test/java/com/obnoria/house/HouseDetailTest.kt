/*
 * Robolectric tests for the house detail screens, the map screen and the price timeline. Each
 * screen is opened by an intent that names a house, then waited on with Screens.until until the
 * server's data shows. Tests call Screens.logIn only where a step needs a user, and the @After
 * method writes an empty token so every test starts logged out. Effects are checked on both sides:
 * the views for what the screen shows, and the server, through StandIn.server or IHttpManager
 * requests, for what it stored. Row texts and row taps go through HouseListTest's helpers, which
 * bind every adapter position themselves.
 */
package com.obnoria.house

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.MapView
import com.obnoria.house.HouseListTest.Companion.clickRow
import com.obnoria.house.HouseListTest.Companion.rows
import com.obnoria.house.Screens.toast
import com.obnoria.house.activity.zcwy.HouseLocationActivity
import com.obnoria.house.activity.zcwy.NewHouseDetailActivity
import com.obnoria.house.activity.zcwy.OldHouseDetailActivity
import com.obnoria.house.activity.zcwy.RentingDetailActivity
import com.obnoria.house.activity.zcwy.TimeAxisActivity
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.BaseApp
import com.obnoria.module.enumer.Constance
import com.obnoria.module.http.ShareUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
 * The new, second-hand and rental detail screens as their lists open them ("houseId"), against the
 * stand-in: facts, messages, collecting, the housekeeper call; the map screen their marker opens,
 * with navigation; the timeline the second-hand detail opens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HouseDetailTest {

    /**
     * Runs StandIn.start once, before any test in the class.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            StandIn.start()
        }
    }

    /**
     * Saving an empty token is what logs out; detailRulesLoginGateEmptyMessageAndUnknownHouse
     * relies on this when it expects the login dialog.
     */
    @After
    fun logOut() = ShareUtils.saveContent(BaseApp.instance, Constance.TOKEN.v2, "")

    /**
     * Passes the id under houseId, the extra the list screens use, and idles once so queued
     * main-thread work runs before the caller reads any views.
     */
    private fun <T : Activity> open(c: Class<T>, houseId: String): T {
        val a = Robolectric.buildActivity(c, Intent(RuntimeEnvironment.getApplication(), c).putExtra("houseId", houseId)).setup().get()
        Screens.idle()
        return a
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Null when no dialog has been shown or the latest one has no tvContent, so a comparison with
     * the expected text simply fails.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvContent)?.text?.toString()

    @Test
    fun newHouseDetailShowsFactsAndTakesAMessage() {
        Screens.logIn()
        val a = open(NewHouseDetailActivity::class.java, "3001")
        Screens.until("detail") { text(a, R.id.tvHouseTitle) == "天府云城" }
        assertEquals("高新区 金融城 天府云城", text(a, R.id.tvVillage))
        val facts = rows(a.findViewById(R.id.rvInfoList), R.id.tvInfoContent)
        // containsAll rather than equality lets other fact rows exist; the message prints the
        // actual list on failure.
        assertTrue(facts.toString(), facts.containsAll(listOf("21000.00元/平", "180.00万/套", "住宅", "89-143m²")))
        Screens.snapshot(a, "new-house-detail")
        // The message is typed with spaces around it; once sent, the row must show only the words,
        // the count must read (1) and the box must be cleared.
        a.findViewById<EditText>(R.id.editContent).setText("  采光怎么样？ ")
        a.findViewById<View>(R.id.tvSend).performClick()
        Screens.until("the message") { rows(a.findViewById(R.id.rvEvaluate), R.id.tvCommentContent) == listOf("采光怎么样？") }
        assertEquals("(1)", text(a, R.id.tvCommentNum))
        assertEquals("", text(a, R.id.editContent))
    }

    @Test
    fun secondHandDetailCollectsAndCallsAHousekeeper() {
        Screens.logIn()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        val a = open(OldHouseDetailActivity::class.java, "3101")
        Screens.until("detail") { text(a, R.id.tvHouseTitle) == "锦城花园 南北通透两室" }
        assertTrue(rows(a.findViewById(R.id.rvInfo), R.id.tvInfoContent).contains("128.00万"))
        // collect: the box is ticked, the count goes up, and the server keeps it
        a.findViewById<View>(R.id.flCollect).performClick()
        // The tick arrives after the collect request answers; the box's text is the collect count,
        // 1 after this first collect.
        Screens.until("collected") { a.findViewById<CompoundButton>(R.id.rbCollect).isChecked }
        assertEquals("1", text(a, R.id.rbCollect))
        assertEquals(1, Screens.send(IHttpManager.request().getHouseDetail("3101", null)).first!!.data!!.isCollection)
        // call: the housekeepers of this house, one tap logs the consultation and opens the dialer
        a.findViewById<View>(R.id.imgTel).performClick()
        Screens.idle()
        // The housekeeper list opens in a PopupWindow, reached through the application shadow's
        // latestPopupWindow; each row shows the name and number joined by a colon.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!.contentView
        val list = popup.findViewById<RecyclerView>(R.id.rvPay)
        assertEquals(listOf("王管家：02880000001"), rows(list, R.id.tvName))
        clickRow(list, 0, R.id.linContent)
        // The server's consult log must hold an entry containing both 3101 and 4001 before the
        // dial intent is checked.
        Screens.until("consulting log") { StandIn.server.consults().any { it.contains("3101") && it.contains("4001") } }
        val dial = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:02880000001", dial.dataString)
    }

    @Test
    fun rentalDetailShowsWayRentAndTags() {
        // Opened without logging in: the rental detail and its share board must work without a
        // user.
        val a = open(RentingDetailActivity::class.java, "3202")
        Screens.until("detail") { text(a, R.id.tvHouseTitle) == "桐梓林 合租主卧" }
        assertEquals("¥1500.00", text(a, R.id.tvPrice))
        // The comment count is read only after a longer idle, giving the comment request time to
        // answer with none.
        Screens.idle(1000)
        assertEquals("(0)", text(a, R.id.tvCommentNum))
        val tags = a.findViewById<android.view.ViewGroup>(R.id.tagLayout)
        assertEquals(listOf("合租", "独立卫生间"), (0 until tags.childCount).map { tags.getChildAt(it).findViewById<TextView>(R.id.tvTagName).text.toString() })
        // share opens the share board without a login
        a.findViewById<View>(R.id.btnRightImg).performClick()
        Screens.idle()
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!.isShowing)
    }

    @Test
    fun passedListingOpenedByItsFkIdTakesACollect() {
        Screens.logIn()
        val api = IHttpManager.request()
        // Publishes a listing, finds it by title among the user's listings, then marks it passed
        // on the server with auditHouse.
        Screens.send(api.publishOldHouse(hashMapOf("type" to "1", "title" to "自住两室出售", "address" to "东大街1号")))
        val listing = Screens.send(api.getRentHouseList("1", "1", "20")).first!!.data!!.list!!.first { it.title == "自住两室出售" }
        StandIn.server.auditHouse(listing.id!!, true, null)
        // VerifyMessageActivity opens a passed listing by "fkId"
        val a = Robolectric.buildActivity(OldHouseDetailActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), OldHouseDetailActivity::class.java).putExtra("fkId", listing.id)).setup().get()
        // The title shows only once the detail has loaded from fkId, without any houseId extra.
        Screens.until("detail") { text(a, R.id.tvHouseTitle) == "自住两室出售" }
        a.findViewById<View>(R.id.flCollect).performClick()
        Screens.until("collected") { a.findViewById<CompoundButton>(R.id.rbCollect).isChecked }
        // getHouseDetail is asked by fkId here, with houseId null, the same way the screen was
        // opened.
        assertEquals(1, Screens.send(api.getHouseDetail(null, listing.id)).first!!.data!!.isCollection)
    }

    @Test
    fun detailRulesLoginGateEmptyMessageAndUnknownHouse() {
        // The test starts logged out, so the check row shows the login question in a dialog
        // instead of going on.
        val a = open(NewHouseDetailActivity::class.java, "3002")
        a.findViewById<View>(R.id.rlCheck).performClick()
        assertEquals("您还未登录，是否登录?", dialogText())
        Screens.logIn()
        // A message of only spaces is refused with a toast and nothing is sent.
        a.findViewById<EditText>(R.id.editContent).setText("   ")
        a.findViewById<View>(R.id.tvSend).performClick()
        assertEquals("请输入留言", toast())
        // The server has no house 9999: the screen shows a not-found dialog, and that dialog's
        // confirm button finishes the activity.
        val gone = open(NewHouseDetailActivity::class.java, "9999")
        Screens.until("not found") { dialogText() == "该房源不存在" }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvSure).performClick()
        assertTrue(gone.isFinishing)
    }

    @Test
    fun mapMarkerOpensTheLocationAndNavigationHandsOff() {
        val detail = open(NewHouseDetailActivity::class.java, "3001")
        Screens.until("detail") { text(detail, R.id.tvHouseTitle) == "天府云城" }
        val map = detail.findViewById<MapView>(R.id.mapView)
        // A down and an up 50 ms apart at the map's centre form a tap, which must start
        // HouseLocationActivity.
        val t = SystemClock.uptimeMillis()
        val x = map.width / 2f
        val y = map.height / 2f
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        val intent = shadowOf(detail).nextStartedActivity
        assertEquals(HouseLocationActivity::class.java.name, intent.component!!.className)
        val a = Robolectric.buildActivity(HouseLocationActivity::class.java, intent).setup().get()
        assertEquals("高新区 金融城 天府云城", text(a, R.id.tvVillage))
        // The address is a distance in km with two decimals followed by the street, so only its
        // form is matched, not a fixed distance.
        assertTrue(text(a, R.id.tvAddress), text(a, R.id.tvAddress).matches(Regex("\\d+\\.\\d{2}km 天府大道北段1700号")))
        Screens.snapshot(a, "house-location")
        a.findViewById<View>(R.id.tvNavigation).performClick()
        // With no map app installed, navigation only shows a toast; once a package is registered
        // with the package manager, the same tap starts an intent aimed at that package with an
        // androidamap navi URI.
        assertEquals("请先安装高德地图或百度地图", toast())
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.autonavi.minimap" })
        a.findViewById<View>(R.id.tvNavigation).performClick()
        val navi = shadowOf(a).nextStartedActivity
        assertEquals("com.autonavi.minimap", navi.`package`)
        assertTrue(navi.dataString!!.startsWith("androidamap://navi?"))
    }

    @Test
    fun secondHandTimelineShowsThePriceEvents() {
        val detail = open(OldHouseDetailActivity::class.java, "3101")
        // The timeline is opened with the house under the id extra, not houseId.
        detail.findViewById<View>(R.id.tvTimeAxis).performClick()
        val intent = shadowOf(detail).nextStartedActivity
        assertEquals("3101", intent.getStringExtra("id"))
        val a = Robolectric.buildActivity(TimeAxisActivity::class.java, intent).setup().get()
        // The events must appear in exactly this order: the price change first, then the listing
        // event.
        Screens.until("events") { rows(a.findViewById(R.id.rvTimeAxis), R.id.tvContent) == listOf("调价 128万", "挂牌 135万") }
        Screens.snapshot(a, "time-axis")
        // Back finishes only the timeline; the detail beneath stays open.
        a.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(a.isFinishing)
        assertFalse(detail.isFinishing)
    }
}
