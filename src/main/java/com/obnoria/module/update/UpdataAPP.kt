package com.obnoria.module.update

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.obnoria.module.bean.VersionBean
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.http.IHttpManager
import com.obnoria.module.utils.FileUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import java.io.File
import java.io.FileOutputStream

/**
 * Checks for a newer version of the app and offers to download and install it.
 *
 * The check-update url answers ResultBean<VersionBean>:
 * {"code":200,"msg":"ok","data":{"versionCode":2,"versionName":"1.1","url":"https://…/app.apk","content":"…"}}
 */
object UpdataAPP {

    private const val APK_TYPE = "application/vnd.android.package-archive"

    /**
     * Asks url for the newest version. When it is newer than the installed one, a dialog offers
     * the download; on confirm the APK is downloaded into FileUtils' dirs and handed to the system
     * installer. No answer, an error, or no newer version: nothing is shown.
     */
    fun updataApp(activity: Activity, url: String) {
        try {
            IHttpManager.request().checkUpdate(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    val bean = result.data
                    if (result.isSuccess && bean != null && !bean.url.isNullOrEmpty()
                        && isNewer(activity, bean) && !activity.isFinishing
                    ) {
                        offer(activity, bean)
                    }
                }, { e ->
                    LogUtils.e("====检查更新失败===$e")
                })
        } catch (e: Exception) {
            // The HTTP layer could not be set up (no base url): no check.
            LogUtils.e("====检查更新失败===$e")
        }
    }

    /**
     * Newer by versionCode when the answer gives one, otherwise by versionName, compared number
     * by number ("1.10" is newer than "1.9").
     */
    private fun isNewer(context: Context, bean: VersionBean): Boolean {
        val info: PackageInfo = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: Exception) {
            return false
        }
        if (bean.versionCode > 0) {
            val installed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
            else @Suppress("DEPRECATION") info.versionCode.toLong()
            return bean.versionCode > installed
        }
        return compareVersionName(bean.versionName, info.versionName) > 0
    }

    private fun compareVersionName(newer: String?, installed: String?): Int {
        if (newer.isNullOrBlank() || installed.isNullOrBlank()) return 0
        val a = newer.split(".").map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val b = installed.split(".").map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (diff != 0) return diff
        }
        return 0
    }

    private fun offer(activity: Activity, bean: VersionBean) {
        val content = if (bean.content.isNullOrBlank()) "发现新版本 ${bean.versionName ?: ""}，是否下载更新？"
        else bean.content!!
        // Type 2 shows the confirm and cancel buttons; confirm reports 1.
        CustomDialog.showAlert(activity, content, 2, OnCallback<Int> {
            if (it == 1) download(activity.applicationContext, bean.url!!)
        })
    }

    private fun download(context: Context, url: String) {
        val dir = FileUtils.mkdirs("${FileUtils.getPath()}${FileUtils.Division}Download${FileUtils.Division}")
        val apk = File(dir, "${context.packageName}.apk")
        ToastUtils.showShort("正在下载新版本")
        IHttpManager.request().downloadFile(url)
            .subscribeOn(Schedulers.io())
            .map { save(it, apk) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ install(context, it) }, { e ->
                LogUtils.e("====下载更新失败===$e")
                ToastUtils.showShort("下载失败")
            })
    }

    /**
     * Writes the body to a part file first, so an interrupted download never leaves a broken APK
     * under the final name.
     */
    private fun save(body: ResponseBody, apk: File): File {
        val part = File(apk.path + ".part")
        body.use {
            it.byteStream().use { input ->
                FileOutputStream(part).use { output -> input.copyTo(output) }
            }
        }
        if (apk.exists()) apk.delete()
        if (!part.renameTo(apk)) throw IllegalStateException("cannot move $part to $apk")
        return apk
    }

    /**
     * Hands the APK to the system installer; from Android 7 through the app's FileProvider.
     */
    private fun install(context: Context, apk: File) {
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(context, context.packageName + ".fileprovider", apk)
        } else {
            Uri.fromFile(apk)
        }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, APK_TYPE)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            LogUtils.e("====无法安装更新===$e")
        }
    }
}
