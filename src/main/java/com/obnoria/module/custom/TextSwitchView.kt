/*
 * Cycles its texts on the main thread with a Handler: setResources and setTextStillTime each
 * restart the timer, and each run of next advances index, shows that text with the fade animations
 * and posts itself again after stillTime. The chain stops once fewer than two texts are set, and
 * is cut off when the view leaves the window.
 */
package com.obnoria.module.custom

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.animation.AnimationUtils
import android.widget.TextSwitcher
import android.widget.TextView

/**
 * A one-line notice board: shows its texts one after another, each for the still time, and
 * tells which one shows (index).
 */
class TextSwitchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextSwitcher(context, attrs) {
    private var texts: List<String> = emptyList()
    private var stillTime = 3000L
    private val handler = Handler(Looper.getMainLooper())
    private val next = object : Runnable {
        override fun run() {
            if (texts.size < 2) return
            // Wraps around: with three texts index goes 0, 1, 2, 0.
            index = (index + 1) % texts.size
            setText(texts[index])
            handler.postDelayed(this, stillTime)
        }
    }

    /** The position in the texts of the one showing. */
    var index = 0
        private set

    init {
        setFactory {
            TextView(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                maxLines = 1
                textSize = 13f
                setTextColor(0xFF333333.toInt())
            }
        }
        setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in))
        setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out))
    }

    fun setResources(texts: List<String>) {
        this.texts = texts
        index = 0
        // An empty list shows an empty line; setCurrentText shows the first text without
        // animating.
        setCurrentText(texts.firstOrNull() ?: "")
        currentView.visibility = VISIBLE
        restart()
    }

    /** How long each text stays, in milliseconds. */
    fun setTextStillTime(time: Long) {
        stillTime = time
        restart()
    }

    private fun restart() {
        // Removing first keeps a single pending run, so repeated calls never speed the cycle up.
        handler.removeCallbacks(next)
        handler.postDelayed(next, stillTime)
    }

    override fun onDetachedFromWindow() {
        handler.removeCallbacks(next)
        super.onDetachedFromWindow()
    }
}
