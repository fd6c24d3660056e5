package com.obnoria.module.bean

import com.google.gson.annotations.SerializedName

/**
 * Payment parameters of an order: the signed Alipay order string, or WeChat's pay request fields.
 */
class PayBean {
    var payParamsAlipay: String? = null
    var appid: String? = null
    var partnerid: String? = null
    var prepayid: String? = null
    var noncestr: String? = null
    var timestamp: String? = null
    var sign: String? = null
    @SerializedName("package")
    var packageValue: String? = null
}
