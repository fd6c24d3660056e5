package com.obnoria.module.utils

import com.blankj.utilcode.util.PermissionUtils

object PermissUtils {
    /** Asks for the permissions not yet held and reports the outcome to the callback. */
    fun requestPermission(callback: PermissionUtils.FullCallback, vararg permissions: String) {
        PermissionUtils.permission(*permissions).callback(callback).request()
    }
}
