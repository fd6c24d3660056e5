/*
 * A single Robolectric test checks that the application's onCreate ran to its end: it registered
 * the instance, keys, API and URLs, and it opened the database.
 */
package com.obnoria.house

import org.robolectric.RuntimeEnvironment
import com.obnoria.house.utils.KeyUtils
import com.obnoria.module.BaseApp
import com.obnoria.module.http.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyAppTest {

    @Test
    fun onCreateRunsWhole() {
        // Robolectric creates the manifest's application before the test runs, so this cast holds
        // only while MyApp is the declared application.
        val app = RuntimeEnvironment.getApplication() as MyApp
        assertSame(app, BaseApp.instance)
        assertSame(KeyUtils, app.keys)
        assertNotNull(BaseApp.api)
        assertEquals(app.baseUrl(), HttpUrl.BASE_URL)
        assertEquals(app.baseImgUrl(), HttpUrl.IMAGE_URL)
        // init() ran to its end: the database is open.
        assertFalse(MyApp.boxStore.isClosed)
    }
}
