/*
 * Collects a contact name, contact details, suggestion text and up to six compressed pictures,
 * then submits them as one feedback request. The image grid's adapter reports taps as an OtherBean
 * whose x picks picker, preview or delete and whose y carries an index. imgSelectList holds the
 * chosen file paths and is the source of truth; the handler copies it into imgList, which the
 * adapter shows. On submit, the form fields go into param, any pictures are uploaded first, and
 * their returned addresses are joined into "imgs" before feedback() sends the request.
 */
package com.obnoria.house.activity.personal

import android.content.Intent
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.obnoria.house.R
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
import com.obnoria.module.custom.TitleView
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.FileUtils
import com.obnoria.module.utils.ImageSelector
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.OssUtils

import java.io.Serializable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import permissions.dispatcher.PermissionUtils

class FeedbackActivity:BaseActivity(),IClickListener {
    override fun onClick(v: View?) {
        super<IClickListener>.onClick(v)
    }
    override fun initView() {
        MyBarUtils.setTitleRL(this,true,findViewById<TitleView>(R.id.titleView))
        findViewById<RecyclerView>(R.id.rvPics).isNestedScrollingEnabled=false
        findViewById<RecyclerView>(R.id.rvPics).layoutManager = GridLayoutManager(this, 3)
        // The adapter shares imgList itself, so the handler's later edits to that list show up
        // after notifyDataSetChanged; 6 is the same picture cap the handler and the picker use.
        imgAdapter= ImageListAdapter(this, imgList, 6)
        findViewById<RecyclerView>(R.id.rvPics).adapter=imgAdapter
        findViewById<RecyclerView>(R.id.rvPics).isFocusable=false
        imgAdapter?.setOnItemClickListener(object : OnCallback<OtherBean> {
            override fun callback(t: OtherBean?) {
                when(t?.x){
                    1-> {
                        // The picker opens only when every permission in cameraPermiss is already
                        // granted; otherwise the permission flow runs and the tap does nothing
                        // further.
                        if (PermissionUtils.hasSelfPermissions(this@FeedbackActivity, *cameraPermiss)){
                            // imgSelectMedia is passed in as the current selection so the picker
                            // can show it, with a cap of 6.
                            ImageSelector.selectImg(this@FeedbackActivity,imgSelectMedia,6,object :
                                    OnResultCallbackListener<LocalMedia> {
                                override fun onCancel() {
                                }
                                override fun onResult(result: MutableList<LocalMedia>?) {
                                    if (!result.isNullOrEmpty()){

                                        // Entries under FileUtils.root from an earlier pick
                                        // are dropped first, so a new selection replaces the old
                                        // one instead of adding to it.
                                        imgSelectList.removeAll{
                                            it.startsWith(FileUtils.root)
                                        }

                                        imgSelectMedia.clear()
                                        result.forEach {
                                            // Only compressed items are kept, in both lists.
                                            if (it.isCompressed) {
                                                imgSelectMedia.add(it)
                                                imgSelectList.add(it.compressPath)
                                            }
                                            handler.sendEmptyMessage(0)
                                        }
                                    }
                                }

                            })
                        }else{
                            showPermissionCAMERAWithPermissionCheck()
                        }
                    }
                    // y is the tapped position, and path is every selected image joined by
                    // AppUtils.splitImg, so the preview can page through all of them.
                    2->
                        startActivity(Intent(this@FeedbackActivity, PreviewPicActivity::class.java)
                            .putExtra("index",t?.y as Serializable?)
                            .putExtra("path",AppUtils.splitImg(imgSelectList)))
                    3 ->{
                        // The picture at y (0 when null) goes, and its media by the same path.
                        val removedPath = imgSelectList.removeAt(t?.y?:0)
                        // removeAt returns the removed path, so the matching media entry is found
                        // by comparing compressPath without a second index.
                        imgSelectMedia.removeAll { it.compressPath == removedPath }
                        handler.sendEmptyMessage(0)
                    }
                }
            }
        })

    }


    override fun initData() {
        // The empty string stands for the add slot, so a fresh form shows only that slot until a
        // picture is picked.
        imgList.add("")
        imgAdapter?.notifyDataSetChanged()
        findViewById<TitleView>(R.id.titleView).btnBack.setOnClickListener(this)
        findViewById<TextView>(R.id.tvSure).setOnClickListener(this)
    }


    override fun onClickView(v: View?) {
        when(v?.id){
            R.id.btnBack -> finish()
            R.id.tvSure ->{
                val name=findViewById<EditText>(R.id.editName).text.toString().trim()
                val phone=findViewById<EditText>(R.id.editContact).text.toString().trim()
                val content=findViewById<EditText>(R.id.editContent).text.toString().trim()

                // Fields are checked in order: name, then contact, then content. The first empty
                // one shows its own toast and stops, so nothing is sent until all three have text.
                if (TextUtils.isEmpty(name)){
                    ToastUtils.showShort("请输入联系人")
                }else if (TextUtils.isEmpty(phone)){
                    ToastUtils.showShort("请输入联系方式")
                }else if (TextUtils.isEmpty(content)){
                    ToastUtils.showShort("请填写您的建议")
                }else{
                    param["linkPhone"]=phone
                    param["content"]=content
                    param["name"]=name
                    uploadFile()
                }
            }
        }
    }


    private fun uploadFile(){
        if (imgSelectList.isEmpty()) {
            // With no pictures, any "imgs" value left from an earlier attempt is removed so it is
            // not sent again.
            param.remove("imgs")
            feedback()
            return
        }

        // The uploader gets a copy, so edits to imgSelectList during the upload do not change what
        // it iterates.
        val temp= ArrayList<String>()
        temp.addAll(imgSelectList)
        showLoading()
        OssUtils.get().uploadMultiFile(temp,object : OssMultiCallbackListener<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
            }

            override fun onNum(num: Int?) {
            }

            override fun onProgress(progress: Int?) {
            }

            override fun onFailure(
                request: PutObjectRequest?,
                clientException: ClientException?,
                serviceException: ServiceException?
            ) {
                ToastUtils.showShort("上传失败")
                LogUtils.e("文件上传失败")
                // The dialog opened by showLoading is closed on the main dispatcher, and nothing
                // is submitted after a failure.
                GlobalScope.launch(Dispatchers.Main) { dismissDialog() }
            }

            override fun onResultData(data: MutableList<String>?) {
                // "imgs" is rewritten on every call. The request goes out only once the count of
                // returned addresses reaches the count of selected paths: with 3 pictures, 2
                // results wait and 3 results submit.
                param["imgs"]= AppUtils.splitImg(data)
                if ((data?.size?:0)>=imgSelectList.size)
                    GlobalScope.launch(Dispatchers.Main) {
                        dismissDialog()
                        feedback()
                    }
            }

        })
    }

    fun feedback(){
        // param carries linkPhone, content, name and, when pictures were uploaded, imgs. The
        // activity closes only when the server marks the result as a success; otherwise its msg is
        // shown and the form stays open.
        HttpRequest.send(IHttpManager.request().feedback(param),object : MyObservableSubscriber<ResultBean<String>>(this){
            override fun onSuccess(t: ResultBean<String>) {
                if (t.isSuccess){
                    ToastUtils.showShort("提交成功")
                    finish()
                }else
                    ToastUtils.showShort(t.msg)
            }

            override fun onFailed(t: String?) {
                ToastUtils.showShort(t)
            }

        })

    }

    override fun layoutID(): Int = R.layout.activity_feedback



    private var imgAdapter: ImageListAdapter?=null
    /**
     * This is the list the adapter displays, which is the selected paths plus an optional trailing
     * "" add slot.
     */
    private var imgList= ArrayList<String>()
    /**
     * These are the compressed file paths of the chosen pictures, in display order, and they are
     * what gets uploaded.
     */
    var imgSelectList= ArrayList<String>()
    /**
     * Each entry is the picker's own record for a path in imgSelectList, and it is kept in step
     * with that list on pick and on delete.
     */
    var imgSelectMedia= ArrayList<LocalMedia>()

    /**
     * This request body is shared: onClickView fills it, uploadFile adds or removes "imgs", and
     * feedback sends it.
     */
    val param= HashMap<String,String>()

    // Rebuilds the shown list from the selected images, plus an empty "add" slot while under 6
    val handler=Handler{
        when(it.what){
            0->{
                imgList.clear()
                imgSelectList.forEach {
                    imgList.add(it)
                }
                // With 4 pictures this gives 5 entries, the last being the add slot; with 6
                // pictures there is no slot, so no more can be added.
                if (imgList.size<6)
                    imgList.add("")

                imgAdapter?.notifyDataSetChanged()
            }
        }
        // Returning false leaves the message unconsumed, so Handler's own handleMessage also gets
        // it.
        return@Handler false
    }
}
