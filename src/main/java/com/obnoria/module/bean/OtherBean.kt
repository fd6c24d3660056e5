package com.obnoria.module.bean

/**
 * A small name/content pair: an info row of a listing, or a picture with its place in a grid.
 */
class OtherBean {
    var name: String? = null
    var content: String? = null
    var img: Int? = null
    var x: Int = 0
    var y: Int = 0
}
