/*
 * Formats epoch-millisecond values into date and time strings and parses one format back, using
 * the device's default locale and time zone; null input gives "" or 0.
 */
package com.obnoria.module.utils

import java.text.ParseException
import java.text.SimpleDateFormat

object DateUtils {
    fun toMinute(time: Long?) =
        if (time == null) ""
        else SimpleDateFormat("mm:ss").format(time)

    fun toYearMonth(time: Long?) =
        if (time == null) ""
        else SimpleDateFormat("MM-dd").format(time)

    fun toYMD(time: Long?) =
        if (time == null) ""
        else SimpleDateFormat("yyyy-MM-dd").format(time)

    fun toYMDHMD(time: Long?) =
        if (time == null) ""
        else SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time)

    @Throws(ParseException::class)
    fun toTime(time: String?): Long =
        if (time == null) 0L
        else SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).time


    fun generateTime(time: Long?): String = if (time == null || time <= 0) "" else{
        // time is taken as seconds, and minutes do not wrap at 60, so 3725 gives "62:05".
        val totalSeconds = time
        val seconds = totalSeconds % 60
        val minutes = (totalSeconds / 60)
        String.format("%02d:%02d", minutes, seconds)
    }
}
