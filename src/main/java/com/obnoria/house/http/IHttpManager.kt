/*
 * Keeps one Retrofit-generated IHttpService in a singleton built on HttpManager, using the
 * inherited httpClient and HttpUrl.BASE_URL. Each request overload first sets the inherited
 * headers property, then returns that same service instance.
 */
package com.obnoria.house.http

import com.obnoria.module.http.HttpManager
import com.obnoria.module.http.HttpUrl
import okhttp3.Headers
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object IHttpManager : HttpManager() {
    /**
     * Built once, when the object is first initialized, so both request overloads always return
     * this same service instance.
     */
    val retrofit = Retrofit.Builder()
            .baseUrl(HttpUrl.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(httpClient)
            .build()
            .create(IHttpService::class.java)

    fun request(): IHttpService {
        // Clears any headers an earlier request(header) call left on the shared singleton.
        headers = null
        initData()

        return retrofit
    }

    fun request(header: HashMap<String, String>): IHttpService {
        // The value set here stays on the singleton until the next request call replaces or clears
        // it.
        headers = Headers.of(header)
        initData()

        return retrofit
    }

    /**
     * NONE is the HttpLoggingInterceptor level that logs nothing.
     */
    override fun level(): HttpLoggingInterceptor.Level {
        return HttpLoggingInterceptor.Level.NONE
    }

    private fun initData() {

    }
}
