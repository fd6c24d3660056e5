/*
 * Stateless helpers for screens: login and installed-app checks, version lookup, splitting and
 * joining separated strings, span styling for TextView text, EditText input filters, clipboard
 * copy and rendering a View to a Bitmap. Methods without a Context reach the application through
 * BaseApp.instance, so it must be set before they are called.
 */
package com.obnoria.module.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.blankj.utilcode.util.SizeUtils
import com.obnoria.module.BaseApp
import com.obnoria.module.enumer.Constance
import com.obnoria.module.http.ShareUtils

object AppUtils {

    fun isLogin(): Boolean {
        // Login here means only that a non-empty token is stored under Constance.TOKEN.v2.
        val token = ShareUtils.getContent(BaseApp.instance, Constance.TOKEN.v2, "")
        return !TextUtils.isEmpty(token)
    }

    fun splitTime(time: String?): String {
        if (TextUtils.isEmpty(time))
            return ""
        // Keeps the part before the first space, so "A B" gives "A".
        val list = time?.split(" ")
        if(!list.isNullOrEmpty())
            return list[0]
        else
            return ""
    }

    fun splitTime2(time: String?): String {
        if (time.isNullOrEmpty()) return ""
        // Needs at least two space-separated parts: "A B" gives "B", and text without a space
        // gives "".
        val list = time?.split(" ")
        if(list != null && list.size > 1)
            return list[1]
        else
            return ""
    }

    fun checkWechat(): Boolean{
        if (BaseApp.api == null) return false
        // Both the installed flag and the supported API level must hold, with the level compared
        // against a fixed minimum.
        return BaseApp.api?.isWXAppInstalled()!! && BaseApp.api?.wxAppSupportAPI!! >= 570425345
    }

    fun checkQQ(): Boolean{
        val manager = BaseApp.instance.packageManager
        var pkgList = manager?.getInstalledPackages(0)
        // Returns true at the first installed package with the matching name; a null list gives
        // false.
        pkgList?.forEach {
            if (it.packageName == "com.tencent.mobileqq") {
                return true
            }
        }
        return false
    }

    fun getVersionName(): String {
        val packageManager = BaseApp.instance.packageManager
        try {
            val packInfo = packageManager.getPackageInfo(BaseApp.instance.packageName, 0)
            return packInfo.versionName

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return ""
    }

    fun splitImgs(file: String?) =
        if (file != null && !TextUtils.isEmpty(file)) {
            val list = ArrayList<String>()
            // Split pieces are trimmed, so "a, b" gives [a, b]. Input without a comma stays one
            // untrimmed element, and null or empty input gives a one-element list holding an empty
            // string.
            if (file.contains(",")) {
                val files = file.split(",")
                files.forEach {
                    list.add(it.trim())
                }
            } else
                list.add(file)
            list
        } else
            arrayListOf("")


    fun splitImg(imgs: List<String>?): String {
        if (imgs != null && imgs.isNotEmpty()) {
            var str = ""
            imgs.forEach {
                str += "$it,"
            }
            // Cuts the comma appended after the last item, so [a, b] becomes "a,b".
            str = str.substring(0, str.length - 1)
            return str.trim()
        } else
            return ""
    }

    fun setPartColor(context: Context, tv: TextView, color: Int, content: String, start: Int, end: Int) {
        val spannableString = SpannableString(content)
        // color is a resource id resolved through ContextCompat, and start..end is end-exclusive.
        spannableString.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, color)),
            start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tv.text = spannableString
    }

    fun copy(context: Context, content: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // 将文本内容放到系统剪贴板里。
        cm.setPrimaryClip(ClipData.newPlainText("Label", content))
    }

    /**
     * 限制输入的小数位数为 num 位
     */
    fun setDecimalFilter(editText: EditText, num: Int) {
        val number = NumberDecimalFilter().setDigits(num)
        // Assigning filters replaces any already set, so this drops a length limit;
        // setFilterMaxNum2 sets both together.
        editText.filters = arrayOf(number)
    }

    fun setFilterMaxNum(editText: EditText, num: Int) {
        editText.filters = arrayOf(InputFilter.LengthFilter(num))
    }

    fun setFilterMaxNum2(editText: EditText, num: Int, scale: Int) {
        val max = InputFilter.LengthFilter(num) //最大输入限制量
        val number = NumberDecimalFilter().setDigits(scale)
        editText.filters = arrayOf(max, number)
    }

    fun setTextColor(textView: TextView, start: Int, end: Int, startColor: Int, endColor: Int) {
        // The whole view gets endColor, and start..end is overridden with startColor. Both are raw
        // color ints, and any existing spans are lost because the text is rebuilt as a plain
        // string.
        textView.setTextColor(endColor)
        val string = SpannableString(textView.text.toString())
        string.setSpan(
            ForegroundColorSpan(startColor),
            start, end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Everything from end to the end of the text is drawn at 10sp, so "12.50" with end 2
        // shrinks ".50".
        string.setSpan(
            AbsoluteSizeSpan(SizeUtils.sp2px(10f)),
            end,
            textView.text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        textView.text = string
    }

    fun setTextFont(textView: TextView, content: String, start: Int, end: Int) {
        val span = SpannableString(content)
        span.setSpan(
            AbsoluteSizeSpan(SizeUtils.sp2px(10f)),
            start,
            end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        textView.text = span
    }

    fun setTextFont(textView: TextView, content: String, start: Int) {
        val span = SpannableString(content)
        span.setSpan(
            AbsoluteSizeSpan(SizeUtils.sp2px(10f)),
            start,
            content.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        textView.text = span
    }

    fun setTextFont(textView: TextView, content: String) {
        val span = SpannableString(content)
        // Only the first character becomes 10sp, so content must not be empty.
        span.setSpan(
            AbsoluteSizeSpan(SizeUtils.sp2px(10f)),
            0,
            1,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        textView.text = span
    }

    fun convertViewToBitmap(view: View): Bitmap {
        // UNSPECIFIED specs let a detached view take its preferred size, which layout then applies
        // before the drawing cache is built.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.buildDrawingCache()
        return view.drawingCache
    }

}
