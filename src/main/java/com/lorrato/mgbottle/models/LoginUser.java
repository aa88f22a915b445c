package com.lorrato.mgbottle.models;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The answer to a login or a registration: the account's ids and token, and the user's names.
 */
public class LoginUser {
    public String userID;
    public String accessToken;
    /**
     * Null when the answer has none.
     */
    public String pusherID;
    public String nickname;
    public String username;
    /**
     * A data key or an absolute URL, as the user object gives it.
     */
    public String avatar;

    /**
     * Null without a user_id or an access_token. The user's fields stay null when the answer has
     * no user object or lacks them.
     */
    public static LoginUser parse(JSONObject json) {
        if (json == null) return null;

        LoginUser tmp = new LoginUser();
        tmp.userID = json.optString("user_id");
        tmp.accessToken = json.optString("access_token");
        if (TextUtils.isEmpty(tmp.userID) || TextUtils.isEmpty(tmp.accessToken)) return null;

        String pusherID = json.optString("pusher_id");
        tmp.pusherID = TextUtils.isEmpty(pusherID) ? null : pusherID;

        JSONObject user = json.optJSONObject("user");
        if (user != null) {
            tmp.nickname = user.optString("nickname", null);
            tmp.username = user.optString("username", null);
            tmp.avatar = user.optString("avatar", null);
        }
        return tmp;
    }
}
