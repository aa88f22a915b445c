/*
 * Syncs the signed-in user's own profile and friend list from the server into the local Realm
 * store and user preferences, and wraps the profile-editing calls. Both sync methods receive the
 * reply through ApiRequest. They then do their Realm writes on a new thread that opens, uses and
 * closes its own Realm instance before invoking the caller's callback on that thread. Friend-list
 * syncing first gathers every page through friendships, which fans out one request per extra page
 * and joins them with a shared counter. Avatar changes go either straight to a set-avatar upload
 * or through AttachmentUploader followed by a PUT of the uploaded URL, and both read the new URL
 * the same way.
 */
package com.lorrato.mgbottle.helpers.serviceapis;

import android.support.annotation.NonNull;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.core.FurtherAction;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.FileExtension;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.core.network.RequestParams;
import com.lorrato.mgbottle.core.network.UploadAttachment;
import com.lorrato.mgbottle.core.network.UploadedAttachment;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.attservices.AttachmentUploader;
import com.lorrato.mgbottle.realms.User;
import com.lorrato.mgbottle.realms.UserHelper;
import com.lorrato.mgbottle.utils.CommonUtil;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess"})
public class UserAPI {

    // Profile fields are stored only when a user id is already in preferences and UserHelper.cache
    // returned a user; the device check below runs either way. The callback receives null, on the
    // worker thread, after the Realm is closed.
    public static void syncMyInfoAndDoFurtherAction(final ResultCallback<Void> callback) {
        ApiRequest.request(ApiRequest.Method.GET, "/v1/user", null, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }

            @Override
            public void onSuccess(final JSONObject data) {
                new Thread() {
                    @Override
                    public void run() {
                        // Realm instances belong to the thread that opened them, so this one is
                        // opened here on the worker thread and closed before the callback.
                        Realm realm = Realm.getDefaultInstance();
                        User user = UserHelper.cache(data, realm, true);
                        if (UserSharedPreferencesUtil.getInstance().getUserID() != null) {
                            if (user != null) {
                                // Marks the cached record as the user's own, which the friendship
                                // sync checks so that it does not reset this record to Normal.
                                realm.beginTransaction();
                                user.realmSet$friendState(User.UserFriendState.Me.rawValue());
                                realm.commitTransaction();

                                UserSharedPreferencesUtil userSharedPreferencesUtil = UserSharedPreferencesUtil.getInstance();
                                userSharedPreferencesUtil.setNickname(user.realmGet$nickname());
                                userSharedPreferencesUtil.setIntroduction(user.realmGet$introduction());
                                userSharedPreferencesUtil.setAvatarUrl(user.realmGet$avatarURLString());
                                // Missing fields fall back to the optX defaults: false for
                                // booleans, 0 for numbers and "" for strings. An absent field
                                // therefore overwrites the stored value rather than keeping it.
                                userSharedPreferencesUtil.setIsAdmin(data.optBoolean("admin", false));
                                userSharedPreferencesUtil.setMute(data.optBoolean("mute", false));
                                userSharedPreferencesUtil.setMobile(data.optString("mobile", ""));
                                userSharedPreferencesUtil.setEmail(data.optString("email", ""));
                                userSharedPreferencesUtil.setPwVersion(data.optInt("pw_version"));

                                int vip = data.optInt("vip");
                                long vipExpiredAt = data.optLong("vip_expired_at");
                                userSharedPreferencesUtil.setVip(vip);
                                userSharedPreferencesUtil.setVipExpiredAt(vipExpiredAt);

                                int dcoinCount = data.optInt("dcoin_count");
                                userSharedPreferencesUtil.setDcoinCount(dcoinCount);

                                boolean chatMustGift = data.optBoolean("chat_must_gift");
                                userSharedPreferencesUtil.setChatMustGiftKey(chatMustGift);

                                userSharedPreferencesUtil.setEthnic(data.optString("ethnic"));

                                boolean need_examine = data.optBoolean("need_examine");
                                userSharedPreferencesUtil.setNeedExamine(need_examine);
                            }
                        }

                        JSONObject device = data.optJSONObject("device");
                        if (device != null) {
                            // -100 marks a missing version_code. The device is re-registered only
                            // when the server's code is present and differs from this app's; for
                            // example, server 41 against local 42 triggers updateDevice(null).
                            int versionCode = device.optInt("version_code", -100);
                            if (versionCode > -100) {
                                int myVC = CommonUtil.getVersionCode(MyApplication.getContext());
                                if (versionCode != myVC) {
                                    updateDevice(null);
                                }
                            }
                        }

                        realm.close();

                        if (callback != null) {
                            callback.onCompletion(null);
                        }
                    }
                }.start();
            }
        });
    }

    // Fetches all friendship pages, then caches every non-empty friend in one Realm transaction on
    // a worker thread. The follow-up action also runs on failure, without touching Realm.
    public static void syncFriendshipsAndDoFurtherAction(final FurtherAction furtherAction) {
        friendships(new ResultsCallback<JSONObject>() {
            @Override
            public void onFailure(RequestError error) {
                if (furtherAction != null) {
                    furtherAction.execute();
                }
            }

            @Override
            public void onCompletion(final List<JSONObject> friendships) {
                new Thread() {
                    @Override
                    public void run() {
                        Realm realm = Realm.getDefaultInstance();

                        realm.beginTransaction();
                        for (int i=0; i<friendships.size(); i++) {
                            JSONObject friendship = friendships.get(i);
                            JSONObject friend = friendship.optJSONObject("friend");
                            if (friend != null && friend.length() > 0) {
                                User user = UserHelper.cache(friend, realm, false);
                                if (user != null) {
                                    // The user's own record keeps state Me; every other cached
                                    // friend becomes Normal.
                                    if (user.realmGet$friendState() != User.UserFriendState.Me.rawValue()) {
                                        user.realmSet$friendState(User.UserFriendState.Normal.rawValue());
                                    }

                                    // favored 1 or 0 sets the best-friend flag. An absent field
                                    // reads as -1 and, like any other value, leaves the stored
                                    // flag unchanged.
                                    int favored = friend.optInt("favored", -1);
                                    if (favored == 1) {
                                        user.realmSet$isBestfriend(true);
                                    } else if (favored == 0) {
                                        user.realmSet$isBestfriend(false);
                                    }
                                }
                            }
                        }
                        realm.commitTransaction();
                        realm.close();

                        // Runs after the commit and close, on the worker thread.
                        if (furtherAction != null) {
                            furtherAction.execute();
                        }
                    }
                }.start();
            }
        });
    }

    // Requests page 1 first; its count and page_size decide whether more pages are needed. The
    // callback must be non-null because it is called without checks. Every page drops entries that
    // are null or empty JSON objects.
    private static void friendships(@NonNull final ResultsCallback<JSONObject> callback) {
        RequestParams params = new RequestParams();
        params.put("page", 1);

        ApiRequest.request(ApiRequest.Method.GET, "/v1/user/friendships", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(final JSONObject response) {
                final int count = response.optInt("count");
                final int pageSize = response.optInt("page_size");

                // One page holds everything when count fits in page_size (for example, count 12
                // with page_size 20), and the page-1 list is delivered directly.
                if (count <= pageSize * 1) {
                    final List<JSONObject> friendships = new ArrayList<>();
                    JSONArray results = response.optJSONArray("results");
                    if (results != null && results.length() > 0) {
                        for (int i=0; i<results.length(); i++) {
                            JSONObject friendRelation = results.optJSONObject(i);
                            if (friendRelation != null && friendRelation.length() > 0) {
                                friendships.add(friendRelation);
                            }
                        }
                    }
                    callback.onCompletion(friendships);
                } else {
                    final List<JSONObject> friendships = new ArrayList<>();
                    JSONArray results = response.optJSONArray("results");
                    if (results != null && results.length() > 0) {
                        for (int i=0; i<results.length(); i++) {
                            JSONObject friendRelation = results.optJSONObject(i);
                            if (friendRelation != null && friendRelation.length() > 0) {
                                friendships.add(friendRelation);
                            }
                        }
                    }

                    // page is one past the last page number and bounds the loop below. For count
                    // 45 and page_size 20, 45/20 = 2 with remainder 5 gives 2 + 2 = 4, so pages 2
                    // and 3 are requested. For count 40 it is 2 + 1 = 3, and only page 2 is
                    // requested.
                    final int page = count / pageSize + (count % pageSize > 0 ? 2 : 1);
                    // Pages answer in any order; the list is complete once every page has.
                    final int[] answeredPages = {1};
                    for (int i=2; i<page; i++) {
                        RequestParams params = new RequestParams();
                        params.put("page", i);

                        ApiRequest.request(ApiRequest.Method.GET, "/v1/user/friendships", params, new ApiRequest.RequestCallback() {
                            @Override
                            public void onFailure(RequestError error) {
                                callback.onFailure(error);
                            }

                            @Override
                            public void onSuccess(JSONObject response) {
                                JSONArray results = response.optJSONArray("results");
                                // The list and the answer counter are shared by all page
                                // callbacks, so both are updated under one lock on the list. The
                                // delivered list follows arrival order, not page order.
                                synchronized (friendships) {
                                    if (results != null && results.length() > 0) {
                                        for (int i=0; i<results.length(); i++) {
                                            JSONObject friendRelation = results.optJSONObject(i);
                                            if (friendRelation != null && friendRelation.length() > 0) {
                                                friendships.add(friendRelation);
                                            }
                                        }
                                    }

                                    // Completion fires once, when the counter reaches the total
                                    // page count page - 1: with page 4, that happens after page 1
                                    // plus the answers for pages 2 and 3. A failing page goes to
                                    // onFailure and is not counted.
                                    if (++answeredPages[0] == page - 1) {
                                        callback.onCompletion(friendships);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    // Sends no parameters; the sync above passes null when it does not need the reply.
    public static void updateDevice(ApiRequest.RequestCallback callback) {
        ApiRequest.request(ApiRequest.Method.POST, "/v1/user/devices", null, callback);
    }

    // Fire-and-forget: the reply is not handled.
    public static void updateDeviceToken(String deviceToken) {
        RequestParams params = new RequestParams();
        params.put("device_token", deviceToken);

        ApiRequest.request(ApiRequest.Method.POST, "/v1/user/device_token", params, null);
    }

    // Uploads the file as JPEG to the set-avatar endpoint; success needs an "avatar" object with a
    // non-empty "url". Any other reply is reported as a RequestError with code 0 and
    // "CouldNotParseJSON". The callback may be null.
    public static void updateAvatar(String filePath, final ResultCallback<String> callback) {
        ApiRequest.tryUploadFile(filePath, FileExtension.JPEG.mimeType(), "/v1/user/set_avatar", null, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                JSONObject avatar = response.optJSONObject("avatar");
                if (avatar != null && avatar.length() >= 1) {
                    String url = avatar.optString("url", "");
                    if (!url.isEmpty()) {
                        if (callback != null) {
                            callback.onCompletion(url);
                        }
                        return;
                    }
                }

                if (callback != null) {
                    callback.onFailure(new RequestError(0, "CouldNotParseJSON", ""));
                }
            }
        });
    }

    // Works in two steps: AttachmentUploader first stores the image as a photo attachment, then
    // its URLString is sent to /v1/user/avatar with PUT. A failure in either step goes to
    // onFailure, and upload progress is ignored. The reply is read as in updateAvatar.
    public static void updateAvatarByOSS(String filePath, final ResultCallback<String> callback) {
        UploadAttachment uploadAttachment = new UploadAttachment("photo", filePath, FileExtension.JPEG, null);
        AttachmentUploader attachmentUploader = new AttachmentUploader(uploadAttachment);
        attachmentUploader.setCallback(new AttachmentsAPI.UploadAttachmentCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }

            @Override
            public void onProgress(long done, long total) {

            }

            @Override
            public void onSuccess(UploadedAttachment uploadedAttachment) {
                RequestParams params = new RequestParams();
                params.put("avatar_url", uploadedAttachment.URLString);

                ApiRequest.request(ApiRequest.Method.PUT, "/v1/user/avatar", params, new ApiRequest.RequestCallback() {
                    @Override
                    public void onFailure(RequestError error) {
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject avatar = response.optJSONObject("avatar");
                        if (avatar != null && avatar.length() >= 1) {
                            String url = avatar.optString("url", "");
                            if (!url.isEmpty()) {
                                if (callback != null) {
                                    callback.onCompletion(url);
                                }
                                return;
                            }
                        }

                        if (callback != null) {
                            callback.onFailure(new RequestError(0, "CouldNotParseJSON", ""));
                        }
                    }
                });
            }
        });
        // The callback is attached above, before the upload is started.
        attachmentUploader.startUpload(true);
    }

    // Every map entry becomes a request parameter for the PATCH; a null map sends an empty
    // parameter set.
    public static void update(Map<String, Object> info, ApiRequest.RequestCallback callback) {
        RequestParams params = new RequestParams();
        if (info != null) {
            params.putAll(info);
        }

        ApiRequest.request(ApiRequest.Method.PATCH, "/v1/user", params, callback);
    }

    // userID is appended to the path as given. addFriend below uses the same path and differs only
    // in PUT versus DELETE.
    public static void removeFriend(String userID, ApiRequest.RequestCallback callback) {
        String URL = "/v1/user/friendships/" + userID;
        ApiRequest.request(ApiRequest.Method.DELETE, URL, null, callback);
    }

    public static void addFriend(String userID, ApiRequest.RequestCallback callback) {
        String URL = "/v1/user/friendships/" + userID;
        ApiRequest.request(ApiRequest.Method.PUT, URL, null, callback);
    }

}
