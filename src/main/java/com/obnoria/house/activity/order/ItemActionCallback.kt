/*
 * Handles taps from one image grid on the evaluation screen, with the same three actions as the
 * row callback in EvaluateActivity, but as a class built from the activity, the row's media and
 * path lists, the displayed list and its adapter. It reads and writes only those lists and
 * refreshes the grid through activity.updateImg, so the caller must pass the same lists the
 * adapter shows.
 */
package com.obnoria.house.activity.order

import android.content.Intent
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.obnoria.module.activity.PreviewPicActivity
import com.obnoria.module.activity.showPermissionCAMERAWithPermissionCheck
import com.obnoria.module.adapter.ImageListAdapter
import com.obnoria.module.bean.OtherBean
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.FileUtils
import com.obnoria.module.utils.ImageSelector
import permissions.dispatcher.PermissionUtils

class ItemActionCallback(
    private val activity: EvaluateActivity,
    private val imgSelectMedia: ArrayList<LocalMedia>,
    private val imgSelectList: ArrayList<String>,
    private val imgList: ArrayList<String>,
    private val imgAdapter: ImageListAdapter?
) : OnCallback<OtherBean> {
    override fun callback(t: OtherBean?) {
        // x chooses the action and y carries the image index: 1 picks images, 2 previews, 3
        // deletes.
        when (t?.x) {
            1 -> {
                // Without the activity's camera permissions the picker isn't opened; the
                // activity's permission request runs instead.
                if (PermissionUtils.hasSelfPermissions(
                        activity,
                        *activity.cameraPermiss
                    )
                ) {
                    ImageSelector.selectImg(
                        activity,
                        imgSelectMedia!!,
                        6,
                        object : OnResultCallbackListener<LocalMedia> {
                            override fun onResult(result: MutableList<LocalMedia>?) {
                                if (result != null && result.isNotEmpty()) {
                                    // Paths starting with FileUtils.root are removed before the
                                    // new picks are appended; any other paths remain.
                                    val iterator = imgSelectList.iterator()
                                    while (iterator!!.hasNext()) {
                                        val path = iterator.next()
                                        if (path.startsWith(FileUtils.root, false)) {
                                            iterator.remove()
                                        }
                                    }

                                    // The picker result replaces the media list entirely.
                                    imgSelectMedia!!.clear()

                                    for (item in result) {
                                        // Only compressed picks are kept, in both lists.
                                        if (item.isCompressed){
                                            imgSelectMedia!!.add(item)
                                            imgSelectList.add(item.compressPath)
                                        }

                                        // The grid is rebuilt after each result item.
                                        activity.updateImg(
                                            imgList,
                                            imgSelectList,
                                            imgAdapter
                                        )
                                    }
                                }
                            }

                            override fun onCancel() {
                            }

                        }
                    )
                } else {
                    activity.showPermissionCAMERAWithPermissionCheck()
                }
            }
            2 -> {
                // Preview starts at index y over the paths joined by AppUtils.splitImg.
                activity.startActivity(
                    Intent(activity, PreviewPicActivity::class.java)
                        .putExtra("index", t?.y)
                        .putExtra(
                            "path",
                            AppUtils.splitImg(imgSelectList)
                        )
                )
            }
            3 -> {
                // The path is removed by index, with a null y meaning 0, and media are matched by
                // compressPath, so both lists lose the same picture even if their orders differ;
                // e.g. removing "b.jpg" drops every media item whose compressPath is "b.jpg".
                val removed = imgSelectList.removeAt(t?.y ?: 0)
                imgSelectMedia.removeAll { it.compressPath == removed }

                activity.updateImg(imgList, imgSelectList, imgAdapter)
            }
        }
    }

}
