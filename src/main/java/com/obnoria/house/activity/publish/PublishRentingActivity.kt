/*
 * Screen for publishing a rental listing, or editing one when opened with a "houseId" extra, with
 * a title, an address and two photo grids (listing photos and certificate photos) of at most 6
 * each. Taps on a grid go through houseCallback or propertyCallback, which edit imgSelectList or
 * imgSelectList2; handler then copies those into the adapters' display lists and adds a trailing
 * "" add slot. Publishing runs a fixed chain: onClickView validates and stores the text fields,
 * uploadFile fills param["img"], uploadCerFile fills param["certImg"], and publishRent posts
 * param. When an existing listing loads, getHouseDetail fills the same lists and param, and may
 * show a rejection reason or lock the form.
 */
package com.obnoria.house.activity.publish

import android.content.Intent
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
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
import com.obnoria.module.custom.CusWebview
import com.obnoria.module.custom.TitleView
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.FileUtils
import com.obnoria.module.utils.ImageSelector
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.OssUtils
import com.obnoria.module.utils.WebViewUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import permissions.dispatcher.PermissionUtils

//发布租房
class PublishRentingActivity : BaseActivity(), IClickListener {

    /**
     * Renders imgList, the display copy, with a limit of 6; imgAdapter2 does the same for
     * imgList2.
     */
    private var imgAdapter: ImageListAdapter?=null
    private var imgAdapter2: ImageListAdapter?=null

    private var imgList=ArrayList<String>()//房源照片列表
    /**
     * Holds the real listing photo paths: stored paths from the loaded detail, followed by local
     * compressed paths under FileUtils.root; the handler copies it into imgList.
     */
    var imgSelectList=ArrayList<String>()
    /**
     * LocalMedia for the local picks only. It is handed back to ImageSelector as the current
     * selection and pruned by compressPath on delete.
     */
    var imgSelectMedia=ArrayList<LocalMedia>()

    private var imgList2=ArrayList<String>()//产证照片列表
    /**
     * Same roles as imgSelectList and imgSelectMedia, for the certificate photos.
     */
    var imgSelectList2=ArrayList<String>()
    var imgSelectMedia2=ArrayList<LocalMedia>()

    /**
     * Filled in stages: title and address on click, img and certImg by getHouseDetail or the
     * upload chain, then id and type in publishRent. It is never cleared, so a retried publish
     * reuses earlier values.
     */
    val param=HashMap<String,String>()//发布参数
    /**
     * Empty when there is no extra; non-empty means an existing listing is edited, and it is sent
     * as param["id"].
     */
    private var detailId:String?=null
    private var detail:HouseBean?=null

    override fun layoutID(): Int =R.layout.activity_publish_renting

    /**
     * Both grids use 3 columns, and each gets its own click callback so the two photo sets never
     * share state.
     */
    override fun initView() {
        MyBarUtils.setTitleRL(this,true,findViewById(R.id.titleView))
        //房源照片列表
        findViewById<RecyclerView>(R.id.rvPics).isNestedScrollingEnabled=false
        findViewById<RecyclerView>(R.id.rvPics).layoutManager=GridLayoutManager(this,3)
        //产证照片列表
        findViewById<RecyclerView>(R.id.rvProperty).isNestedScrollingEnabled=false
        findViewById<RecyclerView>(R.id.rvProperty).layoutManager=GridLayoutManager(this,3)

        imgAdapter= ImageListAdapter(this,imgList,6)
        findViewById<RecyclerView>(R.id.rvPics).adapter=imgAdapter
        findViewById<RecyclerView>(R.id.rvPics).isFocusable=false
        imgAdapter?.setOnItemClickListener(houseCallback)

        imgAdapter2= ImageListAdapter(this,imgList2,6)
        findViewById<RecyclerView>(R.id.rvProperty).adapter=imgAdapter2
        findViewById<RecyclerView>(R.id.rvProperty).isFocusable=false
        imgAdapter2?.setOnItemClickListener(propertyCallback)
    }

    override fun initData() {
        // The missing extra becomes "", so the isEmpty check covers it. The detail request is
        // asynchronous, so the "" slots added below show first and are replaced when the handler
        // runs after the detail arrives.
        detailId=intent.extras?.getString("houseId")?:""
        if (!TextUtils.isEmpty(detailId)){
            getHouseDetail()
        }

        // The "" entry is the add-button slot, following the handler's rule that one is appended
        // while fewer than 6 images exist.
        imgList.add("")
        imgAdapter?.notifyDataSetChanged()

        imgList2.add("")
        imgAdapter2?.notifyDataSetChanged()

        // Loads the audit description text shown in the web view; it runs whether or not a listing
        // is being edited.
        getSysCode()

        findViewById<TitleView>(R.id.titleView).btnBack.setOnClickListener(this)
        findViewById<TextView>(R.id.tvPublish).setOnClickListener(this)
    }

    //房源照片点击事件
    val houseCallback=object:OnCallback<OtherBean> {
        override fun callback(t: OtherBean?) {
            // t.x chooses the action (1 add, 2 preview, 3 delete) and t.y is the tapped position
            // in imgSelectList.
            when(t?.x){
                1->{//添加
                    if (PermissionUtils.hasSelfPermissions(this@PublishRentingActivity,*cameraPermiss)) {
                        // imgSelectMedia is handed in as the current selection, and the cap is 6
                        // less the stored images, matching the grid size.
                        ImageSelector.selectImg(this@PublishRentingActivity,imgSelectMedia,6-imgSelectList.count { !it.startsWith(FileUtils.root) },object :
                            OnResultCallbackListener<LocalMedia> {
                            override fun onResult(result: MutableList<LocalMedia>?) {
                                // An empty or cancelled pick returns early and keeps the previous
                                // local picks.
                                if (result.isNullOrEmpty()){
                                    return
                                }
                                //移除本地待上传文件
                                val iterator = imgSelectList.iterator()
                                while (iterator.hasNext()) {
                                    val value = iterator.next()
                                    if (value.startsWith(FileUtils.root)) {
                                        iterator.remove()
                                    }
                                }
                                // The pick replaces all earlier local picks and is appended after
                                // the stored images. For example, stored a and b with an old local
                                // x, picking y and z gives a, b, y, z.
                                imgSelectMedia.clear()
                                result.forEach {
                                    // Only compressed results are kept, in both lists.
                                    if (it.isCompressed){
                                        imgSelectMedia.add(it)
                                        imgSelectList.add(it.compressPath)
                                    }
                                    // Sent once per result item, but each message rebuilds the
                                    // whole grid, so repeats only redraw; message 0 targets the
                                    // listing grid.
                                    handler.sendEmptyMessage(0)
                                }
                            }

                            override fun onCancel() {

                            }
                        })
                    }else{
                        // Without camera permission this only asks for it, and the selector is not
                        // opened on this tap.
                        showPermissionCAMERAWithPermissionCheck()
                    }
                }
                2->{//预览
                    // The index refers to imgSelectList, because imgList mirrors it with the add
                    // slot only at the end.
                    startActivity(Intent(this@PublishRentingActivity, PreviewPicActivity::class.java)
                        .putExtra("index",t.y)
                        .putExtra("path",AppUtils.splitImg(imgSelectList)))
                }
                3->{//删除
                    // Removes the matching LocalMedia so the selector no longer preselects it. A
                    // stored image has no media entry, so only its path is removed. A null t.y
                    // falls back to position 0.
                    val iterator=imgSelectMedia.iterator()
                    while (iterator.hasNext()){
                        val temp=iterator.next()
                        if (temp.compressPath==imgSelectList[t.y?:0]){
                            iterator.remove()
                        }
                    }
                    // This must come after the media loop, which reads imgSelectList at the same
                    // position.
                    imgSelectList.removeAt(t.y?:0)
                    handler.sendEmptyMessage(0)
                }
            }
        }
    }

    //产证照片点击事件
    val propertyCallback=object :OnCallback<OtherBean>{
        // Mirrors houseCallback for the certificate photos, using imgSelectList2, imgSelectMedia2
        // and handler message 1.
        override fun callback(t: OtherBean?) {
            when(t?.x){
                1->{//添加
                    if (PermissionUtils.hasSelfPermissions(this@PublishRentingActivity,*cameraPermiss)) {
                        // The cap is 6 less the stored certificate images; for example, 2 stored
                        // allows 4 picks.
                        ImageSelector.selectImg(this@PublishRentingActivity,imgSelectMedia2,6-imgSelectList2.count { !it.startsWith(FileUtils.root) },object :
                            OnResultCallbackListener<LocalMedia> {
                            override fun onResult(result: MutableList<LocalMedia>?) {
                                if (result.isNullOrEmpty()){
                                    return
                                }
                                //移除本地待上传文件
                                val iterator = imgSelectList2.iterator()
                                while (iterator.hasNext()) {
                                    val value = iterator.next()
                                    if (value.startsWith(FileUtils.root)) {
                                        iterator.remove()
                                    }
                                }
                                imgSelectMedia2.clear()
                                result.forEach {
                                    if (it.isCompressed){
                                        imgSelectMedia2.add(it)
                                        imgSelectList2.add(it.compressPath)
                                    }
                                    handler.sendEmptyMessage(1)
                                }
                            }

                            override fun onCancel() {

                            }
                        })
                    }else{
                        showPermissionCAMERAWithPermissionCheck()
                    }
                }
                2->{//预览
                    startActivity(Intent(this@PublishRentingActivity, PreviewPicActivity::class.java)
                        .putExtra("index",t.y)
                        .putExtra("path",AppUtils.splitImg(imgSelectList2)))
                }
                3->{//删除
                    val iterator=imgSelectMedia2.iterator()
                    while (iterator.hasNext()){
                        val temp=iterator.next()
                        if (temp.compressPath==imgSelectList2[t.y?:0]){
                            iterator.remove()
                        }
                    }
                    imgSelectList2.removeAt(t.y?:0)
                    handler.sendEmptyMessage(1)
                }
            }
        }
    }

    override fun onClickView(view: View?) {
        when(view?.id){
            R.id.btnBack->{
                finish()
            }
            R.id.tvPublish->{
                // Both inputs are trimmed, so text of only spaces counts as empty.
                val s=findViewById<EditText>(R.id.editTitle).text.toString()
                val titleStr=s.trim()
                val s1=findViewById<EditText>(R.id.editDesc).text.toString()
                val descStr=s1.trim()

                if (TextUtils.isEmpty(titleStr)){
                    ToastUtils.showShort("请输入房源标题")
                    return
                }
                if (TextUtils.isEmpty(descStr)){
                    // The editDesc field's text is sent as the address.
                    ToastUtils.showShort("请输入房源地址")
                    return
                }
                param["title"]=titleStr
                param["address"]=descStr

                // Starts the chain. publishRent runs only after both image steps finish, and a
                // failed upload in either step stops it with a toast.
                uploadFile()
            }
        }
    }

    //发布
     fun publishRent(){
        // A new listing sends an empty id; type is fixed at "0" on this screen.
        param["id"]=detailId?:""
        param["type"]="0"
        HttpRequest.send(IHttpManager.request().publishOldHouse(param),object : MyObservableSubscriber<ResultBean<String>>(this){
            override fun onSuccess(t: ResultBean<String>) {
                // The server message is shown whether or not the publish succeeded.
                ToastUtils.showShort(t.msg)
                if (t.isSuccess){
                    // On success, any open PropertyManagerActivity is closed and a new one is
                    // started at index 1, so only one copy stays on the stack; then this screen
                    // closes.
                    PropertyManagerActivity.instance?.finish()
                    startActivity(Intent(this@PublishRentingActivity, PropertyManagerActivity::class.java)
                        .putExtra("index",1))
                    finish()
                }
            }

            override fun onFailed(t: String?) {
                ToastUtils.showShort(t)
            }
        })
    }

    //获取系统字典
    private fun getSysCode(){
        // Requests the code "rentAuditDescribe". Only the first entry's codeValue is used, and it
        // is passed to WebViewUtils.webViewLoad with the color string. Failures are ignored.
        HttpRequest.send(IHttpManager.request().getSysCode(null,"rentAuditDescribe"),object :  MyObservableSubscriber<ResultBean<MutableList<SysBean>>>(){
            override fun onSuccess(t: ResultBean<MutableList<SysBean>>) {
                if (t.isSuccess){
                    if (t.data.isNullOrEmpty()){
                        return
                    }
                    val content=t.data[0].codeValue?:""
                    WebViewUtils.webViewLoad(content,findViewById<CusWebview>(R.id.webView),"#999999")
                }
            }

            override fun onFailed(t: String?) {

            }

        })
    }

    //刷新图片列表，未满时末尾追加添加按钮
    val handler=Handler(object : Handler.Callback {
        // Rebuilds a display list from its select list: what 0 is the listing grid, 1 the
        // certificate grid. For example, 4 images give 5 items (4 plus the add slot), while 6
        // images give 6 items with no slot.
        override fun handleMessage(message: Message): Boolean {
            when(message.what){
                0->{
                    imgList.clear()
                    imgSelectList.forEach {
                        imgList.add(it)
                    }
                    // This size check is what keeps the grid at 6 images, together with the
                    // selector cap.
                    if (imgList.size<6){imgList.add("")}
                    imgAdapter?.notifyDataSetChanged()
                }
                1->{
                    imgList2.clear()
                    imgSelectList2.forEach {
                        imgList2.add(it)
                    }
                    if (imgList2.size<6){imgList2.add("")}
                    imgAdapter2?.notifyDataSetChanged()
                }
            }
            return false
        }
    })

    //获取房源详情
    private fun getHouseDetail(){
        // Runs only when detailId is non-empty, and fills the form, the two select lists and param
        // from the stored listing.
        HttpRequest.send(IHttpManager.request().getHouseDetail2(detailId.toString()),object : MyObservableSubscriber<ResultBean<HouseBean>>(this){
            override fun onSuccess(t: ResultBean<HouseBean>) {
                if (t.isSuccess){
                    // A null data field returns before any view is touched.
                    detail=t.data?:return
                    findViewById<EditText>(R.id.editTitle).setText(detail?.title)
                    findViewById<EditText>(R.id.editDesc).setText(detail?.address)
                    //租房图片
                    imgSelectList.clear()
                    if (!TextUtils.isEmpty(detail?.img)){
                        // Stored image lists are put into param up front. The publish chain
                        // overwrites them with the images that remain, or clears them when none do.
                        param["img"]=detail?.img?:""
                        imgSelectList.addAll(AppUtils.splitImgs(detail?.img))
                    }
                    //产证图片
                    imgSelectList2.clear()
                    if (!TextUtils.isEmpty(detail?.certImg)){
                        param["certImg"]=detail?.certImg?:""
                        imgSelectList2.addAll(AppUtils.splitImgs(detail?.certImg))
                    }
                    // State 2 shows the rejection reason. State 0 shows "审核中", hides the delete
                    // icons, disables both text fields and hides the publish button. Other states
                    // leave the form editable.
                    when(detail?.state){
                        2->{//审核失败
                            findViewById<FrameLayout>(R.id.flStatus).visibility=View.VISIBLE
                            findViewById<TextView>(R.id.tvReason).text=String.format("审核未通过！\n原因：%s",detail?.auditDescription)
                        }
                        0->{//审核中
                            imgAdapter?.isDelShow=false
                            imgAdapter2?.isDelShow=false
                            findViewById<FrameLayout>(R.id.flStatus).visibility=View.VISIBLE
                            findViewById<TextView>(R.id.tvReason).text="审核中"
                            findViewById<EditText>(R.id.editTitle).isEnabled=false
                            findViewById<EditText>(R.id.editDesc).isEnabled=false
                            findViewById<TextView>(R.id.tvPublish).visibility=View.GONE
                        }
                    }
                    // Both grids are rebuilt last, so the isDelShow changes above take effect on
                    // redraw.
                    handler.sendEmptyMessage(0)
                    handler.sendEmptyMessage(1)
                }else{
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String?) {
                ToastUtils.showShort(t)
            }
        })
    }

    //上传文件
    private fun uploadFile(){
        // uploadFile splits the listing photos, uploads the local ones, sets param["img"], and
        // then calls uploadCerFile.
        val uploadList = ArrayList<String>()
        var uploadImg=""
        // Paths under FileUtils.root are local files still to upload. Anything else is an
        // already-stored image from the loaded detail and is kept as is, each followed by a comma.
        // For example, stored "a" and "b" give "a,b,".
        imgSelectList.forEach {
            if (it.startsWith(FileUtils.root)) {
                uploadList.add(it)
            } else {
                uploadImg = "${uploadImg}${it},"
            }
        }
        // With nothing to upload, the trailing comma is cut ("a,b," becomes "a,b"). When no stored
        // images exist either, a param["img"] loaded from the detail is cleared.
        if (uploadList.isEmpty()){
            if (uploadImg.isNotEmpty()){
                val s=String.format("%s",uploadImg.substring(0,uploadImg.length-1))
                param["img"]=s
            }else if (param.containsKey("img")){
                param["img"]=""
            }
            uploadCerFile()
            return
        }
        // The loading dialog is shown only when something is uploaded.
        showLoading()
        OssUtils.get().uploadMultiFile(uploadList,object :
            OssMultiCallbackListener<PutObjectRequest, PutObjectResult> {
            override fun onNum(num: Int?) {

            }

            override fun onResultData(data: List<String>?) {
                // onResultData may report fewer results than files; the chain goes on only once
                // the count reaches uploadList.size. The new paths, joined by AppUtils.splitImg,
                // go after the stored prefix, which still ends with its comma, e.g. "a,b,"
                // followed by the uploaded names.
                if ((data?.size?:0) >= uploadList.size){
                    val s=String.format("%s",uploadImg+AppUtils.splitImg(data))
                    param["img"]=s
                    // Launching on Dispatchers.Main runs the dialog dismissal and the next step on
                    // the main thread, whichever thread the OSS callback uses.
                    GlobalScope.launch(Dispatchers.Main){
                        dismissDialog()
                        uploadCerFile()
                    }
                }
            }
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {

            }

            override fun onProgress(progress: Int?) {
            }

            override fun onFailure(
                request: PutObjectRequest?,
                clientException: ClientException?,
                serviceException: ServiceException?
            ) {
                // On failure the chain ends here and publishRent is not called; param["img"] keeps
                // its earlier value.
                dismissDialog()
                ToastUtils.showShort("上传失败")
                LogUtils.e("文件上传失败")
            }
        })
    }

    /**
     * Same split, trailing-comma and upload rules as uploadFile, applied to imgSelectList2 and
     * param["certImg"]; it ends by calling publishRent.
     */
    fun uploadCerFile(){
        val uploadList = ArrayList<String>()
        var uploadImg=""
        imgSelectList2.forEach {
            if (it.startsWith(FileUtils.root)) {
                uploadList.add(it)
            } else {
                uploadImg = "${uploadImg}${it},"
            }
        }
        // With no local files, the stored paths lose their trailing comma, or a loaded certImg is
        // cleared when none remain.
        if (uploadList.isEmpty()){
            if (uploadImg.isNotEmpty()){
                val s=String.format("%s",uploadImg.substring(0,uploadImg.length-1))
                param["certImg"]=s
            }else if (param.containsKey("certImg")){
                param["certImg"]=""
            }
            publishRent()
            return
        }
        showLoading()
        OssUtils.get().uploadMultiFile(uploadList,object :
            OssMultiCallbackListener<PutObjectRequest, PutObjectResult> {
            override fun onNum(num: Int?) {

            }

            override fun onResultData(data: List<String>?) {
                // The uploaded certificate paths are appended after the stored ones once every
                // file has a result.
                if ((data?.size?:0) >= uploadList.size){
                    val s=String.format("%s",uploadImg+AppUtils.splitImg(data))
                    param["certImg"]=s
                    GlobalScope.launch(Dispatchers.Main){
                        dismissDialog()
                        publishRent()
                    }
                }
            }
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {

            }

            override fun onProgress(progress: Int?) {

            }

            override fun onFailure(
                request: PutObjectRequest?,
                clientException: ClientException?,
                serviceException: ServiceException?
            ) {
                // On failure publishRent is not called, so nothing is published and param["img"]
                // keeps the value set by uploadFile.
                dismissDialog()
                ToastUtils.showShort("上传失败")
                LogUtils.e("文件上传失败")
            }
        })
    }
}
