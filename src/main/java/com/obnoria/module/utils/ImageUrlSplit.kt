package com.obnoria.module.utils

object ImageUrlSplit {
    /** The picture paths of a comma-separated list, blanks left out. */
    fun splitToList(paths: String?): List<String> =
        paths?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
}
