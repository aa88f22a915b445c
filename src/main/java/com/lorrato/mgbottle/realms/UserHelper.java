/*
 * Turns server user data into stored User rows. A JSON object is first parsed into a
 * DiscoveredUser, which is then merged into the User with the same userID, creating that user when
 * it is missing. Only fields the DiscoveredUser carries overwrite stored values, and each tag list
 * it carries is rebuilt with fresh UserTag objects after the old ones are deleted. Every write
 * runs in a transaction that cache either opens and commits itself or that the caller already
 * holds.
 */
package com.lorrato.mgbottle.realms;

import com.lorrato.mgbottle.models.DiscoveredTag;
import com.lorrato.mgbottle.models.DiscoveredUser;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.List;

import org.json.JSONObject;

public class UserHelper {

    /**
     * Primary-key lookup; null when the user is not stored yet.
     */
    public static User userWithUserID(String userID, Realm realm) {
        return realm.where(User.class).equalTo("userID", userID).findFirst();
    }

    /**
     * json is a user object (keys as in DiscoveredUser.parse). Returns null when it is null or
     * has no user_id.
     */
    public static User cache(JSONObject json, Realm realm, boolean ownTransaction) {
        // Parsing happens before any transaction, so an unusable object never opens one.
        return cache(DiscoveredUser.parse(json), realm, ownTransaction);
    }

    /**
     * Writes the user into realm and returns the managed User. An existing user is updated in
     * place with the fields that are set (non-null), so the local state (friendState, blocked...)
     * stays. With ownTransaction the write is wrapped in its own transaction; without it the
     * caller must be inside one.
     */
    public static User cache(DiscoveredUser discoveredUser, Realm realm, boolean ownTransaction) {
        // Returning before beginTransaction keeps a null input from leaving a transaction open.
        if (discoveredUser == null) return null;

        // The lookup and the create happen in one transaction, so no other write can insert the
        // same userID in between, which would make copyToRealm fail on the duplicate primary key.
        if (ownTransaction) realm.beginTransaction();
        User user = userWithUserID(discoveredUser.userID, realm);
        if (user == null) {
            // Only the key is set before copyToRealm; the other fields are then filled by the same
            // null checks as for an existing user.
            User temporaryUser = new User();
            temporaryUser.userID = discoveredUser.userID;
            user = realm.copyToRealm(temporaryUser);
        }
        // Example: a server object with only nickname "Kim" changes the nickname and keeps
        // username, city and the rest. The fields are wrapper types, so null means absent, while a
        // sent 0 or false still overwrites.
        if (discoveredUser.username != null) user.username = discoveredUser.username;
        if (discoveredUser.nickname != null) user.nickname = discoveredUser.nickname;
        if (discoveredUser.avatarURLString != null) user.avatarURLString = discoveredUser.avatarURLString;
        if (discoveredUser.gender != null) user.gender = discoveredUser.gender;
        if (discoveredUser.birthday != null) user.birthday = discoveredUser.birthday;
        if (discoveredUser.introduction != null) user.introduction = discoveredUser.introduction;
        if (discoveredUser.badge != null) user.badge = discoveredUser.badge;
        if (discoveredUser.vipLevel != null) user.vipLevel = discoveredUser.vipLevel;
        if (discoveredUser.createdUnixTime != null) user.createdUnixTime = discoveredUser.createdUnixTime;
        if (discoveredUser.lastSignInUnixTime != null) user.lastSignInUnixTime = discoveredUser.lastSignInUnixTime;
        if (discoveredUser.ethnic != null) user.ethnic = discoveredUser.ethnic;
        if (discoveredUser.country != null) user.country = discoveredUser.country;
        if (discoveredUser.province != null) user.province = discoveredUser.province;
        if (discoveredUser.city != null) user.city = discoveredUser.city;
        if (discoveredUser.relationship != null) user.relationship = discoveredUser.relationship;
        if (discoveredUser.orientation != null) user.orientation = discoveredUser.orientation;
        if (discoveredUser.industry != null) user.industry = discoveredUser.industry;
        if (discoveredUser.occupation != null) user.occupation = discoveredUser.occupation;
        if (discoveredUser.height != null) user.height = discoveredUser.height;
        if (discoveredUser.weight != null) user.weight = discoveredUser.weight;
        if (discoveredUser.attractiveness != null) user.attractiveness = discoveredUser.attractiveness;
        if (discoveredUser.liked != null) user.liked = discoveredUser.liked;
        if (discoveredUser.distance != null) user.distance = discoveredUser.distance;
        // Tag lists are replaced, not merged: an empty list from the server clears that kind of
        // tag.
        if (discoveredUser.personalityTags != null) user.personalityTags = tags(discoveredUser.personalityTags, user.personalityTags, realm);
        if (discoveredUser.lifeTags != null) user.lifeTags = tags(discoveredUser.lifeTags, user.lifeTags, realm);
        if (discoveredUser.foodTags != null) user.foodTags = tags(discoveredUser.foodTags, user.foodTags, realm);
        if (discoveredUser.sportTags != null) user.sportTags = tags(discoveredUser.sportTags, user.sportTags, realm);
        if (discoveredUser.artTags != null) user.artTags = tags(discoveredUser.artTags, user.artTags, realm);
        if (ownTransaction) realm.commitTransaction();
        return user;
    }

    /**
     * The new tag list, its tags put in realm; the tags of the list it replaces are deleted.
     */
    private static RealmList<UserTag> tags(List<DiscoveredTag> discoveredTags, RealmList<UserTag> oldTags, Realm realm) {
        // Each UserTag belongs to one user's list, so the old ones are deleted here; otherwise
        // they would stay stored with nothing referring to them.
        if (oldTags != null) {
            for (UserTag oldTag : oldTags) {
                oldTag.deleteFromRealm();
            }
        }
        // Each tag is copied into realm before it is added, so the list holds managed objects;
        // UserTag has no primary key, so equal IDs still give separate rows.
        RealmList<UserTag> result = new RealmList<>();
        for (DiscoveredTag discoveredTag : discoveredTags) {
            UserTag tag = new UserTag();
            tag.ID = discoveredTag.ID;
            tag.name = discoveredTag.name;
            result.add(realm.copyToRealm(tag));
        }
        return result;
    }
}
