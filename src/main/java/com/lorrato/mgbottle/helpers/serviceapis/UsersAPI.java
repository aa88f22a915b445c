/*
 * Wraps the user endpoints as static calls that build a path or query and hand it to
 * ApiRequest.request. Profile, full info and simple info pass the caller's callback straight
 * through. Search turns the raw JSON into a DiscoveredUser list plus the cursor for the next page.
 * UniqueUserSimpleInfo sits on top of userSimpleInfo as a lazily created singleton that keeps one
 * pending callback per user ID in a shared map and clears the entry when the response arrives.
 */
package com.lorrato.mgbottle.helpers.serviceapis;

import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.core.network.RequestParams;
import com.lorrato.mgbottle.models.DiscoveredUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsersAPI {

    /**
     * 指定用户个人资料
     */
    public static void profile(String userID, ApiRequest.RequestCallback callback) {
        // The ID is concatenated into the path unchanged, so a null ID produces the literal
        // segment null.
        String url = "/v1/users/" + userID + "/profile";
        ApiRequest.request(ApiRequest.Method.GET, url, null, callback);
    }

    /**
     * 指定用户UserInfo
     */
    public static void userInfoOfUserWithUserID(String userID, ApiRequest.RequestCallback callback) {
        String url = "/v1/users/" + userID;
        ApiRequest.request(ApiRequest.Method.GET, url, null, callback);
    }

    /**
     * 指定用户精简Info
     */
    public static void userSimpleInfo(String userID, ApiRequest.RequestCallback callback) {
        String url = "/v1/users/" + userID + "/simple_info";
        ApiRequest.request(ApiRequest.Method.GET, url, null, callback);
    }

    /**
     * 搜索指定Name的用户
     */
    public static void searchUsersByQ(
            String offset,
            String q,
            final ResultsOffsetCallback<DiscoveredUser> callback
    ) {
        RequestParams params = new RequestParams();
        params.put("offset", offset);
        params.put("q", q);
        // Both parameters are put unconditionally, unlike nearbyUsers, which leaves out an empty
        // offset.
        ApiRequest.request(ApiRequest.Method.GET, "/v1/search/users", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError err) {
                if (callback != null)
                    callback.onFailure(err);
            }

            @Override
            public void onSuccess(JSONObject resp) {
                // The offset from the response, not the one requested, is the cursor returned to
                // the caller for loading the next page.
                String offset = resp.optString("offset");
                JSONArray results = resp.optJSONArray("results");

                if (callback != null) {
                    ArrayList<DiscoveredUser> discoveredUserList = DiscoveredUser.parse(results);
                    callback.onCompletion(discoveredUserList, offset);
                }
            }
        });
    }

    public static class UniqueUserSimpleInfo {

        /**
         * Maps each user ID with a request in flight to the one callback that will receive its
         * result; a null callback may be stored, and the result is then discarded.
         */
        private Map<String, ResultCallback<JSONObject>> getting = new HashMap<>();

        private UniqueUserSimpleInfo() {
        }

        private static UniqueUserSimpleInfo instance;

        /**
         * Creates the shared instance on first use, checking again inside the class lock so two
         * threads racing here build only one.
         */
        public static UniqueUserSimpleInfo getInstance() {
            if (instance == null) {
                synchronized (UniqueUserSimpleInfo.class) {
                    if (instance == null) {
                        instance = new UniqueUserSimpleInfo();
                    }
                }
            }
            return instance;
        }

        public void get(final String userID, ResultCallback<JSONObject> callback) {
            // A request for this user is already running; only the latest callback is notified
            if (containsKey(userID)) {
                put(userID, callback);
                return;
            }

            // Registering the ID before the request is issued lets a later get for the same ID see
            // it as pending.
            put(userID, callback);
            UsersAPI.userSimpleInfo(userID, new ApiRequest.RequestCallback() {
                @Override
                public void onFailure(final RequestError err) {
                    // The callback is read at completion time, so it belongs to whichever caller
                    // registered last; e.g. get("7", a) then get("7", b) sends one request and
                    // only b is notified.
                    ResultCallback<JSONObject> callback = UniqueUserSimpleInfo.this.getByKey(userID);
                    // Removing the entry before notifying means a get made from inside the
                    // callback starts a fresh request instead of being absorbed.
                    UniqueUserSimpleInfo.this.remove(userID);
                    if (callback != null) {
                        callback.onFailure(err);
                    }
                }

                @Override
                public void onSuccess(JSONObject resp) {
                    ResultCallback<JSONObject> callback = UniqueUserSimpleInfo.this.getByKey(userID);
                    UniqueUserSimpleInfo.this.remove(userID);
                    if (callback != null) {
                        callback.onCompletion(resp);
                    }
                }
            });
        }

        /**
         * These helpers all lock the instance, so the map is never changed by two threads at once.
         */
        private synchronized void remove(String userID) {
            getting.remove(userID);
        }

        private synchronized ResultCallback<JSONObject> getByKey(String userID) {
            return getting.get(userID);
        }

        private synchronized boolean containsKey(String userID) {
            return getting.containsKey(userID);
        }

        private synchronized void put(String userID, ResultCallback<JSONObject> callback) {
            getting.put(userID, callback);
        }

        /**
         * Number of user IDs with a request currently pending.
         */
        public int size() {
            return getting.size();
        }


    }
}
