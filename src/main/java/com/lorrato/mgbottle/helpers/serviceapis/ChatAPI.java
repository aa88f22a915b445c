/*
 * Talks to the conversation endpoints and keeps local Realm conversations in step with the
 * server's per-conversation settings. delConversation and stick address a conversation by its
 * recipient type name and ID, and botChatting posts a message with no callback. syncSettings
 * starts a SettingsSync, which requests the settings list page by page and writes the stuck state
 * of each known conversation in one Realm transaction per page. It calls the FurtherAction when
 * paging stops, whether by an empty page, the page limit or a failed request.
 */
package com.lorrato.mgbottle.helpers.serviceapis;

import com.lorrato.mgbottle.core.FurtherAction;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.core.network.RequestParams;
import com.lorrato.mgbottle.models.Recipient;
import com.lorrato.mgbottle.realms.Conversation;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatAPI {

    public static void delConversation(Recipient recipient, ApiRequest.RequestCallback callback) {
        // The path is /v1/user/conversations/{type}/{ID}, with the type rendered by nameForServer;
        // stick uses the same path with PUT.
        String urlPath = "/v1/user/conversations/" + recipient.type.nameForServer() + "/" + recipient.ID;
        ApiRequest.request(ApiRequest.Method.DELETE, urlPath, null, callback);
    }

    public static void stick(Recipient recipient, boolean stick, ApiRequest.RequestCallback callback) {
        String urlPath = "/v1/user/conversations/" + recipient.type.nameForServer() + "/" + recipient.ID;
        RequestParams params = new RequestParams();
        params.put("stick", stick);
        ApiRequest.request(ApiRequest.Method.PUT, urlPath, params, callback);
    }

    public static void syncSettings(final FurtherAction furtherAction) {
        SettingsSync sync = new SettingsSync(furtherAction);
        sync.start();
    }

    /**
     * messageInfo must be non-null, as it is logged and serialized before the request. It is sent
     * as a JSON string under message, and the reply is ignored.
     */
    public static void botChatting(String userId, JSONObject messageInfo) {
        LogUtil.d("ChatAPI", "messageInfo: " + messageInfo.toString());
        String urlPath = "/v1/bot/chatting";
        String messageStr = messageInfo.toString();
        RequestParams params = new RequestParams();
        params.put("with_uid", userId);
        params.put("message", messageStr);
        ApiRequest.request(ApiRequest.Method.POST, urlPath, params, null);
    }

    /**
     * Holds the remaining page budget across the chained requests, so one instance serves a single
     * sync run.
     */
    static class SettingsSync {
        FurtherAction furtherAction;

        SettingsSync(final FurtherAction furtherAction) {
            this.furtherAction = furtherAction;
        }

        /**
         * Decremented before each request and checked after each non-empty page, so at most 100
         * pages are fetched: the 100th request drops it to 0, and 0 < 1 ends the run.
         */
        private int pageLimit = 100;

        public void start() {
            autoSyncAll("");
        }

        private void onComplete() {
            if (furtherAction != null)
                furtherAction.execute();
        }

        /**
         * The next call happens inside the success callback, so pages are fetched strictly one
         * after another, each with the offset from the previous reply.
         */
        private void autoSyncAll(String offset) {
            --pageLimit;

            getOnePage(offset, new ApiRequest.RequestCallback() {
                @Override
                public void onFailure(RequestError err) {
                    // A failed page ends the run, but pages already stored stay committed.
                    if (furtherAction != null)
                        furtherAction.execute();
                }

                @Override
                public void onSuccess(JSONObject json) {
                    String offset = json.optString("offset");
                    JSONArray results = json.optJSONArray("results");
                    if (results != null) {
                        Realm realm = Realm.getDefaultInstance();
                        realm.beginTransaction();
                        for (int index = 0; index < results.length(); ++index) {
                            JSONObject item = results.optJSONObject(index);
                            String type = item.optString("recipient_type");
                            String ID = item.optString("recipient_id");
                            long stuckUnixTime = item.optLong("stuck_at", 0);
                            Recipient recipient = null;
                            // Only private and group recipients are mapped; any other
                            // recipient_type is skipped.
                            switch (type) {
                                case "private":
                                    recipient = new Recipient(Conversation.ConversationType.OneToOne, ID);
                                    break;
                                case "group":
                                    recipient = new Recipient(Conversation.ConversationType.Group, ID);
                                    break;
                                default:
                                    break;
                            }

                            if (recipient != null) {
                                // Conversations not already in Realm are left untouched; settings
                                // never create them.
                                Conversation conversation = recipient.conversationInRealm(realm);

                                if (conversation != null) {
                                    if (stuckUnixTime > 0) {
                                        // Stores 1 as the stuck marker rather than the server
                                        // time. The server time still lifts updatedUnixTime when
                                        // the stored value is older.
                                        conversation.realmSet$stuckUnixTime(1);

                                        if (conversation.realmGet$updatedUnixTime() < stuckUnixTime)
                                            conversation.realmSet$updatedUnixTime(stuckUnixTime);
                                    } else {
                                        conversation.realmSet$stuckUnixTime(0);
                                    }
                                }
                            }
                        }
                        realm.commitTransaction();
                        realm.close();
                    }

                    // A missing or empty results array marks the end of the list. Otherwise the
                    // next page is requested unless the budget is spent.
                    if (results == null || results.length() == 0) {
                        onComplete();
                    } else {
                        if (pageLimit < 1) {
                            onComplete();
                        } else {
                            autoSyncAll(offset);
                        }
                    }
                }
            });
        }

        private void getOnePage(String offset, ApiRequest.RequestCallback callback) {
            RequestParams params = new RequestParams();
            // An empty offset requests the first page.
            params.put("offset", offset);
            ApiRequest.request(ApiRequest.Method.GET, "/v1/user/conversations/settings", params, callback);
        }
    }

}
