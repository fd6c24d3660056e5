package com.obnoria.module.http

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface HttpService {

    //下载
    @Streaming
    @GET
    fun downloadFile(@Url url: String): Observable<ResponseBody>
}
