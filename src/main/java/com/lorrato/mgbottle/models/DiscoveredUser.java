/*
 * Models a user profile built from server JSON or from a stored User record. Most fields are boxed
 * types, and parse sets a field only when its key is present, so null marks an absent value and is
 * distinct from zero or false. Location and tag lists are parsed by DiscoveredLocation and
 * DiscoveredTag. The array overload drops users without an ID. Display helpers join nickname,
 * username and hometown parts.
 */
package com.lorrato.mgbottle.models;

import android.text.TextUtils;

import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.realms.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveredUser {
    public String userID;
    public String username;
    public String nickname;
    public String avatarURLString;
    /**
     * Boxed numbers stay null when their key is absent; unboxing one without a check throws.
     */
    public Integer gender;
    public Long birthday;
    public String introduction;
    public String badge;
    public Integer vipLevel;

    public Long createdUnixTime;
    public Long lastSignInUnixTime;

    public DiscoveredLocation location;

    public List<DiscoveredTag> personalityTags;
    public List<DiscoveredTag> lifeTags;
    public List<DiscoveredTag> foodTags;
    public List<DiscoveredTag> sportTags;
    public List<DiscoveredTag> artTags;

    public String ethnic;
    public String country;
    public String province;
    public String city;
    public Integer relationship;
    public Integer orientation;
    public String industry;
    public String occupation;
    public Integer height;
    public Integer weight;
    public Integer attractiveness;

    public Long postCount;
    public Boolean liked;
    public Double distance;

    public DiscoveredUser() {}

    public String mentionedUsername() {
        return !TextUtils.isEmpty(this.username) ? "@" + this.username : "";
    }

    public String compositedName() {
        // With a username, string concatenation renders a null nickname as "null", e.g.
        // "null@abc".
        return !TextUtils.isEmpty(this.username) ? this.nickname + "@" + this.username : this.nickname;
    }

    /**
     * Compares with the ID stored in user preferences; userID must be non-null here or equals
     * throws.
     */
    public boolean isMe() {
        String myUserID = UserSharedPreferencesUtil.getInstance().getUserID();
        return this.userID.equals(myUserID);
    }

    public String hometown() {
        // The three parts are handed to AppUtil in the order country, province, city.
        return AppUtil.hometown(this.country, this.province, this.city);
    }

    public static DiscoveredUser parse(JSONObject json) {
        if (json == null) return null;
        
        DiscoveredUser tmp = new DiscoveredUser();
        tmp.userID = json.optString("user_id");
        // A missing or empty user_id rejects the user; every later field is optional.
        if (TextUtils.isEmpty(tmp.userID)) return null;
        if (json.has("username")) tmp.username = json.optString("username");
        if (json.has("nickname")) tmp.nickname = json.optString("nickname");
        if (json.has("avatar")) tmp.avatarURLString = json.optString("avatar");

        if (json.has("gender")) tmp.gender = json.optInt("gender");
        if (json.has("birthday")) tmp.birthday = json.optLong("birthday");
        if (json.has("intro")) tmp.introduction = json.optString("intro");
        if (json.has("badge")) tmp.badge = json.optString("badge");
        // Falls back to 0 when the value is not numeric.
        if (json.has("vip")) tmp.vipLevel = json.optInt("vip", 0);

        if (json.has("created_at")) tmp.createdUnixTime = json.optLong("created_at");
        if (json.has("active_at")) tmp.lastSignInUnixTime = json.optLong("active_at");
        // Stays null when the location object lacks either coordinate.
        if (json.has("location")) tmp.location = DiscoveredLocation.parse(json.optJSONObject("location"));
        if (json.has("ethnic")) tmp.ethnic = json.optString("ethnic");

        if (json.has("country")) tmp.country = json.optString("country");
        if (json.has("province")) tmp.province = json.optString("province");
        if (json.has("city")) tmp.city = json.optString("city");

        if (json.has("relationship")) tmp.relationship = json.optInt("relationship");
        if (json.has("orientation")) tmp.orientation = json.optInt("orientation");
        if (json.has("industry")) tmp.industry = json.optString("industry");
        if (json.has("occupation")) tmp.occupation = json.optString("occupation");
        if (json.has("height")) tmp.height = json.optInt("height");
        if (json.has("weight")) tmp.weight = json.optInt("weight");
        if (json.has("attractiveness")) tmp.attractiveness = json.optInt("attractiveness");
        
        if (json.has("post_count")) tmp.postCount = json.optLong("post_count");
        if (json.has("liked")) tmp.liked = json.optBoolean("liked");
        // Unlike the feed's distance, this stays null rather than -1 when absent.
        if (json.has("distance")) tmp.distance = json.optDouble("distance");
        
        // A present tag key gives a list, possibly empty; an absent key leaves the field null.
        if (json.has("personality_tags")) tmp.personalityTags = DiscoveredTag.parse(json.optJSONArray("personality_tags"));
        if (json.has("life_tags")) tmp.lifeTags = DiscoveredTag.parse(json.optJSONArray("life_tags"));
        if (json.has("food_tags")) tmp.foodTags = DiscoveredTag.parse(json.optJSONArray("food_tags"));
        if (json.has("sport_tags")) tmp.sportTags = DiscoveredTag.parse(json.optJSONArray("sport_tags"));
        if (json.has("art_tags")) tmp.artTags = DiscoveredTag.parse(json.optJSONArray("art_tags"));
        return tmp;
    }

    /**
     * user must be non-null. Location and post count are not copied and stay null.
     */
    public static DiscoveredUser from(User user) {
        DiscoveredUser result = new DiscoveredUser();
        result.userID = user.userID;
        result.username = user.username;
        result.nickname = user.nickname;
        result.avatarURLString = user.avatarURLString;
        result.gender = user.gender;
        result.birthday = user.birthday;
        result.introduction = user.introduction;
        result.badge = user.badge;
        result.vipLevel = user.vipLevel;
        result.createdUnixTime = user.createdUnixTime;
        result.lastSignInUnixTime = user.lastSignInUnixTime;
        result.ethnic = user.ethnic;
        result.country = user.country;
        result.province = user.province;
        result.city = user.city;
        result.relationship = user.relationship;
        result.orientation = user.orientation;
        result.industry = user.industry;
        result.occupation = user.occupation;
        result.height = user.height;
        result.weight = user.weight;
        result.attractiveness = user.attractiveness;
        result.liked = user.liked;
        result.distance = user.distance;

        // A null Realm list stays null; an empty one becomes an empty list.
        if (user.personalityTags != null) result.personalityTags = DiscoveredTag.from(user.personalityTags);
        if (user.lifeTags != null) result.lifeTags = DiscoveredTag.from(user.lifeTags);
        if (user.foodTags != null) result.foodTags = DiscoveredTag.from(user.foodTags);
        if (user.sportTags != null) result.sportTags = DiscoveredTag.from(user.sportTags);
        if (user.artTags != null) result.artTags = DiscoveredTag.from(user.artTags);
        return result;
    }

    /**
     * Never returns null; entries that fail to parse are skipped.
     */
    public static ArrayList<DiscoveredUser> parse(JSONArray users) {
        ArrayList<DiscoveredUser> result = new ArrayList<>();
        if (users == null || users.length() <= 0) return result;

        for (int i = 0; i < users.length(); i++) {
            JSONObject userJSON = users.optJSONObject(i);
            DiscoveredUser user = DiscoveredUser.parse(userJSON);
            if (user != null) result.add(user);
        }
        return result;
    }
}
