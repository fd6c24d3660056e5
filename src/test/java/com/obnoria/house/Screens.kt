package com.obnoria.house

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import com.obnoria.house.bean.UserBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.utils.KeyUtils
import com.obnoria.module.BaseApp
import com.obnoria.module.enumer.Constance
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.http.ShareUtils
import com.obnoria.module.utils.MD5Utils
import io.reactivex.Observable
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

/** What the screen tests share: waiting for the server's answers, a logged-in user, a PNG. */
object Screens {

    /** Lets the io threads answer and runs the main looper for about [ms] milliseconds. */
    fun idle(ms: Long = 600) {
        val until = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < until)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles until [done] holds (at most 10 s) and fails the test if it never does. */
    fun until(what: String = "condition", done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) idle(20)
        assertTrue("timed out waiting for $what", done())
    }

    /** The text of the latest toast (ToastUtils shows it on a view of its own, from the main looper). */
    fun toast(): String? {
        idle(100)
        val t = ShadowToast.getLatestToast() ?: return null
        return t.view?.findViewById<TextView>(android.R.id.message)?.text?.toString() ?: ShadowToast.getTextOfLatestToast()
    }

    /** Sends [call] through HttpRequest as the screens do and returns its answer or failure text. */
    fun <T : Any> send(call: Observable<T>): Pair<T?, String?> {
        var result: T? = null
        var failed: String? = null
        var done = false
        HttpRequest.send(call, object : MyObservableSubscriber<T>() {
            override fun onSuccess(t: T) { result = t; done = true }
            override fun onFailed(msg: String) { failed = msg; done = true }
            override fun onError(e: Throwable) { super.onError(e); done = true }
        })
        until("an answer") { done }
        return result to failed
    }

    /**
     * Logs [phone] in against the stand-in server with the SMS code it made, and keeps the token
     * and the user where LoginActivity keeps them.
     */
    fun logIn(phone: String = "13800000000"): UserBean {
        val api = IHttpManager.request()
        val stamp = send(api.getSysTimestamp(phone)).first!!
        send(api.getValidCode(phone, MD5Utils.encode(phone + stamp.data + KeyUtils.appName())))
        val user = send(api.login(phone, StandIn.server.smsCode(phone)!!)).first!!.data!!
        MyApp.userBean = user
        ShareUtils.saveContent(BaseApp.instance, Constance.TOKEN.v2, user.token ?: "")
        return user
    }

    /** Draws [activity]'s window into target/screens/[name].png (needs @GraphicsMode(NATIVE)). */
    fun snapshot(activity: Activity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        FileOutputStream(File("target/screens/$name.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
