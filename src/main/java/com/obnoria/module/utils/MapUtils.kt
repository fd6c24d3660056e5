/*
 * Starts turn-by-turn navigation to a destination point in an installed map app. openGaoDeNavi is
 * the entry point: if package com.autonavi.minimap is installed, it converts the point with
 * bdToGaoDe and opens that app through a view Intent. Otherwise it hands the unconverted point to
 * openBaiduNavi, which opens com.baidu.BaiduMap or shows a toast when that package is also
 * missing. The coordinate helpers are pure functions, and isAvilible checks for a package by
 * scanning the installed package list.
 */
package com.obnoria.module.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import java.net.URISyntaxException
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object MapUtils {
    

    /**
     * 打开高德导航app
     *
     * @param context 上下文
     * @param lat     终点纬度
     * @param lon     终点经度
     * @param address 坐标名称
     */
    fun openGaoDeNavi(context: Context, lat: String, lon: String, address: String) {
        val isInstalled = AppUtils.isAppInstalled("com.autonavi.minimap")
        if (!isInstalled) {
            openBaiduNavi(context, address, lat.toDouble(), lon.toDouble())
            return
        }
        val startBuilder = StringBuffer()
        startBuilder.append("androidamap://navi?sourceApplication=项目名称")
        //lat 纬度
        startBuilder.append("&lat=")
        // bdToGaoDe returns longitude at index 0 and latitude at index 1, so [1] goes into lat=
        // and [0] into lon=. The conversion runs twice on the same input.
        startBuilder.append(bdToGaoDe(lat.toDouble(), lon.toDouble())[1])//高德纬度
        //lon 经度
        startBuilder.append("&lon=")
        startBuilder.append(bdToGaoDe(lat.toDouble(), lon.toDouble())[0])//高德经度
        //dev 坐标系
        startBuilder.append("&dev=")
        startBuilder.append(0)
        //style 导航方式
        startBuilder.append("&style=")
        startBuilder.append(4)
        val intent = Intent("android.intent.action.VIEW", Uri.parse(startBuilder.toString()))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // Setting the package limits the Intent to that one app, so no chooser is shown.
        intent.`package` = "com.autonavi.minimap"
        context.startActivity(intent)
    }

    /**
     * 调用百度地图导航
     *
     * @param context 上下文
     * @param address 导航点名称
     * @param lat     纬度
     * @param lon     经度
     */
    fun openBaiduNavi(context: Context, address: String, lat: Double, lon: Double) {
        val isInstalled = AppUtils.isAppInstalled("com.baidu.BaiduMap")
        if (!isInstalled) {
            ToastUtils.showShort("请先安装高德地图或百度地图")
            return
        }
        // A URISyntaxException from parsing is caught and dropped, so nothing opens and no toast
        // appears.
        try {
            // Intent.getIntent parses this intent: URI and takes the scheme and target package
            // from the #Intent fragment. Only the address is URI-encoded, while lat and lon are
            // appended as plain Double text.
            val intent = Intent.getIntent("intent://map/direction?" + "destination=latlng:" +
                    lat + "," +
                    lon + "|name:" +
                    Uri.encode(address) +         //终点
                    "&mode=driving&" +          //导航路线方式
                    "region=成都" +
                    "#Intent;" +
                    "scheme=bdapp;" +
                    "package=com.baidu.BaiduMap;" +
                    "end")
            context.startActivity(intent)
        } catch (e: URISyntaxException) {
        }
    }


    /**
     * 高德坐标转换成百度坐标
     */
    private fun gaoDeToBaidu(gd_lat: Double, gd_lon: Double): DoubleArray {
        // Adds 0.006 to the sine term in result[0] and 0.0065 to the cosine term in result[1].
        // This index order is the reverse of bdToGaoDe, whose [0] is the cosine term.
        val result = DoubleArray(2)
        val x = gd_lon //地图拾取获取到的高德经度
        val y = gd_lat //地图拾取获取到的高德纬度
        val z = sqrt(x * x + y * y) + 0.00002 * sin(y * 52.35987755982988)
        val theta = atan2(y, x) + 0.000003 * cos(x * 52.35987755982988)
        result[0] = z * sin(theta) + 0.006
        result[1] = z * cos(theta) + 0.0065
        return result
    }

    /**
     * 百度坐标转换成高德坐标
     */
    private fun bdToGaoDe(bd_lat: Double, bd_lon: Double): DoubleArray {
        val gd_lat_lon = DoubleArray(2)
        // Takes off the 0.0065 and 0.006 offsets, then adjusts the radius and angle before going
        // back to x and y. For example, bd_lat 0.006 and bd_lon 0.0065 give x = y = 0, so z = 0
        // and both outputs are 0.
        val x = bd_lon - 0.0065
        val y = bd_lat - 0.006
        val z = sqrt(x * x + y * y) - 0.00002 * sin(y * 52.35987755982988)
        val theta = atan2(y, x) - 0.000003 * cos(x * 52.35987755982988)
        gd_lat_lon[0] = z * cos(theta)
        gd_lat_lon[1] = z * sin(theta)
        return gd_lat_lon
    }

    /**
     * 判断手机是否安装某款APP
     */
    fun isAvilible(context: Context, packageName: String): Boolean {
        //获取packagemanager
        val packageManager = context.packageManager
        //获取所有已安装程序的包信息
        val pinfos = packageManager.getInstalledPackages(0)
        //逐一比较包名（忽略大小写），有TRUE，没有FALSE
        for (i in 0 until pinfos.size) {
            // equals with ignoreCase true matches names case-insensitively, and an empty package
            // list falls through to false.
            if (pinfos[i].packageName.equals(packageName, true)) {
                return true
            }
        }
        return false
    }
}
