package com.obnoria.module.utils

/**
 * The app's service keys and signing names, supplied by the app through BaseApp.appkeys().
 */
interface Keys {
    fun WECHAT_ID(): String
    fun WECHAT_SEC(): String
    fun QQ_ID(): String
    fun QQ_KEY(): String
    fun UMENG_KEY(): String

    /** Signs every request: HttpManager sends MD5(MD5(timestamp + comName())) as apiSecret. */
    fun comName(): String

    /** Signs the SMS code request: MD5(phone + server time + appName()). */
    fun appName(): String
}
