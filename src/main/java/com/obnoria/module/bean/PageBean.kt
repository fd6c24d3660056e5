package com.obnoria.module.bean

/**
 * Paging fields of a list answer, and the page counter the list screens share.
 */
open class PageBean {
    var total: Int? = null

    companion object {
        /** The page the next list request asks for; every screen resets it to 1 when created. */
        var DEF_NUM = 1
    }
}
