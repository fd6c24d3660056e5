/*
 * Shows the signed-in user's profile from MyApp.userBean (avatar, nickname, sex, phone) and lets
 * each row be edited. An avatar edit picks one image, previews its compressed path, uploads it
 * through OssUtils and then sends the resulting key with updateInfo. A sex edit maps the chosen
 * label to a code and calls updateInfo at once. Nickname and phone edits open other screens and
 * only refresh the labels from their results. The shared param map carries just the field being
 * sent, so each path clears it before filling it.
 */
package com.obnoria.house.activity.personal

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View
import com.blankj.utilcode.util.ToastUtils
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.utils.UserUtils
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.activity.showPermissionCAMERAWithPermissionCheck
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.listener.OssCallbackListener
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.ImageSelector
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.OssUtils
import com.obnoria.module.utils.SelectUtils
import kotlinx.android.synthetic.main.activity_personal_info.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import permissions.dispatcher.PermissionUtils

class PersonalInfoActivity : BaseActivity(), IClickListener {

    /**
     * Holds at most one path, because it is cleared before each add.
     */
    private var imgSelectMedia = arrayListOf<String>()
    /**
     * The sex callback compares against these exact labels to pick the "1" or "0" code sent to the
     * server.
     */
    private val sexList = arrayListOf("男", "女")
    /**
     * Request body for updateInfo; each edit clears it first, so one call sends only the field
     * that changed.
     */
    var param = hashMapOf<String, String>()

    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView)
    }

    override fun initData() {
        val userBean = MyApp.userBean
        userBean?.let {
            ImageLoader.showImage(this, it.headImg, R.drawable.icon_mrtx, imgHead)
            tvNickname.text = it.nickname

            tvSex.text = UserUtils.toSex(it.sex)

            // TextUtils.isEmpty is true for both null and "", so in either case the account is
            // shown instead.
            if (!TextUtils.isEmpty(it.phone))
                tvPhone.text = it.phone
            else
                tvPhone.text = it.account

        }

        titleView.btnBack.setOnClickListener(this)

        imgHead.setOnClickListener(this)
        rlNickname.setOnClickListener(this)
        rlSex.setOnClickListener(this)
        rlPhone.setOnClickListener(this)
    }

    override fun onClickView(clickView: View?) {

        when (clickView?.id) {
            R.id.btnBack -> finish()

            R.id.imgHead -> {
                // The picker opens only when every permission in cameraPermiss is already granted;
                // otherwise the permission check is started and no image is picked on this tap.
                if (PermissionUtils.hasSelfPermissions(this, *cameraPermiss)) {
                    ImageSelector.selectSingle(this, object : OnResultCallbackListener<LocalMedia> {
                        override fun onResult(result: MutableList<LocalMedia>?) {
                            result?.let {
                                if (it.isNotEmpty()) {
                                    imgSelectMedia.clear()
                                    // The compressed path is used for both the preview and the
                                    // upload; an empty or null result changes nothing.
                                    imgSelectMedia.add(it[0].compressPath)
                                    ImageLoader.showImage(
                                        this@PersonalInfoActivity,
                                        it[0].compressPath, imgHead
                                    )

                                    uploadFile(it[0].compressPath)
                                }
                            }
                        }

                        override fun onCancel() {

                        }
                    })
                } else {
                    this.showPermissionCAMERAWithPermissionCheck()
                }
            }

            R.id.rlNickname -> {
                // Request code 1 pairs with the nickname branch in onActivityResult; the current
                // label is passed as "nick".
                startActivityForResult(
                    Intent(this, NicknameActivity::class.java).putExtra(
                        "nick",
                        tvNickname.text.toString()
                    ), 1
                )
            }

            R.id.rlSex -> {
                SelectUtils.showSingle(this, sexList, object : OnCallback<String> {
                    override fun callback(t: String) {
                        tvSex.text = t
                        param.clear()
                        // The label is shown before the request is sent, so it is not rolled back
                        // if updateInfo fails.
                        if (t == "男")
                            param["sex"] = "1"
                        else if (t == "女")
                            param["sex"] = "0"

                        updateInfo()
                    }
                })
            }

            R.id.rlPhone -> {
                // Request code 2 pairs with the phone branch in onActivityResult.
                startActivityForResult(
                    Intent(this, ChangePhoneActivity::class.java),
                    2
                )
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled results leave the labels as they are; an OK result with no matching extra sets
        // the label to empty text.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1 -> {
                    tvNickname.text = data?.extras?.getString("content") ?: ""
                }

                2 -> {
                    tvPhone.text = data?.extras?.getString("phone") ?: ""
                }
            }
        }
    }

    /**
     * Sends whatever param holds at the moment of the call, so callers must fill param first.
     * Either outcome is shown only as a short toast.
     */
    fun updateInfo() {
        HttpRequest.send(
            IHttpManager.request().updateInfo(param),
            object : MyObservableSubscriber<ResultBean<String>>(this) {
                override fun onSuccess(t: ResultBean<String>) {

                    ToastUtils.showShort(t.msg)
                    t.isSuccess
                }

                override fun onFailed(message: String?) {
                    ToastUtils.showShort(message)
                }

            })
    }

    private fun uploadFile(path: String) {

        // Both upload outcomes dismiss this dialog on the main dispatcher.
        showLoading()
        OssUtils.get().uploadFile(path, object : OssCallbackListener<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                param.clear()
                // the stored value is the object key without its first 9 characters
                param["headImg"] = (request?.objectKey?.substring(9) ?: System.currentTimeMillis().toString() + ".png")

                // param is filled before this launch, so updateInfo sends the new avatar key.
                GlobalScope.launch(Dispatchers.Main) {
                    dismissDialog()
                    updateInfo()
                }
            }

            override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                // On failure param is left unchanged and no update is sent, though the preview
                // already shows the picked image.
                GlobalScope.launch(Dispatchers.Main) {
                    dismissDialog()
                    ToastUtils.showShort("上传失败")
                }
            }

            override fun onProgress(progress: Int?) {
            }
        })
    }

    override fun layoutID(): Int {
        return R.layout.activity_personal_info
    }
}
