package com.obnoria.house.bean

/**
 * A tag of a house filter group (ConditionBean.sonEntityList). "不限" in id means no limit.
 */
class TypeBean {
    var id: String? = null
    var name: String? = null
}
