package com.lorrato.mgbottle.helpers;

import com.lorrato.mgbottle.models.LoginUser;

public class AppHelper {
    /**
     * Stores a login. The user ID goes first: storing the token switches Realm to that user's file.
     */
    public static void saveTokenAndUserInfoOfLoginUser(LoginUser loginUser) {
        UserSharedPreferencesUtil prefs = UserSharedPreferencesUtil.getInstance();
        prefs.setUserID(loginUser.userID);
        prefs.setAccessToken(loginUser.accessToken);
        prefs.setUsername(loginUser.username);
        prefs.setNickname(loginUser.nickname);
        prefs.setAvatarUrl(loginUser.avatar);
        prefs.setPusherID(loginUser.pusherID);
    }
}
