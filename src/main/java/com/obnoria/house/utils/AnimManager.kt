package com.obnoria.house.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Path
import android.graphics.PathMeasure
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide

/**
 * The fly-to-cart animation: a copy of the item's image is laid over the window at startView and
 * moves along a curve to endView, shrinking as it goes, then is removed. Made with the Builder:
 *
 *     AnimManager.Builder().with(activity).startView(imgAdd).endView(flCar).imageUrl(url)
 *         .build().startAnim()
 */
class AnimManager private constructor(builder: Builder) {

    private val activity: Activity? = builder.activity
    private val startView: View? = builder.startView
    private val endView: View? = builder.endView
    private val imageUrl: String? = builder.imageUrl
    private val duration: Long = builder.duration
    private val size: Int = builder.size
    private val endScale: Float = builder.endScale

    class Builder {
        internal var activity: Activity? = null
        internal var startView: View? = null
        internal var endView: View? = null
        internal var imageUrl: String? = null
        internal var duration: Long = DEFAULT_DURATION
        internal var size: Int = 0
        internal var endScale: Float = DEFAULT_END_SCALE

        /** The activity whose window the flying image is drawn over. */
        fun with(activity: Activity) = apply { this.activity = activity }

        /** Where the flight starts: the image begins centred on this view. */
        fun startView(view: View?) = apply { this.startView = view }

        /** Where the flight ends: the image lands centred on this view. */
        fun endView(view: View?) = apply { this.endView = view }

        /**
         * The picture that flies. Without one, the start view's own drawable is used when it is
         * an ImageView.
         */
        fun imageUrl(url: String?) = apply { this.imageUrl = url }

        /** The flight's length in milliseconds. */
        fun time(duration: Long) = apply { this.duration = duration }

        /** The flying image's side in pixels; by default the start view's smaller side. */
        fun animSize(px: Int) = apply { this.size = px }

        /** The image's scale on arrival (1 keeps its size). */
        fun endScale(scale: Float) = apply { this.endScale = scale }

        fun build(): AnimManager = AnimManager(this)
    }

    /**
     * Starts the flight. Does nothing when the activity or either view is missing, or when the
     * window's decor view cannot hold the flying image.
     */
    fun startAnim() {
        val activity = activity ?: return
        val startView = startView ?: return
        val endView = endView ?: return
        if (activity.isFinishing) return
        val root = activity.window?.decorView as? ViewGroup ?: return

        val side = when {
            size > 0 -> size
            startView.width > 0 && startView.height > 0 -> minOf(startView.width, startView.height)
            else -> DEFAULT_SIZE
        }

        val image = ImageView(activity)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        if (!TextUtils.isEmpty(imageUrl)) {
            Glide.with(activity).load(imageUrl).into(image)
        } else if (startView is ImageView) {
            image.setImageDrawable(startView.drawable)
        }
        root.addView(image, FrameLayout.LayoutParams(side, side))

        // All positions are taken relative to the decor view, where the image is drawn.
        val rootLocation = IntArray(2)
        root.getLocationInWindow(rootLocation)
        val startLocation = IntArray(2)
        startView.getLocationInWindow(startLocation)
        val endLocation = IntArray(2)
        endView.getLocationInWindow(endLocation)

        val startX = startLocation[0] - rootLocation[0] + (startView.width - side) / 2f
        val startY = startLocation[1] - rootLocation[1] + (startView.height - side) / 2f
        val endX = endLocation[0] - rootLocation[0] + (endView.width - side) / 2f
        val endY = endLocation[1] - rootLocation[1] + (endView.height - side) / 2f

        // A quadratic curve whose control point lies above the higher of the two ends, half way
        // across, so the image is thrown up and falls onto the end view.
        val path = Path()
        path.moveTo(startX, startY)
        path.quadTo((startX + endX) / 2f, minOf(startY, endY) - side * ARC_FACTOR, endX, endY)
        val pathMeasure = PathMeasure(path, false)
        val length = pathMeasure.length
        val position = FloatArray(2)

        image.translationX = startX
        image.translationY = startY

        val animator = ValueAnimator.ofFloat(0f, length)
        animator.duration = duration
        animator.interpolator = AccelerateInterpolator()
        animator.addUpdateListener { animation ->
            val distance = animation.animatedValue as Float
            pathMeasure.getPosTan(distance, position, null)
            image.translationX = position[0]
            image.translationY = position[1]
            val fraction = if (length > 0f) distance / length else 1f
            val scale = 1f + (endScale - 1f) * fraction
            image.scaleX = scale
            image.scaleY = scale
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            // Also called after a cancel, so the image never stays behind.
            override fun onAnimationEnd(animation: Animator) {
                root.removeView(image)
            }
        })
        animator.start()
    }

    companion object {
        const val DEFAULT_DURATION = 800L
        const val DEFAULT_END_SCALE = 0.3f
        const val DEFAULT_SIZE = 120
        private const val ARC_FACTOR = 2f
    }
}
