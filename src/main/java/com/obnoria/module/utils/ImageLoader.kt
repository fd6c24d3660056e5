/*
 * Puts images into ImageViews through Glide, taking the model from a path string, a resource id, a
 * Drawable, a Bitmap or a video URL. Most string overloads share one routing rule. A path that
 * starts with FileUtils.getPath(), FileUtils.root or "http" is loaded as-is, and any other
 * non-empty path is treated as relative and gets HttpUrl.IMAGE_URL in front. Overloads differ in
 * their placeholder and error drawables and in whether centerCrop is forced. The object holds no
 * state, and each call builds and starts exactly one request bound to the given context.
 */
package com.obnoria.module.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.obnoria.module.R
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.conf.GlideApp
import com.obnoria.module.http.HttpUrl

object ImageLoader {

    /**
     * Default loader: bg_img_def is both placeholder and error, and centerCrop is always applied.
     * For example, "goods/a.png" loads HttpUrl.IMAGE_URL + "goods/a.png", while a string starting
     * with "https" passes the "http" test and loads unchanged.
     */
    fun showImage(context: Context, path: String?, imageView: ImageView?) {
        // Returning here stops a null view before any request is built, and it smart-casts
        // imageView to non-null for into().
        if (imageView == null) {
            return
        }
        // The isNullOrEmpty contract smart-casts path to String inside this branch, so the calls
        // below need no safe-call operator.
        if (!(path.isNullOrEmpty())) {
            // The prefix test runs on the untrimmed string, but the load uses path.trim(). A path
            // with leading spaces therefore fails every test and gets HttpUrl.IMAGE_URL in front.
            if (path.startsWith(FileUtils.getPath())
                    || path.startsWith(FileUtils.root)
                    || path.startsWith("http")
            ) {
                GlideApp.with(context)
                        .load(path.trim())
                        .placeholder(R.drawable.bg_img_def)
                        .error(R.drawable.bg_img_def)
                        .centerCrop()
                        .into(imageView)
            } else {
                GlideApp.with(context)
                        .load(HttpUrl.IMAGE_URL + path.trim())
                        .placeholder(R.drawable.bg_img_def)
                        .error(R.drawable.bg_img_def)
                        .centerCrop()
                        .into(imageView)
            }
        } else {
            // A null or empty path is passed through to Glide as the model. Unlike the two
            // branches above, this branch sets no placeholder or error drawable.
            GlideApp.with(context)
                    .load(path?.trim())
                    .centerCrop()
                    .into(imageView)
        }

    }

    /**
     * Same routing as showImage, but with no forced centerCrop, so Glide chooses any
     * transformation from the ImageView's scaleType. Unlike showImage, the null or empty branch
     * here does set bg_img_def.
     */
    fun showImage2(context: Context, path: String?, imageView: ImageView?) {
        if (imageView == null) {
            return
        }
        if (!(path.isNullOrEmpty())) {
            if (path.startsWith(FileUtils.getPath())
                    || path.startsWith(FileUtils.root)
                    || path.startsWith("http")
            ) {
                GlideApp.with(context)
                        .load(path.trim())
                        .placeholder(R.drawable.bg_img_def)
                        .error(R.drawable.bg_img_def)
                        .into(imageView)
            } else {
                GlideApp.with(context)
                        .load(HttpUrl.IMAGE_URL + path.trim())
                        .placeholder(R.drawable.bg_img_def)
                        .error(R.drawable.bg_img_def)
                        .into(imageView)
            }
        } else {
            GlideApp.with(context)
                    .load(path?.trim())
                    .placeholder(R.drawable.bg_img_def)
                    .error(R.drawable.bg_img_def)
                    .into(imageView)
        }

    }

    /**
     * Skips the prefix test entirely: every path, including absolute "http" or local ones, gets
     * HttpUrl.IMAGE_URL in front.
     */
    fun showImageUrl(context: Context, path: String?, imageView: ImageView?) {
        if (imageView == null) {
            return
        }
        GlideApp.with(context)
                .load(HttpUrl.IMAGE_URL + path?.trim())
                .placeholder(R.drawable.bg_img_def)
                .error(R.drawable.bg_img_def)
                .into(imageView)
    }

    /**
     * The caller gives one drawable id that serves as both placeholder and error. This overload
     * adds a "file" prefix case to the shared rule, and that case loads the trimmed path
     * unchanged, like the first case.
     */
    fun showImage(context: Context, path: String?, def: Int, imageView: ImageView?) {
        if (imageView == null) {
            return
        }
        if (!(path.isNullOrEmpty())) {
            if (path.startsWith(FileUtils.getPath())
                    || path.startsWith(FileUtils.root)
                    || path.startsWith("http")
            ) {
                GlideApp.with(context)
                        .load(path.trim())
                        .placeholder(def)
                        .error(def)
                        .centerCrop()
                        .into(imageView)
            } else if (path.startsWith("file")) {
                GlideApp.with(context)
                        .load(path.trim())
                        .placeholder(def)
                        .error(def)
                        .centerCrop()
                        .into(imageView)
            } else {
                GlideApp.with(context)
                        .load(HttpUrl.IMAGE_URL + path.trim())
                        .placeholder(def)
                        .error(def)
                        .centerCrop()
                        .into(imageView)
            }
        } else {
            // Even for a null or empty path, def is shown as placeholder and error.
            GlideApp.with(context)
                    .load(path?.trim())
                    .placeholder(def)
                    .error(def)
                    .centerCrop()
                    .into(imageView)
        }
    }

    /**
     * Same as the overload with def, but without centerCrop.
     */
    fun showImage2(context: Context, path: String?, def: Int, imageView: ImageView?) {
        if (imageView == null) {
            return
        }
        if (!(path.isNullOrEmpty())) {
            if (path.startsWith(FileUtils.getPath())
                    || path.startsWith(FileUtils.root)
                    || path.startsWith("http")
            ) {
                GlideApp.with(context)
                        .load(path.trim())
                        .placeholder(def)
                        .error(def)
                        .into(imageView)
            } else if (path.startsWith("file")) {
                GlideApp.with(context)
                        .load(path.trim())
                        .placeholder(def)
                        .error(def)
                        .into(imageView)
            } else {
                GlideApp.with(context)
                        .load(HttpUrl.IMAGE_URL + path.trim())
                        .placeholder(def)
                        .error(def)
                        .into(imageView)
            }
        } else {
            GlideApp.with(context)
                    .load(path?.trim())
                    .placeholder(def)
                    .error(def)
                    .into(imageView)
        }
    }

    /**
     * Takes separate placeholder (def) and error drawables. There is no "file" case here, so a
     * path starting with "file" is prefixed with HttpUrl.IMAGE_URL unless it matches one of the
     * FileUtils prefixes.
     */
    fun showImage(context: Context, path: String?, def: Int, error: Int, imageView: ImageView?) {
        if (imageView == null) {
            return
        }
        if (!(path.isNullOrEmpty())) {
            if (path.startsWith(FileUtils.getPath())
                    || path.startsWith(FileUtils.root)
                    || path.startsWith("http")
            ) {
                GlideApp.with(context)
                        .load(path.trim())
                        .placeholder(def)
                        .error(error)
                        .centerCrop()
                        .into(imageView)
            } else {
                GlideApp.with(context)
                        .load(HttpUrl.IMAGE_URL + path.trim())
                        .placeholder(def)
                        .error(error).centerCrop()
                        .into(imageView)
            }
        } else {
            GlideApp.with(context)
                    .load(path?.trim())
                    .placeholder(def)
                    .error(error)
                    .centerCrop()
                    .into(imageView)
        }
    }


    /**
     * The resource id goes straight to load, including null, and this overload sets no
     * placeholder, error or crop.
     */
    fun showImage(context: Context, id: Int?, imageView: ImageView?) {
        if (imageView == null) {
            return
        }
        GlideApp.with(context)
                .load(id)
                .into(imageView)
    }

    /**
     * The Drawable is handed to Glide as the model, with no default drawable and no forced crop.
     */
    fun showImage(context: Context, drawable: Drawable?, imageView: ImageView?) {
        if (imageView == null) {
            return
        }
        GlideApp.with(context)
                .load(drawable)
                .into(imageView)
    }

    fun showImage(context: Context, id: Int?, def: Int, imageView: ImageView?) {
        if (imageView == null) {
            return
        }
        GlideApp.with(context)
                .load(id)
                .placeholder(def)
                .error(def)
                .into(imageView)
    }

    /**
     * def shows while the request runs, and error replaces it if the load fails.
     */
    fun showImage(context: Context, id: Int?, def: Int, error: Int, imageView: ImageView?) {
        if (imageView == null) {
            return
        }
        GlideApp.with(context)
                .load(id)
                .placeholder(def)
                .error(error)
                .into(imageView)
    }

    fun showImage(context: Context, bitmap: Bitmap?, imageView: ImageView?) {
        if (imageView == null) {
            return
        }
        GlideApp.with(context)
                .load(bitmap)
                .into(imageView)
    }

    /**
     * def covers both the loading state and a failed load of the Bitmap model.
     */
    fun showImage(context: Context, bitmap: Bitmap?, def: Int, imageView: ImageView?) {
        if (imageView == null) {
            return
        }
        GlideApp.with(context)
                .load(bitmap)
                .placeholder(def)
                .error(def)
                .into(imageView)
    }

    /**
     * 加载视频缩略图
     */
    fun loadVideoImg(context: Context, url: String?, imageView: ImageView) {
        // Glide's frame option takes a time in microseconds, so 100000 picks the frame at 0.1 s.
        // The url is loaded as given, with no IMAGE_URL prefix.
        val options = RequestOptions()
                .frame(100000)
                .centerCrop()
                .placeholder(R.drawable.bg_img_def)
                .error(R.drawable.bg_img_def)
        // The options apply to this request only, not to the RequestManager for this context.
        Glide.with(context)
                .load(url)
                .apply(options)
                .into(imageView)
    }

    /**
     * 加载视频缩略图
     */
    fun loadVideoImgUrl(context: Context, url: String?, imageView: ImageView) {
        // These options go through setDefaultRequestOptions, which sets them on the RequestManager
        // returned by Glide.with(context). Later requests through that same manager start from
        // them too, unlike the apply call in loadVideoImg.
        val options = RequestOptions()
                .frame(100000)
                .centerCrop()
                .placeholder(R.drawable.bg_img_def)
                .error(R.drawable.bg_img_def)
        // A url starting with "http" loads as-is. Any other url, and the null case, is loaded with
        // HttpUrl.IMAGE_URL in front.
        if (url != null) {
            if (url.startsWith("http")) {
                Glide.with(context)
                        .setDefaultRequestOptions(options)
                        .load(url)
                        .into(imageView)
            } else {
                Glide.with(context)
                        .setDefaultRequestOptions(options)
                        .load(HttpUrl.IMAGE_URL + url)
                        .into(imageView)
            }
        } else {
            Glide.with(context)
                    .setDefaultRequestOptions(options)
                    .load(HttpUrl.IMAGE_URL + url)
                    .into(imageView)
        }
    }

    /**
     * 加载视频缩略图
     */
    fun loadVideoImg2(context: Context, url: String?, imageView: ImageView) {
        // Same flow as loadVideoImgUrl, but without centerCrop.
        val options = RequestOptions()
                .frame(100000)
                .placeholder(R.drawable.bg_img_def)
                .error(R.drawable.bg_img_def)
        if (url != null) {
            if (url.startsWith("http")) {
                Glide.with(context)
                        .setDefaultRequestOptions(options)
                        .load(url)
                        .into(imageView)
            } else {
                Glide.with(context)
                        .setDefaultRequestOptions(options)
                        .load(HttpUrl.IMAGE_URL + url)
                        .into(imageView)
            }
        } else {
            Glide.with(context)
                    .setDefaultRequestOptions(options)
                    .load(HttpUrl.IMAGE_URL + url)
                    .into(imageView)
        }
    }

    /**
     * 加载视频缩略图
     */
    fun loadVideoImg(context: Context, url: String?, def: Int, imageView: ImageView) {
        // Always puts HttpUrl.IMAGE_URL in front of url, whatever it starts with, and uses def as
        // both placeholder and error.
        val options = RequestOptions()
                .frame(100000)
                .centerCrop()
                .placeholder(def)
                .error(def)
        Glide.with(context)
                .setDefaultRequestOptions(options)
                .load(HttpUrl.IMAGE_URL + url)
                .into(imageView)
    }

    /**
     * 加载视频缩略图
     */
    fun loadVideoImg(context: Context, id: Int?, imageView: ImageView) {
        // Loads a resource id at the same frame time, with centerCrop but no default drawables.
        val options = RequestOptions()
                .frame(100000)
                .centerCrop()
        Glide.with(context)
                .setDefaultRequestOptions(options)
                .load(id)
                .into(imageView)
    }

    /**
     * 加载视频缩略图
     */
    fun loadVideoImg(context: Context, id: Int?, def: Int, imageView: ImageView) {
        val options = RequestOptions()
                .frame(100000)
                .centerCrop()
                .error(def)
                .placeholder(def)
        Glide.with(context)
                .setDefaultRequestOptions(options)
                .load(id)
                .into(imageView)
    }

    /**
     * 加载视频缩略图
     */
    fun loadVideoImg(context: Context, url: String?, imageView: ImageView, onCallback: OnCallback<BitmapDrawable>) {
        // Only frame and centerCrop are set. The listener below passes the loaded drawable to
        // onCallback, and Glide still fills imageView.
        val options = RequestOptions()
                .frame(100000)
                .centerCrop()

        // The listener goes on this one request only, not on the manager.
        Glide.with(context)
                .load(url)
                .apply(options)
                .listener(
                        object : RequestListener<Drawable> {
                            // Returning false leaves failure handling to Glide for the target, and
                            // onCallback is not called when the load fails.
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                return false
                            }

                            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                // hand the loaded thumbnail to the caller
                                if (resource is BitmapDrawable) {
                                    onCallback.callback(resource)
                                }
                                // Returning false means the listener does not consume the result.
                                // Glide still sets the drawable into imageView after the callback
                                // has run, and a drawable that is not a BitmapDrawable reaches
                                // only the view.
                                return false
                            }
                        }
                )
                .into(imageView)
    }
}
