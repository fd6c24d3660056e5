/*
 * Lets the user create or edit a second-hand house listing from a title, an address, up to six
 * house photos and up to six property-certificate photos, then submit it. Each photo group keeps
 * two lists: a selection list of real paths and a display list for the grid, which the Handler
 * rebuilds from the selection. A path under FileUtils.root is a local file that still needs
 * uploading; any other entry is kept as it is. Publishing runs as a chain: check the text fields,
 * then uploadFile for house photos, then uploadCerFile for certificates, then publishOldHouse,
 * with each step starting the next one. All steps write into the shared param map.
 */
package com.obnoria.house.activity.publish

import android.content.Intent
import android.os.Handler
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.obnoria.house.R
import com.obnoria.house.activity.personal.PropertyManagerActivity
import com.obnoria.house.bean.HouseBean
import com.obnoria.house.bean.SysBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.activity.showPermissionCAMERAWithPermissionCheck
import com.obnoria.module.activity.PreviewPicActivity
import com.obnoria.module.adapter.ImageListAdapter
import com.obnoria.module.bean.OtherBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.callback.OssMultiCallbackListener
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.FileUtils
import com.obnoria.module.utils.ImageSelector
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.OssUtils
import com.obnoria.module.utils.WebViewUtils
import kotlinx.android.synthetic.main.activity_publish_old_house.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import permissions.dispatcher.PermissionUtils

/**
 * When a houseId extra is given, the screen loads that listing and, depending on its review state,
 * shows a rejection reason or locks the form.
 */
class PublishOldHouseActivity : BaseActivity(), IClickListener {

    /**
     * Both adapters are built with a limit of 6, which matches the 6 used by the picker and the
     * Handler.
     */
    private var imgAdapter: ImageListAdapter? = null
    private var imgAdapter2: ImageListAdapter? = null
    /**
     * Display list for the house grid. It holds the selected paths plus an empty-string entry
     * while there are fewer than six, and is only refilled from imgSelectList through handler
     * message 0.
     */
    private var imgList: ArrayList<String> = ArrayList()
    var imgSelectList: ArrayList<String> = ArrayList()    //照片选择的集合
    var imgSelectMedia: ArrayList<LocalMedia> = ArrayList() //照片资源集合
    /**
     * Display list for the certificate grid, refilled from imgSelectList2 through handler message
     * 1 with the same empty-entry rule.
     */
    private var imgList2: ArrayList<String> = ArrayList()
    var imgSelectList2: ArrayList<String> = ArrayList()    //照片选择的集合
    var imgSelectMedia2: ArrayList<LocalMedia> = ArrayList() //照片资源集合

    /**
     * Request body shared across the publish chain. The click handler puts title and address, the
     * upload steps put img and certImg, and publishOldHouse adds id and type just before sending.
     */
    val param = HashMap<String, String>()

    /**
     * Set from the houseId extra, and an empty string when that extra is missing. It is non-empty
     * only when an existing listing is being edited.
     */
    private var detailId: String? = null //详情id
    private var detail: HouseBean? = null //详情缓存

    override fun layoutID(): Int {
        return R.layout.activity_publish_old_house
    }

    override fun initView() {
        MyBarUtils.setTitleRL(this, true, titleView)

        rvPics.isNestedScrollingEnabled = false
        // Both grids use three columns, so six photos fill two rows.
        rvPics.layoutManager = GridLayoutManager(this, 3)

        rvProperty.isNestedScrollingEnabled = false
        rvProperty.layoutManager = GridLayoutManager(this, 3)
        imgAdapter = ImageListAdapter(this, imgList, 6)
        rvPics.adapter = imgAdapter
        rvPics.isFocusable = false
        imgAdapter?.setOnItemClickListener(houseCallback)

        imgAdapter2 = ImageListAdapter(this, imgList2, 6)
        rvProperty.adapter = imgAdapter2
        rvProperty.isFocusable = false
        imgAdapter2?.setOnItemClickListener(propertyCallback)

    }

    override fun initData() {
        // The detail request is only made when an id was passed. Without one, the form stays empty
        // and no review state is applied.
        detailId = intent.extras?.getString("houseId") ?: ""
        if (!TextUtils.isEmpty(detailId)) {
            getHouseDetail()
        }

        // Each grid starts with one empty entry so that it shows something before any selection or
        // detail result refills it.
        imgList.add("")
        imgAdapter?.notifyDataSetChanged()

        imgList2.add("")
        imgAdapter2?.notifyDataSetChanged()

        getSysCode()

        titleView.btnBack.setOnClickListener(this)
        tvPublish.setOnClickListener(this)
    }

    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnBack -> {
                finish()
            }
            // Title and address are checked before anything is uploaded. An empty field stops the
            // chain here, so no OSS upload or publish request is made.
            R.id.tvPublish -> {
                val title = editTitle.text.toString().trim()
                val desc = editDesc.text.toString().trim()
                if (TextUtils.isEmpty(title)) {
                    ToastUtils.showShort("请输入房源标题")
                    return
                }
                if (TextUtils.isEmpty(desc)) {
                    ToastUtils.showShort("请输入房源地址")
                    return
                }
                param["title"] = title
                param["address"] = desc

                //标记为上传
                uploadFile()
            }
        }
    }


    //获取审核说明
    private fun getSysCode() {
        // Loads the review-instructions text. Only the first SysBean's code value is rendered,
        // with #999999 passed as the text colour, and a failed request is silently ignored.
        HttpRequest.send(IHttpManager.request().getSysCode(null, "secondHandHouseAuditDescribe"), object : MyObservableSubscriber<ResultBean<List<SysBean>>>() {
            override fun onFailed(errorMsg: String) {}

            override fun onSuccess(t: ResultBean<List<SysBean>>) {
                if (t.isSuccess) {
                    val list = t.data
                    if (list != null && list.isNotEmpty()) {
                        WebViewUtils.webViewLoad(list[0].getCodeValue() ?: "", webView, "#999999")
                    }
                }
            }

        })
    }

    //发布二手房
    fun publishOldHouse() {
        // An edit sends the loaded id back, while a new listing sends an empty id.
        param["id"] = if (!TextUtils.isEmpty(detailId)) detailId!! else ""
        param["type"] = "1"

        // Passing this to the subscriber ties the request to the activity. The toast shows the
        // server message on both success and failure flags.
        HttpRequest.send(IHttpManager.request().publishOldHouse(param), object : MyObservableSubscriber<ResultBean<String>>(this) {
            override fun onFailed(errorMsg: String?) {
                ToastUtils.showShort(errorMsg)
            }

            override fun onSuccess(t: ResultBean<String>?) {
                ToastUtils.showShort(t!!.msg)
                if (t.isSuccess) {
                    // Any existing PropertyManagerActivity instance is closed before a new one is
                    // started with index 2, so the list screen opens fresh and this form closes.
                    PropertyManagerActivity.instance?.finish()
                    startActivity(Intent(this@PublishOldHouseActivity, PropertyManagerActivity::class.java).putExtra("index", 2))
                    finish()
                }
            }
        })
    }

    //照片更多操作
    val houseCallback = object : OnCallback<OtherBean> {
        override fun callback(data: OtherBean?) {
            when (data?.x) {
                1 -> {
                    if (PermissionUtils.hasSelfPermissions(this@PublishOldHouseActivity, *cameraPermiss)) {
                        // The picker limit is six minus the entries not under FileUtils.root. For
                        // example, with two already-uploaded photos the picker allows four.
                        // imgSelectMedia is handed over as the current local selection.
                        ImageSelector.selectImg(this@PublishOldHouseActivity, imgSelectMedia, 6 - imgSelectList.count { !it.startsWith(FileUtils.root) }, object : OnResultCallbackListener<LocalMedia> {
                            override fun onResult(result: List<LocalMedia>?) {
                                if (result != null && result.isNotEmpty()) {
                                    // The picker result replaces all earlier local picks. Local
                                    // paths are stripped here and rebuilt from the result, while
                                    // uploaded entries stay at the front of the list.
                                    val it = imgSelectList.iterator()
                                    while (it.hasNext()) {
                                        if (it.next().startsWith(FileUtils.root)) {
                                            it.remove()
                                        }
                                    }
                                    imgSelectMedia.clear()
                                    result.forEach { imgsSel ->
                                        // Only compressed results are kept, in both lists.
                                        if (imgsSel.isCompressed) {
                                            imgSelectMedia.add(imgsSel)
                                            imgSelectList.add(imgsSel.compressPath)
                                        }
                                        // A refresh is posted once for each result item,
                                        // compressed or not. The grid is rebuilt from
                                        // imgSelectList each time.
                                        handler.sendEmptyMessage(0)
                                    }
                                }

                            }

                            override fun onCancel() {}

                        })
                    } else {
                        // Without camera permission, nothing is picked and only the permission
                        // request runs. The user has to tap the add slot again afterwards.
                        this@PublishOldHouseActivity.showPermissionCAMERAWithPermissionCheck()
                    }
                }
                // Preview opens at the tapped position y. It receives the whole selection list as
                // passed through AppUtils.splitImg, not the display list with its empty entry.
                2 -> startActivity(Intent(this@PublishOldHouseActivity, PreviewPicActivity::class.java).putExtra("index", data?.y).putExtra("path", AppUtils.splitImg(imgSelectList)))
                3 -> {
                    // The matching LocalMedia is dropped first, while index y still points at the
                    // path, so the next picker call no longer preselects it. An uploaded entry has
                    // no matching media, and only the list entry is removed.
                    val it = imgSelectMedia.iterator()
                    while (it.hasNext()) {
                        val localMedia = it.next()
                        if (localMedia.compressPath == imgSelectList[data?.y ?: 0])
                            it.remove()
                    }
                    // A missing y falls back to position 0.
                    imgSelectList.removeAt(data?.y ?: 0)
                    handler.sendEmptyMessage(0)
                }
            }
        }
    }

    //照片更多操作
    val propertyCallback = object : OnCallback<OtherBean> {
        override fun callback(data: OtherBean?) {
            when (data?.x) {
                1 -> {
                    if (PermissionUtils.hasSelfPermissions(this@PublishOldHouseActivity, *cameraPermiss)) {
                        // Same add, preview and delete flow as houseCallback, but for the
                        // certificate photos. It uses imgSelectList2 and imgSelectMedia2, and
                        // refreshes through handler message 1.
                        ImageSelector.selectImg(this@PublishOldHouseActivity, imgSelectMedia2, 6 - imgSelectList2.count { !it.startsWith(FileUtils.root) }, object : OnResultCallbackListener<LocalMedia> {
                            override fun onResult(result: List<LocalMedia>?) {
                                if (result != null && result.isNotEmpty()) {
                                    val it = imgSelectList2.iterator()
                                    while (it.hasNext()) {
                                        if (it.next().startsWith(FileUtils.root)) {
                                            it.remove()
                                        }
                                    }
                                    imgSelectMedia2.clear()
                                    result.forEach { imgsSel ->
                                        if (imgsSel.isCompressed) {
                                            imgSelectMedia2.add(imgsSel)
                                            imgSelectList2.add(imgsSel.compressPath)
                                        }
                                        handler.sendEmptyMessage(1)
                                    }
                                }

                            }

                            override fun onCancel() {}

                        })
                    } else {
                        this@PublishOldHouseActivity.showPermissionCAMERAWithPermissionCheck()
                    }
                }
                2 -> startActivity(Intent(this@PublishOldHouseActivity, PreviewPicActivity::class.java).putExtra("index", data?.y).putExtra("path", AppUtils.splitImg(imgSelectList2)))
                3 -> {
                    val it = imgSelectMedia2.iterator()
                    while (it.hasNext()) {
                        val localMedia = it.next()
                        if (localMedia.compressPath == imgSelectList2[data?.y ?: 0])
                            it.remove()
                    }
                    imgSelectList2.removeAt(data?.y ?: 0)
                    handler.sendEmptyMessage(1)
                }
            }
        }
    }

    //缓存详情并显示
    private fun getHouseDetail() {
        // Fills the form from the stored listing. Its img and certImg strings are split into the
        // selection lists, so they count as uploaded entries and are never uploaded again.
        HttpRequest.send(IHttpManager.request().getHouseDetail2(detailId.toString()), object : MyObservableSubscriber<ResultBean<HouseBean>>(this) {
            override fun onSuccess(t: ResultBean<HouseBean>) {
                if (t.isSuccess) {
                    val detailObj = t.data
                    if (detailObj != null) {
                        detail = detailObj

                        editTitle.setText(detail!!.title)
                        editDesc.setText(detail!!.address)

                        // Each list is cleared before it is refilled, so a repeated response does
                        // not duplicate photos.
                        imgSelectList.clear()
                        if (!TextUtils.isEmpty(detail?.img)) {
                            param["img"] = detail!!.img ?: ""
                            imgSelectList.addAll(AppUtils.splitImgs(detail!!.img!!))
                        }

                        imgSelectList2.clear()
                        if (!TextUtils.isEmpty(detail?.certImg)) {
                            param["certImg"] = detail!!.certImg ?: ""
                            imgSelectList2.addAll(AppUtils.splitImgs(detail!!.certImg!!))
                        }

                        // param is preset with the listing's current image strings. A publish that
                        // uploads nothing and removes nothing keeps them as they are.
                        param["img"] = detail!!.img ?: ""
                        param["certImg"] = detail!!.certImg ?: ""

                        // State 2 shows the rejection reason but leaves the form editable. State 0
                        // (under review) hides delete buttons, disables both text fields and hides
                        // the publish button. Other states change nothing here.
                        if (detail?.state == 2) {
                            flStatus.visibility = View.VISIBLE
                            tvReason.text = String.format("审核未通过！\n原因：%s", detail?.auditDescription)
                        } else if (detail?.state == 0) {
                            imgAdapter?.isDelShow = false
                            imgAdapter2?.isDelShow = false
                            flStatus.visibility = View.VISIBLE
                            tvReason.text = "审核中"
                            editTitle.isEnabled = false
                            editDesc.isEnabled = false
                            tvPublish.visibility = View.GONE
                        }

                        // Both grids are rebuilt from the refilled selection lists.
                        handler.sendEmptyMessage(0)
                        handler.sendEmptyMessage(1)
                    }

                } else {
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(errorMsg: String) {
                ToastUtils.showShort(errorMsg)
            }
        })
    }

    private fun uploadFile() {
        // tempList gathers local files to upload. imgList builds the kept entries as a string with
        // a comma after each one, e.g. ["a.jpg", "b.jpg"] gives "a.jpg,b.jpg,".
        val tempList: ArrayList<String> = ArrayList()
        var imgList = ""
        imgSelectList.forEach {
            if (it.startsWith(FileUtils.root)) { //需要上传
                tempList.add(it)
            } else {
                imgList = String.format("%s%s,", imgList, it)
            }
        }

        // With nothing to upload, the trailing comma is cut off, e.g. "a.jpg,b.jpg," becomes
        // "a.jpg,b.jpg". If every photo was removed but an img key already exists, it is set to ""
        // so the removal is sent. Then the chain moves on to certificates.
        if (tempList.isEmpty()) {
            if (imgList.isNotEmpty()) {
                param["img"] = String.format("%s", imgList.substring(0, imgList.length - 1))
            } else if (param.containsKey("img")) {
                param["img"] = ""
            }
            uploadCerFile()
            return
        }
        // Loading stays visible until the result or failure callback dismisses it.
        showLoading()
        OssUtils.get().uploadMultiFile(tempList, object : OssMultiCallbackListener<PutObjectRequest, PutObjectResult> {
            override fun onResultData(imgs: List<String>?) {
                //求和判断是否全部上传成功
                if ((imgs?.size ?: 0) >= tempList.size) {
                    // The kept string with its trailing comma is put directly in front of what
                    // AppUtils.splitImg returns for the new OSS names. For example, "a.jpg," is
                    // followed by the uploaded part.
                    param["img"] = String.format("%s", imgList + AppUtils.splitImg(imgs))

                    // The dialog and the next chain step are moved to the main dispatcher before
                    // they run. The result is acted on only when at least as many names came back
                    // as files were sent; with fewer, this callback does nothing.
                    GlobalScope.launch(Dispatchers.Main) {
                        dismissDialog()
                        uploadCerFile()
                    }

                }
            }

            // A failed upload ends the chain. uploadCerFile and publishOldHouse are not reached,
            // and the user must tap publish again.
            override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                dismissDialog()
                ToastUtils.showShort("上传失败")
                LogUtils.e("文件上传失败")
            }

            override fun onProgress(num: Int?) {}
            override fun onSuccess(data: PutObjectRequest?, result: PutObjectResult?) {}
            override fun onNum(num: Int?) {}

        })
    }

    /**
     * Second link of the chain. It handles certificate photos exactly as uploadFile handles house
     * photos, writes certImg, and calls publishOldHouse instead of the next upload.
     */
    fun uploadCerFile() {
        val tempList: ArrayList<String> = ArrayList()
        var imgList = ""
        imgSelectList2.forEach {
            if (it.startsWith(FileUtils.root)) { //需要上传
                tempList.add(it)
            } else {
                imgList = String.format("%s%s,", imgList, it)
            }
        }

        // Same empty-upload rule as for img. An existing certImg key is cleared when no
        // certificate entries remain.
        if (tempList.isEmpty()) {
            if (imgList.isNotEmpty()) {
                param["certImg"] = String.format("%s", imgList.substring(0, imgList.length - 1))
            } else if (param.containsKey("certImg")) {
                param["certImg"] = ""
            }
            publishOldHouse()
            return
        }
        showLoading()
        // On success it publishes from the main dispatcher. On failure the listing is not
        // submitted, even though house photos may already have been uploaded.
        OssUtils.get().uploadMultiFile(tempList, object : OssMultiCallbackListener<PutObjectRequest, PutObjectResult> {
            override fun onResultData(imgs: List<String>?) {
                //求和判断是否全部上传成功
                if ((imgs?.size ?: 0) >= tempList.size) {
                    param["certImg"] = String.format("%s", imgList + AppUtils.splitImg(imgs))

                    GlobalScope.launch(Dispatchers.Main) {
                        dismissDialog()
                        publishOldHouse()
                    }

                }
            }

            override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                dismissDialog()
                ToastUtils.showShort("上传失败")
                LogUtils.e("文件上传失败")
            }

            override fun onProgress(num: Int?) {}
            override fun onSuccess(data: PutObjectRequest?, result: PutObjectResult?) {}
            override fun onNum(num: Int?) {}
        })
    }

    /**
     * Created as a field, so it runs callbacks on the thread that builds the activity. Message 0
     * refreshes the house grid and message 1 refreshes the certificate grid.
     */
    val handler = Handler(android.os.Handler.Callback { msg ->

        when (msg.what) {
            0 -> {
                imgList.clear()
                imgSelectList.forEach({ imgs -> imgList.add(imgs) })
                // The empty add entry is shown only while there are fewer than six photos. With
                // five photos the grid shows six cells, and with six photos it shows six without
                // an add cell.
                if (imgList.size < 6) {
                    imgList.add("")
                }
                imgAdapter?.notifyDataSetChanged()
            }

            1 -> {
                imgList2.clear()
                imgSelectList2.forEach({ imgs -> imgList2.add(imgs) })
                if (imgList2.size < 6) {
                    imgList2.add("")
                }
                imgAdapter2?.notifyDataSetChanged()
            }
        }

        // Returning false reports the message as not handled by this callback.
        false
    })
}
