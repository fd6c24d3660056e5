package com.obnoria.house.utils

/**
 * User helpers.
 */
object UserUtils {

    /**
     * The server's sex code as text: "1" is 男 and "0" is 女 (PersonalInfoActivity sends them so).
     * Anything else, null included, gives "".
     */
    fun toSex(sex: String?): String {
        return when (sex?.trim()) {
            "1" -> "男"
            "0" -> "女"
            else -> ""
        }
    }
}
