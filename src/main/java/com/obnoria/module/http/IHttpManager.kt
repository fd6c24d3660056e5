/*
 * Singleton Retrofit service on the shared client with full body logging; each request call sets
 * or clears the extra headers, then returns the same service.
 */
package com.obnoria.module.http

import okhttp3.Headers
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object IHttpManager : HttpManager() {

    override fun level(): HttpLoggingInterceptor.Level {
        return HttpLoggingInterceptor.Level.BODY
    }

    /**
     * BASE_URL is read once, when this object is first used, so it must be set before then.
     */
    val retrofit = Retrofit.Builder().baseUrl(HttpUrl.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(httpClient)
            .build().create(HttpService::class.java)

    private fun initData() {

    }

    fun request(): HttpService {
        // Clearing keeps headers from an earlier request(header) out of this call.
        headers = null

        initData()

        return retrofit
    }

    fun request(header: HashMap<String, String>): HttpService {
        headers = Headers.of(header)
        initData()
        return retrofit
    }
}
