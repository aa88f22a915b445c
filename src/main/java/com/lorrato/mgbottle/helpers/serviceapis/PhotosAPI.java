/*
 * Wraps the photo endpoints: upload by URL, paged album listing for a user, and deletion by ID.
 * addPhoto and albumPhotosWithUserID parse replies into DiscoveredPhoto objects before calling
 * back. deleteAlbumPhotoWithPhotoID passes the caller's callback through unchanged.
 */
package com.lorrato.mgbottle.helpers.serviceapis;

import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.core.network.RequestParams;
import com.lorrato.mgbottle.models.DiscoveredPhoto;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotosAPI {

    public static void addPhoto(String URLString, boolean isPrivate, ResultCallback<DiscoveredPhoto> callback) {
        // The flag is sent as "1" or "0" under is_private.
        String isAnonymously = isPrivate ? "1" : "0";
        String urlPath = "/v1/photos";
        RequestParams params = new RequestParams();
        params.put("photo_url", URLString);
        params.put("is_private", isAnonymously);
        ApiRequest.request(ApiRequest.Method.POST, urlPath, params, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                DiscoveredPhoto photo = DiscoveredPhoto.parse(json);
                // If the reply does not parse into a photo, neither onCompletion nor onFailure is
                // called.
                if (photo != null && callback != null) {
                    callback.onCompletion(photo);
                }
            }

            @Override
            public void onFailure(RequestError err) {
                if (callback != null) {
                    callback.onFailure(err);
                }
            }
        });
    }

    /**
     * Paged like the bottle list: pass the returned offset to fetch the next page. A missing
     * offset comes back as an empty string.
     */
    public static void albumPhotosWithUserID(String userID, String offset, ResultsOffsetCallback<DiscoveredPhoto> callback) {
        String urlPath = "/v1/users/" + userID + "/photos";
        RequestParams params = new RequestParams();
        params.put("offset", offset);
        ApiRequest.request(ApiRequest.Method.GET, urlPath, params, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONArray photos = json.optJSONArray("results");
                String offset = json.optString("offset");
                if (callback != null) {
                    callback.onCompletion(DiscoveredPhoto.parse(photos), offset);
                }
            }

            @Override
            public void onFailure(RequestError err) {
                if (callback != null) {
                    callback.onFailure(err);
                }
            }
        });

    }

    public static void deleteAlbumPhotoWithPhotoID(String photoID, ApiRequest.RequestCallback callback) {
        // The path is /v1/photos/{photoID}, sent with DELETE and no parameters.
        String urlPath = "/v1/photos/" + photoID;
        ApiRequest.request(ApiRequest.Method.DELETE, urlPath, null, callback);
    }
}
