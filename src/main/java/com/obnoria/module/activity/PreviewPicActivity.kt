/*
 * Previews a list of image URLs in a swipeable pager with a counter and lets the user save the
 * visible image. initView reads the joined "path" string and the start index from the intent.
 * initData splits that string into imgList, which the adapter, the counter and the save action all
 * index by pager position. Saving asks for confirmation, downloads the bytes through the app's
 * HTTP layer and writes a JPEG under FileUtils.getImageDir(). It then registers the picture with
 * the gallery: through a MediaStore insert on API 29 and later, or through a DCIM copy and a scan
 * broadcast below that.
 */
package com.obnoria.module.activity

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.ToastUtils
import com.github.chrisbanes.photoview.PhotoView
import com.obnoria.module.R
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.IHttpManager
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.FileUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.ImageUrlSplit
import com.obnoria.module.utils.MyBarUtils
import java.io.File
import kotlinx.android.synthetic.main.activity_preview_pic.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.ResponseBody

class PreviewPicActivity : BaseActivity(), View.OnClickListener {
    /**
     * Raw joined string of image paths; it is split only in initData.
     */
    private var imgPath = ""
    private var index = 0
    private var imgList = ArrayList<String>()
        override fun layoutID() = R.layout.activity_preview_pic

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnBack -> finish()
            R.id.btnRightText -> {
                // The download starts only when the dialog reports 1. Any other value leaves the
                // image unsaved.
                CustomDialog.showAlert(this, "确认要保存图片吗?", 2, object : OnCallback<Int> {
                    override fun callback(t: Int?) {
                        if (t == 1) {
                            // The page index is read when the user confirms, so the saved image is
                            // whichever page is showing at that moment.
                            download(imgList[vPagerPics.currentItem])
                        }
                    }
                })
            }
        }

    }

    override fun initView() {
        MyBarUtils.setTitleFL(this@PreviewPicActivity, false, titleView)
        // A missing "path" extra makes the !! throw; a missing "index" defaults to 0.
        imgPath = intent.getStringExtra("path")!!
        index = intent.getIntExtra("index", 0)
    }

    override fun initData() {
        // The list must be filled before the adapter is set, because getCount reads its size.
        imgList.addAll(ImageUrlSplit.splitToList(imgPath))
        vPagerPics.adapter = myPagerApdapter()
        vPagerPics.currentItem = index
        tvNum.text = "${index + 1}/${imgList.size}"
        vPagerPics.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                tvNum.text = "${position + 1}/${imgList.size}"
            }

        })
        titleView.btnBack.setOnClickListener(this)
        titleView.btnRightText.setOnClickListener(this)

    }

    private fun download(path: String) {
        val call = IHttpManager.request().downloadFile(path)
        HttpRequest.send(call, object : MyObservableSubscriber<ResponseBody>(this@PreviewPicActivity) {
            // The toast appears as soon as the response arrives, before the bytes are decoded or
            // written on the IO thread.
            override fun onSuccess(t: ResponseBody) {
                ToastUtils.showShort("保存成功")
                // GlobalScope keeps the body read and the disk writes off the main thread. The
                // coroutine is not tied to the activity's lifecycle.
                GlobalScope.launch(Dispatchers.IO) {
                    val byte = t.bytes()
                    val bitmap = BitmapFactory.decodeByteArray(byte, 0, byte.size)
                    val name = FileUtils.getFileName(path)
                    // This local shadows the imgPath field. The file name comes from
                    // FileUtils.getFileName applied to the download URL.
                    val imgPath = FileUtils.getImageDir() + name
                    ImageUtils.save(bitmap, imgPath, Bitmap.CompressFormat.JPEG)
                    delay(1000)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // The MIME type is "image/" followed by whatever FileUtils.getSuffixName
                        // returns for the saved path.
                        MediaScannerConnection.scanFile(
                            this@PreviewPicActivity, arrayOf(imgPath),
                            arrayOf("image/" + FileUtils.getSuffixName(imgPath))
                        ) { _, _ ->
                            val values = ContentValues()
                            // After the scan completes, a new MediaStore row is created under
                            // DCIM/Camera. The decoded bitmap is then written into it again as
                            // quality-100 JPEG, separate from the file saved above.
                            values.put(MediaStore.Images.Media.DATA, imgPath)
                            values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera")
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + FileUtils.getSuffixName(imgPath))
                            values.put(MediaStore.Images.Media.TITLE, name)
                            values.put(MediaStore.Images.Media.DISPLAY_NAME, name)
                            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                            // If insert returns null, nothing is written and no message is shown.
                            if (uri != null) {
                                try {
                                    contentResolver.openOutputStream(uri).use { outputStream ->
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    // On a write failure, the inserted row is removed so no empty
                                    // gallery entry is left behind.
                                    contentResolver.delete(uri, null, null)
                                    ToastUtils.showShort("保存失败")
                                }
                            }
                        }
                    } else {
                        // Below API 29, a second copy goes straight into DCIM/Camera on external
                        // storage. The scan broadcast that follows names that copy.
                        val dcimPath = Environment.getExternalStorageDirectory().absolutePath + File.separator + "DCIM/Camera/" + name
                        ImageUtils.save(
                            bitmap,
                            dcimPath, Bitmap.CompressFormat.JPEG
                        )
                        val uri = Uri.fromFile(File(dcimPath))
                        val bd = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
                        sendBroadcast(bd)
                    }
                }
            }

            override fun onFailed(t: String) {
            }
        })
    }

    /**
     * Each page is a new PhotoView keyed by itself. destroyItem removes that same view when the
     * pager drops the page.
     */
    inner class myPagerApdapter : PagerAdapter() {
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val iv = PhotoView(container.context)
            // Entries are trimmed before loading, so whitespace around separators in the joined
            // string does not reach the loader.
            ImageLoader.showImage2(this@PreviewPicActivity, imgList[position].trim(), iv)
            container.addView(
                iv,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            return iv
        }

        override fun getCount(): Int {
            return imgList.size
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

    }

}
