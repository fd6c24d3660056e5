package com.obnoria.house

import android.widget.TextView
import com.amap.api.location.AMapLocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start as the launcher makes it: MyApp, then MainActivity against the stand-in server; the
 * first screen is written to target/screens/start.png. The README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            StandIn.start()
        }
    }

    @Test
    fun mainActivityShowsTheHomeTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // AMap's location service does not run on the JVM: it answers here as on a phone without a
        // fix, and the home screen shows the server's village for it.
        activity.myAmapLocation.onLocationChanged(AMapLocation("").apply { errorCode = 12 })
        Screens.until("the village") { activity.findViewById<TextView>(R.id.tvLocation).text.isNotEmpty() }
        Screens.idle(2000)
        val home = activity.supportFragmentManager.findFragmentByTag("tag1")
        assertTrue(home != null && home.isVisible)
        assertEquals(null, Screens.toast())
        Screens.snapshot(activity, "start")
    }
}
