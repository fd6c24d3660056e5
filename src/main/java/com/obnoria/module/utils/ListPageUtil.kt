package com.obnoria.module.utils

/**
 * One page of a list held in memory: page counts from 1; pagedList is null past the last page.
 */
class ListPageUtil<T>(list: List<T>, page: Int, size: Int) {
    val pagedList: List<T>? =
        if (page < 1 || size < 1 || (page - 1) * size >= list.size) null
        else list.subList((page - 1) * size, minOf(page * size, list.size))
}
