/*
 * Tests the network layer from both sides. One test sends a real request through IHttpManager to a
 * local HTTP server and checks the headers it carries: version, the token saved with ShareUtils, a
 * timestamp and a signature made from it. The others feed errors straight into a
 * MyObservableSubscriber: 401 and 441 must become broadcasts with onFailed left uncalled, and any
 * other error must reach onFailed with its HttpConstants text and broadcast nothing.
 */
package com.obnoria.module.http

import com.obnoria.house.utils.KeyUtils
import com.obnoria.module.BaseApp
import com.obnoria.module.enumer.Constance
import com.obnoria.module.utils.MD5Utils
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import retrofit2.Response
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import okhttp3.ResponseBody

@RunWith(RobolectricTestRunner::class)
class HttpLayerTest {

    @Test
    fun everyRequestCarriesVersionTimestampSignatureAndToken() {
        ShareUtils.saveContent(BaseApp.instance, Constance.TOKEN.v2, "token-abc")
        val seen = HashMap<String, String>()
        // Port 0 lets the system pick a free port, which the request URL reads back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.requestHeaders.forEach { (k, v) -> seen[k.lowercase()] = v[0] }
            // Length 2 matches the two bytes of "ok" written next.
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.use { it.write("ok".toByteArray()) }
        }
        server.start()
        try {
            // blockingFirst waits for the response, so every header has been recorded before the
            // server stops.
            IHttpManager.request().downloadFile("http://127.0.0.1:${server.address.port}/f").blockingFirst()
        } finally {
            server.stop(0)
        }
        assertEquals("1", seen["api-version"])
        assertEquals("token-abc", seen["token"])
        val timestamp = seen["timestamp"]!!
        // The expected signature is MD5 applied twice to the timestamp followed by
        // KeyUtils.comName().
        assertEquals(MD5Utils.encode(MD5Utils.encode(timestamp + KeyUtils.comName())), seen["apisecret"])
    }

    private class Recorder : MyObservableSubscriber<String>() {
        var failed: String? = null
        override fun onSuccess(t: String) {}
        override fun onFailed(msg: String) {
            failed = msg
        }
    }

    private fun httpError(code: Int) =
        HttpException(Response.error<String>(code, ResponseBody.create(null, "")))

    @Test
    fun loginErrorsBroadcastAndSkipOnFailed() {
        for ((code, action) in listOf(401 to "action_http_401", 441 to "action_http_441")) {
            val recorder = Recorder()
            recorder.onError(httpError(code))
            assertNull(recorder.failed)
            // Broadcasts pile up over the loop, so the check is only that the list contains this
            // code's action.
            val sent = shadowOf(BaseApp.instance).broadcastIntents.map { it.action }
            assertTrue(sent.contains(action))
        }
    }

    @Test
    fun otherErrorsReachOnFailedWithTheirText() {
        val cases = listOf(
            httpError(404) to HttpConstants.FAIL_404.v2,
            httpError(500) to HttpConstants.FAIL_500.v2,
            SocketTimeoutException("read timed out") to HttpConstants.FAIL_TIMEOUT.v2,
            IllegalStateException("boom") to HttpConstants.FAIL.v2
        )
        for ((error, text) in cases) {
            val recorder = Recorder()
            recorder.onError(error)
            assertEquals(text, recorder.failed)
        }
        // Robolectric gives each test a fresh application, so an empty list means none of the four
        // errors sent a broadcast.
        assertTrue(shadowOf(BaseApp.instance).broadcastIntents.isEmpty())
    }
}
