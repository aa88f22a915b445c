/*
 * Syncs system notices between the server and Realm and announces them to the rest of the app.
 * syncUnreadNoticesAndDoFurtherAction runs SyncUnreadNotice, which pages through unread notices
 * newer than the newest cached one and hands back all raw JSON objects at once. The callback then
 * caches them, makes sure a notice user and its Notice conversation exist, moves the
 * conversation's update time forward, sends broadcasts and may show a notification. syncHistories
 * loads older notices by max_id and returns detached copies, and markAsRead sends a read position
 * to the server.
 */
package com.lorrato.mgbottle.helpers.serviceapis;

import android.content.Intent;
import android.text.TextUtils;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.configs.Consts;
import com.lorrato.mgbottle.core.FurtherAction;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.core.network.RequestParams;
import com.lorrato.mgbottle.helpers.NotificationUtils;
import com.lorrato.mgbottle.realms.Conversation;
import com.lorrato.mgbottle.realms.Notice;
import com.lorrato.mgbottle.realms.NoticeHelper;
import com.lorrato.mgbottle.realms.User;
import com.lorrato.mgbottle.realms.UserHelper;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticesAPI {
    private static final String TAG = NoticesAPI.class.getSimpleName();

    /**
     * furtherAction runs exactly once per call: on failure, on an empty result, or after the
     * broadcasts in the non-empty case. In that last case it does not wait for the user-info
     * request that may be started to fill in the notice user.
     */
    public static void syncUnreadNoticesAndDoFurtherAction(final FurtherAction furtherAction) {

        SyncUnreadNotice sync = new SyncUnreadNotice(new ResultsCallback<JSONObject>() {
            @Override
            public void onFailure(RequestError err) {
                if (furtherAction != null) {
                    furtherAction.execute();
                }
            }

            @Override
            public void onCompletion(List<JSONObject> jsons) {
                if (jsons.isEmpty()) {
                    if (furtherAction != null) {
                        furtherAction.execute();
                    }
                } else {
                    final List<String> IDs = new ArrayList<>();
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    for (int jsonIndex = 0; jsonIndex < jsons.size(); ++jsonIndex) {
                        JSONObject json = jsons.get(jsonIndex);
                        // The unread check reads the cached notice, so notices already marked read
                        // are stored but do not count toward a notification.
                        Notice notice = NoticeHelper.cache(json, realm, false);
                        if (notice != null && !notice.realmGet$readed()) {
                            IDs.add(notice.realmGet$ID());
                        }
                    }
                    // All notices share one user looked up by a fixed ID. When absent it is
                    // created with only that ID, so its nickname and avatar start empty.
                    final String noticeUserID = Consts.NoticeUserID;
                    User user = UserHelper.userWithUserID(noticeUserID, realm);
                    if (user == null) {
                        User temporaryUser = new User();
                        temporaryUser.realmSet$userID(noticeUserID);
                        user = realm.copyToRealmOrUpdate(temporaryUser);
                    }
                    boolean created = false;
                    Conversation conversation = user.conversation(realm);
                    // Created on first use with the Notice type and an ID from fakeID. created
                    // decides whether the update time is set unconditionally and whether a
                    // conversation-changed broadcast is sent.
                    if (conversation == null) {
                        Conversation temporaryConversation = new Conversation();
                        temporaryConversation.realmSet$type(Conversation.ConversationType.Notice.rawValue());
                        temporaryConversation.realmSet$withFriend(user);
                        temporaryConversation.realmSet$ID(temporaryConversation.fakeID());
                        conversation = realm.copyToRealm(temporaryConversation);
                        created = true;
                    }
                    if (!IDs.isEmpty()) {
                        // Takes the first unread ID in the order the server returned them. An
                        // existing conversation's update time only moves forward: it stays 200
                        // when that notice was created at 150.
                        Notice lastNotice = NoticeHelper.noticeWithID(IDs.get(0), realm);
                        if (lastNotice != null) {
                            if (created) {
                                conversation.realmSet$updatedUnixTime(lastNotice.realmGet$createdUnixTime());
                            } else {
                                if (lastNotice.realmGet$createdUnixTime() > conversation.realmGet$updatedUnixTime()) {
                                    conversation.realmSet$updatedUnixTime(lastNotice.realmGet$createdUnixTime());
                                }
                            }
                        }
                    }
                    final String conversationID = conversation.realmGet$ID();
                    // A detached copy is taken before the Realm closes so the nickname and avatar
                    // can still be read below.
                    user = realm.copyFromRealm(user);
                    realm.commitTransaction();
                    realm.close();

                    if (created) {
                        Intent intent = new Intent("android.intent.action.BROADCAST_CHAT_CHANGED_CONVERSATION");
                        MyApplication.getContext().sendBroadcast(intent);
                        LogUtil.d(TAG, "sendBroadcast: " + "android.intent.action.BROADCAST_CHAT_CHANGED_CONVERSATION");
                    }

                    Intent intent = new Intent("android.intent.action.BROADCAST_NOTICE_NEW");
                    MyApplication.getContext().sendBroadcast(intent);
                    LogUtil.d(TAG, "sendBroadcast: " + "android.intent.action.BROADCAST_NOTICE_NEW");

                    // Shows a notification for the notice conversation only when at least one
                    // unread notice arrived.
                    final FurtherAction notifyAction = new FurtherAction() {
                        @Override
                        public void execute() {
                            if (!IDs.isEmpty()) {
                                NotificationUtils.autoShowMessageNotification(conversationID);
                            }
                        }
                    };

                    // With both nickname and avatar present the notification is shown at once.
                    // Otherwise the profile is fetched and cached first, and the notification is
                    // still shown when that request fails.
                    if (!TextUtils.isEmpty(user.realmGet$nickname()) && !TextUtils.isEmpty(user.realmGet$avatarURLString())) {
                        notifyAction.execute();
                    } else {
                        UsersAPI.userSimpleInfo(noticeUserID, new ApiRequest.RequestCallback() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                Realm realm = Realm.getDefaultInstance();
                                realm.beginTransaction();
                                UserHelper.cache(json, realm, false);
                                realm.commitTransaction();
                                realm.close();

                                Intent intent = new Intent("android.intent.action.BROADCAST_USER_UPDATED");
                                MyApplication.getContext().sendBroadcast(intent);
                                LogUtil.d(TAG, "sendBroadcast: " + "android.intent.action.BROADCAST_USER_UPDATED");
                                notifyAction.execute();
                            }

                            @Override
                            public void onFailure(RequestError err) {
                                LogUtil.e(TAG, "userSimpleInfoWithUserID err: " + err);
                                notifyAction.execute();
                            }
                        });
                    }

                    if (furtherAction != null) {
                        furtherAction.execute();
                    }
                }
            }
        });
        sync.start();
    }

    /**
     * PUTs lastReadAt as last_read_at on the notices path and passes the reply straight to
     * callback.
     */
    public static void markAsRead(long lastReadAt, ApiRequest.RequestCallback callback) {
        String urlPath = "/v1/notices";
        RequestParams params = new RequestParams();
        params.put("last_read_at", lastReadAt);

        ApiRequest.request(ApiRequest.Method.PUT, urlPath, params, callback);
    }

    /**
     * 向后拉取历史通告
     */
    public static void syncHistories(long lastID, final ResultsCallback<Notice> callback) {
        // Sends lastID as max_id. A missing or empty results array gives the callback an empty
        // list rather than a failure.
        String urlPath = "/v1/notices";
        RequestParams params = new RequestParams();
        params.put("max_id", lastID);
        ApiRequest.request(ApiRequest.Method.GET, urlPath, params, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONArray results = json.optJSONArray("results");
                List<Notice> notices = new ArrayList<>();
                if (results != null && results.length() > 0) {
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    for (int index = 0; index < results.length(); ++index) {
                        JSONObject item = results.optJSONObject(index);
                        if (item != null && item.length() > 0) {
                            Notice notice = NoticeHelper.cache(item, realm, false);
                            if (notice != null) {
                                // Each cached notice is copied out of Realm so the returned list
                                // stays usable after the Realm closes; null or empty items are
                                // skipped.
                                notice = realm.copyFromRealm(notice);
                                notices.add(notice);
                            }
                        }
                    }
                    realm.commitTransaction();
                    realm.close();
                }

                if (callback != null) {
                    callback.onCompletion(notices);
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
     * State for one run: offset advances with each reply, minID is fixed at start, and jsons
     * accumulates every page. Reusing an instance would carry over both jsons and offset.
     */
    static class SyncUnreadNotice {
        String offset = "";
        String minID = "";
        List<JSONObject> jsons = new ArrayList<>();
        private ResultsCallback<JSONObject> callback;

        SyncUnreadNotice(ResultsCallback<JSONObject> callback) {
            this.callback = callback;
        }

        public void start() {
            Realm realm = Realm.getDefaultInstance();
            // The newest cached notice by createdUnixTime sets min_id; with no cached notice
            // min_id stays empty.
            Notice last = realm.where(Notice.class).sort("createdUnixTime", Sort.DESCENDING).findFirst();
            if (last != null) {
                minID = last.realmGet$ID();
            }
            realm.close();

            getUnread();
        }

        private void getUnread() {

            String urlPath = "/v1/notices";
            RequestParams params = new RequestParams();
            params.put("type", "unread");
            params.put("offset", offset);
            params.put("min_id", minID);
            ApiRequest.request(ApiRequest.Method.GET, urlPath, params, new ApiRequest.RequestCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    // Requests continue until a page comes back with no results, with no page
                    // limit. A failure on any page reports only the error and drops the JSON
                    // collected so far.
                    offset = json.optString("offset");
                    JSONArray results = json.optJSONArray("results");
                    if (results == null || results.length() == 0) {
                        if (callback != null) {
                            callback.onCompletion(jsons);
                        }
                    } else {
                        for (int index = 0; index < results.length(); ++index) {
                            JSONObject item = results.optJSONObject(index);
                            // Null or empty objects are not collected.
                            if (item != null && item.length() > 0) {
                                jsons.add(item);
                            }
                        }

                        getUnread();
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
    }
}
