/*
 * Uploads one local file to an OSS bucket and forwards the SDK's progress, success and failure
 * events to an OSSUploadCallback. The client is either passed in or built from an endpoint with
 * STS credentials. Each call to asyncUploadFile sends one put request whose outcome arrives
 * asynchronously through the SDK callbacks.
 */
package com.lorrato.mgbottle.helpers.aliyunoss;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.lorrato.mgbottle.core.LogUtil;

import java.util.HashMap;

public class OSSService {

    private OSS oss;
    private String bucket, callbackURL;

    /**
     * Wraps an existing client, so several services can share one client and its settings.
     */
    public OSSService(OSS oss, String bucket, String callbackURL) {
        this.oss = oss;
        this.bucket = bucket;
        this.callbackURL = callbackURL;
    }

    /**
     * Builds its own client with 15 s timeouts, at most 5 concurrent requests and 2 retries, with
     * credentials from STSGetter.
     */
    public OSSService(Context context, String endPoint, String bucket, String stsServer, String callbackURL) {
        this.bucket = bucket;
        this.callbackURL = callbackURL;

        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时
        conf.setSocketTimeout(15 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(2); // 失败后最大重试次数
        this.oss = new OSSClient(context, endPoint, new STSGetter(stsServer, context), conf);
    }

    /**
     * saveName becomes the object key; a null callback is allowed and simply drops every event.
     */
    public void asyncUploadFile(final String filePath, final String saveName, final OSSUploadCallback uploadCallback) {
        PutObjectRequest put = new PutObjectRequest(bucket, saveName, filePath);
        // The server callback is requested only when a callback URL is set, with an empty body.
        if (!TextUtils.isEmpty(callbackURL))
        {
            put.setCallbackParam(new HashMap<String, String>() {
                {
                    put("callbackUrl", callbackURL);
		            put("callbackBody", "");
                }
            });
        }
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                if (uploadCallback != null) {
                    // Progress is this file's own byte counts, passed through unchanged.
                    uploadCallback.onProgress(currentSize, totalSize);
                }
            }
        });
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                if (uploadCallback != null) {
                    uploadCallback.onSuccess(request.getObjectKey());
                }
            };

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // Stays empty if the SDK gives neither exception; when both are present the
                // service exception's text is kept, because it is assigned last.
                String errorInfo = "";
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                    errorInfo = clientExcepion.toString();

                }
                if (serviceException != null) {
                    // 服务异常
                    LogUtil.e("ErrorCode", serviceException.getErrorCode());
                    errorInfo = serviceException.toString();
                }

                if (uploadCallback != null) {
                    uploadCallback.onFailure(errorInfo);
                }
            }
        });
    }

}
