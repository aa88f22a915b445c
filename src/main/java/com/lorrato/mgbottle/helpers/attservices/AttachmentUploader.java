package com.lorrato.mgbottle.helpers.attservices;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.configs.AppConfig;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.core.network.UploadAttachment;
import com.lorrato.mgbottle.helpers.aliyunoss.OSSService;
import com.lorrato.mgbottle.helpers.aliyunoss.OSSUploadCallback;
import com.lorrato.mgbottle.helpers.serviceapis.AttachmentsAPI;

/**
 * Uploads one attachment, either to OSS (then records it with AttachmentsAPI.post) or straight to
 * the API server (AttachmentsAPI.upload). Callbacks may arrive off the main thread.
 */
public class AttachmentUploader {
    private final UploadAttachment uploadAttachment;
    private AttachmentsAPI.UploadAttachmentCallback callback;
    private boolean byOSS;

    public AttachmentUploader(UploadAttachment uploadAttachment) {
        this.uploadAttachment = uploadAttachment;
    }

    public void setCallback(AttachmentsAPI.UploadAttachmentCallback callback) {
        this.callback = callback;
    }

    public void startUpload(boolean byOSS) {
        this.byOSS = byOSS;
        if (!byOSS) {
            AttachmentsAPI.upload(uploadAttachment, callback);
            return;
        }
        AppConfig.OSSConfig oss = AppConfig.getInstance().oss;
        OSSService service = new OSSService(MyApplication.getContext(), oss.endpoint, oss.bucket, oss.stsServer, oss.callbackURL);
        service.asyncUploadFile(uploadAttachment.filePath, AttachmentsAPI.createSaveName(uploadAttachment), new OSSUploadCallback() {
            @Override
            public void onSuccess(String objectKey) {
                AttachmentsAPI.post(new AttachmentsAPI.AttachmentForPost(uploadAttachment, objectKey), callback);
            }

            @Override
            public void onFailure(String errorInfo) {
                if (callback != null) { callback.onFailure(new RequestError(0, errorInfo, "")); }
            }

            @Override
            public void onProgress(long progress, long total) {
                if (callback != null) { callback.onProgress(progress, total); }
            }
        });
    }

    /**
     * Uploads again the way the last try did, with the same callback.
     */
    public void retry() {
        startUpload(byOSS);
    }

    /**
     * Drops the upload: nothing more is reported to the callback.
     */
    public void delete() {
        callback = null;
    }
}
