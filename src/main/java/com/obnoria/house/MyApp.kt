/*
 * Sets up process-wide services when the app starts and answers BaseApp's configuration hooks.
 * init registers factory callbacks so that every SmartRefreshLayout created afterwards gets a
 * ClassicsHeader and a ClassicsFooter. It also opens the ObjectBox store, turns logging off and
 * starts push with debug output off. The companion object holds shared mutable state for the whole
 * process, such as the store and the logged-in user, which code like the login screen assigns
 * directly.
 */
package com.obnoria.house

import android.content.Context

import cn.jpush.android.api.JPushInterface

import com.amap.api.location.AMapLocation
import com.blankj.utilcode.util.LogUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.obnoria.house.bean.MyObjectBox
import com.obnoria.house.bean.UserBean
import com.obnoria.house.utils.KeyUtils
import com.obnoria.module.BaseApp
import com.obnoria.module.bean.AreaBean
import com.obnoria.module.utils.Keys

import io.objectbox.BoxStore

class MyApp : BaseApp() {

    companion object {
        /**
         * Assigned only inside init; reading it before init has run throws
         * UninitializedPropertyAccessException, and the private setter stops other code from
         * replacing it.
         */
        lateinit var boxStore: BoxStore
            private set

        /**
         * These stay null until some code assigns them, so readers must handle null.
         */
        var aMapLocation: AMapLocation? = null
        var userBean: UserBean? = null

        var areaId: String? = null
        var areaName: String? = null

        var cityList: List<AreaBean>? = null
    }

    override fun init() {
        // 全局设置默认的 Header
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(object : DefaultRefreshHeaderCreator {
            override fun createRefreshHeader(
                context: Context,
                layout: RefreshLayout
            ): ClassicsHeader {
                // This runs each time a layout needs a header, so the primary colours are applied
                // to each layout rather than once.
                layout.setPrimaryColorsId(
                    R.color.bgColor,
                    R.color.black_333
                ) //全局设置主题颜色
                return ClassicsHeader(context) //指定为经典Header
            }
        })
        //配置SmartRefreshLayout的Footer的默认全局样式
        SmartRefreshLayout.setDefaultRefreshFooterCreator(object : DefaultRefreshFooterCreator {
            override fun createRefreshFooter(
                context: Context,
                layout: RefreshLayout
            ): ClassicsFooter { //指定为经典Footer
                return ClassicsFooter(
                    context
                ).setDrawableSize(30F)
            }
        })

        // 获取数据盒
        boxStore = MyObjectBox.builder().androidContext(this).build();

        //        日志
        LogUtils.getConfig().setLogSwitch(false)

        //        极光推送
        JPushInterface.init(this)
        JPushInterface.setDebugMode(false)

    }

    override fun appkeys(): Keys {
        return KeyUtils
    }

    override fun baseUrl(): String {
        return System.getProperty("house.baseUrl", "https://api.service.example/communityProperty/")
    }

    override fun baseImgUrl(): String {
        return System.getProperty("house.imgUrl", "http://static.service.example/web/")
    }
}
