/*
 * Holds a cached user profile in Realm. Public fields carry server data that UserHelper.cache
 * overwrites, while the package-private friendState, blocked, blockedMe and isBestfriend are
 * changed through their setters. isMe reads friendState, and conversation finds a chat whose
 * withFriend is this user.
 */
package com.lorrato.mgbottle.realms;

import android.text.TextUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A cached user. The public fields come from the server (see UserHelper.cache) and are read
 * directly by DiscoveredUser.from. friendState, blocked, blockedMe and isBestfriend are local
 * state that a server copy never resets.
 */
public class User extends RealmObject {
    /**
     * Its raw values are what friendState stores and what isMe compares against.
     */
    public enum UserFriendState {
        Stranger(0),
        Normal(1),
        Me(2);

        private final int rawValue;

        UserFriendState(int rawValue) {
            this.rawValue = rawValue;
        }

        public int rawValue() {
            return rawValue;
        }
    }

    /**
     * Primary key: UserHelper.cache looks a user up by it before creating one, so each userID has
     * a single stored row.
     */
    @PrimaryKey
    public String userID;
    public String username;
    public String nickname;
    public String avatarURLString;
    public int gender;
    public long birthday;
    public String introduction;
    public String badge;
    public int vipLevel;

    public long createdUnixTime;
    public long lastSignInUnixTime;

    /**
     * Each list holds UserTag objects of this user alone; UserHelper.tags deletes the old objects
     * whenever a list is replaced.
     */
    public RealmList<UserTag> personalityTags;
    public RealmList<UserTag> lifeTags;
    public RealmList<UserTag> foodTags;
    public RealmList<UserTag> sportTags;
    public RealmList<UserTag> artTags;

    public String ethnic;
    public String country;
    public String province;
    public String city;
    public int relationship;
    public int orientation;
    public String industry;
    public String occupation;
    public int height;
    public int weight;
    public int attractiveness;

    public boolean liked;
    public double distance;

    // A UserFriendState raw value; a new user is a Stranger.
    int friendState;
    boolean blocked;
    boolean blockedMe;
    boolean isBestfriend;

    /**
     * The conversation with this user, or null.
     */
    public Conversation conversation(Realm realm) {
        // Filters only on the linked user's userID, so a conversation of any type with this user
        // can be returned, the first one found.
        return realm.where(Conversation.class).equalTo("withFriend.userID", userID).findFirst();
    }

    /**
     * True only when friendState holds Me's raw value 2; a new user, at 0, is not me.
     */
    public boolean isMe() {
        return friendState == UserFriendState.Me.rawValue();
    }

    /**
     * "nickname@username", or the nickname alone when there is no username.
     */
    public String chatCellCompositedName() {
        // Example: nickname "Kim" and username "kim1" give "Kim@kim1"; a null or empty username
        // gives just "Kim". With a username but a null nickname the text starts with "null".
        return !TextUtils.isEmpty(username) ? nickname + "@" + username : nickname;
    }

    /**
     * Only usable on an unmanaged User; Realm does not allow changing the primary key of a stored
     * object.
     */
    public void realmSet$userID(String userID) {
        this.userID = userID;
    }

    public String realmGet$username() {
        return username;
    }

    public String realmGet$nickname() {
        return nickname;
    }

    public String realmGet$avatarURLString() {
        return avatarURLString;
    }

    public int realmGet$gender() {
        return gender;
    }

    public long realmGet$birthday() {
        return birthday;
    }

    public String realmGet$introduction() {
        return introduction;
    }

    public String realmGet$industry() {
        return industry;
    }

    public String realmGet$occupation() {
        return occupation;
    }

    public int realmGet$attractiveness() {
        return attractiveness;
    }

    /**
     * Accessors for the package-private local state; a write on a managed User needs an open
     * transaction.
     */
    public int realmGet$friendState() {
        return friendState;
    }

    public void realmSet$friendState(int friendState) {
        this.friendState = friendState;
    }

    public boolean realmGet$blocked() {
        return blocked;
    }

    public void realmSet$blocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void realmSet$blockedMe(boolean blockedMe) {
        this.blockedMe = blockedMe;
    }

    public void realmSet$isBestfriend(boolean isBestfriend) {
        this.isBestfriend = isBestfriend;
    }
}
