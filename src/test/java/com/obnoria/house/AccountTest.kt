/*
 * Drives the account screens under Robolectric against the server that StandIn starts once per
 * class, and checks both what each screen shows and what the server holds afterwards. Each test
 * sets up its own state through the Taps and Screens helpers: log in, start an activity, type,
 * click, pick from a wheel, and wait until a condition holds. Taps.closeAll then runs after every
 * test. Screens that upload pictures go through galleryAndOss first, which waits for MainActivity
 * to create a new OSS client, and then answer the picture selector with picked. Results that a
 * screen returns to its caller are delivered by hand with receiveResult.
 */
package com.obnoria.house

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.obnoria.house.Taps.alert
import com.obnoria.house.Taps.answer
import com.obnoria.house.Taps.app
import com.obnoria.house.Taps.click
import com.obnoria.house.Taps.follow
import com.obnoria.house.Taps.next
import com.obnoria.house.Taps.pick
import com.obnoria.house.Taps.row
import com.obnoria.house.Taps.start
import com.obnoria.house.Screens.toast
import com.obnoria.house.Taps.type
import com.obnoria.house.Taps.wheel
import com.obnoria.house.activity.LoginActivity
import com.obnoria.house.activity.SelectVillageActivity
import com.obnoria.house.activity.WebActivity
import com.obnoria.house.activity.address.AddressAddActivity
import com.obnoria.house.activity.address.AddressListActivity
import com.obnoria.house.activity.personal.ChangePhoneActivity
import com.obnoria.house.activity.personal.MyAttestationActivity
import com.obnoria.house.activity.personal.NicknameActivity
import com.obnoria.house.activity.personal.PersonalInfoActivity
import com.obnoria.house.activity.personal.SettingActivity
import com.obnoria.house.bean.AddressBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.popup.PopupCustomer
import com.obnoria.module.custom.TitleView
import com.obnoria.module.enumer.Constance
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.FileUtils
import com.obnoria.module.utils.OssUtils
import com.obnoria.module.utils.SharePreUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** The account: log in, village, web pages, profile, attestation, addresses, settings. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            StandIn.start()
        }
    }

    /**
     * JUnit runs this after every test, failed ones included, so whatever Taps.closeAll undoes is
     * undone before the next test begins.
     */
    @After
    fun close() = Taps.closeAll()

    /**
     * Both are getters, not stored vals, so each use asks IHttpManager and StandIn again and
     * nothing is captured when the test instance is built.
     */
    private val api get() = IHttpManager.request()
    private val server get() = StandIn.server

    /**
     * findViewById gives a platform type here, so an id missing from the screen fails with a
     * NullPointerException rather than reading as empty text.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Presses the right-hand text button of the screen's TitleView; the nickname test uses it to
     * save, and the address test uses it to open the add screen.
     */
    private fun titleRight(activity: Activity) = activity.findViewById<TitleView>(R.id.titleView).btnRightText.performClick()

    /** The picture the user picks in the gallery, as PictureSelector hands it back once compressed. */
    private fun picked(name: String) {
        // Four bytes are enough content for an upload; the file name is what later assertions look
        // up, both on the user and in the bucket.
        val file = File(FileUtils.getImageDir(), name).apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // Calls PictureSelector's static result listener directly instead of driving the gallery
        // UI. The listener exists only after the screen under test has opened the selector, so
        // every caller clicks a picture view before calling picked.
        PictureSelectionConfig.listener.onResult(mutableListOf(LocalMedia().apply { compressPath = file.path; isCompressed = true }))
        // PictureSelector opens again only after its double-tap guard has passed.
        Screens.idle(1000)
    }

    /**
     * [phone] is logged in, the gallery and camera are allowed, the app's files lie on the external
     * storage as on a device, and MainActivity has set up the OSS client.
     */
    private fun galleryAndOss(phone: String) {
        Screens.logIn(phone)
        // Points external storage at the part of the app's external files path before "/Android/",
        // so a path such as root/Android/data/... yields root. Paths the app builds from the
        // external storage root then land where they would on a device.
        ShadowEnvironment.setExternalStorageDirectory(File(app.getExternalFilesDir(null)!!.path.substringBefore("/Android/")).toPath())
        // Granted through the Robolectric shadow before any screen starts, so the app's permission
        // checks find these permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)
        // This is the client held before MainActivity starts. The wait below passes only when a
        // different, non-null client appears, so a client left over from an earlier test does not
        // count.
        val earlier = OssUtils.get().ossClient
        start(MainActivity::class.java)
        Screens.until("the OSS client") { OssUtils.get().ossClient.let { it != null && it !== earlier } }
    }

    /**
     * The !! fails the test at once when the server holds no user for that phone; where a missing
     * user is expected, server.user is called directly instead.
     */
    private fun user(phone: String) = server.user(phone)!!

    @Test
    fun logInWithAnSmsCode() {
        val login = start(LoginActivity::class.java)
        val phone = "13900000701"
        type(login, R.id.editPhone, phone)
        // Asking for a code disables the button at once and turns its text into a countdown ending
        // in 秒.
        click(login, R.id.tvValidCode)
        assertFalse(login.findViewById<View>(R.id.tvValidCode).isEnabled)
        assertTrue(text(login, R.id.tvValidCode).endsWith("秒"))
        // The server records the code it sent for each phone; the test waits for that record and
        // then types exactly that code.
        Screens.until("the SMS code") { server.smsCode(phone) != null }

        type(login, R.id.editValidCode, server.smsCode(phone)!!)
        // Without this box ticked, the screen refuses login with a toast, as
        // logInRefusesWhatItChecks shows.
        login.findViewById<CheckBox>(R.id.cbAgreement).isChecked = true
        click(login, R.id.imgLogin)
        // Login completes asynchronously, and AppUtils.isLogin only turns true once the token has
        // come back.
        Screens.until("the token") { AppUtils.isLogin() }
        assertEquals(phone, MyApp.userBean?.phone)
        // Reads JPushInterface's private static field alias by reflection; after login it must
        // equal the user's id.
        assertEquals(MyApp.userBean?.id, cn.jpush.android.api.JPushInterface::class.java.getDeclaredField("alias").apply { isAccessible = true }.get(null))
        next(MainActivity::class.java)
        assertTrue(login.isFinishing)
    }

    @Test
    fun logInRefusesWhatItChecks() {
        val login = start(LoginActivity::class.java)
        Screens.snapshot(login, "login")
        type(login, R.id.editPhone, "13900000702")
        type(login, R.id.editValidCode, "123456")
        // The agreement check comes first: with a well-formed phone and code but the box clear,
        // the toast asks only for the agreement.
        click(login, R.id.imgLogin)
        assertEquals("请先阅读同意协议", toast())

        login.findViewById<CheckBox>(R.id.cbAgreement).isChecked = true
        // Ten digits is one short of a phone number. The number is refused both on login and on
        // asking for a code, and since no countdown starts, the code button keeps its idle text.
        type(login, R.id.editPhone, "1390000070")
        click(login, R.id.imgLogin)
        assertEquals("请输入正确的手机号", toast())
        click(login, R.id.tvValidCode)
        assertEquals("请输入正确的手机号", toast())
        assertEquals("获取验证码", text(login, R.id.tvValidCode))

        type(login, R.id.editPhone, "13900000702")
        type(login, R.id.editValidCode, "")
        click(login, R.id.imgLogin)
        assertEquals("请输入验证码", toast())
        type(login, R.id.editValidCode, "000000")
        // A well-formed but wrong code is refused with a toast, and the user stays logged out.
        click(login, R.id.imgLogin, 1000)
        assertEquals("验证码错误", toast())
        assertFalse(AppUtils.isLogin())

        val agreement = login.findViewById<CheckBox>(R.id.cbAgreement)
        (agreement.text as Spanned).getSpans(0, agreement.text.length, ClickableSpan::class.java)[0].onClick(agreement)
        assertEquals(7, next(WebActivity::class.java).getIntExtra("type", 0))
    }

    @Test
    fun choosingAVillageMovesTheUserAndTheHomeScreen() {
        val phone = "13900000703"
        Screens.logIn(phone)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = start(MainActivity::class.java)
        click(main, R.id.tvLocation)
        val select = follow(SelectVillageActivity::class.java)
        // Choosing a village before a city is refused with a toast.
        click(select, R.id.linVillage)
        assertEquals("请先选择城市", toast())
        // Lets 600 ms pass before the next picker opens; the same pause comes before every picker
        // that follows another one in these tests.
        Screens.idle(600)
        click(select, R.id.linCity)
        pick()
        // The city text holds the three picked names joined by "-", and the address text is still
        // empty.
        assertEquals("四川省-成都市-锦江区", text(select, R.id.tvCity))
        assertEquals("", text(select, R.id.tvAddress))
        Screens.snapshot(select, "village")
        Screens.idle(600)
        click(select, R.id.linVillage)
        // wheel() reads the rows of the open picker; the first village offered for the district is
        // checked before pick() takes it.
        assertEquals("锦城花园", wheel()[0])
        pick()
        assertTrue(select.isFinishing)
        // Picking the village closes the screen, and the server then stores areaId 101 for the
        // user; MainActivity's location text and MyApp.areaId follow that choice.
        Screens.until("the new area on the server") { user(phone).get("areaId")?.asString == "101" }
        assertEquals("锦城花园", text(main, R.id.tvLocation))
        assertEquals("101", MyApp.areaId)
    }

    @Test
    fun webPagesShowTheCodeOfTheirTypeOrTheGivenPage() {
        // Type 8 loads its page as data rather than as a URL, so the wait reads the data last
        // given to loadDataWithBaseURL until it contains the privacy policy text.
        val web = start(WebActivity::class.java, Intent().putExtra("type", 8))
        val view = web.findViewById<WebView>(R.id.webContent)
        Screens.until("the privacy policy") { shadowOf(view).lastLoadDataWithBaseURL?.data?.contains("隐私政策") == true }
        assertEquals("隐私政策", web.findViewById<TitleView>(R.id.titleView).tvTitle.text.toString())
        Screens.snapshot(web, "web")

        // With type 1, the URL passed in data is loaded as it is, so lastLoadedUrl must equal the
        // page given.
        val page = server.calcUrl()
        val given = start(WebActivity::class.java, Intent().putExtra("type", 1).putExtra("data", page))
        assertEquals(page, shadowOf(given.findViewById<WebView>(R.id.webContent)).lastLoadedUrl)
    }

    @Test
    fun profileShowsTheUserAndSavesNicknameAndSex() {
        val phone = "13900000704"
        Screens.logIn(phone)
        val info = start(PersonalInfoActivity::class.java)
        assertEquals(phone, text(info, R.id.tvPhone))
        // The nickname shown for this user is 用户 followed by the phone's last four digits, here
        // 0704.
        assertEquals("用户0704", text(info, R.id.tvNickname))
        Screens.snapshot(info, "profile")

        click(info, R.id.rlNickname)
        // next returns the Intent the click started without running it; the test starts
        // NicknameActivity with that Intent and checks the current nickname travelled as nick.
        val asked = next(NicknameActivity::class.java)
        assertEquals("用户0704", asked.getStringExtra("nick"))
        val nick = start(NicknameActivity::class.java, asked)
        // Whitespace alone counts as empty and is refused.
        type(nick, R.id.editContent, "  ")
        titleRight(nick)
        assertEquals("请输入内容", toast())
        type(nick, R.id.editContent, "新昵称")
        titleRight(nick)
        Screens.until("the nickname saved") { nick.isFinishing }
        assertEquals("新昵称", user(phone).get("nickname").asString)
        assertEquals(Activity.RESULT_OK, shadowOf(nick).resultCode)
        // Delivers the nickname screen's result to PersonalInfoActivity under the request Intent;
        // after that, the profile row shows the new name.
        shadowOf(info).receiveResult(asked, Activity.RESULT_OK, shadowOf(nick).resultIntent)
        assertEquals("新昵称", text(info, R.id.tvNickname))

        click(info, R.id.rlSex)
        // pick() takes the first sex option, which the profile shows as 男 and the server stores as
        // "1".
        pick()
        assertEquals("男", text(info, R.id.tvSex))
        Screens.until("the sex saved") { user(phone).get("sex")?.asString == "1" }
    }

    @Test
    fun aNewAvatarGoesToTheBucketAndTheProfile() {
        val phone = "13900000705"
        galleryAndOss(phone)
        val info = start(PersonalInfoActivity::class.java)
        click(info, R.id.imgHead)
        picked("avatar_0705.png")
        // The user's headImg keeps only the file name, while the uploaded object lies under
        // Hgwy_Web/ in example-bucket.
        Screens.until("the avatar saved") { user(phone).get("headImg")?.asString == "avatar_0705.png" }
        assertNotNull(server.`object`("example-bucket", "Hgwy_Web/avatar_0705.png"))
    }

    @Test
    fun changingThePhoneNeedsCodesForBothNumbers() {
        val phone = "13900000706"
        val now = "13900000716"
        Screens.logIn(phone)
        val info = start(PersonalInfoActivity::class.java)
        click(info, R.id.rlPhone)
        val asked = next(ChangePhoneActivity::class.java)
        val change = start(ChangePhoneActivity::class.java, asked)
        // The current phone is filled in and cannot be edited.
        assertEquals(phone, text(change, R.id.editOldPhone))
        assertFalse(change.findViewById<View>(R.id.editOldPhone).isEnabled)

        // The code for the old phone is requested first; the new phone's format is checked before
        // a code is sent to it.
        click(change, R.id.tvGetValidCode)
        type(change, R.id.editNewPhone, "1390000")
        click(change, R.id.tvGetNewValid)
        assertEquals("请输入正确的手机号", toast())
        type(change, R.id.editNewPhone, now)
        click(change, R.id.tvGetNewValid)
        Screens.until("both codes") { server.smsCode(phone) != null && server.smsCode(now) != null }
        type(change, R.id.editValidCode, server.smsCode(phone)!!)
        // With only the old phone's code typed, the change is refused; it goes through once the
        // new phone's code is entered too.
        click(change, R.id.tvChange)
        assertEquals("请输入验证码", toast())
        type(change, R.id.editNewValidCode, server.smsCode(now)!!)
        click(change, R.id.tvChange)
        // After the change, the server holds the user under the new phone and nobody under the old
        // one.
        Screens.until("the new phone") { server.user(now) != null }
        assertNull(server.user(phone))
        shadowOf(info).receiveResult(asked, Activity.RESULT_OK, shadowOf(change).resultIntent)
        assertEquals(now, text(info, R.id.tvPhone))
    }

    @Test
    fun attestationChecksTheFormAndSubmitsForAudit() {
        val phone = "13900000707"
        galleryAndOss(phone)
        val form = start(MyAttestationActivity::class.java)
        click(form, R.id.tvSubmit)
        assertEquals("请输入姓名", toast())
        type(form, R.id.editName, "王五")
        // Seventeen digits fail the ID card check, for example 51010419900101123; the
        // eighteen-digit 510104199001011234 passes on to the picture checks.
        type(form, R.id.editCardNo, "51010419900101123")
        click(form, R.id.tvSubmit)
        assertEquals("请输入正确的身份证号码", toast())
        type(form, R.id.editCardNo, "510104199001011234")
        click(form, R.id.tvSubmit)
        // With the name and card number accepted, the front picture is the next thing required.
        assertEquals("请上传身份证人面像", toast())

        // Each picture view opens the selector, and picked answers it for the view clicked last:
        // first the front, then the back.
        click(form, R.id.imgPersonal1)
        picked("front_0707.png")
        click(form, R.id.imgPersonal2)
        picked("back_0707.png")
        click(form, R.id.tvSubmit, 1000)
        // Waits until the server records auditState 0 for the user; the form closes once it is
        // sent.
        Screens.until("the attestation sent") { user(phone).get("auditState")?.asInt == 0 }
        assertTrue(form.isFinishing)
        assertNotNull(server.`object`("example-bucket", "Hgwy_Web/back_0707.png"))

        // A second visit shows the status text 审核中 and hides the submit button.
        val again = start(MyAttestationActivity::class.java)
        Screens.until("the audit state") { text(again, R.id.tvStatus) == "审核中" }
        assertEquals(View.GONE, again.findViewById<View>(R.id.tvSubmit).visibility)
        Screens.snapshot(again, "attestation")
    }

    @Test
    fun addressesAreAddedEditedAndDeleted() {
        // Without a phone, logIn uses a user whose server data already holds one address, with
        // linkman 张三.
        Screens.logIn()
        val list = start(AddressListActivity::class.java)
        val rows = list.findViewById<RecyclerView>(R.id.rvAddress)
        Screens.until("the address") { Taps.size(rows) == 1 }
        assertEquals("张三", (row(rows, 0).findViewById<TextView>(R.id.tvNickname)).text.toString())
        Screens.snapshot(list, "addresses")

        titleRight(list)
        val add = follow(AddressAddActivity::class.java)
        type(add, R.id.editPhone, "13911112222")
        // The contact name is checked before the other fields.
        click(add, R.id.tvSave)
        assertEquals("请输入联系人", toast())
        type(add, R.id.editName, "李四")
        type(add, R.id.editDetail, "1栋1单元101")
        Screens.idle(600)
        click(add, R.id.tvCity)
        pick()
        Screens.idle(600)
        click(add, R.id.tvVillage)
        pick()
        assertEquals("锦城花园", text(add, R.id.tvVillage))
        click(add, R.id.tvSave)
        Screens.until("the new address") { add.isFinishing }
        // The list is told of the add screen's result by hand, with a fresh Intent as the request;
        // it then reloads and shows two rows.
        shadowOf(list).receiveResult(Intent(list, AddressAddActivity::class.java), Activity.RESULT_OK, null)
        Screens.until("two addresses") { Taps.size(rows) == 2 }

        // Row 0 now holds the address just added, 李四, so tapping its content opens it for editing.
        row(rows, 0).findViewById<View>(R.id.rlContent).performClick()
        val edit = follow(AddressAddActivity::class.java)
        assertEquals("李四", text(edit, R.id.editName))
        type(edit, R.id.editDetail, "2栋2单元202")
        click(edit, R.id.tvSave)
        Screens.until("the address edited") { edit.isFinishing }
        // Reads page 1, up to 20 addresses, straight from the API: the edited address comes first,
        // then the one the user started with.
        val saved = Screens.send(api.getAddressList("1", "20")).first!!.data!!.list!!
        assertEquals(listOf("2栋2单元202", "3栋2单元501"), saved.map { it.address })

        // Deleting row 0 leaves one row on screen and one address on the server.
        row(rows, 0).findViewById<View>(R.id.tvDel).performClick()
        Screens.until("one address") { Taps.size(rows) == 1 }
        assertEquals(1, Screens.send(api.getAddressList("1", "20")).first!!.data!!.list!!.size)
    }

    @Test
    fun anAddressPickedForAnOrderGoesBackToIt() {
        Screens.logIn()
        // With type 1 the list works as a chooser: tapping a row returns it as the address extra
        // with RESULT_OK and closes the list.
        val list = start(AddressListActivity::class.java, Intent().putExtra("type", 1))
        val rows = list.findViewById<RecyclerView>(R.id.rvAddress)
        Screens.until("the address") { Taps.size(rows) == 1 }
        row(rows, 0).findViewById<View>(R.id.rlContent).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        assertEquals("张三", (shadowOf(list).resultIntent.getSerializableExtra("address") as AddressBean).linkMan)
        assertTrue(list.isFinishing)
    }

    @Test
    fun settingsSaveTheFontSizeAndOpenPagesAndServicePhones() {
        val settings = start(SettingActivity::class.java)
        // rb2 starts checked. Choosing rb1 and then cancelling leaves FONT_SIZE at "1".
        assertTrue(settings.findViewById<RadioButton>(R.id.rb2).isChecked)
        click(settings, R.id.rb1)
        answer(R.id.tvCancel)
        assertEquals("1", SharePreUtils.getStr(settings, Constance.FONT_SIZE.v1, "1"))
        click(settings, R.id.rb3)
        // rb3 asks for a restart. Confirming stores "0.8" and relaunches MainActivity, whose
        // configuration then carries fontScale 0.8.
        assertEquals("新的字体大小需要重新启动才能生效，立即重启?", alert())
        answer(R.id.tvComplete)
        assertEquals("0.8", SharePreUtils.getStr(settings, Constance.FONT_SIZE.v1, "1"))
        val relaunched = follow(MainActivity::class.java)
        assertEquals(0.8f, relaunched.resources.configuration.fontScale)

        click(settings, R.id.rlCustomer, 800)
        // popupCustomer is a private field, so it is read by reflection to reach the popup that
        // the click opened.
        val popup = SettingActivity::class.java.getDeclaredField("popupCustomer").apply { isAccessible = true }.get(settings) as PopupCustomer
        assertTrue(popup.isShowing)
        assertTrue(settings.findViewById<RadioButton>(R.id.rb3).isChecked)
        Screens.snapshot(settings, "settings")
        val phones = popup.findViewById<RecyclerView>(R.id.rvPay)
        // Two service phones are listed, each row reading 客服N：number.
        assertEquals(2, phones.adapter!!.itemCount)
        assertEquals("客服1：02888880001", (row(phones, 0).findViewById<TextView>(R.id.tvName)).text.toString())

        // Each row must open WebActivity with its own type: 3, 4, 7 and 8 in that order.
        for ((id, type) in listOf(R.id.rlAppIntro to 3, R.id.rlTechnicalSupport to 4, R.id.rlAgreement to 7, R.id.rlPrivacy to 8)) {
            click(settings, id)
            assertEquals(type, next(WebActivity::class.java).getIntExtra("type", 0))
        }
    }
}
