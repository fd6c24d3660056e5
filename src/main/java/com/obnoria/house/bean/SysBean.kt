package com.obnoria.house.bean

/**
 * A system setting (getSysCode): agreements, hot lines, audit notes. Read both as codeValue and as
 * the Java-style getCodeValue().
 */
class SysBean {
    //设置的值
    @get:JvmName("codeValue")
    var codeValue: String? = null

    fun getCodeValue(): String? = codeValue
}
