package com.obnoria.module.custom

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** The WebView the app's pages load their HTML and links into. */
class CusWebview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs)
