/*
 * Configures Android WebViews and loads either an HTML fragment or a URL into them. Each public
 * method writes its own WebSettings and then starts the load. The HTML paths wrap the fragment in
 * a small page whose CSS sizes images to the view. In webViewLoad, strings starting with "http" or
 * "file" are loaded as URLs instead. Three webViewLoad overloads install MyWebViewClient and
 * register a JavaScript object named "imagelistener"; the client then injects a script that makes
 * every img tag call that object's openImage when clicked. Settings stay on the WebView, so a
 * later call overwrites what an earlier one set.
 */
package com.obnoria.module.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.obnoria.module.BaseApp

object WebViewUtils {
    /**
     * Shows an HTML fragment at 12px with a 20px top margin. Images keep their natural width
     * (width:auto). A null or empty content becomes a single placeholder paragraph, so the view
     * never loads an empty page.
     */
    fun optionHtmlWebView(content: String?, webView: WebView) {
        var html: String? = content
        if (html == null || "" == html) {
            html = "<p>暂无详情</p>"
        }
        val webSettings = webView.settings
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        //设置WebView属性，能够执行Javascript脚本
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true)
        webSettings.loadsImagesAutomatically = true  //支持自动加载图片
        webSettings.defaultTextEncodingName = "UTF-8"
        // The base URL is null, so relative links and image paths inside the fragment have no page
        // address to resolve against.
        webView.loadDataWithBaseURL(
                null, StringBuffer().append("<html>")
                .append("<head>")
                .append("<style>")
                .append("img{width:")
                .append("auto")
                .append("!important;height:auto !important;}")
                .append("</style>")
                .append("</head>")
                .append("<div style='margin-top:20px;font-size:12px'>")
                .append(html)
                .append("</div>")
                .append("</html>").toString(), "text/html", "UTF-8", null
        )
    }

    /**
     * Same wrapping as optionHtmlWebView, but images are stretched to 100% width and text is 15px.
     * Url is passed as the base URL, so a relative src such as "img/a.png" resolves against it.
     * Content is not checked for emptiness here.
     */
    fun optionUrlWebView(content: String, webView: WebView, Url: String) {
        val webSettings = webView.settings
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        //设置WebView属性，能够执行Javascript脚本
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true)
        webSettings.loadsImagesAutomatically = true  //支持自动加载图片
        webSettings.defaultTextEncodingName = "UTF-8"
        webView.loadDataWithBaseURL(
                Url, StringBuffer().append("<html>")
                .append("<head>")
                .append("<style>")
                .append("img{width:")
                .append("100%")
                .append("!important;height:auto !important;}")
                .append("</style>")
                .append("</head>")
                .append("<div style='margin-top:20px;font-size:15px'>")
                .append(content)
                .append("</div>")
                .append("</html>").toString(), "text/html", "UTF-8", null
        )
    }

    /**
     * 更新webView
     */
    fun loadUrl(webView: WebView, url: String) {
        // Loads a remote page scaled to fit, with zoom disabled. Settings assigned twice below
        // keep only their later value; for example, loadWithOverviewMode ends up true.
        val webSettings = webView.settings
        // mixedContentMode exists only from API 21, so older devices skip it and keep their
        // platform default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        webSettings.pluginState = WebSettings.PluginState.ON
        webSettings.javaScriptEnabled = true //Enable Javascript
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = false
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSettings.loadsImagesAutomatically = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true)
        webSettings.loadsImagesAutomatically = true  //支持自动加载图片
        webSettings.domStorageEnabled = true
        webSettings.defaultTextEncodingName = "utf-8"//设置编码格式
        webSettings.allowFileAccess = true //设置可以访问文件
        webSettings.builtInZoomControls = false
        webSettings.setSupportZoom(false)
        // The argument is a percentage, so 25 starts the page at a quarter of its size before the
        // wide-viewport and overview-mode fitting applies.
        webView.setInitialScale(25) //初始缩放为25%
        webView.loadUrl(url)
    }

    fun webViewLoad(bodyHTML: String, webView: WebView, progressBar: ProgressBar) {
        val imageUrls = arrayOf("")
        webView.isScrollContainer = false
        webView.isScrollbarFadingEnabled = false
        webView.isVerticalScrollBarEnabled = false
        webView.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
        val settings = webView.settings
        settings.defaultTextEncodingName = "UTF-8"
        //设置WebView属性，能够执行Javascript脚本
        settings.javaScriptEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        settings.builtInZoomControls = false
        settings.setSupportZoom(false)
        // Reads the current user agent and appends to it, so calling this on the same WebView
        // twice yields a string ending in "/qssd/qssd".
        settings.userAgentString = settings.userAgentString + "/qssd"
        settings.domStorageEnabled = true
        settings.allowFileAccessFromFileURLs = true
        settings.setAppCacheEnabled(false)

        // The interface is registered before the load call below, so the page being loaded can see
        // window.imagelistener when the injected click script runs.
        webView.addJavascriptInterface(
                MJavascriptInterface(
                        BaseApp.instance, imageUrls
                ), "imagelistener"
        )
        // MyWebViewClient re-enables JavaScript and injects the image click script on every page
        // start and finish.
        webView.webViewClient = MyWebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            // Mirrors load progress into the bar. Values 0 to 99 only move it; the first report of
            // 100 hides it, and nothing here shows it again for a later load.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                if (newProgress == 100) {
                    progressBar.visibility = View.GONE
                }
                super.onProgressChanged(view, newProgress)
            }
        }
        if (Build.VERSION.SDK_INT >= 21) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        if (!bodyHTML.startsWith("http") && !bodyHTML.startsWith("file")) {
            webView.loadDataWithBaseURL("", getHtmlData(bodyHTML), "text/html", "UTF-8", "")
        } else {
            webView.loadUrl(bodyHTML)
        }
    }

    /**
     * Same as the ProgressBar overload but leaves the existing WebChromeClient in place, so no
     * progress is reported.
     */
    fun webViewLoad(bodyHTML: String, webView: WebView) {
        val imageUrls = arrayOf("")
        webView.isScrollContainer = false
        webView.isScrollbarFadingEnabled = false
        webView.isVerticalScrollBarEnabled = false
        webView.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
        val settings = webView.settings
        settings.defaultTextEncodingName = "UTF-8"
        //设置WebView属性，能够执行Javascript脚本
        settings.javaScriptEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        settings.builtInZoomControls = false
        settings.setSupportZoom(false)
        settings.userAgentString = settings.userAgentString + "/qssd"
        settings.domStorageEnabled = true
        settings.allowFileAccessFromFileURLs = true
        settings.setAppCacheEnabled(false)
        webView.addJavascriptInterface(
                MJavascriptInterface(
                        BaseApp.instance, imageUrls
                ), "imagelistener"
        )
        webView.webViewClient = MyWebViewClient()

        if (Build.VERSION.SDK_INT >= 21) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        if (!bodyHTML.startsWith("http") && !bodyHTML.startsWith("file")) {
            webView.loadDataWithBaseURL("", getHtmlData(bodyHTML), "text/html", "UTF-8", "")
        } else {
            webView.loadUrl(bodyHTML)
        }
    }

    /**
     * Like the two-argument overload, but wraps HTML with getHtmlData2 so body text uses the given
     * color at 14px. The chrome client installed here only forwards to the default behaviour.
     */
    fun webViewLoad(bodyHTML: String, webView: WebView, fontColor: String) {
        val imageUrls = arrayOf("")
        webView.isScrollContainer = false
        webView.isScrollbarFadingEnabled = false
        webView.isVerticalScrollBarEnabled = false
        webView.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
        val settings = webView.settings
        settings.defaultTextEncodingName = "UTF-8"
        //设置WebView属性，能够执行Javascript脚本
        settings.javaScriptEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        settings.builtInZoomControls = false
        settings.setSupportZoom(false)
        settings.userAgentString = settings.userAgentString + "/qssd"
        settings.domStorageEnabled = true
        settings.allowFileAccessFromFileURLs = true
        settings.setAppCacheEnabled(false)
        webView.addJavascriptInterface(
                MJavascriptInterface(
                        BaseApp.instance, imageUrls
                ), "imagelistener"
        )
        webView.webViewClient = MyWebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }
        }
        if (Build.VERSION.SDK_INT >= 21) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        if (!bodyHTML.startsWith("http") && !bodyHTML.startsWith("file")) {
            webView.loadDataWithBaseURL("", getHtmlData2(bodyHTML, fontColor), "text/html", "UTF-8", "")
        } else {
            webView.loadUrl(bodyHTML)
        }
    }

    /**
     * Collects every img src into one string, each prefixed by "^^". With two images a.png and
     * b.png, imgUrlStr becomes "^^a.png^^b.png". Each image's click calls openImage with its own
     * src, that string and its index (0 or 1). The inner function captures idx so each handler
     * keeps its own index rather than the loop's final value. Assigning onclick replaces any
     * earlier handler, so running the script again does not stack handlers.
     */
    private fun addImageClickListener(webView: WebView) {
        webView.loadUrl(
                "javascript:(function(){" +
                        "var objs = document.getElementsByTagName(\"img\"); " +
                        "var imgUrlStr='';" +
                        "for(var i=0;i<objs.length;i++)  " +
                        "{imgUrlStr+='^^'+objs[i].src;   " +
                        " (function(idx){objs[idx].onclick=function()  " +
                        "    {" +
                        "           window.imagelistener.openImage(this.src,imgUrlStr,idx);" +
                        "      }})(i);  " +
                        "}" +
                        "})()"
        )
    }

    /**
     * Applies the same settings and load branch as the other overloads but installs no
     * WebViewClient, chrome client or JavaScript interface. Images get click handlers only if the
     * WebView already carries a client that injects them.
     */
    fun webViewLoad(context: Context, bodyHTML: String, webView: WebView) {
        webView.isScrollContainer = false
        webView.isScrollbarFadingEnabled = false
        webView.isVerticalScrollBarEnabled = false
        webView.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
        val settings = webView.settings
        settings.defaultTextEncodingName = "UTF-8"
        //设置WebView属性，能够执行Javascript脚本
        settings.javaScriptEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        settings.builtInZoomControls = false
        settings.setSupportZoom(false)
        settings.userAgentString = settings.userAgentString + "/qssd"
        settings.domStorageEnabled = true
        settings.allowFileAccessFromFileURLs = true
        settings.setAppCacheEnabled(false)
        if (Build.VERSION.SDK_INT >= 21) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        if (!bodyHTML.startsWith("http") && !bodyHTML.startsWith("file")) {
            webView.loadDataWithBaseURL("", getHtmlData(bodyHTML), "text/html", "UTF-8", "")
        } else {
            webView.loadUrl(bodyHTML)
        }
    }

    /**
     * Builds a full page around the fragment. The viewport meta fixes the scale at device width
     * with user scaling off. Images are capped at the view width with proportional height, and an
     * empty paragraph directly after an .image-wrap element is hidden. The word-break rules keep
     * long unbroken text from widening the page.
     */
    private fun getHtmlData(bodyHTML: String): String {
        return "<html> <head> <meta  name='viewport' content='width=device-width, initial-scale=1.0, user-scalable=no'> " +
                "\n             <style>img{max-width: 100%; width:100%; height:auto;}.image-wrap + p:empty{display: none;}\n             </style>" +
                "             </head> <body style=\"margin: 0; padding: 15; word-wrap:break-word; word-break:break-all;\">$bodyHTML</body></html>"
    }

    /**
     * The color string is inserted into the body style unchanged. For example, "#333333" yields
     * "color:#333333;".
     */
    private fun getHtmlData2(bodyHTML: String, color: String): String {
        return "<html> <head> <meta  name='viewport' content='width=device-width, initial-scale=1.0, user-scalable=no'> " +
                "\n             <style>img{max-width: 100%; width:100%; height:auto;}.image-wrap + p:empty{display: none;}\n             </style>" +
                "             </head> <body style=\"margin: 0; padding: 15;font-size:14px;color:" + color + "; word-wrap:break-word; word-break:break-all;\">$bodyHTML</body></html>"
    }

    /**
     * Shared by the webViewLoad overloads that set a client; it keeps navigation inside the
     * WebView and wires image clicks after each load stage.
     */
    internal class MyWebViewClient : WebViewClient() {
        /**
         * Injecting at page start can reach only the images already parsed. The same script runs
         * again in onPageFinished to cover the rest. view must be non-null, or the !! throws.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            view?.settings?.javaScriptEnabled = true
            super.onPageStarted(view, url, favicon)
            WebViewUtils.addImageClickListener(view!!)
        }

        /**
         * Returning false lets this WebView load every navigation itself instead of handing the
         * URL to another app.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return false
        }

        /**
         * By now the whole document is parsed, so this injection attaches handlers to every img on
         * the page.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            view?.settings?.javaScriptEnabled = true
            super.onPageFinished(view, url)
            WebViewUtils.addImageClickListener(view!!)
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // 默认实现会取消加载
            super.onReceivedSslError(view, handler, error)
        }

    }

}
