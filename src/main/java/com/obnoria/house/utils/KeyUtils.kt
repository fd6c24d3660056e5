package com.obnoria.house.utils

import com.obnoria.module.utils.Keys

/**
 * This app's keys. The values are placeholders of this build's own, not keys of any real service;
 * the stand-in API server signs with the same comName() and appName().
 */
object KeyUtils : Keys {
    override fun WECHAT_ID() = "wx_house_app_id"
    override fun WECHAT_SEC() = "wx_house_app_secret"
    override fun QQ_ID() = "qq_house_app_id"
    override fun QQ_KEY() = "qq_house_app_key"
    override fun UMENG_KEY() = "umeng_house_app_key"
    override fun comName() = "obnoria-community"
    override fun appName() = "obnoria-house"
}
