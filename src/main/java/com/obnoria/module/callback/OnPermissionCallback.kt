package com.obnoria.module.callback

import com.obnoria.module.enumer.Constance

/**
 * Told by BaseActivity.checkPermission whether the permissions of a group were granted.
 */
interface OnPermissionCallback {
    fun success(constance: Constance)
    fun fail()
}
