package com.obnoria.module.utils

import android.app.Activity

import com.luck.picture.lib.PictureSelectionModel
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener

/**
 * Opens PictureSelector's image gallery (images only, with a camera tile) and hands the pick to
 * the listener. Every pick is compressed into FileUtils.getImageDir(), so each result has
 * isCompressed set and compressPath filled: callers upload compressPath. A null activity opens
 * nothing.
 */
object ImageSelector {

    /**
     * Picks one image; a tap returns at once.
     */
    fun selectSingle(activity: Activity?, listener: OnResultCallbackListener<LocalMedia>) {
        if (activity == null) return
        gallery(activity)
            .selectionMode(PictureConfig.SINGLE)
            .isSingleDirectReturn(true)
            .forResult(listener)
    }

    /**
     * Picks up to max images. selectedMedia is shown as already checked, so the result is the
     * whole new selection, not only the added images. The library gets a copy of the list, so
     * callers may clear and refill their own list from the result.
     */
    fun selectImg(
        activity: Activity?,
        selectedMedia: List<LocalMedia>,
        max: Int,
        listener: OnResultCallbackListener<LocalMedia>
    ) {
        if (activity == null) return
        gallery(activity)
            .selectionMode(PictureConfig.MULTIPLE)
            .maxSelectNum(max)
            .selectionData(ArrayList(selectedMedia))
            .forResult(listener)
    }

    private fun gallery(activity: Activity): PictureSelectionModel {
        return PictureSelector.create(activity)
            .openGallery(PictureMimeType.ofImage())
            .imageEngine(GlideEngine)
            .isCamera(true)
            .isGif(false)
            .isCompress(true)
            .compressSavePath(FileUtils.getImageDir())
    }
}
