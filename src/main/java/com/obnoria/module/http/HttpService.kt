package com.obnoria.module.http

import com.obnoria.module.bean.ResultBean
import com.obnoria.module.bean.VersionBean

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

    //检查更新: the newest version, from the full check-update url
    @GET
    fun checkUpdate(@Url url: String): Observable<ResultBean<VersionBean>>
}
