/*
 * Base for a shared OkHttp client that stamps each request with headers and falls back to cached
 * answers when offline. A request passes the request interceptor, then a pass-through interceptor,
 * then the body logger at the subclass's level, before the 10 MiB disk cache and the network.
 */
package com.obnoria.module.http

import com.blankj.utilcode.util.NetworkUtils
import com.obnoria.module.BaseApp
import com.obnoria.module.enumer.Constance
import com.obnoria.module.utils.FileUtils
import com.obnoria.module.utils.MD5Utils

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

abstract class HttpManager {

    /**
     * When non-null, these replace the request's own headers before the fixed ones are added.
     */
    var headers: Headers? = null

    private var requestInterceptor: Interceptor = Interceptor {
        val original = it.request()
        val request = original.newBuilder()

        headers?.let { request.headers(it) }
        request.addHeader("api-version", "1")
        val timeStamp = System.currentTimeMillis()
        request.addHeader("timestamp", timeStamp.toString())
        // MD5 applied twice to the timestamp joined with comName, so it pairs with the timestamp
        // header.
        request.addHeader("apiSecret", MD5Utils.encode(MD5Utils.encode("${timeStamp}${BaseApp.instance.keys?.comName()}")))
        request.addHeader(BaseApp.instance.name, ShareUtils.getContent(BaseApp.instance, Constance.TOKEN.v2, ""))

        // Offline, only-if-cached with max-stale 604800 seconds (7 days) lets OkHttp answer from
        // the cache or fail, never use the network.
        val response = it.proceed(
                if (NetworkUtils.isConnected()) request.build()
                else request
                    .header("Cache-Control", "public, only-if-cached, max-stale=" + 7 * 24 * 60 * 60)
                    .build()
        )

        return@Interceptor response
    }
    private var responseInterceptor: Interceptor = Interceptor {
        it.proceed(it.request())
    }


    /**
     * Read only while httpClient is built, so later changes leave the timeouts at 30 seconds.
     */
    var timeout: Long = 30

    val httpClient: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor(requestInterceptor)
            .addInterceptor(responseInterceptor)
            .cache(Cache(File(FileUtils.getJsonCacheDir()), (10 * 1024 * 1024).toLong()))
            .addInterceptor(HttpLoggingInterceptor().setLevel(level()))
            .connectTimeout(timeout, TimeUnit.SECONDS)
            .readTimeout(timeout, TimeUnit.SECONDS)
            .writeTimeout(timeout, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

    /**
     * Called during base-class construction, before subclass fields are set.
     */
    abstract fun level(): HttpLoggingInterceptor.Level
}
