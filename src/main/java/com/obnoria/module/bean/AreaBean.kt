/*
 * Plain mutable region record: every field is nullable and starts as null, and child regions nest
 * as further AreaBean lists, so a whole tree fits in one object.
 */
package com.obnoria.module.bean

class AreaBean {
    var id: String? = null
    var createTime: String? = null
    var upId: String? = null
    var name: String? = null
    var level: String? = null
    var type: String? = null
    var sonRegionList: List<AreaBean>? = null
    var sonRegionOptList: List<AreaBean>? = null
    var oneId: String? = null
    var twoId: String? = null
    var threeId: String? = null
    var oneName: String? = null
    var twoName: String? = null
    var threeName: String? = null
    var address //详细地址
            : String? = null
}
