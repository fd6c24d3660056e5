/*
 * Checks the app's own HTTP layer against HouseServer, not just its screens. The server URLs that
 * StandIn put in system properties must reach MyApp's HttpUrl. A login must then follow the
 * server's order: timestamp, signed code request, code, login, then a user read with the stored
 * token. A second test clears the token and expects the app's 401 broadcast instead of a result or
 * an error.
 */
package com.obnoria.house

import com.obnoria.house.bean.UserBean
import com.obnoria.house.utils.KeyUtils
import com.obnoria.module.BaseApp
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.enumer.Constance
import com.obnoria.module.http.HttpUrl
import io.reactivex.Observable
import com.obnoria.module.http.ShareUtils
import com.obnoria.module.utils.MD5Utils
import com.obnoria.standin.HouseServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app joined to the stand-in server: MyApp starts with its base URL on the server, and the
 * app's HTTP layer (HttpManager's signed headers and token, HttpRequest, MyObservableSubscriber)
 * gets an SMS code, logs in with the code the server made, and reads the user with the token.
 * Also the README's start command (`mvn -B test -Dtest=StandInAppTest`) until MainActivity builds.
 */
@RunWith(RobolectricTestRunner::class)
class StandInAppTest {

    companion object {
        /**
         * Kept so the tests can compare URLs and read the code and log the server holds.
         */
        lateinit var server: HouseServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandIn.start()
        }
    }

    private val api get() = com.obnoria.house.http.IHttpManager.request()

    /**
     * Screens.send returns a result and a failure as a pair, destructured as such below.
     */
    private fun <T : Any> send(call: Observable<T>) = Screens.send(call)

    @Test
    fun appLogsInWithTheCodeTheServerMade() {
        assertTrue(RuntimeEnvironment.getApplication() is MyApp)
        assertEquals(server.baseUrl(), HttpUrl.BASE_URL)
        assertEquals(server.imageUrl(), HttpUrl.IMAGE_URL)
        val phone = "13900001234"

        val stamp = send(api.getSysTimestamp(phone)).first!!
        assertTrue(stamp.isSuccess)
        // The code request is signed with MD5 over phone, server timestamp and KeyUtils.appName(),
        // in that order.
        val secret = MD5Utils.encode(phone + stamp.data + KeyUtils.appName())
        assertTrue(send(api.getValidCode(phone, secret)).first!!.isSuccess)
        val code = server.smsCode(phone)
        assertNotNull(code)
        assertTrue(server.log().any { it.contains(phone) && it.contains(code!!) })

        // Picks a code sure to differ from the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        val wrong = send(api.login(phone, if (code == "000000") "111111" else "000000")).first!!
        assertFalse(wrong.isSuccess)
        assertEquals("验证码错误", wrong.msg)

        val login = send(api.login(phone, code!!)).first!!
        assertTrue(login.msg, login.isSuccess)
        val token = login.data!!.token!!
        assertTrue(token.isNotEmpty())
        assertEquals(phone, login.data!!.phone)

        // Stores the token where the HTTP layer reads it, so userInfo is sent as this user.
        ShareUtils.saveContent(BaseApp.instance, Constance.TOKEN.v2, token)
        val me = send(api.userInfo()).first!!
        assertTrue(me.isSuccess)
        assertEquals(login.data!!.id, me.data!!.id)
        assertEquals(100, me.data!!.integral!!.toInt())
    }

    @Test
    fun withoutATokenTheUsersEndpointSendsTheLoginBroadcast() {
        // With an empty token, the call yields neither a result nor a failure; the only sign left
        // is the broadcast.
        ShareUtils.saveContent(BaseApp.instance, Constance.TOKEN.v2, "")
        val (result, failed) = send(api.userInfo())
        assertEquals(null, result)
        assertEquals(null, failed)
        val sent = shadowOf(BaseApp.instance).broadcastIntents.map { it.action }
        assertTrue(sent.contains("action_http_401"))
    }
}
