/*
 * Gives PictureSelector its pictures through Glide in three ways. Folder covers and grid cells are
 * decoded at a fixed square size, center-cropped and shown over the library's placeholder. Preview
 * loads decode to a bitmap first so its size can choose the view, then show one of the two views
 * and hide the other. The caller's loading indicator is kept in step with Glide's start, failure
 * and result.
 */
package com.obnoria.module.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.ImageViewTarget
import com.luck.picture.lib.R
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.tools.MediaUtils
import com.luck.picture.lib.widget.longimage.ImageSource
import com.luck.picture.lib.widget.longimage.ImageViewState
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView

/**
 * The image engine PictureSelector draws its grid, folders and previews with (it refuses to open
 * without one). Loads go through Glide.
 */
object GlideEngine : ImageEngine {

    override fun loadImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    /**
     * Preview: a long image (much taller than wide) goes to the subsampling view so it can be
     * scrolled and zoomed; any other image goes to the plain ImageView.
     */
    override fun loadImage(
        context: Context,
        url: String,
        imageView: ImageView,
        longImageView: SubsamplingScaleImageView?,
        callback: OnImageCompleteCallback?
    ) {
        // asBitmap is needed because setResource reads the width and height; overriding
        // setResource means imageView shows only what the code below gives it.
        Glide.with(context).asBitmap().load(url).into(object : ImageViewTarget<Bitmap>(imageView) {
            override fun onLoadStarted(placeholder: Drawable?) {
                super.onLoadStarted(placeholder)
                callback?.onShowLoading()
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)
                // A failed load only hides the indicator: both views keep their current visibility
                // and content.
                callback?.onHideLoading()
            }

            override fun setResource(resource: Bitmap?) {
                // Hidden before the null check, so the indicator also goes away when Glide
                // delivers no bitmap.
                callback?.onHideLoading()
                if (resource == null) return
                // Without a longImageView every picture, however tall, goes to imageView.
                val isLong = longImageView != null && MediaUtils.isLongImg(resource.width, resource.height)
                // Afterwards exactly one view is visible: imageView alone when longImageView is
                // null.
                longImageView?.visibility = if (isLong) View.VISIBLE else View.GONE
                imageView.visibility = if (isLong) View.GONE else View.VISIBLE
                if (isLong && longImageView != null) {
                    longImageView.setQuickScaleEnabled(true)
                    longImageView.setZoomEnabled(true)
                    longImageView.setDoubleTapZoomDuration(100)
                    longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP)
                    longImageView.setDoubleTapZoomDpi(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER)
                    // The view starts at its top-left corner, unrotated, over the bitmap Glide
                    // already decoded.
                    longImageView.setImage(ImageSource.cachedBitmap(resource), ImageViewState(0f, PointF(0f, 0f), 0))
                } else {
                    imageView.setImageBitmap(resource)
                }
            }
        })
    }

    /**
     * Covers decode at 180 by 180 pixels, grid cells below at 200 by 200, both cropped to fill.
     */
    override fun loadFolderImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context)
            .load(url)
            .override(180, 180)
            .centerCrop()
            .placeholder(R.drawable.picture_image_placeholder)
            .into(imageView)
    }

    override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context)
            .load(url)
            .override(200, 200)
            .centerCrop()
            .placeholder(R.drawable.picture_image_placeholder)
            .into(imageView)
    }
}
