/*
 * Callback holding a HomeFragment that opens LoginActivity only when the value delivered is 1;
 * null or any other value does nothing.
 */
package com.obnoria.house.fragment

import android.content.Intent

import com.obnoria.house.activity.LoginActivity
import com.obnoria.module.callback.OnCallback

class HomeFragmentOnClickView1 constructor(private val fragment: HomeFragment) : OnCallback<Int> {

    override fun callback(t: Int?) {
        if (t == 1) {
            fragment.startActivity(Intent(fragment.activity, LoginActivity::class.java))
        }
    }
}
