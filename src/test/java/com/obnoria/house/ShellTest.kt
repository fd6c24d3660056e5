/*
 * Tests MainActivity under Robolectric against StandIn.server, which is started once for the
 * class. Each test starts the activity, taps views through Taps and the click helpers, and waits
 * with Screens.until or idle, because server answers arrive off the main thread. Tests share
 * process state: MyApp.userBean, the stored token, the isfirst preference and the server's own
 * settings. Screens.logIn therefore comes before main() when a screen must load as a logged-in
 * user, and after it when a test changes the login mid-run.
 */
package com.obnoria.house

import android.Manifest
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import cn.jpush.android.api.JPushInterface
import com.amap.api.location.AMapLocation
import com.obnoria.house.Taps.alert
import com.obnoria.house.Taps.answer
import com.obnoria.house.Taps.app
import com.obnoria.house.Taps.click
import com.obnoria.house.Taps.next
import com.obnoria.house.Taps.row
import com.obnoria.house.Screens.toast
import com.obnoria.house.activity.LoginActivity
import com.obnoria.house.activity.MessageActivity
import com.obnoria.house.activity.SearchActivity
import com.obnoria.house.activity.SelectVillageActivity
import com.obnoria.house.activity.WebActivity
import com.obnoria.house.activity.address.AddressListActivity
import com.obnoria.house.activity.commodity.CommodityDetailActivity
import com.obnoria.house.activity.msg.VillageNewsActivity
import com.obnoria.house.activity.personal.MyAttestationActivity
import com.obnoria.house.activity.personal.PersonalInfoActivity
import com.obnoria.house.activity.zcwy.PropertyComputeActivity
import com.obnoria.house.popup.PopupPublish
import com.obnoria.module.enumer.Constance
import com.obnoria.module.http.HttpConstants
import com.obnoria.module.http.ShareUtils
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.OssUtils
import com.obnoria.module.utils.SharePreUtils
import com.obnoria.module.utils.FileUtils
import java.io.File
import com.obnoria.house.http.IHttpManager
import java.math.RoundingMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The app shell: MainActivity's start, its four tabs, the publish gate and the lost login. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellTest {

    companion object {
        /**
         * Runs once before any test; anything a test changes on StandIn.server lasts for later
         * tests unless put back, as the version test does in its finally block.
         */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            StandIn.start()
        }
    }

    /** The user let the app locate the phone on an earlier start. */
    @Before
    fun locationAllowed() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Ends each test through Taps.closeAll, however the test left its activities.
     */
    @After
    fun close() = Taps.closeAll()

    private fun main() = Taps.start(MainActivity::class.java)

    /**
     * Tabs are looked up by fragment tag; tag1 to tag4 follow rb1 to rb4 in these tests, and null
     * means the tab was never added, as for the cart before a login.
     */
    private fun tab(main: MainActivity, tag: String): Fragment? = main.supportFragmentManager.findFragmentByTag(tag)

    /**
     * False both for a hidden tab and for one that does not exist yet.
     */
    private fun visible(main: MainActivity, tag: String) = tab(main, tag)?.isVisible == true

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** What AMap reports: a fix at the given place, or only an error code. */
    private fun located(main: MainActivity, lat: Double?, lon: Double?, error: Int = 0) =
        main.myAmapLocation.onLocationChanged(AMapLocation("gps").apply {
            // Coordinates are set only when both are given; otherwise only the error code is
            // reported, as aFailedFixGivesTheServersVillage does with code 12.
            if (lat != null && lon != null) { latitude = lat; longitude = lon }
            errorCode = error
        })

    @Test
    fun startShowsTheAgreementAndTheHomeFeedOfTheLocatedVillage() {
        // Counted before the start so the check below proves this start made exactly one more
        // open.
        val opens = StandIn.server.opens()
        // The client held now; the wait requires a different, non-null instance, so a client left
        // over from an earlier test cannot satisfy it.
        val earlier = OssUtils.get().ossClient
        val main = main()
        // The test takes isfirst turning false as the sign that the agreement was offered, and
        // then reads the latest dialog's title.
        Screens.until("the agreement") { !SharePreUtils.getBool(main, "isfirst", true) }
        assertEquals("服务协议和隐私政策", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvAlert).text.toString())
        Screens.until("the OSS client and the regions") { OssUtils.get().ossClient.let { it != null && it !== earlier } && !MyApp.cityList.isNullOrEmpty() }
        assertEquals(opens + 1, StandIn.server.opens())

        val home = tab(main, "tag1")!!.requireView()
        // A fix at 30.6205, 104.0701 must lead to the village and areaId 102 checked below.
        located(main, 30.6205, 104.0701)
        Screens.until("the home feed") { Taps.size(home.findViewById<RecyclerView>(R.id.rvData)) > 0 }
        assertEquals("桐梓林小区", text(home, R.id.tvLocation))
        assertEquals("102", MyApp.areaId)
        // The switcher is filled later, so its current view is waited on before its text and
        // visibility are compared as one pair.
        val notice = home.findViewById<TextSwitcher>(R.id.tvNotice).currentView as TextView
        Screens.until("the notice") { notice.text.isNotEmpty() }
        assertEquals("桐梓林小区2栋电梯本周五维保。" to View.VISIBLE, notice.text.toString() to notice.visibility)
        assertTrue(home.findViewById<ViewPager>(R.id.vPager).adapter!!.count > 0)
        assertTrue(Taps.size(home.findViewById(R.id.rvPromotionList)) > 0)
        Screens.snapshot(main, "home")

        // The first back press only toasts and keeps the activity; the second finishes it. The
        // short idle lets the toast reach the main looper.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        Screens.idle(100)
        assertEquals("再按一次退出", toast())
        assertFalse(main.isFinishing)
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        assertTrue(main.isFinishing)
    }

    @Test
    fun aNewerVersionOnTheServerIsOfferedAndDownloaded() {
        // Marks the agreement as answered so no first-start dialog covers the update alert.
        SharePreUtils.saveBool(app, "isfirst", false)
        // Version code 99 is newer than the app; the finally block resets it to 0 and 1.0.
        StandIn.server.setAppVersion(99, "9.9", "发现新版本9.9")
        try {
            main()
            // Any failure of alert() counts as not yet shown, so polling continues.
            Screens.until("the update offer") { runCatching { alert() }.getOrNull() == "发现新版本9.9" }
            answer(R.id.tvComplete)
            // The package is expected at Download/<packageName>.apk under FileUtils.getPath(); the
            // idle that follows gives the install intent time to start.
            Screens.until("the downloaded package") { File(FileUtils.getPath(), "Download/${app.packageName}.apk").exists() }
            Screens.idle(300)
            // Drains started activities up to the first ACTION_VIEW intent; first() throws if none
            // comes, which fails the test.
            val install = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
            assertEquals("application/vnd.android.package-archive", install.type)
        } finally {
            StandIn.server.setAppVersion(0, "1.0", "当前已是最新版本")
        }
    }

    @Test
    fun aFailedFixGivesTheServersVillage() {
        val main = main()
        // No coordinates with error code 12, so the village shown must come from the server.
        located(main, null, null, 12)
        val home = tab(main, "tag1")!!.requireView()
        Screens.until("a village") { text(home, R.id.tvLocation).isNotEmpty() }
        assertEquals("锦城花园", text(home, R.id.tvLocation))
    }

    @Test
    fun homeEntriesOpenTheirScreensAndTheBadgeCountsUnread() {
        // Logs in before MainActivity starts, so the home screen loads the unread count that the
        // badge shows.
        Screens.logIn()
        val main = main()
        located(main, 30.6501, 104.0862)
        val home = tab(main, "tag1")!!.requireView()
        val data = home.findViewById<RecyclerView>(R.id.rvData)
        Screens.until("the home feed") { Taps.size(data) > 0 }
        Screens.until("the badge") { home.findViewById<View>(R.id.tvMsgNum).visibility == View.VISIBLE }
        assertTrue(text(home, R.id.tvMsgNum).toInt() > 0)

        // Each entry is clicked, and next must find its screen before the following click.
        for ((id, screen) in listOf(R.id.tvLocation to SelectVillageActivity::class.java, R.id.flMsg to MessageActivity::class.java,
                R.id.rlSearch to SearchActivity::class.java, R.id.tvNewsMore to VillageNewsActivity::class.java)) {
            home.findViewById<View>(id).performClick()
            next(screen)
        }
        // The expected prices come from asking the server directly for areaId 101, so the located
        // village must belong to that area.
        val promotion = Screens.send(IHttpManager.request().homeData(hashMapOf("areaId" to "101"))).first!!.data!!.goodsListTime!![0]
        val shown = row(home.findViewById(R.id.rvPromotionList), 0)
        // A promotion shows its special price (priceOriginalMin) and strikes the usual one through.
        assertEquals(String.format("¥%.2f", promotion.priceOriginalMin?.setScale(2, RoundingMode.UP)), text(shown, R.id.tvPrice))
        // The old price uses %s on the scaled value: for example, a priceMin of 8.5 becomes 8.50,
        // shown as ¥8.50, while a priceOriginalMin of 12.341 rounds up to ¥12.35.
        assertEquals(String.format("¥%s", promotion.priceMin?.setScale(2, RoundingMode.UP)), text(shown, R.id.tvOldPrice))
        // rlContent of the first feed row must open the detail screen with a non-empty id extra.
        row(data, 0).findViewById<View>(R.id.rlContent).performClick()
        assertTrue(next(CommodityDetailActivity::class.java).getStringExtra("id")!!.isNotEmpty())
    }

    @Test
    fun tabsSwitchAsTheRadioButtonsSayAndTheCartAsksForALogin() {
        val main = main()
        assertTrue(visible(main, "tag1"))
        click(main, R.id.rb2)
        assertTrue(visible(main, "tag2"))
        assertFalse(visible(main, "tag1"))

        // Without a login, rb3 shows an alert instead of the cart: tag2 stays visible and tag3 is
        // never added.
        click(main, R.id.rb3)
        assertEquals("您还未登录，是否登录?", alert())
        assertTrue(visible(main, "tag2"))
        assertEquals(null, tab(main, "tag3"))
        answer(R.id.tvComplete)
        next(LoginActivity::class.java)

        click(main, R.id.rb4)
        assertTrue(visible(main, "tag4"))
        // The login happens while MainActivity runs; the next rb3 tap then shows tag3 and hides
        // tag4.
        Screens.logIn()
        click(main, R.id.rb3)
        assertTrue(visible(main, "tag3"))
        assertFalse(visible(main, "tag4"))
        Screens.snapshot(main, "cart")
    }

    @Test
    fun propertyTabShowsItsTilesAndTheListings() {
        val main = main()
        click(main, R.id.rb2)
        val property = tab(main, "tag2")!!.requireView()
        val tiles = property.findViewById<RecyclerView>(R.id.rvCategory)
        // Six tiles: index 3 opens PropertyComputeActivity with the server's calcUrl as data, and
        // index 4 opens WebActivity with type 2.
        assertEquals(6, tiles.adapter!!.itemCount)
        assertEquals("房贷计算", text(row(tiles, 3), R.id.tvCateName))
        assertEquals(3, property.findViewById<ViewPager>(R.id.vPager).adapter!!.count)
        Taps.frames()
        // A missing rvNewHouse counts as zero rows, so the wait continues until the view exists
        // and has rows.
        Screens.until("the new houses") { property.findViewById<RecyclerView>(R.id.rvNewHouse)?.let { Taps.size(it) } ?: 0 > 0 }

        row(tiles, 3).findViewById<View>(R.id.linContent).performClick()
        assertEquals(StandIn.server.calcUrl(), next(PropertyComputeActivity::class.java).getStringExtra("data"))
        row(tiles, 4).findViewById<View>(R.id.linContent).performClick()
        assertEquals(2, next(WebActivity::class.java).getIntExtra("type", 0))
        Screens.snapshot(main, "property")
    }

    @Test
    fun mineTabOffersALoginWhenLoggedOut() {
        val main = main()
        click(main, R.id.rb4)
        val mine = tab(main, "tag4")!!.requireView()
        // When logged out, tvUserName and the sixth menu row both show the login prompt, and
        // tvIntegral is gone.
        assertEquals("去登录", text(mine, R.id.tvUserName))
        assertEquals(View.GONE, mine.findViewById<View>(R.id.tvIntegral).visibility)
        val menu = mine.findViewById<RecyclerView>(R.id.rvFunc2)
        assertEquals("去登录", text(row(menu, 5), R.id.tvFunName))

        // Row 2 needs a login, so it asks; tvCancel dismisses the alert, and row 5 then opens
        // LoginActivity directly.
        row(menu, 2).findViewById<View>(R.id.linContent).performClick()
        assertEquals("您还未登录，是否登录?", alert())
        answer(R.id.tvCancel)
        row(menu, 5).findViewById<View>(R.id.linContent).performClick()
        next(LoginActivity::class.java)
    }

    @Test
    fun mineTabShowsTheUserAndLogsOut() {
        val user = Screens.logIn()
        val main = main()
        click(main, R.id.rb4, 800)
        val mine = tab(main, "tag4")!!.requireView()
        Screens.until("the user") { text(mine, R.id.tvUserName) == "演示用户" }
        assertEquals("积分：2000.00", text(mine, R.id.tvIntegral))
        // The JPush alias must equal the user id while logged in and be null after logout.
        assertEquals(user.id, alias())
        Screens.snapshot(main, "mine")

        click(main, R.id.rlUserInfo)
        next(PersonalInfoActivity::class.java)
        val menu = mine.findViewById<RecyclerView>(R.id.rvFunc2)
        row(menu, 2).findViewById<View>(R.id.linContent).performClick()
        next(AddressListActivity::class.java)

        row(menu, 5).findViewById<View>(R.id.linContent).performClick()
        assertEquals("确定要退出登录吗？", alert())
        answer(R.id.tvComplete)
        // Confirming logout clears the login and the alias, and opens LoginActivity with
        // FLAG_ACTIVITY_CLEAR_TASK set.
        assertFalse(AppUtils.isLogin())
        assertEquals(null, alias())
        val login = next(LoginActivity::class.java)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    /**
     * get(null) reads the field without an instance, so alias must be a static field of
     * JPushInterface.
     */
    private fun alias() = JPushInterface::class.java.getDeclaredField("alias").apply { isAccessible = true }.get(null)

    @Test
    fun publishAsksForALoginThenAnAttestationThenOpensTheMenu() {
        val main = main()
        click(main, R.id.imgPublish)
        assertEquals("您还未登录，是否登录?", alert())
        answer(R.id.tvComplete)
        // The login is requested for a result, with request code 1.
        assertEquals(1, shadowOf(main).nextStartedActivityForResult.requestCode)

        val phone = "13900001401"
        // A phone used only in this test, so the user has no attestation when the gate is first
        // tried.
        Screens.logIn(phone)
        click(main, R.id.imgPublish)
        assertEquals("请先完成认证信息", alert())
        answer(R.id.tvComplete)
        next(MyAttestationActivity::class.java)

        // After each server change, MyApp.userBean is reloaded from userInfo, because the test
        // expects the gate to follow that object.
        Screens.send(IHttpManager.request().userAuth(hashMapOf("name" to "李四",
            "idCard" to "510104199001011234", "idCardZm" to "a.png", "idCardFm" to "b.png")))
        MyApp.userBean = Screens.send(IHttpManager.request().userInfo()).first!!.data
        click(main, R.id.imgPublish)
        assertEquals("认证信息审核中，等通过后再试", alert())
        answer(R.id.tvSure)

        // Approving on the server and reloading the user makes the tap show popupPublish, which is
        // read by reflection.
        StandIn.server.auditMember(phone, true, null)
        MyApp.userBean = Screens.send(IHttpManager.request().userInfo()).first!!.data
        click(main, R.id.imgPublish)
        val popup = MainActivity::class.java.getDeclaredField("popupPublish").apply { isAccessible = true }.get(main) as PopupPublish
        Screens.until("the publish menu") { popup.isShowing }
    }

    @Test
    fun aReplacedOrUnknownTokenSendsTheUserToLogIn() {
        // Logging in twice replaces the first token; storing the first one again makes the server
        // refuse it.
        val first = Screens.logIn().token!!
        Screens.logIn()
        ShareUtils.saveContent(app, Constance.TOKEN.v2, first)
        val main = main()
        click(main, R.id.rb4)
        Screens.until("the token dropped") { !AppUtils.isLogin() }
        next(LoginActivity::class.java)
        assertEquals(HttpConstants.FAIL_441.v2, toast())
        // The home message count is refused too, and opens no second login screen.
        Screens.idle(1500)
        // After 1.5 s of idling, no further LoginActivity start may be queued, since next above
        // already took the first one.
        assertEquals(null, generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == LoginActivity::class.java.name })

        // Tapping rb1 and then rb4 makes the Mine tab load again, now with an unknown token that
        // should give the FAIL_401 text.
        ShareUtils.saveContent(app, Constance.TOKEN.v2, "no-such-token")
        click(main, R.id.rb1)
        click(main, R.id.rb4)
        Screens.until("the token dropped") { !AppUtils.isLogin() }
        next(LoginActivity::class.java)
        assertEquals(HttpConstants.FAIL_401.v2, toast())
    }
}
