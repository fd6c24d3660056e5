package com.obnoria.module.utils

import android.text.InputFilter
import android.text.Spanned

/** Lets a number field take at most the given number of digits after the decimal point. */
class NumberDecimalFilter : InputFilter {
    private var digits = 2

    fun setDigits(digits: Int): NumberDecimalFilter {
        this.digits = digits
        return this
    }

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = dest.substring(0, dstart) + source.substring(start, end) + dest.substring(dend)
        val point = result.indexOf('.')
        if (point < 0) return null
        if (digits == 0 || result.lastIndexOf('.') != point || result.length - point - 1 > digits) return ""
        return null
    }
}
