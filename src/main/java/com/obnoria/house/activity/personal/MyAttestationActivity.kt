/*
 * Lets a user submit identity verification (a name, an ID card number and photos of both sides of
 * the card) and shows the status of any earlier submission. On start, userAuthInfo fills the form
 * and the shared param map from the server record, and it locks the form while a review is pending
 * or has passed. Tapping a photo opens a single-image picker and stores the compressed path in
 * card1 or card2. Submit checks the inputs and uploads to OSS only the photos that are local
 * files. It writes their object keys into param and ends with userAuth, so param must hold every
 * field before userAuth runs.
 */
package com.obnoria.house.activity.personal

import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.blankj.utilcode.util.ToastUtils
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.obnoria.house.R
import com.obnoria.house.bean.UserBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.activity.showPermissionCAMERAWithPermissionCheck
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.listener.OssCallbackListener
import com.obnoria.module.util.RegexUtils
import com.obnoria.module.utils.FileUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.ImageSelector
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.OssUtils
import kotlinx.android.synthetic.main.activity_my_attestation.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import permissions.dispatcher.PermissionUtils

class MyAttestationActivity : BaseActivity(), IClickListener {
    override fun layoutID(): Int {
        return R.layout.activity_my_attestation
    }

    /**
     * 头部
     */
    override fun initView() {
        MyBarUtils.setTitleRL(this, true, titleView)
    }

    /**
     * The saved record is requested before the listeners are wired. The response arrives
     * asynchronously, so the listeners are live before the form is filled or locked.
     */
    override fun initData() {
        userAuthInfo() //用户认证信息接口
        titleView.btnBack.setOnClickListener(this)
        imgPersonal1.setOnClickListener(this)
        imgPersonal2.setOnClickListener(this)
        tvSubmit.setOnClickListener(this)
    }

    /**
     * Every click on this screen comes through IClickListener and is routed by view id. A null
     * view matches no branch and is ignored.
     */
    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnBack -> {
                finish()
            }
            R.id.imgPersonal1 -> { //照片1
                //需要打开的权限
                val permissions: Array<String> = cameraPermiss
                //判断是否已拥有权限
                if (PermissionUtils.hasSelfPermissions(this, *permissions)) {
                    // The picker opens only when all permissions in cameraPermiss are already
                    // granted. Otherwise the else branch only asks for them, and the user has to
                    // tap the photo again after granting.
                    ImageSelector.selectSingle(this, object : OnResultCallbackListener<LocalMedia> {
                        override fun onResult(result: MutableList<LocalMedia>?) {
                            if (result != null && result.isNotEmpty()) {
                                // The compressed path is stored, not the original one. A picked
                                // image is a local file, so at submit it passes the FileUtils.root
                                // check and gets uploaded.
                                card1 = result[0].compressPath
                                ImageLoader.showImage(
                                    this@MyAttestationActivity,
                                    result[0].compressPath,
                                    imgPersonal1
                                )
                            }
                        }

                        override fun onCancel() {
                        }
                    })
                } else {
                    showPermissionCAMERAWithPermissionCheck()
                }
            }
            R.id.imgPersonal2 -> { // 国徽照
                //需要打开的权限
                val permissions: Array<String> = cameraPermiss
                //判断是否已拥有权限
                if (PermissionUtils.hasSelfPermissions(this, *permissions)) {
                    ImageSelector.selectSingle(this, object : OnResultCallbackListener<LocalMedia> {
                        override fun onResult(result: MutableList<LocalMedia>?) {
                            if (result != null && result.isNotEmpty()) {
                                // This mirrors the first photo branch but fills card2 and
                                // imgPersonal2, which hold the national-emblem side of the card.
                                card2 = result[0].compressPath
                                ImageLoader.showImage(
                                    this@MyAttestationActivity,
                                    result[0].compressPath,
                                    imgPersonal2
                                )
                            }
                        }

                        override fun onCancel() {
                        }
                    })
                } else {
                    showPermissionCAMERAWithPermissionCheck()
                }
            }
            R.id.tvSubmit -> {
                // Both values are trimmed, so input made only of whitespace fails the empty checks
                // below.
                var name = editName.text.toString().trim()
                var cardNo = editCardNo.text.toString().trim()
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.showShort("请输入姓名")
                    return
                }
                if (TextUtils.isEmpty(cardNo)) {
                    ToastUtils.showShort("请输入身份证号码")
                    return
                } else if (!(RegexUtils.isCarID(cardNo) || RegexUtils.isCarID2(cardNo))) {
                    ToastUtils.showShort("请输入正确的身份证号码")
                    return
                }
                // card1 may be a freshly picked local path or the remote key loaded by
                // userAuthInfo. Either one passes this check.
                if (TextUtils.isEmpty(card1)) {
                    ToastUtils.showShort("请上传身份证人面像")
                    return
                }
                if (TextUtils.isEmpty(card2)) {
                    ToastUtils.showShort("请上传身份证国徽像")
                    return
                }
                // The list is rebuilt on every submit. Here it is only used to tell whether any
                // photo is a local file that still needs uploading.
                imgSelectList.clear()
                if (card1.startsWith(FileUtils.root)) {
                    imgSelectList.add(card1)
                }
                if (card2.startsWith(FileUtils.root)) {
                    imgSelectList.add(card2)
                }
                // put overwrites existing keys. param may already hold id, idCardZm and idCardFm
                // from userAuthInfo, and those stay unless an upload replaces them.
                param.put("name", name)
                param.put("idCard", cardNo)
                // When neither path starts with FileUtils.root, idCardZm and idCardFm keep the
                // server values and no upload happens.
                if (imgSelectList.isEmpty()) { //图片都是网络的状态
                    userAuth()
                } else {

                    // Example: card1 is local and card2 is a remote key. uploadFile uploads card1,
                    // sets idCardZm, sees that path2 is not local, and calls userAuth directly.
                    uploadFile(card1, card2)
                }
            }
        }
    }

    /**
     * This map is shared request state. userAuthInfo, the submit branch and both upload callbacks
     * all write into it, and userAuth sends it as it stands.
     */
    val param = HashMap<String, String>()
    /**
     * On a response the server message is always shown as a toast, but the screen closes only when
     * isSuccess is true. Otherwise the form stays open for another try.
     */
    fun userAuth() {
        HttpRequest.send(
            IHttpManager.request().userAuth(param),
            object : MyObservableSubscriber<ResultBean<String>>(this) {
                override fun onSuccess(t: ResultBean<String>) {
                    ToastUtils.showShort(t.msg)
                    if (t.isSuccess) {
                        finish()
                    }
                }

                override fun onFailed(t: String) {
                    ToastUtils.showShort(t)
                }
            }
        )
    }

    /**
     * Uploads are chained rather than run in parallel: the front photo goes first, then the back
     * photo if it is local, then userAuth, so each step sees the keys written before it.
     */
    private fun uploadFile(path1: String, path2: String) {
        if (path1.startsWith(FileUtils.root)) {
            // The loading dialog is dismissed in both the success and the failure callback before
            // the next step starts.
            showLoading()
            OssUtils.get()
                .uploadFile(path1, object : OssCallbackListener<PutObjectRequest, PutObjectResult> {
                    override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                        var key = request?.objectKey
                        //去掉对象路径的前9个字符
                        key = key?.substring(9, key.length)
                        // When objectKey is null, the key becomes the current epoch milliseconds
                        // followed by ".png".
                        if (key == null) {
                            key = System.currentTimeMillis().toString() + ".png"
                        }
                        param.put("idCardZm", key)
                        // The dialog work and the next request are switched to the main thread,
                        // whatever thread the OSS callback runs on.
                        GlobalScope.launch(Dispatchers.Main) {
                            dismissDialog()
                            // The second upload starts only after the first succeeds.
                            if (path2.startsWith(FileUtils.root)) {
                                uploadFile2(path2)
                            } else {
                                userAuth()
                            }
                        }
                    }

                    override fun onFailure(
                        request: PutObjectRequest?,
                        clientException: ClientException?,
                        serviceException: ServiceException?
                    ) {
                        // On failure userAuth is not called, so nothing is submitted. The user
                        // must press submit again, which restarts the whole chain.
                        GlobalScope.launch(Dispatchers.Main) {
                            dismissDialog()
                            ToastUtils.showShort("图片上传失败，请重试")
                        }
                    }

                    override fun onProgress(progress: Int?) {
                    }
                })
        } else {
            // When path1 is not local, idCardZm keeps the value loaded by userAuthInfo. Submit
            // only reaches this method when at least one path is local, so path2 is local here.
            if (path2.startsWith(FileUtils.root)) {
                uploadFile2(path2)
            }
        }
    }

    /**
     * On success this writes idCardFm and then always calls userAuth, so it is the last step of
     * any chain that uploads the back photo.
     */
    fun uploadFile2(path: String) {
        showLoading()
        OssUtils.get()
            .uploadFile(path, object : OssCallbackListener<PutObjectRequest, PutObjectResult> {
                override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                    var key = request?.objectKey
                    //去掉对象路径的前9个字符
                    key = key?.substring(9, key.length)
                    if (key == null) {
                        key = System.currentTimeMillis().toString() + ".png"
                    }
                    param.put("idCardFm", key)
                    GlobalScope.launch(Dispatchers.Main) {
                        dismissDialog()
                        userAuth()
                    }
                }

                override fun onFailure(
                    request: PutObjectRequest?,
                    clientException: ClientException?,
                    serviceException: ServiceException?
                ) {
                    GlobalScope.launch(Dispatchers.Main) {
                        dismissDialog()
                        ToastUtils.showShort("图片上传失败，请重试")
                    }
                }

                override fun onProgress(progress: Int?) {
                }
            })
    }

    /**
     * Each card field holds either a local file path from the picker or a remote key from the
     * server. The FileUtils.root prefix is what tells the two apart at submit.
     */
    private var card1 = ""
    private var card2 = ""
    /**
     * Filled only inside the submit branch, from card1 and card2.
     */
    private val imgSelectList = ArrayList<String>()
    /**
     * Loads the saved verification record, if any, into the form, the card fields and param. It
     * then adjusts the UI by review state.
     */
    private fun userAuthInfo() {
        HttpRequest.send(
            IHttpManager.request().userAuthInfo(),
            object : MyObservableSubscriber<ResultBean<UserBean>>() {
                override fun onSuccess(t: ResultBean<UserBean>) {
                    if (t.isSuccess) {
                        var data = t.data
                        if (data != null) {
                            editName.setText(data.name)
                            editCardNo.setText(data.idCard)
                            ImageLoader.showImage(
                                this@MyAttestationActivity,
                                data.idCardZm,
                                R.drawable.icon_sc_1,
                                imgPersonal1
                            )
                            ImageLoader.showImage(
                                this@MyAttestationActivity,
                                data.idCardFm,
                                R.drawable.icon_sc_1,
                                imgPersonal2
                            )
                            // Storing the remote keys lets an unchanged photo pass the submit
                            // checks without being uploaded again.
                            card1 = data.idCardZm ?: ""
                            card2 = data.idCardFm ?: ""
                            // The record id is sent with every later submit, or an empty string
                            // when the record has none.
                            param.put("id", data.id?:"")
                            param.put("idCardZm", data.idCardZm ?: "")
                            param.put("idCardFm", data.idCardFm ?: "")
                            // Only states 0, 1 and 2 change the UI. Any other value leaves the
                            // form editable with the status bar untouched.
                            when (data.state) {
                                /**
                                 * 状态：0=审核中，显示绿色，文字：审核中  1=审核通过，显示绿色，文字：审核通过  2=审核驳回，文字：审核失败，显示原因
                                 */
                                0 -> {
                                    linStatus.visibility = View.VISIBLE
                                    linStatus.setBackgroundColor(
                                        ContextCompat.getColor(
                                            this@MyAttestationActivity,
                                            R.color.green
                                        )
                                    )
                                    tvStatus.text = "审核中"
                                    tvReason.visibility = View.GONE
                                    tvSubmit.visibility = View.GONE
                                    editName.isEnabled = false
                                    editCardNo.isEnabled = false
                                    imgPersonal1.isEnabled = false
                                    imgPersonal2.isEnabled = false
                                }
                                // This locks the form like state 0 does, but it leaves tvReason as
                                // set here and shows the success text in it.
                                1 -> {
                                    linStatus.visibility = View.VISIBLE
                                    tvSubmit.visibility = View.GONE
                                    editName.isEnabled = false
                                    editCardNo.isEnabled = false
                                    imgPersonal1.isEnabled = false
                                    imgPersonal2.isEnabled = false
                                    linStatus.setBackgroundColor(
                                        ContextCompat.getColor(
                                            this@MyAttestationActivity,
                                            R.color.green
                                        )
                                    )
                                    tvStatus.text = "审核通过"
                                    tvReason.text = "恭喜！个人认证成功！ 您现在可以去发布闲置物品/租房信息/二手房信息啦"
                                }
                                // Submit and the inputs stay enabled here, so the user can correct
                                // the data and resubmit. The rejection reason comes from
                                // data.description.
                                2 -> {
                                    linStatus.visibility = View.VISIBLE
                                    tvStatus.text = "审核失败"
                                    tvReason.text = data.description
                                }
                            }
                        }
                    } else {
                        // When the record request is not successful, the server message is shown
                        // and the form keeps its defaults.
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String) {
                    ToastUtils.showShort(t)
                }
            }
        )
    }

}
