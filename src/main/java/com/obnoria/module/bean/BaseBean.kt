/*
 * Adds to PageBean a list of T and a single T payload, both null until set.
 */
package com.obnoria.module.bean

class BaseBean<T> : PageBean() {
    var list: List<T>? = null
    var payParams: T? = null
}
