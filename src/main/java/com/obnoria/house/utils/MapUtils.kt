package com.obnoria.house.utils

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The app's distance text. The navigation calls are in com.obnoria.module.utils.MapUtils.
 */
object MapUtils {

    private val KILOMETRE = BigDecimal(1000)

    /**
     * Turns a distance in metres (the server's distance, or AMapUtils.calculateLineDistance) into
     * the text shown after "<": whole metres rounded up while that stays under 1000 ("356m"),
     * otherwise kilometres rounded up to two places ("1.24km" for 1234.5 m, "1.00km" for 999.5 m).
     * A null distance counts as 0, so "0m".
     */
    fun distance(metres: BigDecimal?): String {
        val m = metres ?: BigDecimal.ZERO
        val wholeMetres = m.setScale(0, RoundingMode.UP)
        return if (wholeMetres < KILOMETRE)
            "${wholeMetres.toPlainString()}m"
        else
            "${m.movePointLeft(3).setScale(2, RoundingMode.UP).toPlainString()}km"
    }
}
