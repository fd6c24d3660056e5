package com.obnoria.module.http

/**
 * Request failures as MyObservableSubscriber tells them apart: v1 is a piece of the error's text,
 * v2 the message shown for it.
 */
enum class HttpConstants(val v1: String, val v2: String) {
    FAIL_TIMEOUT("SocketTimeoutException", "连接超时，请稍后重试"),
    FAIL_JOSNPARSEEROOR("JsonSyntaxException", "数据解析错误"),
    FAIL_400("HTTP 400", "请求参数错误"),
    FAIL_404("HTTP 404", "请求的地址不存在"),
    FAIL_401("HTTP 401", "登录已失效，请重新登录"),
    FAIL_441("HTTP 441", "账号已在其他设备登录"),
    FAIL_411("HTTP 411", "请求缺少长度"),
    FAIL_413("HTTP 413", "请求内容过大"),
    FAIL_500("HTTP 500", "服务器错误"),
    FAIL_502("HTTP 502", "服务器暂时不可用"),
    FAIL_504("HTTP 504", "网络不可用，且没有缓存"),
    FAIL_TIMEOUT2("ConnectException", "无法连接服务器"),
    FAIL_UNKNOWNHOST("UnknownHostException", "网络连接失败，请检查网络"),
    FAIL("", "请求失败")
}
