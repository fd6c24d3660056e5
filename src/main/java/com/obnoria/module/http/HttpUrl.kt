/*
 * Base addresses that start empty and must be set before the HTTP objects first read them.
 */
package com.obnoria.module.http

object HttpUrl {
    var IMAGE_URL = ""

    var BASE_URL = ""
}
