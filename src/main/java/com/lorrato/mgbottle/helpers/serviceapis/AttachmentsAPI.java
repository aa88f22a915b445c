/*
 * Sends attachment records to the /v1/attachments endpoints and builds storage names for files.
 * upload sends the file contents through ApiRequest.tryUploadFile. post and multiPost instead send
 * a file path that was obtained beforehand, either as one record or as a JSON-encoded batch.
 * Replies are turned into UploadedAttachment objects with UploadedAttachment.parse. createSaveName
 * builds a module/type/UUID.ext name, and AttachmentForPost pairs an UploadAttachment with such a
 * path.
 */
package com.lorrato.mgbottle.helpers.serviceapis;

import android.text.TextUtils;

import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.core.network.RequestParams;
import com.lorrato.mgbottle.core.network.UploadAttachment;
import com.lorrato.mgbottle.core.network.UploadedAttachment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentsAPI {
    public static void upload(final UploadAttachment uploadAttachment,final UploadAttachmentCallback uploadAttachmentCallback) {
        String filePath = uploadAttachment.filePath;
        // The content type comes from the attachment's fileExtension, which therefore must be
        // non-null.
        String contentType = uploadAttachment.fileExtension.mimeType();

        RequestParams params = new RequestParams();
        params.put("module",uploadAttachment.module);

        // metadata is sent only when non-empty; a null or empty string leaves the field out.
        if(!TextUtils.isEmpty(uploadAttachment.metaDataString)) {
            params.put("metadata",uploadAttachment.metaDataString);
        }

        ApiRequest.tryUploadFile(filePath,contentType,"/v1/attachments",params,new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if(uploadAttachmentCallback != null) { uploadAttachmentCallback.onFailure(error); }
            }

            @Override
            public void onSuccess(JSONObject response) {
                // A null parse is reported as a RequestError with code 0 and the tag
                // "CouldNotParseJSON". onSuccess is therefore only ever called with a non-null
                // attachment.
                UploadedAttachment uploadedAttachment = UploadedAttachment.parse(response);
                if(uploadedAttachment == null) {
                    if(uploadAttachmentCallback != null) { uploadAttachmentCallback.onFailure(new RequestError(0,"CouldNotParseJSON","")); }
                } else {
                    if(uploadAttachmentCallback != null) { uploadAttachmentCallback.onSuccess(uploadedAttachment); }
                }
            }
        });
    }

    public static void post(AttachmentForPost attachmentForPost,final UploadAttachmentCallback uploadAttachmentCallback) {
        // No file contents are sent here, only the path string together with the module and
        // optional metadata.
        String filePath = attachmentForPost.uploadedFilePath;
        UploadAttachment uploadAttachment = attachmentForPost.attachment;

        RequestParams params = new RequestParams();
        params.put("file_path",filePath);
        params.put("module",uploadAttachment.module);
        if(!TextUtils.isEmpty(uploadAttachment.metaDataString)) {
            params.put("metadata",uploadAttachment.metaDataString);
        }
        ApiRequest.request(ApiRequest.Method.POST,"/v1/attachments",params,new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if(uploadAttachmentCallback != null) { uploadAttachmentCallback.onFailure(error); }
            }

            @Override
            public void onSuccess(JSONObject response) {
                UploadedAttachment uploadedAttachment = UploadedAttachment.parse(response);
                if(uploadedAttachment == null) {
                    if(uploadAttachmentCallback != null) { uploadAttachmentCallback.onFailure(new RequestError(0,"CouldNotParseJSON","")); }
                } else {
                    if(uploadAttachmentCallback != null) { uploadAttachmentCallback.onSuccess(uploadedAttachment); }
                }
            }
        });
    }

    public static void multiPost(List<AttachmentForPost> attachmentForPosts,final ResultsCallback<UploadedAttachment> resultsCallback) {
        JSONArray jsonArray = new JSONArray();

        // Each pair becomes one JSON object in the array. An entry that throws JSONException is
        // printed and skipped, so the batch can be shorter than the input. An empty input list
        // yields "[]".
        for(AttachmentForPost attachmentForPost : attachmentForPosts) {
            String filePath = attachmentForPost.uploadedFilePath;
            UploadAttachment uploadAttachment = attachmentForPost.attachment;

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("file_path",filePath);
                jsonObject.put("module",uploadAttachment.module);
                if(!TextUtils.isEmpty(uploadAttachment.metaDataString)) {
                    jsonObject.put("metadata",uploadAttachment.metaDataString);
                }
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The whole batch travels as one string param named attachments rather than as separate
        // form fields.
        String jsonString = jsonArray.toString();

        RequestParams params = new RequestParams();
        params.put("attachments",jsonString);

        ApiRequest.request(ApiRequest.Method.POST,"/v1/attachments/multi",params,new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if(resultsCallback != null) { resultsCallback.onFailure(error); }
            }

            @Override
            public void onSuccess(JSONObject response) {
                JSONArray jsonArray = response.optJSONArray("results");
                // A reply with no results array, or with an empty one, is reported as a
                // RequestError with code 0 and the tag "!results".
                if(jsonArray == null || jsonArray.length() < 1) {
                    if(resultsCallback != null) { resultsCallback.onFailure(new RequestError(0,"!results","")); }
                    return;
                }

                List<UploadedAttachment> uploadedAttachments = new ArrayList<UploadedAttachment>();
                // Results are parsed in array order. Each parse result is added exactly as
                // returned, so the list has one entry per element of results.
                for(int i=0;i<jsonArray.length();i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    UploadedAttachment uploadedAttachment = UploadedAttachment.parse(jsonObject);
                    uploadedAttachments.add(uploadedAttachment);
                }

                if(resultsCallback != null) { resultsCallback.onCompletion(uploadedAttachments); }
            }
        });
    }

    // 保存路径: {module}/{image/audio/video/temp}/{UUID}.{ext}
    public static String createSaveName(UploadAttachment uploadAttachment) {
        String module = uploadAttachment.module;

        String fileType;
        // JPEG maps to image; M4A, AMR, WAV and MP3 map to audio; MP4 maps to video. Any other
        // extension falls into temp.
        switch (uploadAttachment.fileExtension) {
            case JPEG:
                fileType = "image";
                break;
            case M4A:
            case AMR:
            case WAV:
            case MP3:
                fileType = "audio";
                break;
            case MP4:
                fileType = "video";
                break;
            default:
                fileType = "temp";
                break;
        }

        // A random UUID per call keeps names unique, so two calls with the same attachment give
        // different names.
        String token = UUID.randomUUID().toString();
        String extension = uploadAttachment.fileExtension.rawValue();

        // For example, module "chat" with an MP3 file gives "chat/audio/<random UUID>.<MP3's
        // rawValue>".
        return module + "/" + fileType + "/" + token + "." + extension;
    }

    /**
     * Pairs an UploadAttachment with the path that post and multiPost send as file_path.
     */
    public static class AttachmentForPost {
        public UploadAttachment attachment;
        public String uploadedFilePath;

        public AttachmentForPost(UploadAttachment uploadAttachment, String uploadedFilePath) {
            this.attachment = uploadAttachment;
            this.uploadedFilePath = uploadedFilePath;
        }
    }

    /**
     * Callback for single-attachment calls. upload and post report through onFailure and
     * onSuccess.
     */
    public interface UploadAttachmentCallback {
        void onProgress(long bytesWritten, long totalSize);
        void onFailure(RequestError error);
        void onSuccess(UploadedAttachment uploadedAttachment);
    }
}
