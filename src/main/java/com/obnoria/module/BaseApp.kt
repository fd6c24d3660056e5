/*
 * Base application class. On creation it publishes itself as the static instance, initializes the
 * utility library, and gets keys from the subclass. It then configures the share platforms,
 * analytics and the WeChat API handle, and copies the subclass URLs into HttpUrl before calling
 * the subclass init() last. It also holds the activity list that BaseActivity adds to on create
 * and removes from on destroy.
 */
package com.obnoria.module

import android.app.Activity
import android.app.Application
import com.blankj.utilcode.util.Utils
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.PlatformConfig
import com.obnoria.module.http.HttpUrl
import com.obnoria.module.utils.Keys

abstract class BaseApp : Application() {
    /**
     * Null until onCreate assigns appkeys(); the SDK setup reads it through safe calls, so a null
     * here passes null ids on.
     */
    var keys: Keys? = null

    var name:String = "token"

    /**
     * Plain ArrayList: duplicates are kept, and remove drops only the first equal entry.
     */
    private val activityList: ArrayList<Activity> = arrayListOf()

    fun addActivity(act: Activity) {
        activityList.add(act)
    }

    fun removeActivity(act: Activity) {
        activityList.remove(act)
    }

    fun removeAll() {
        activityList.clear()
    }

    fun activitySize(): Int {
        return activityList.size
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first so that the subclass init() and every activity can read BaseApp.instance;
        // reading the lateinit before this throws UninitializedPropertyAccessException.
        instance = this
        Utils.init(this)
        keys = appkeys()

        PlatformConfig.setWeixin(keys?.WECHAT_ID(), keys?.WECHAT_SEC()) //微信 appid appsecret
        PlatformConfig.setQQZone(keys?.QQ_ID(),keys?.QQ_KEY());
        UMConfigure.init(this, keys?.UMENG_KEY(), "platform", UMConfigure.DEVICE_TYPE_PHONE, null)
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
        UMConfigure.setLogEnabled(false)

        api = WXAPIFactory.createWXAPI(this, null)
        api?.registerApp(keys?.WECHAT_ID())

        // Both URLs are set before init(), so subclass setup already sees them.
        HttpUrl.IMAGE_URL = baseImgUrl()
        HttpUrl.BASE_URL = baseUrl()
        init()
    }

    abstract fun init()
    abstract fun appkeys():Keys
    abstract fun baseUrl():String
    abstract fun baseImgUrl():String

    companion object {
        lateinit var instance: BaseApp
            private set
        var api: IWXAPI? = null
    }

}
