package com.obnoria.module.utils

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import com.obnoria.module.activity.PreviewPicActivity

/**
 * Reached from a page's pictures as window.imagelistener: a tapped picture opens the picture
 * preview at that picture, with all the page's pictures.
 */
class MJavascriptInterface(private val context: Context?, private val imageUrls: Array<String>) {

    /** img: the tapped picture; imgUrlStr: every picture of the page, each led by "^^". */
    @JavascriptInterface
    fun openImage(img: String, imgUrlStr: String, index: Int) {
        val urls = imgUrlStr.split("^^").filter { it.isNotEmpty() }.ifEmpty { imageUrls.filter { it.isNotEmpty() } }
        context?.startActivity(Intent(context, PreviewPicActivity::class.java)
            .putExtra("index", urls.indexOf(img).coerceAtLeast(0))
            .putExtra("path", AppUtils.splitImg(urls))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
