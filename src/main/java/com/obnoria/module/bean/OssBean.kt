package com.obnoria.module.bean

/**
 * Temporary OSS credentials from commonsApi/getSTSInfo.
 */
class OssBean {
    var accessKeyId: String? = null
    var accessKeySecret: String? = null
    var securityToken: String? = null
    var expiration: String? = null
}
