/*
 * Runs the screen for publishing a second-hand item, or for reopening one already submitted when a
 * "content" extra is passed. Picked image paths collect in imgSelectList, and message 0 on handler
 * copies that list into imgList for the grid adapter. Text fields, the category id from
 * SelectCategoryActivity and the fields of a loaded item all gather in param, which publishIdle
 * sends as it stands. On publish the form is validated, uploadFile sends any local images to OSS,
 * and publishIdle runs only after the upload reports at least as many results as files sent.
 */
package com.obnoria.house.activity.publish

import android.app.Activity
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
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.bean.SysBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.activity.PreviewPicActivity
import com.obnoria.module.activity.showPermissionCAMERAWithPermissionCheck
import com.obnoria.module.adapter.ImageListAdapter
import com.obnoria.module.bean.OtherBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.callback.OssMultiCallbackListener
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.util.RegexUtils
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.FileUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.ImageSelector
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.OssUtils
import com.obnoria.module.utils.WebViewUtils

import java.math.RoundingMode

import kotlinx.android.synthetic.main.activity_publish_idle.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import permissions.dispatcher.PermissionUtils

/**
 * Handles its own clicks through onClickView, which initData registers for the back button,
 * tvPublish and tvCategory.
 */
class PublishIdleActivity : BaseActivity(), IClickListener {

    /**
     * List handed to the grid adapter; in this class it changes only through the handler and the
     * single blank entry added in initData.
     */
    private val imgList = ArrayList<String>()
    var imgAdapter:ImageListAdapter?=null
    /**
     * Chosen image paths in display order: entries starting with FileUtils.root are treated as
     * local files to upload, all others as images already on the server.
     */
    val imgSelectList = ArrayList<String>()
    /**
     * Picker entries for the local picks, passed back to ImageSelector on each pick and kept in
     * step with imgSelectList on pick and delete.
     */
    val imgSelectMedia = ArrayList<LocalMedia>()
    /**
     * Request body for publishIdle, filled over time: type from the category picker or a loaded
     * item, id and img from a loaded item, the text fields on publish, and img again in
     * uploadFile.
     */
    val param = HashMap<String, String>()
    var commodityBean:CommodityBean?=null
    /**
     * Message 0 rebuilds imgList from imgSelectList and appends a blank entry while there are
     * fewer than 6 paths, e.g. 2 paths give 3 entries and 6 paths give 6.
     */
    val handler = Handler(Handler.Callback {
        if (it.what==0){
            imgList.clear()
            imgSelectList.forEach {
                imgList.add(it)
            }
            if (imgList.size<6){
                imgList.add("")
            }
            imgAdapter?.notifyDataSetChanged()
        }
        return@Callback false
    })

    override fun onClickView(v: View?) {
        when(v?.id){
            R.id.btnBack -> finish()
            // Request code 1 is matched in onActivityResult to read back the chosen category.
            R.id.tvCategory -> startActivityForResult(Intent(this,SelectCategoryActivity::class.java),1)
            R.id.tvPublish -> {
                val title = editTitle.text.toString().trim()
                val desc = editDesc.text.toString().trim()
                val price = editPrice.text.toString().trim()
                val contact = editContact.text.toString().trim()
                val category = tvCategory.text.toString().trim()
                // Checks run in form order and stop at the first failure with a toast, so one tap
                // reports only one problem.
                if (TextUtils.isEmpty(title)){
                    ToastUtils.showShort("请输入标题")
                    return
                }
                if (TextUtils.isEmpty(desc)){
                    ToastUtils.showShort("请输入物品描述")
                    return
                }
                if (TextUtils.isEmpty(price)){
                    ToastUtils.showShort("请输入价格")
                    return
                }
                // Rejects a price with a trailing dot such as "12.", which would otherwise be sent
                // as typed.
                if (price.endsWith(".")){
                    ToastUtils.showShort("请输入正确的价格")
                    return
                }
                if (TextUtils.isEmpty(contact)){
                    ToastUtils.showShort("请输入联系方式")
                    return
                }
                if (!RegexUtils.isPhone(contact)){
                    ToastUtils.showShort("请输入正确的联系方式")
                    return
                }
                if (TextUtils.isEmpty(category)){
                    ToastUtils.showShort("请选择类别")
                    return
                }
                // Requiring at least one image means uploadFile always has a local or remote entry
                // to write into img.
                if (imgSelectList.isEmpty()){
                    ToastUtils.showShort("请上传物品图片")
                    return
                }
                // Only the text fields are written here; type, id and img are set elsewhere, and
                // the category check above passes only once a category was picked or loaded.
                param["name"] = title
                param["linkPhone"] = contact
                param["description"] = desc
                param["price"] = price
                uploadFile()
            }
        }
    }

    override fun initView() {
        MyBarUtils.setTitleRL(this,true,titleView)
        rvPics.apply {
            isNestedScrollingEnabled = false
            layoutManager = GridLayoutManager(this@PublishIdleActivity,3)
            // Capacity 6 matches the limit used by the handler and by the picker count.
            imgAdapter = ImageListAdapter(this@PublishIdleActivity,imgList, 6)
            adapter = imgAdapter
            this.isFocusable = false
        }
        // Taps arrive as OtherBean: x selects the action (1 add, 2 preview, 3 delete) and y is the
        // tapped image index.
        imgAdapter?.setOnItemClickListener(object :OnCallback<OtherBean>{
            override fun callback(t: OtherBean?) {
                when(t?.x){
                    1 -> {
                        // Without camera permission the picker is not opened; the permission
                        // request starts instead and the user has to tap again.
                        if (PermissionUtils.hasSelfPermissions(this@PublishIdleActivity,*cameraPermiss)){
                            // The limit counts only remote images, so editing an item with 2
                            // server images allows 4 local picks, 6 in total.
                            ImageSelector.selectImg(this@PublishIdleActivity,imgSelectMedia,6-imgSelectList.count { !it.startsWith(FileUtils.root) },object :OnResultCallbackListener<LocalMedia>{
                                override fun onResult(result: MutableList<LocalMedia>?) {
                                    if (!result.isNullOrEmpty()){
                                        // Each result replaces all earlier local picks, so local
                                        // entries are dropped first while remote ones stay at the
                                        // front.
                                        imgSelectList.apply {
                                            val it = iterator()
                                            while (it.hasNext()){
                                                val value = it.next()
                                                if (value.startsWith(FileUtils.root)){
                                                    it.remove()
                                                }
                                            }
                                        }
                                        imgSelectMedia.clear()
                                        result.forEach {
                                            // Only compressed picks are kept, in both lists.
                                            if (it.isCompressed) {
                                                imgSelectMedia.add(it)
                                                imgSelectList.add(it.compressPath)
                                            }
                                            handler.sendEmptyMessage(0)
                                        }
                                    }
                                }
                                override fun onCancel() {}
                            })
                        }else{
                            this@PublishIdleActivity.showPermissionCAMERAWithPermissionCheck()
                        }
                    }
                    // The preview gets every path, joined by AppUtils.splitImg, together with the
                    // tapped index.
                    2 -> startActivity(Intent(this@PublishIdleActivity,PreviewPicActivity::class.java)
                        .putExtra("index",t.y)
                        .putExtra("path", AppUtils.splitImg(imgSelectList)))
                    3 -> {
                        // The matching media entry is found by compressPath before the path is
                        // removed, because the lookup reads the path at that index; a missing y
                        // falls back to index 0.
                        imgSelectMedia.apply {
                            val it = iterator()
                            while (it.hasNext()){
                                val value = it.next().compressPath
                                if(value==imgSelectList[t.y ?: 0]){
                                    it.remove()
                                }
                            }
                        }
                        imgSelectList.removeAt(t.y ?: 0)
                        handler.sendEmptyMessage(0)
                        return
                    }
                }
            }
        })
    }

    override fun initData() {
        AppUtils.setDecimalFilter(editPrice,2)
        // Seeds the grid with one blank entry so it shows something before any image is picked or
        // a loaded item arrives.
        imgList.add("")
        imgAdapter?.notifyDataSetChanged()
        // A non-empty content extra switches to edit mode; the item's reply fills the form later,
        // asynchronously.
        val content = intent.extras?.getString("content") ?: ""
        if (!TextUtils.isEmpty(content)){
            myIdleDetail(content)
        }
        getSysCode()
        titleView.btnBack.setOnClickListener(this)
        tvPublish.setOnClickListener(this)
        tvCategory.setOnClickListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results leave both tvCategory and param untouched.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1 -> {
                    val name = data?.extras?.getString("name") ?: ""
                    // Missing extras give empty strings, which leave tvCategory blank, so the
                    // category check on publish still fails.
                    param["type"] = data?.extras?.getString("cId") ?: ""
                    tvCategory.text = name
                }
            }
        }
    }

    private fun uploadFile(){
        // Splits imgSelectList: local paths go to list for upload, remote ones are joined into
        // imgs with a trailing comma, e.g. "a,b,".
        val list = ArrayList<String>()
        var imgs = ""
        imgSelectList.forEach {
            if (it.startsWith(FileUtils.root)){
                list.add(it)
            }else{
                imgs+="$it,"
            }
        }
        // With nothing to upload the trailing comma is cut ("a,b," becomes "a,b") and publishing
        // starts at once, without the loading dialog.
        if (list.isEmpty()){
            if (imgs.isNotEmpty()){
                param["img"] = imgs.substring(0,imgs.length-1)
            }
            publishIdle()
            return
        }
        showLoading()
        OssUtils.get()
            .uploadMultiFile(list,object : OssMultiCallbackListener<PutObjectRequest,PutObjectResult>{
                override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {}
                override fun onProgress(progress: Int?) {}
                override fun onResultData(data: MutableList<String>?) {
                    // The result is used only once data holds at least as many entries as files
                    // were sent; smaller reports are ignored.
                    if ((data?.size ?: 0)>=list.size){
                        // imgs keeps its trailing comma here, so it separates the remote entries
                        // from the uploaded ones that follow.
                        param["img"] = ("%s").format(imgs + AppUtils.splitImg(data))
                        // Dismissing the dialog and sending the request are both run on the main
                        // thread through a coroutine.
                        GlobalScope.launch(Dispatchers.Main) {
                            dismissDialog()
                            publishIdle()
                        }
                    }
                }

                override fun onNum(num: Int?) {

                }

                // On failure the loading dialog closes and publishIdle is not called, so
                // param["img"] keeps whatever value it held before.
                override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                    dismissDialog()
                    ToastUtils.showShort("上传失败")
                    LogUtils.e("文件上传失败")
                }
            })
    }

    /**
     * Sends param as built and toasts the server message; on success any open
     * PropertyManagerActivity is finished, a new one is opened at index 0, and this screen closes.
     */
    fun publishIdle(){
        HttpRequest.send(
            IHttpManager.request().publishIdle(param),
            object :MyObservableSubscriber<ResultBean<String>>(this){
                override fun onSuccess(t: ResultBean<String>) {
                    ToastUtils.showShort(t.msg)
                    if (t.isSuccess){
                        PropertyManagerActivity.instance?.finish()
                        startActivity(
                            Intent(this@PublishIdleActivity,PropertyManagerActivity::class.java)
                            .putExtra("index", 0)
                        )
                        finish();
                    }
                }

                override fun onFailed(t: String?) {
                    ToastUtils.showShort(t)
                }
            })
    }

    /**
     * Loads the IdleAuditDescribe system code and renders the first entry's codeValue in webView
     * with "#999999"; an empty list or any failure leaves webView as it was.
     */
    private fun getSysCode(){
        HttpRequest.send(
            IHttpManager.request().getSysCode(null,"IdleAuditDescribe"),
            object :MyObservableSubscriber<ResultBean<MutableList<SysBean>>>(){
                override fun onSuccess(t: ResultBean<MutableList<SysBean>>) {
                    if (t.isSuccess){
                        val d = t.data
                        if (!d.isNullOrEmpty()){
                            WebViewUtils.webViewLoad(d[0].codeValue ?: "",webView,"#999999")
                        }
                    }
                }
                override fun onFailed(t: String?) {}
            })
    }

    /**
     * Fills the form from a stored item and carries its type, id and img into param, so a later
     * publish refers to that item.
     */
    private fun myIdleDetail(content:String){
        HttpRequest.send(
            IHttpManager.request().myIdleDetail(content),
            object :MyObservableSubscriber<ResultBean<CommodityBean>>(this){
                override fun onSuccess(t: ResultBean<CommodityBean>) {
                    if (t.isSuccess){
                        t.data?.let {
                            commodityBean = it
                            flStatus.visibility = View.VISIBLE
                            ImageLoader.showImage(this@PublishIdleActivity,R.drawable.bg_wtg,imgBg)
                            // State 2 shows the audit reason; state 0 locks every input, turns off
                            // isDelShow on the adapter and hides the publish button; any other
                            // state only shows the banner.
                            when(it.state){
                                2 -> tvStatus.text = "审核失败\n原因：${it.auditDescription}"
                                0 -> {//审核中
                                    imgAdapter?.isDelShow = false
                                    tvStatus.text = "审核中"
                                    editTitle.isEnabled = false
                                    editDesc.isEnabled = false
                                    editPrice.isEnabled = false
                                    editContact.isEnabled = false
                                    tvCategory.isEnabled = false
                                    tvPublish.visibility = View.GONE
                                }
                            }
                            editTitle.setText(it.name)
                            editDesc.setText(it.description)
                            // Rounds up to two decimals, e.g. 12.341 becomes 12.35 and 5 becomes
                            // 5.00.
                            editPrice.setText(("%s").format(it.price?.setScale(2, RoundingMode.UP)))
                            editContact.setText(it.linkPhone)
                            tvCategory.text = it.typeName
                            param["type"] = it.type ?: ""
                            param["id"] = it.id ?: ""
                            param["img"] = it.img ?: ""
                            // Loaded images replace the list and none carry the local prefix, so
                            // the picker may add 6 minus their count.
                            imgSelectList.clear()
                            if (!TextUtils.isEmpty(it.img)){
                                imgSelectList.addAll(AppUtils.splitImgs(it.img))
                            }
                            LogUtils.e("===root路径=="+FileUtils.root)
                            handler.sendEmptyMessage(0)
                        }
                    }else{
                        when(t.code){
                            // Code 801 shows an alert and closes the screen once its callback
                            // returns 1; any other failure code just toasts the message.
                            801 ->
                                CustomDialog.showAlert(this@PublishIdleActivity,"该商品不存在",1,object :OnCallback<Int>{
                                    override fun callback(t: Int?) {
                                        if (t==1){
                                            finish()
                                        }
                                    }
                                })
                            else -> ToastUtils.showShort(t.msg)
                        }
                    }
                }
                override fun onFailed(t: String?) {
                    ToastUtils.showShort(t)
                }
            })
    }

    override fun layoutID(): Int {
        return R.layout.activity_publish_idle
    }
}
