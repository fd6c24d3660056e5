package com.obnoria.module.utils

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.obnoria.module.callback.OssMultiCallbackListener
import com.obnoria.module.listener.OssCallbackListener

/** An upload's progress in whole percent; 0 while the size is unknown. */
private fun percent(currentSize: Long, totalSize: Long): Int =
    if (totalSize <= 0) 0 else (currentSize * 100 / totalSize).toInt()

/** Hands the progress of one file's upload to the caller's listener. */
class FileUploadProgressCallback(private val callback: OssCallbackListener<PutObjectRequest, PutObjectResult>) :
    OSSProgressCallback<PutObjectRequest> {
    override fun onProgress(request: PutObjectRequest?, currentSize: Long, totalSize: Long) {
        callback.onProgress(percent(currentSize, totalSize))
    }
}

/** Hands the progress of an upload from memory to the caller's listener. */
class DataUploadProgressCallback(private val callback: OssCallbackListener<PutObjectRequest, PutObjectResult>) :
    OSSProgressCallback<PutObjectRequest> {
    override fun onProgress(request: PutObjectRequest?, currentSize: Long, totalSize: Long) {
        callback.onProgress(percent(currentSize, totalSize))
    }
}

/** Hands the progress of each file of a multiple upload to the caller's listener. */
class MultiUploadProgressCallback(private val callback: OssMultiCallbackListener<PutObjectRequest, PutObjectResult>) :
    OSSProgressCallback<PutObjectRequest> {
    override fun onProgress(request: PutObjectRequest?, currentSize: Long, totalSize: Long) {
        callback.onProgress(percent(currentSize, totalSize))
    }
}

/** Hands the end of one file's upload to the caller's listener. */
class FileUploadCompletedCallback(private val callback: OssCallbackListener<PutObjectRequest, PutObjectResult>) :
    OSSCompletedCallback<PutObjectRequest?, PutObjectResult?> {
    override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
        callback.onSuccess(request, result)
    }

    override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
        callback.onFailure(request, clientException, serviceException)
    }
}
