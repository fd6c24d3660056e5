/*
 * Tests the property-fee flow on LifePayDetailActivity. Each picker must be filled in order, and
 * submit asks for a confirmation before the pay sheet appears. The resulting payment records are
 * checked both through the API and on PaymentRecordActivity. Screens are opened through
 * PayScreens, so the @After step can destroy them. Each test starts on a reset StandIn server with
 * a fresh login.
 */
package com.obnoria.house

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.obnoria.house.PayScreens.choosePay
import com.obnoria.house.PayScreens.dialogTap
import com.obnoria.house.PayScreens.dialogTapText
import com.obnoria.house.PayScreens.next
import com.obnoria.house.PayScreens.open
import com.obnoria.house.PayScreens.row
import com.obnoria.house.PayScreens.shown
import com.obnoria.house.PayScreens.text
import com.obnoria.house.Screens.toast
import com.obnoria.house.activity.home.LifePayActivity
import com.obnoria.house.activity.home.LifePayDetailActivity
import com.obnoria.house.activity.home.PaymentRecordActivity
import com.obnoria.house.http.IHttpManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Property fee: choose the house, pay through the pay sheet (unpaid here), see the payment records. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PropertyFeeTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            StandIn.start()
        }
    }

    /**
     * A getter, so each use calls IHttpManager.request() anew.
     */
    private val api get() = IHttpManager.request()

    @Before
    fun logIn() {
        // The server is reset first, so the login that follows runs against fresh data.
        StandIn.server.reset()
        Screens.logIn()
    }

    @After
    fun closeScreens() = PayScreens.closeAll()

    /** The fee screen as LifePayActivity's 物业费 tile opens it. */
    private fun feeScreen(): LifePayDetailActivity {
        val home = open(LifePayActivity::class.java)
        // Row 0 of the category grid is the 物业费 tile; next checks that the tap started
        // LifePayDetailActivity and opens it with the same Intent.
        row(home.findViewById(R.id.rvCategory), 0).findViewById<View>(R.id.linContent).performClick()
        return next(home, LifePayDetailActivity::class.java)
    }

    /** Taps [id] on [a] and confirms the picker's first entry. */
    private fun pick(a: LifePayDetailActivity, id: Int) {
        // Pending work runs first, so the picker dialog this tap shows is the latest one, the one
        // dialogTapText searches.
        Screens.idle()
        a.findViewById<View>(id).performClick()
        dialogTapText("确定")
    }

    /**
     * Reads the first page of up to 20 of the logged-in user's fee records from the server.
     */
    private fun records() = Screens.send(api.propertyPayRecord("1", "20")).first!!.data!!.list!!

    @Test
    fun payingTheFeeOfTheChosenHouseLeavesAnUnpaidRecord() {
        val a = feeScreen()
        // Each picker is confirmed on its first entry, so the expected texts are those first
        // entries.
        pick(a, R.id.linCity)
        assertEquals("四川省-成都市-锦江区", text(a, R.id.tvCity))
        pick(a, R.id.linVillage)
        assertEquals("锦城花园", text(a, R.id.tvVillage))
        pick(a, R.id.linType)
        assertEquals("住宅", text(a, R.id.tvType))
        pick(a, R.id.linHouseType)
        assertEquals("两室一厅 86m²", text(a, R.id.tvHouseType))
        a.findViewById<EditText>(R.id.editName).setText("张三")
        a.findViewById<EditText>(R.id.editRoom).setText("3栋2单元501")
        Screens.snapshot(a, "life-pay-detail")
        // Submit, confirm the dialog, then tap row 0 of the pay sheet, Alipay.
        a.findViewById<View>(R.id.tvSubmit).performClick()
        dialogTap(R.id.tvComplete)
        choosePay(a, 0)
        Screens.until("the fee order") { records().isNotEmpty() }
        // 2.50 a square metre for 86 m², one month; Alipay answers unpaid, so the screen stays.
        assertEquals(true, records()[0].content!!.contains("锦城花园 3栋2单元501 两室一厅 86m² 物业费1个月 ¥215.00 待支付"))
        // A further second passes, so a finish made after the unpaid answer would show.
        Screens.idle(1000)
        assertFalse(a.isFinishing)
    }

    @Test
    fun paymentRecordsListTheUsersFees() {
        // Seeds a WeChat payment of two months for house 9203, so the records screen has one row.
        Screens.send(api.propertyPay(hashMapOf("areaId" to "101", "propertyHouseId" to "9203", "payType" to "wechat",
            "num" to "2", "name" to "张三", "houseNum" to "1号铺")))
        val home = open(LifePayActivity::class.java)
        home.findViewById<View>(R.id.btnRightText).performClick()
        val list = next(home, PaymentRecordActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.rvRecord)
        // shown also rules out the placeholder row an empty list shows.
        Screens.until("the record") { shown(rv, 1) }
        // The row shows the record's content exactly as the server returns it.
        assertEquals(records()[0].content, text(list, R.id.tvContent))
        Screens.snapshot(list, "payment-record")
    }

    @Test
    fun eachStepNeedsTheOneBefore() {
        val a = feeScreen()
        // With nothing chosen, the first check on submit is the city.
        a.findViewById<View>(R.id.tvSubmit).performClick()
        assertEquals("请选择城市", toast())
        // Each picker refuses to open until the one before it has a value.
        a.findViewById<View>(R.id.linVillage).performClick()
        assertEquals("请先选择城市", toast())
        pick(a, R.id.linCity)
        a.findViewById<View>(R.id.linType).performClick()
        assertEquals("请先选择小区", toast())
        pick(a, R.id.linVillage)
        a.findViewById<View>(R.id.linHouseType).performClick()
        assertEquals("请先选择类型", toast())
        pick(a, R.id.linType)
        pick(a, R.id.linHouseType)
        a.findViewById<View>(R.id.tvSubmit).performClick()
        // After the four pickers, the owner's name is checked, then the room number.
        assertEquals("请输入户主姓名", toast())
        a.findViewById<EditText>(R.id.editName).setText("张三")
        a.findViewById<View>(R.id.tvSubmit).performClick()
        assertEquals("请输入房号", toast())
        // Another type drops the house of the one before, whose fee would be charged otherwise.
        pick(a, R.id.linType)
        assertEquals("", text(a, R.id.tvHouseType))
        a.findViewById<View>(R.id.tvSubmit).performClick()
        assertEquals("请选择户型", toast())
    }
}
