/*
 * Client-side anti-abuse checks for chat. reportTextMessage counts the user's own locally stored
 * messages containing the same text from the last two hours, and reports the text to the server
 * once there are five or more. antiChat sends a chat for server examination while the stored
 * needExamine flag is set. It also decides whether the caller's follow-up action runs at once or
 * waits for the server's answer.
 */
package com.lorrato.mgbottle.helpers;

import android.text.TextUtils;

import com.lorrato.mgbottle.core.FurtherAction;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.serviceapis.SmartAntiAPI;
import com.lorrato.mgbottle.realms.Message;

import io.realm.Realm;

import org.json.JSONObject;

public class SmartAnti {
    private final static String TAG = "SmartAnti";

    public static void reportTextMessage(String textMessage) {
        long count = sameTextMessageCount(textMessage, 2);

        // 2 小时内重复发送相同内容达到 5 条，认定为刷屏
        if (count >= 5) {
            SmartAntiAPI.reportText(textMessage, "repeated", "message");
        }
    }

    // 用于计算前一段时间 与 当前机内容重复相同文本消息数量
    public static long sameTextMessageCount(String textContent, int hours) {
        String myUserID = UserSharedPreferencesUtil.getInstance().getUserID();

        // Texts under 4 characters, or no logged-in user, count as 0, so short common replies
        // never trigger a report.
        if (TextUtils.isEmpty(textContent) || textContent.length() < 4 || TextUtils.isEmpty(myUserID)) {
            return 0;
        }

        // Cutoff in epoch seconds; with hours = 2 it is now minus 7,200.
        long target = (System.currentTimeMillis() / 1000) - hours * (60 * 60);

        Realm realm = Realm.getDefaultInstance();
        // The like pattern has wildcards on both ends, so longer messages that merely contain the
        // text are counted too.
        long count = realm.where(Message.class)
                .equalTo("fromFriend.userID", myUserID)
                .greaterThan("createdUnixTime", target)
                .like("textContent", "*" + textContent + "*")
                .count();
        realm.close();
        return count;
    }

    // 用于检测对话
    public static void antiChat(JSONObject chat, String recipientID, FurtherAction furtherAction) {
        UserSharedPreferencesUtil userSpUtil = UserSharedPreferencesUtil.getInstance();

        final boolean needExamine = userSpUtil.getNeedExamine();
        final int examineCount = userSpUtil.getExamineCount();

        // For the first five examinations (examineCount 0 to 4) the action is deferred to the
        // server callback. From 5 on, or with no examination pending, it runs immediately. For
        // example, with needExamine set, count 2 defers the action, while count 5 runs it now and
        // still sends the chat for examination.
        boolean isDoOnEarly = needExamine && (examineCount < 5);
        LogUtil.d(TAG, "examineCount: " + examineCount);

        if (!isDoOnEarly && furtherAction != null) {
            furtherAction.execute();
        }

        if (!needExamine) {
            return;
        }

        SmartAntiAPI.antiChat(chat, recipientID, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                // If the request fails, a deferred action still runs.
                if (isDoOnEarly && furtherAction != null) {
                    furtherAction.execute();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                boolean confirm = response.optBoolean("confirm");
                String ethnic = response.optString("ethnic");

                // The counter advances only when the server answers, not on failure.
                userSpUtil.setExamineCount(examineCount + 1);

                // 如果通过了，取消检测
                if (confirm) {
                    userSpUtil.setNeedExamine(false);

                    userSpUtil.setEthnic(ethnic);
                } else {
                    // With a false confirm, a deferred action runs here; a non-deferred one
                    // already ran before the request.
                    if (isDoOnEarly) {
                        if (furtherAction != null) {
                            furtherAction.execute();
                        }
                    }
                }
            }
        });
    }
}
