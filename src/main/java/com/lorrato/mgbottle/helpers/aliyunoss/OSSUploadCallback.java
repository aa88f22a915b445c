/*
 * Receives the outcome and byte progress of a single upload.
 */
package com.lorrato.mgbottle.helpers.aliyunoss;

public interface OSSUploadCallback {
    void onSuccess(String objectKey);
    void onFailure(String errorInfo);
    void onProgress(long progress, long total);
}
