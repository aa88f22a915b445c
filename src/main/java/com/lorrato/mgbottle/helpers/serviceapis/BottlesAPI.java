/*
 * Wraps the bottle endpoints of the app's server. Each static method builds a path and optional
 * RequestParams, hands them to ApiRequest.request, and shares no state with the others. Only
 * bottles parses the reply itself: it turns the results array into DiscoveredBottle objects and
 * passes the server's offset to the caller for the next page. The other methods forward the
 * caller's callback or send none.
 */
package com.lorrato.mgbottle.helpers.serviceapis;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.core.network.RequestParams;
import com.lorrato.mgbottle.models.LocationCoordinate2D;
import com.lorrato.mgbottle.ui.sea.models.DiscoveredBottle;

import org.json.JSONArray;
import org.json.JSONObject;

public class BottlesAPI {

    /**
     * Fetches one page of bottles; pass the offset returned by the previous page to continue. A
     * null callback is allowed and simply drops the outcome.
     */
    public static void bottles(int gender, String offset, @Nullable LocationCoordinate2D coor, ResultsOffsetCallback<DiscoveredBottle> callback) {
        RequestParams params = new RequestParams();
        // 0 means no gender filter
        if (gender != 0) {
            params.put("gender", gender);
        }
        // Location is optional; without it neither coordinate is sent.
        if (coor != null) {
            params.put("longitude", coor.longitude);
            params.put("latitude", coor.latitude);
        }
        params.put("offset", offset);
        ApiRequest.request(ApiRequest.Method.GET, "/v1/bottles", params, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONArray bottles = json.optJSONArray("results");
                // optString yields an empty string when the key is absent, so callers get ""
                // rather than null as the next offset.
                String offset = json.optString("offset");
                if (callback != null) {
                    callback.onCompletion(DiscoveredBottle.parse(bottles), offset);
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
     * No params and no callback, so success or failure is never reported to anyone.
     */
    public static void picked(String bottleID) {
        String urlPath = "/v1/bottles/" + bottleID + "/picked";
        ApiRequest.request(ApiRequest.Method.PUT, urlPath, null, null);
    }

    public static void like(String bottleID, boolean liked, ApiRequest.RequestCallback callback) {
        String urlPath = "/v1/bottles/" + bottleID + "/like";
        // The same path toggles the like: PUT adds it and DELETE removes it, both with no
        // parameters.
        if (liked) {
            ApiRequest.request(ApiRequest.Method.PUT, urlPath, null, callback);
        } else {
            ApiRequest.request(ApiRequest.Method.DELETE, urlPath, null, callback);
        }
    }

    public static void dislike(String bottleID, ApiRequest.RequestCallback callback) {
        String urlPath = "/v1/bottles/" + bottleID + "/dislike";
        ApiRequest.request(ApiRequest.Method.PUT, urlPath, null, callback);
    }

    /**
     * kind is always sent and must be non-null since rawValue is called on it. Body, picture URL
     * and audio ID are sent only when non-empty, the audio ID under attachment_id. Location is
     * sent only when non-null.
     */
    public static void post(DiscoveredBottle.Kind kind, String body, String pictureURLString, String audioID, JSONObject locationJson, ApiRequest.RequestCallback callback) {
        RequestParams params = new RequestParams();
        params.put("kind", kind.rawValue());

        if (!TextUtils.isEmpty(body)) {
            params.put("body", body);
        }
        if (!TextUtils.isEmpty(pictureURLString))
            params.put("picture_url", pictureURLString);
        if (!TextUtils.isEmpty(audioID))
            params.put("attachment_id", audioID);

        if (locationJson != null) {
            params.put("location", locationJson);
        }

        ApiRequest.request(ApiRequest.Method.POST, "/v1/bottles", params, callback);
    }

}
