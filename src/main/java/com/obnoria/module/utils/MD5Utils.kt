package com.obnoria.module.utils

import java.security.MessageDigest

object MD5Utils {
    /** The MD5 digest of the UTF-8 text as 32 lower-case hex digits. */
    fun encode(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { String.format("%02x", it) }
}
