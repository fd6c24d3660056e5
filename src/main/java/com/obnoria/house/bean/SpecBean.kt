package com.obnoria.house.bean

/**
 * A spec, parsed from a goods' norm (key and its comma-separated values) or a product's norms (key
 * and the chosen value), and built by the spec popups to compare a selection with norms.
 */
class SpecBean {
    //规格名，如 "颜色"
    var key: String? = null

    //选中的值
    var value: String? = null

    //可选的值，逗号分隔
    var values: String? = null
}
