/*
 * Checks that starting any screen built on BaseActivity sets the shared page counter
 * PageBean.DEF_NUM back to 1 before initData runs.
 */
package com.obnoria.module.activity

import com.obnoria.module.R
import com.obnoria.module.bean.PageBean
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PageCounterTest {

    class PlainActivity : BaseActivity() {
        var pageSeenByInitData = 0
        override fun layoutID() = R.layout.activity_number_view
        override fun initView() {}
        override fun initData() {
            pageSeenByInitData = PageBean.DEF_NUM
        }
    }

    @Test
    fun everyNewScreenStartsAtPageOne() {
        // A leftover value is set first, so the assertion fails unless setup resets the counter.
        PageBean.DEF_NUM = 7
        val activity = Robolectric.buildActivity(PlainActivity::class.java).setup().get()
        assertEquals(1, activity.pageSeenByInitData)
    }
}
