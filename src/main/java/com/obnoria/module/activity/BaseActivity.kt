/*
 * Base activity that every screen extends. onCreate locks portrait, registers the activity in
 * BaseApp's list, then calls layoutID, initView and initData in that order. A stored font scale is
 * applied both when the context is attached and on each resources lookup. Permission checks go
 * through PermissionsDispatcher-generated helpers and report to permissionCallback as success with
 * the group's Constance or as fail. The class also wraps a reusable loading dialog, video capture
 * and pick intents, picture preview and refresh-layout completion.
 */
package com.obnoria.module.activity

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.umeng.analytics.MobclickAgent
import com.umeng.socialize.UMShareAPI
import com.obnoria.module.BaseApp
import com.obnoria.module.bean.PageBean
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.callback.OnPermissionCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.enumer.Constance
import com.obnoria.module.utils.FileUtils
import com.obnoria.module.utils.PermissUtils
import com.obnoria.module.utils.SharePreUtils
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.PermissionUtils
import permissions.dispatcher.RuntimePermissions
import java.io.File

@RuntimePermissions
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Holds the bundle given to onCreate so initView and initData can read it; null on a fresh
     * launch.
     */
    var savedState: Bundle? = null
    /**
     * Created lazily by showLoading and reused; onDestroy dismisses it.
     */
    private var dialog: Dialog? = null

    /**
     * Must be set before checkPermission to hear the outcome; while null, success and fail are
     * dropped.
     */
    var permissionCallback: OnPermissionCallback? = null

    val testUrls = arrayListOf(
        "http://img.zcool.cn/community/01f0275756845a00000118c5652b3f.jpg@1280w_1l_2o_100sh.jpg",
        "http://img.zcool.cn/community/011cdb5a446973a801206ed3a6c6cf.jpg@1280w_1l_2o_100sh.jpg",
        "http://img.zcool.cn/community/01668755407ed20000002b018ce2cd.jpg"
    )


    abstract fun layoutID(): Int
    abstract fun initView()
    abstract fun initData()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so every subclass is fixed to portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
        setContentView(this.layoutID())
        BaseApp.instance.addActivity(this)
        // Resets the shared PageBean.DEF_NUM to 1 each time any subclass is created, before
        // initData runs.
        PageBean.DEF_NUM = 1
        this.initView()
        this.initData()
    }

    /**
     * Every call reads the stored font scale (default "1"), writes it into the configuration and
     * updates the resources. A stored "1.2" gives fontScale 1.2. A value toFloat cannot parse
     * throws NumberFormatException.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        val configuration = resources?.configuration ?: Configuration()
        configuration?.fontScale = SharePreUtils.getStr(
            BaseApp.instance,
            Constance.FONT_SIZE.v1,
            "1"
        ).toFloat()
        resources?.updateConfiguration(configuration, resources.displayMetrics)
        return resources
    }

    /**
     * Applies the same stored scale before the context is attached. On API 25 and above, newBase
     * is wrapped in a configuration context; below that, newBase is passed unchanged and only the
     * getResources override applies the scale. A null newBase throws at the !!.
     */
    override fun attachBaseContext(newBase: Context?) {

        val configuration: Configuration = newBase?.resources?.configuration ?: Configuration()
        configuration.fontScale = SharePreUtils.getStr(
            newBase!!,
            Constance.FONT_SIZE.v1,
            "1"
        ).toFloat()
        if (Build.VERSION.SDK_INT >= 25) {
            super.attachBaseContext(newBase.createConfigurationContext(configuration))
        } else {
            super.attachBaseContext(newBase)
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause so the analytics session covers exactly the time the activity is in
        // the foreground.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        // Dismissed before super.onDestroy so the dialog window is not left attached to a finished
        // activity; the activity leaves BaseApp's list afterwards.
        dialog?.dismiss()
        super.onDestroy()
        BaseApp.instance.removeActivity(this)
    }


    /**
     * Builds the dialog once, then shows it only when not already showing, so repeated calls do
     * not stack dialogs. The second null check covers showLoading2 returning null.
     */
    fun showLoading() {
        if (dialog == null) {
            dialog = CustomDialog.showLoading2(this)
        }
        if (dialog != null) {
            if (!dialog!!.isShowing) {
                dialog!!.show()
            }
        }
    }

    /**
     * Hides the dialog but keeps the instance for the next showLoading.
     */
    fun dismissDialog() {
        if (dialog != null) {
            if (dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        }
    }

    //请求权限例子
    fun requestPermissionDemo() {
        PermissUtils.requestPermission(
            object : com.blankj.utilcode.util.PermissionUtils.FullCallback {
                override fun onGranted(permissionsGranted: List<String>) {
                }

                override fun onDenied(permissionsDeniedForever: List<String>, permissionsDenied: List<String>) {
                }
            },
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }


    /**
     * 监测是否有相应权限
     */
    fun checkPermission(constance: Constance) {
        // If every permission in the group's array is already held, success is reported at once.
        // Otherwise the generated check requests them, and success then comes from the matching
        // show* method. For example, PERMISSION_CALL with CALL_PHONE granted calls
        // success(PERMISSION_CALL) immediately. Other Constance values do nothing.
        when (constance) {
            Constance.PERMISSION_FILE -> if (PermissionUtils.hasSelfPermissions(
                    this,
                    *filePermiss
                )
            ) permissionCallback?.success(Constance.PERMISSION_FILE) else showPermissionFileWithPermissionCheck()
            Constance.PERMISSION_CALL -> if (PermissionUtils.hasSelfPermissions(
                    this,
                    *callPermiss
                )
            ) permissionCallback?.success(Constance.PERMISSION_CALL) else showPermissionCallWithPermissionCheck()
            Constance.PERMISSION_CAMERA -> if (PermissionUtils.hasSelfPermissions(
                    this,
                    *cameraPermiss
                )
            ) permissionCallback?.success(Constance.PERMISSION_CAMERA) else showPermissionCAMERAWithPermissionCheck()
            Constance.PERMISSION_LOCATION -> if (PermissionUtils.hasSelfPermissions(
                    this,
                    *localPermiss
                )
            ) permissionCallback?.success(Constance.PERMISSION_LOCATION) else showPermissionLocationWithPermissionCheck()
            else -> {
            }
        }
    }


    /**
     * Camera access also needs storage read and write; this list matches cameraPermiss.
     */
    @NeedsPermission(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    fun showPermissionCAMERA() {
        permissionCallback?.success(Constance.PERMISSION_CAMERA)
    }


    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    fun showPermissionLocation() {
        permissionCallback?.success(Constance.PERMISSION_LOCATION)
    }

    @NeedsPermission(Manifest.permission.CALL_PHONE)
    fun showPermissionCall() {
        permissionCallback?.success(Constance.PERMISSION_CALL)
    }


    @NeedsPermission(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    fun showPermissionFile() {
        permissionCallback?.success(Constance.PERMISSION_FILE)
    }


    /**
     * Each of these arrays lists the same permissions as its group's annotations. This keeps
     * checkPermission's fast path and the generated request in agreement.
     */
    var cameraPermiss: Array<String> = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * Denial and never-ask-again show the same toast and both call fail(), so a callback cannot
     * tell them apart.
     */
    @OnPermissionDenied(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    fun showCameraDeniedForPermission() {
        ToastUtils.showShort("权限被拒绝后，部分功能将不能正常使用")
        permissionCallback?.fail()
    }

    @OnNeverAskAgain(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    fun showCameraNeverAskForPermission() {
        ToastUtils.showShort("权限被拒绝后，部分功能将不能正常使用")
        permissionCallback?.fail()
    }

    var callPermiss: Array<String> = arrayOf(
        Manifest.permission.CALL_PHONE
    )

    @OnPermissionDenied(Manifest.permission.CALL_PHONE)
    fun showCallDeniedForPermission() {
        ToastUtils.showShort("权限被拒绝后，部分功能将不能正常使用")
        permissionCallback?.fail()
    }

    @OnNeverAskAgain(Manifest.permission.CALL_PHONE)
    fun showCallNeverAskForPermission() {
        ToastUtils.showShort("权限被拒绝后，部分功能将不能正常使用")
        permissionCallback?.fail()
    }


    var localPermiss: Array<String> = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    fun showLocationDeniedForPermission() {
        ToastUtils.showShort("权限被拒绝后，部分功能将不能正常使用")
        permissionCallback?.fail()
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    fun showLocationNeverAskForPermission() {
        ToastUtils.showShort("权限被拒绝后，部分功能将不能正常使用")
        permissionCallback?.fail()
    }


    var filePermiss: Array<String> = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    @OnPermissionDenied(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    fun showFileDeniedForPermission() {
        ToastUtils.showShort("权限被拒绝后，部分功能将不能正常使用")
        permissionCallback?.fail()
    }

    @OnNeverAskAgain(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    fun showFileNeverAskForPermission() {
        ToastUtils.showShort("权限被拒绝后，部分功能将不能正常使用")
        permissionCallback?.fail()
    }


    var alertPermiss: Array<String> = arrayOf(
        Manifest.permission.SYSTEM_ALERT_WINDOW
    )


    fun showPermissionAlertWindow() {

    }


    fun showPermissionAUDIO() {

    }


    /**
     * Forwards results to the generated two-argument handler, which dispatches by request code to
     * the show*, denied or never-ask methods. Without this call, a request started by
     * checkPermission never reports back.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes results to the share SDK so share and login flows complete; subclasses overriding
        // this must call super.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    val aliCallback: OnCallback<String> = object : OnCallback<String> {
        override fun callback(t: String) {
        }
    }

    /**
     * Set by startVideo to the file the recorder writes into; read once the RESULT_VIDEO result
     * arrives.
     */
    var videoPath = ""

    /**
     * Request codes 2 and 3 let onActivityResult tell a recording apart from a picked video.
     */
    val RESULT_VIDEO = 2
    val RESULT_VIDEO_2 = 3


    /**
     * TEMP_FILE_PATH is computed once when the companion loads and is shared by all activities.
     */
    companion object {
        /* 录制视频的临时目录 */
        val TEMP_FILE_PATH = FileUtils.getVideoCacheDir()
    }

    /**
     * 打开摄像头
     */
    fun startVideo() {
        val sdcardTempFile = File(TEMP_FILE_PATH)
        // The cache directory is created if absent before a file path is generated inside it.
        if (!sdcardTempFile.exists()) {//如果不存在
            try {
                sdcardTempFile.mkdir()//创建文件夹
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        videoPath = FileUtils.makeTmpVideoPath(TEMP_FILE_PATH)
        val file = File(videoPath)
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(this, AppUtils.getAppPackageName() + ".fileprovider", file)
        } else {
            Uri.fromFile(file)
        }
        val intent = Intent()
        intent.action = "android.media.action.VIDEO_CAPTURE"
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra("autofocus", true)
        intent.putExtra("fullScreen", false)
        intent.putExtra("showActionIcons", false)
        // The duration limit is in seconds, so recordings stop at 20 seconds.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20)
        startActivityForResult(intent,
            RESULT_VIDEO)
    }

    /**
     * 打开相册
     */
    fun startAlbum(){
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        // Lets the user pick a video from external media; the result comes back under
        // RESULT_VIDEO_2.
        intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*")
        startActivityForResult(intent,
            RESULT_VIDEO_2)
    }


    /*******************************查看图片  */
   fun banJump2Pics(index: Int, pics: List<String>) {
        // Passes the start index and the list joined into one string by AppUtils.splitImg, under
        // the extras "index" and "path".
        startActivity(Intent(this, PreviewPicActivity::class.java).putExtra(
            "index", index)
            .putExtra("path", com.obnoria.module.utils.AppUtils.splitImg(pics)))
    }

    /***************刷新*************/
    fun finishRefresh(smartRefreshLayout: SmartRefreshLayout?) {
        // Ends both refresh and load-more, so the spinner stops whichever gesture started it; a
        // null layout is a no-op.
        smartRefreshLayout?.finishRefresh()
        smartRefreshLayout?.finishLoadMore()
    }


}
