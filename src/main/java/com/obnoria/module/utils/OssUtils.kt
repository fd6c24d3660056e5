/*
 * Uploads local files or byte arrays to an Alibaba OSS bucket under the "Hgwy_Web/" key prefix,
 * through one shared instance obtained with get(). initAliOss must run first: it stores the bucket
 * and endpoint, then builds ossClient on a background coroutine. Every upload method checks
 * ossClient, and if it is still null posts a MessageBean with code 22 and returns. Multi-file
 * uploads run one file at a time: each success callback removes the finished path and starts the
 * next. A wrapper listener counts the successes and hands the caller the full list of uploaded
 * names.
 */
package com.obnoria.module.utils

import android.content.Context
import android.text.TextUtils
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.obnoria.module.BaseApp
import com.obnoria.module.bean.MessageBean
import com.obnoria.module.callback.OssMultiCallbackListener
import com.obnoria.module.listener.OssCallbackListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import java.io.File

class OssUtils(context: Context) {
    /**
     * Null until the coroutine in initAliOss has built the client, so uploads started right after
     * initialisation can still take the not-initialised branch.
     */
    var ossClient: OSS? = null
    private var mContext: Context = context
    /**
     * A null bucket or endpoint passed to initAliOss is stored as an empty string.
     */
    private var bucketName = ""
    private var endpoint = ""

    fun initAliOss(
        accessKeyId: String?,
        accessKeySecret: String?,
        securityToken: String?,
        bName: String?,
        endPointName: String?
    ) {
        bucketName = bName ?: ""
        endpoint = endPointName ?: ""
        // The client is built on the IO dispatcher, so this method returns before ossClient is
        // set.
        GlobalScope.launch(Dispatchers.IO) {
            val provider = OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken)
            val conf = ClientConfiguration()
            // Timeouts are in milliseconds: 30 * 1000 = 30000 ms, i.e. 30 seconds.
            conf.connectionTimeout = 30 * 1000 // 连接超时
            conf.socketTimeout = 30 * 1000 // socket超时
            conf.maxConcurrentRequest = 5 // 最大并发请求数
            conf.maxErrorRetry = 2 // 失败后最大重试次数
            ossClient = OSSClient(mContext, endpoint, provider, conf)
        }
    }

    /**
     * 上传图片
     */

    fun uploadFile(
        filePath: String,
        callback: OssCallbackListener<PutObjectRequest, PutObjectResult>
    ) {
        if (ossClient == null) {
            //  客户端尚未初始化
            EventBus.getDefault().post(MessageBean(22))
            return
        }
        // The object key is the file's name under the prefix, e.g. "/sdcard/a.png" gives
        // "Hgwy_Web/a.png", if getFileName returns the last path segment.
        val fileName: String = FileUtils.getFileName(filePath)
        val put =
            PutObjectRequest(bucketName, String.format("Hgwy_Web/%s", fileName), filePath)
        val metadata = ObjectMetadata()
        metadata.contentType = "application/octet-stream"
        // The MD5 of the file content is sent as Content-MD5, so the service can check the bytes
        // it receives.
        metadata.contentMD5 = BinaryUtil.calculateBase64Md5(filePath)
        put.metadata = metadata
        // Progress and completion are both wrapped around the same caller listener.
        put.progressCallback = FileUploadProgressCallback(callback)
        ossClient?.asyncPutObject(put, FileUploadCompletedCallback(callback))
    }

    fun uploadFile(
        data: ByteArray?,
        callback: OssCallbackListener<PutObjectRequest, PutObjectResult>
    ) {
        if (ossClient == null) {
            //  客户端尚未初始化
            EventBus.getDefault().post(MessageBean(22))
            return
        }
        // There is no file name, so the key is the current time in milliseconds plus ".jpg".
        val fileName = String.format("%s.jpg", System.currentTimeMillis())
        val put =
            PutObjectRequest(bucketName, String.format("Hgwy_Web/%s", fileName), data)
        val metadata = ObjectMetadata()
        metadata.contentType = "application/octet-stream"
        metadata.contentMD5 = BinaryUtil.calculateBase64Md5(data)
        put.metadata = metadata
        put.progressCallback = DataUploadProgressCallback(callback)
        // Here the caller's listener itself is the completion callback, with no wrapper.
        ossClient?.asyncPutObject(put, callback)
    }

    /**
     * 上传多张图片统一处理
     */
    fun uploadMultiFile(
        files: ArrayList<String>?,
        callback: OssMultiCallbackListener<PutObjectRequest, PutObjectResult>
    ) {
        if (ossClient == null) {
            //  客户端尚未初始化
            EventBus.getDefault().post(MessageBean(22))
            return
        }
        // Expected number of successes; the result is delivered once this many names have been
        // collected.
        var i = files?.size ?: 0
        val fileList: MutableList<String> = ArrayList()
        // An empty list reports zero results at once; a null list only shows a toast.
        if (files != null && files.isEmpty()) {
            // Nothing to upload: the empty result lets the caller go on.
            callback.onNum(0)
            callback.onResultData(fileList)
        } else if (files != null) {
            // Files are sent in sequence by uploadMult; this listener gathers names and tells the
            // caller only once, when all of them have succeeded.
            uploadMult(files, object : OssMultiCallbackListener<PutObjectRequest, PutObjectResult> {
                override fun onNum(num: Int?) {
                }

                override fun onResultData(data: MutableList<String>?) {
                }

                override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                    val objectKey: String? = request?.objectKey
                    val name : String?
                    name = if (TextUtils.isEmpty(objectKey)) System.currentTimeMillis()
                        .toString() + ".png" else objectKey?.substring(9, objectKey.length)
                    name?.let { fileList.add(it) }
                    LogUtils.e("====已上传几次==" +fileList.size+",,,"+ i)
                    // With 3 files this fires after the third success, with fileList.size = 3.
                    if (fileList.size >= i) {
                        callback.onNum(fileList.size)
                        callback.onResultData(fileList)
                    }
                }

                override fun onFailure(
                    request: PutObjectRequest?,
                    clientException: ClientException?,
                    serviceException: ServiceException?
                ) {
                    LogUtils.e("====上传失败==" +clientException?.message+",,,"+ serviceException?.message)
                    // uploadMult does not go on after a failure, so the files after the failed one
                    // are not sent.
                    callback.onFailure(request, clientException, serviceException)
                    EventBus.getDefault().post(MessageBean(22))
                }

                override fun onProgress(progress: Int?) {

                }
            })
        } else ToastUtils.showShort("至少选中一张图片")
    }

    /**
     * 上传多张图片
     */
    private fun uploadMult(
        list: ArrayList<String>,
        callback: OssMultiCallbackListener<PutObjectRequest, PutObjectResult>
    ) {
        // Ends the recursion once every path has been removed.
        if (list.isEmpty()) return
        val filePath = list[0]
        // An empty path stops the chain at that point.
        if (TextUtils.isEmpty(filePath)) return
        val file = File(filePath)
        val fileName = FileUtils.getFileName(file.path)

        val put = PutObjectRequest(
            bucketName,
            String.format("Hgwy_Web/%s", fileName),
            file.path
        )
        val metadata = ObjectMetadata()
        metadata.contentType = "application/octet-stream"
        metadata.contentMD5 = BinaryUtil.calculateBase64Md5(file.path)
        put.metadata = metadata
        put.progressCallback = MultiUploadProgressCallback(callback)
        // The next file starts only from this success callback, so each chain has at most one
        // request in flight.
        ossClient?.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest?, PutObjectResult?>{

            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                val resultList = ArrayList<String>()
                resultList.add(fileName)
                callback.onResultData(resultList)
                callback.onSuccess(request, result)
                // 上传成功后继续上传下一张
                list.removeAt(0)
                uploadMult(list, callback)
            }

            override fun onFailure(
                request: PutObjectRequest?,
                clientException: ClientException?,
                serviceException: ServiceException?
            ) {
                callback.onFailure(request, clientException, serviceException)
            }
        })
    }

    /**
     * One shared OssUtils, created on first use with the application context from BaseApp.
     */
    companion object {
        private var instance: OssUtils? = null
        private fun setInstance(utils: OssUtils) {
            instance = utils
        }

        private fun getInstance(): OssUtils? {
            if (instance == null) {
                setInstance(OssUtils(BaseApp.instance))
            }
            return instance
        }

        /**
         * Synchronized so that concurrent first calls create only one instance; get is the only
         * caller of getInstance.
         */
        @Synchronized
        fun get(): OssUtils {
            return getInstance() ?: throw NullPointerException()
        }
    }
}
