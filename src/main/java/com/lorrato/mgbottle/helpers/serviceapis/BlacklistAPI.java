package com.lorrato.mgbottle.helpers.serviceapis;

import com.lorrato.mgbottle.core.FurtherAction;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.core.network.RequestParams;
import com.lorrato.mgbottle.models.DiscoveredUser;
import com.lorrato.mgbottle.realms.User;
import com.lorrato.mgbottle.realms.UserHelper;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlacklistAPI {
    // 所有被我拉黑的人
    public static void blockedUsers(String offset, final ResultsOffsetCallback<DiscoveredUser> resultsOffsetCallback) {
        RequestParams params = new RequestParams();
        // The offset is sent as given. The offset returned with each page is what the caller
        // passes back to get the next page.
        params.put("offset",offset);

        ApiRequest.request(ApiRequest.Method.GET, "/v1/user/blocked_users", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if(resultsOffsetCallback != null) { resultsOffsetCallback.onFailure(error); }
            }

            @Override
            public void onSuccess(JSONObject response) {
                JSONArray jsonArray = response.optJSONArray("results");
                // optString yields an empty string when the reply has no offset field.
                String offset = response.optString("offset");

                // jsonArray is null when the reply lacks results, and it is handed to
                // DiscoveredUser.parse in that state.
                if(resultsOffsetCallback != null) { resultsOffsetCallback.onCompletion(DiscoveredUser.parse(jsonArray),offset); }

            }
        });
    }
    // 拉黑 \ 解除拉黑
    public static void block(String userId,boolean value,ApiRequest.RequestCallback requestCallback) {
        String relativePath = "/v1/user/blocks/" + userId;

        // true sends PUT to block the user; false sends DELETE on the same path to unblock.
        if(value) {
            ApiRequest.request(ApiRequest.Method.PUT,relativePath,null,requestCallback);
        } else {
            ApiRequest.request(ApiRequest.Method.DELETE,relativePath,null,requestCallback);
        }
    }

    // 所有黑名单：我屏蔽的人以及屏蔽我的人
    // 优先考虑是否有相关工作可以做，完成后，在继续回调CallBack
    public static void syncBlacklistsAndDoFurtherAction(final FurtherAction furtherAction) {
        ApiRequest.request(ApiRequest.Method.GET, "/v1/user/blacklists", null, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                // A failed sync still runs furtherAction, so the caller's follow-up never depends
                // on the sync succeeding.
                if(furtherAction != null) furtherAction.execute();
            }

            @Override
            public void onSuccess(JSONObject response) {
                final JSONArray blacklistByMe = response.optJSONArray("blacklist_by_me");
                final JSONArray blacklistByOthers = response.optJSONArray("blacklist_by_others");

                // When both lists are missing or empty, there is nothing to write. furtherAction
                // then runs at once, without opening Realm.
                if((blacklistByMe == null || blacklistByMe.length() < 1) && ((blacklistByOthers == null) || (blacklistByOthers.length() < 1))) {
                    if(furtherAction != null) furtherAction.execute();
                    return;
                }

                // Realm is opened inside run on a new thread, because Realm instances are bound to
                // the thread that obtained them.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        Realm realm = Realm.getDefaultInstance();
                        realm.beginTransaction();
                        User user;

                        if(blacklistByMe != null && blacklistByMe.length()>0) {
                            for(int i=0;i<blacklistByMe.length();i++) {
                                // Each entry is cached as a User within the one open transaction.
                                // Entries for which cache returns null are skipped, not flagged.
                                user = UserHelper.cache(blacklistByMe.optJSONObject(i),realm,false);
                                if(user != null){
                                    user.realmSet$blocked(true);
                                }
                            }
                        }
                        if(blacklistByOthers != null && blacklistByOthers.length()>0) {
                            for(int i=0;i<blacklistByOthers.length();i++) {
                                user = UserHelper.cache(blacklistByOthers.optJSONObject(i),realm,false);
                                if(user != null) {
                                    user.realmSet$blockedMe(true);
                                }
                            }
                        }

                        // All flags are committed together in a single transaction, and the
                        // instance is closed before the follow-up runs.
                        realm.commitTransaction();
                        realm.close();
                        // On this path furtherAction runs on the worker thread. On the other paths
                        // it runs wherever ApiRequest delivers its callbacks, so any UI work it
                        // does must be posted to the main thread.
                        if(furtherAction != null) furtherAction.execute();
                    }
                };
                thread.start();
            }
        });
    }
}
