package com.obnoria.module.callback;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import java.util.List;

/**
 * Follows an upload of several files: each file's end, the progress in percent, and at last how
 * many were uploaded with their names.
 */
public interface OssMultiCallbackListener<T1, T2> {
    void onNum(Integer num);

    void onResultData(List<String> data);

    void onSuccess(T1 request, T2 result);

    void onFailure(T1 request, ClientException clientException, ServiceException serviceException);

    void onProgress(Integer progress);
}
