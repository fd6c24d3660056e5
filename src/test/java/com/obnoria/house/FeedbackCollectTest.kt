/*
 * Robolectric tests that drive the feedback form, its reply screens and the collection tabs
 * against the server that StandIn runs. They check results on both sides: in the views, and in
 * what the server or a direct API request reports afterwards. StandIn.start runs once per class.
 * Before each test freshServer resets the server and nulls the OSS client, so an upload works only
 * after something sets a client again, either MainActivity's start or an explicit initAliOss call.
 * Helpers share one pattern: wait with Screens.until for the adapter's item count, idle so the
 * rows get laid out, then read or click views by id. Taps that start screens are followed through
 * the shadow's nextStartedActivity, whose intent is often used to build the next activity.
 */
package com.obnoria.house

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.obnoria.house.Screens.toast
import com.obnoria.house.activity.commodity.CommodityDetailActivity
import com.obnoria.house.activity.commodity.CommodityReplaceDetailActivity
import com.obnoria.house.activity.msg.FeedbackMsgActivity
import com.obnoria.house.activity.personal.FeedbackActivity
import com.obnoria.house.activity.personal.FeedbackDetailActivity
import com.obnoria.house.activity.personal.MyCollectActivity
import com.obnoria.house.activity.seller.SellerDetailActivity
import com.obnoria.house.activity.zcwy.OldHouseDetailActivity
import com.obnoria.house.fragment.personal.CollectCommodityFragment
import com.obnoria.house.fragment.personal.CollectCommodityReplaceFragment
import com.obnoria.house.fragment.personal.CollectHouseFragment
import com.obnoria.house.fragment.personal.CollectSellerFragment
import com.obnoria.house.fragment.personal.CollectServerFragment
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.utils.FileUtils
import com.obnoria.module.utils.OssUtils
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
import java.io.File
import java.time.Duration

/** Feedback and collections. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedbackCollectTest {

    /**
     * Runs StandIn.start once, before any test of the class; per-test state is cleared in
     * freshServer instead.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            StandIn.start()
        }
    }

    /**
     * These are getters, so every use re-evaluates the expression rather than keeping a value from
     * class construction.
     */
    private val server get() = StandIn.server
    private val api get() = IHttpManager.request()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshServer() {
        // Resetting the server and dropping the OSS client keeps one test's feedbacks, collections
        // and upload credentials out of the next; a test that uploads must first get a client
        // again.
        server.reset()
        OssUtils.get().ossClient = null
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist on return;
     * the default intent carries no extras.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)) = Robolectric.buildActivity(cls, intent).setup().get()

    private fun rows(list: RecyclerView, count: Int): RecyclerView {
        // Waits on the adapter's itemCount because rows arrive after the server answers; the idle
        // afterwards lets pending layout run, since row() can only read positions that already
        // have a laid-out holder.
        Screens.until("$count rows") { list.adapter!!.itemCount == count }
        Screens.idle(100)
        return list
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, and the
     * !! then fails the test at this point.
     */
    private fun row(list: RecyclerView, i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView

    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** Taps the add slot and picks one photo in the gallery, which hands back its compressed copy. */
    private fun pickPhoto(form: FeedbackActivity, name: String): ByteArray {
        // Grants every permission in the form's cameraPermiss list before the add slot is tapped.
        shadowOf(app).grantPermissions(*form.cameraPermiss)
        // An empty form shows one row, the add slot; after a pick it shows two, the photo plus the
        // slot, which rows(pics, 2) waits for below.
        val pics = rows(form.findViewById(R.id.rvPics), 1)
        row(pics, 0).findViewById<View>(R.id.linImg).performClick()
        val photo = File(FileUtils.getImageDir(), name)
        // 2048 bytes in a fixed pattern (index times 7, truncated to a byte) give the upload
        // content that can be compared byte for byte.
        photo.writeBytes(ByteArray(2048) { (it * 7).toByte() })
        // Calls the gallery's result listener directly with one item whose isCompressed flag is
        // set and whose compressPath points at the file just written.
        PictureSelectionConfig.listener.onResult(mutableListOf(LocalMedia().apply { isCompressed = true; compressPath = photo.path }))
        rows(pics, 2)
        // The returned bytes are what the caller compares with the object stored in the bucket.
        return photo.readBytes()
    }

    @Test
    fun feedbackWithAPhotoIsUploadedAndItsReplyRead() {
        val phone = "13900000811"
        Screens.logIn(phone)
        // The OSS client is set up during MainActivity's start, so it must be built before the
        // form can upload; the wait below holds until that client exists.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Screens.until("the OSS client the start sets up") { OssUtils.get().ossClient != null }
        val form = open(FeedbackActivity::class.java)
        val bytes = pickPhoto(form, "feedback-1.jpg")
        // a second photo the gallery could not compress is neither shown nor left ticked for the next pick
        val pics = form.findViewById<RecyclerView>(R.id.rvPics)
        row(pics, 1).findViewById<View>(R.id.linImg).performClick()
        // The result passed back is the current selection plus one item that has only a raw path
        // and no compressed copy; afterwards the list still has two rows, the first photo and the
        // add slot.
        PictureSelectionConfig.listener.onResult((PictureSelectionConfig.getInstance().selectionMedias + LocalMedia().apply { path = "/sdcard/DCIM/raw.jpg" }).toMutableList())
        // The add slot is now row 1; opening the gallery from it exposes the selection it would
        // start from, which must still hold only the first photo.
        row(rows(pics, 2), 1).findViewById<View>(R.id.linImg).performClick()
        assertEquals(1, PictureSelectionConfig.getInstance().selectionMedias.size)
        type(form, R.id.editName, "王女士")
        type(form, R.id.editContact, "13900000811")
        type(form, R.id.editContent, "小区路灯坏了")
        Screens.snapshot(form, "feedback-form")
        // Submitting uploads the picked photo before the feedback is posted, which is why the test
        // waits on the server rather than asserting right away.
        form.findViewById<View>(R.id.tvSure).performClick()
        Screens.until("the feedback on the server") { server.feedbacks(phone).size == 1 }
        val saved = server.feedbacks(phone)[0]
        // The stored imgs value is only the file name, while the bucket holds the object under the
        // Hgwy_Web/ prefix with exactly the bytes pickPhoto returned.
        assertEquals("feedback-1.jpg", saved["imgs"].asString)
        assertArrayEquals(bytes, server.`object`("example-bucket", "Hgwy_Web/feedback-1.jpg"))
        // The success toast is read only after the form finishes, so the waits above also order
        // the check.
        Screens.until("the form to close") { form.isFinishing }
        assertEquals("提交成功", toast())

        // The reply is stored as HTML: the reply list must show it with the tags stripped, while
        // the detail's WebView receives the markup through loadDataWithBaseURL.
        server.replyFeedback(saved["id"].asString, "<p>感谢反馈，已安排维修。</p>")
        val replies = open(FeedbackMsgActivity::class.java)
        val list = rows(replies.findViewById(R.id.rvNotices), 1)
        assertEquals("感谢反馈，已安排维修。", text(row(list, 0), R.id.tvContent))
        row(list, 0).findViewById<View>(R.id.linContent).performClick()
        // The detail is built from the intent the reply row's tap started, so it opens whichever
        // feedback that row's intent names.
        val detail = open(FeedbackDetailActivity::class.java, shadowOf(replies).nextStartedActivity)
        // Fields fill only after the detail request answers, hence the wait before the other
        // fields are read.
        Screens.until("the feedback detail") { text(detail.window.decorView, R.id.editName) == "王女士" }
        assertEquals("13900000811", text(detail.window.decorView, R.id.editContact))
        assertEquals("小区路灯坏了", text(detail.window.decorView, R.id.editContent))
        rows(detail.findViewById(R.id.rvPics), 1)
        val page = shadowOf(detail.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL
        assertTrue(page.data.contains("感谢反馈，已安排维修。"))
        Screens.snapshot(detail, "feedback-detail")
    }

    @Test
    fun feedbackChecksItsFieldsAndAFailedUploadSendsNothing() {
        val phone = "13900000812"
        Screens.logIn(phone)
        val form = open(FeedbackActivity::class.java)
        val sure = form.findViewById<View>(R.id.tvSure)
        // Each press checks one field in order (name, contact, content) and stops at the first
        // empty one, so filling them one at a time walks through the three toasts; content of only
        // spaces counts as empty.
        sure.performClick()
        assertEquals("请输入联系人", toast())
        type(form, R.id.editName, "李先生")
        sure.performClick()
        assertEquals("请输入联系方式", toast())
        type(form, R.id.editContact, "028-12345678")
        type(form, R.id.editContent, "   ")
        sure.performClick()
        assertEquals("请填写您的建议", toast())
        type(form, R.id.editContent, "希望增加快递柜")
        // credentials the bucket refuses, as when they have run out: the upload fails, nothing is sent
        OssUtils.get().initAliOss("STS.expired", "expired", "expired", "example-bucket", server.ossEndpoint())
        Screens.until("the OSS client") { OssUtils.get().ossClient != null }
        pickPhoto(form, "feedback-2.jpg")
        sure.performClick()
        // A failed upload shows its toast, the progress dialog ends up closed, and no feedback is
        // posted.
        Screens.until("the upload to fail") { toast() == "上传失败" }
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
        assertTrue(server.feedbacks(phone).isEmpty())
        // Removing the photo with imgClose leaves only the add slot; a second submit then sends
        // the feedback without imgs, or with imgs as JSON null.
        row(form.findViewById(R.id.rvPics), 0).findViewById<View>(R.id.imgClose).performClick()
        rows(form.findViewById(R.id.rvPics), 1)
        sure.performClick()
        Screens.until("the feedback on the server") { server.feedbacks(phone).size == 1 }
        assertTrue(!server.feedbacks(phone)[0].has("imgs") || server.feedbacks(phone)[0]["imgs"].isJsonNull)
    }

    /**
     * Waits for a resumed F because requireView throws while the fragment has no view; the reified
     * type lets the is-check work on F, and first picks the fragment by type, which keeps two tabs
     * that reuse the id rvCommodity apart.
     */
    private inline fun <reified F : Fragment> list(screen: MyCollectActivity, id: Int): RecyclerView {
        Screens.until("the ${F::class.java.simpleName} tab") { screen.supportFragmentManager.fragments.any { it is F && it.isResumed } }
        return screen.supportFragmentManager.fragments.first { it is F }.requireView().findViewById(id)
    }

    /**
     * Walks the view tree depth first and keeps each ColorTransitionPagerTitleView, so titles come
     * back in layout order and the tests use their positions as tab indices.
     */
    private fun titles(root: View): List<TextView> =
        if (root is ColorTransitionPagerTitleView) listOf(root)
        else if (root is ViewGroup) (0 until root.childCount).flatMap { titles(root.getChildAt(it)) } else emptyList()

    @Test
    fun collectionsShowEachTabOpenAnItemAndUnfavourite() {
        val user = Screens.logIn()
        // The first item of the user's idle list supplies the deal that is collected as type 4.
        val deal = Screens.send(api.myIdleList(user.id, "1", "20")).first!!.data!!.list!![0]
        // Each pair is an id and the collect type of one tab, 0 through 4 in the same order as the
        // titles checked below, so tab i later shows only the item collected with type i.
        for ((id, type) in listOf("8001" to "0", "8006" to "1", "7001" to "2", "3101" to "3", deal.id!! to "4"))
            assertEquals("收藏成功", Screens.send(api.collect(id, type)).first!!.data)
        val screen = open(MyCollectActivity::class.java)
        val tabs = titles(screen.findViewById(R.id.mTab))
        assertEquals(listOf("商品", "服务", "商家", "房源", "物品置换"), tabs.map { it.text.toString() })

        // each tab in turn: its list, the row's name, the tapped view
        val tabsLists = listOf<Triple<() -> RecyclerView, Int, Int>>(
            Triple({ list<CollectCommodityFragment>(screen, R.id.rvCommodity) }, R.id.tvCommodityName, R.id.rlContent),
            Triple({ list<CollectServerFragment>(screen, R.id.rvServer) }, R.id.tvCommodityName, R.id.rlContent),
            Triple({ list<CollectSellerFragment>(screen, R.id.rvSeller) }, R.id.tvSellerName, R.id.rlSeller),
            Triple({ list<CollectHouseFragment>(screen, R.id.rvHouse) }, R.id.tvTitleName, R.id.rlContent),
            Triple({ list<CollectCommodityReplaceFragment>(screen, R.id.rvCommodity) }, R.id.tvCommodityName, R.id.linContent))
        // For tab i: click its title, wait for its single collected row, tap the row's view, and
        // record the row's name, the class of the started activity and its id; house rows send
        // houseId instead of id, hence the fallback.
        val seen = tabsLists.mapIndexed { i, (rv, name, tap) ->
            tabs[i].performClick()
            val item = row(rows(rv(), 1), 0)
            item.findViewById<View>(tap).performClick()
            val next = shadowOf(screen).nextStartedActivity
            listOf(text(item, name), next.component!!.className, next.getStringExtra("id") ?: next.getStringExtra("houseId"))
        }
        assertEquals(listOf(
            listOf("阿克苏冰糖心苹果", CommodityDetailActivity::class.java.name, "8001"),
            listOf("日常保洁", CommodityDetailActivity::class.java.name, "8006"),
            listOf("鲜果时光", SellerDetailActivity::class.java.name, "7001"),
            listOf("锦城花园 南北通透两室", OldHouseDetailActivity::class.java.name, "3101"),
            listOf(deal.name, CommodityReplaceDetailActivity::class.java.name, deal.id)), seen)
        // Advances the main looper by one second so the last tab change has run before the
        // snapshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Screens.snapshot(screen, "collect-deals")

        tabs[0].performClick()
        val goods = rows(list<CollectCommodityFragment>(screen, R.id.rvCommodity), 1)
        Screens.snapshot(screen, "collect-goods")
        // The delete button asks for confirmation: Cancel leaves the row and the server's count of
        // collected goods at 1, and only Complete removes it.
        row(goods, 0).findViewById<View>(R.id.tvDel).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvCancel).performClick()
        Screens.idle()
        assertEquals("阿克苏冰糖心苹果", text(row(goods, 0), R.id.tvCommodityName))
        assertEquals(1, Screens.send(api.collectCommodityList("1", "20")).first!!.data!!.total)
        row(goods, 0).findViewById<View>(R.id.tvDel).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvComplete).performClick()
        // Once the list is empty, position 0 is the empty-state row, which is itself a TextView,
        // hence the safe cast.
        Screens.until("the row to leave") { (row(goods, 0) as? TextView)?.text == "暂无数据" }
        assertEquals(0, Screens.send(api.collectCommodityList("1", "20")).first!!.data!!.total)
    }

    @Test
    fun collectedRowsShowPriceTagSalesAndWhatIsGone() {
        val user = Screens.logIn()
        val deal = Screens.send(api.myIdleList(user.id, "1", "20")).first!!.data!!.list!![0].id!!
        // Two goods (8001 and 8003) and the deal as an exchange item are collected; the deal is
        // then deleted so that its collected row must show as invalid.
        for ((id, type) in listOf("8001" to "0", "8003" to "0", deal to "4")) Screens.send(api.collect(id, type))
        Screens.send(api.idleDel(deal))
        // The expected sales label takes salesNum from the detail request rather than a fixed
        // number.
        val sold = Screens.send(api.getCommodityDetail("8001", null, null)).first!!.data!!.salesNum
        val screen = open(MyCollectActivity::class.java)
        val goods = rows(list<CollectCommodityFragment>(screen, R.id.rvCommodity), 2)
        // Row 0 is a presale item: price shown, tag visible, old price gone; row 1 is a normal
        // sale with current and old price, the sales label, and a tag that is INVISIBLE, so it
        // still takes its space.
        val (presale, sale) = row(goods, 0) to row(goods, 1)
        assertEquals(listOf("¥35.00", View.VISIBLE, View.GONE), listOf(text(presale, R.id.tvPrice), presale.findViewById<View>(R.id.tvTag).visibility,
            presale.findViewById<View>(R.id.tvOldPrice).visibility))
        assertEquals(listOf("¥29.90", "¥39.90", View.INVISIBLE, "销量 $sold"), listOf(text(sale, R.id.tvPrice), text(sale, R.id.tvOldPrice),
            sale.findViewById<View>(R.id.tvTag).visibility, text(sale, R.id.tvSales)))
        // Title 4 is the exchange tab, matching the title order the other collection test checks.
        titles(screen.findViewById(R.id.mTab))[4].performClick()
        val deals = rows(list<CollectCommodityReplaceFragment>(screen, R.id.rvCommodity), 1)
        assertEquals(View.VISIBLE, row(deals, 0).findViewById<View>(R.id.tvInvalid).visibility)
    }
}
