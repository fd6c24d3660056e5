package com.obnoria.module.custom

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text drawn in a left-to-right colour gradient (the app's name on the loading dialog). */
class GradientColorTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        paint.shader = LinearGradient(0f, 0f, w.toFloat(), 0f,
            Color.parseColor("#FF8A3D"), Color.parseColor("#E5432E"), Shader.TileMode.CLAMP)
    }
}
