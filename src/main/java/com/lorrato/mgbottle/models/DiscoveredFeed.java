/*
 * Models one feed post and builds it from server JSON. parse requires an id, a known kind and a
 * non-empty user object, copies the scalar fields with defaults, then reads the "attachments"
 * array by kind: the first item as audio or location, or every valid item as an image. The array
 * overload parses each element and skips rejected ones. timeAndDistanceString formats the creation
 * time and distance for display.
 */
package com.lorrato.mgbottle.models;

import android.text.TextUtils;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.helpers.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveredFeed {
    /**
     * The wire strings map to these constants; a feed keeps the raw string in its kind field.
     */
    public enum FeedKind {
        Text("text"), URL("web_page"), Image("image"), Video("video"), Audio("audio"), Location("location"), Ad("ad");
        public String value;
        private FeedKind(String value) {
            this.value = value;
        }

        /**
         * An unknown string, e.g. "poll", returns null, which makes feed parsing reject the item;
         * a null argument throws, because a switch on a null String does.
         */
        static public FeedKind parse(String value) {
            FeedKind kind;
            switch (value) {
                case "text":
                    kind = Text;
                    break;
                case "web_page":
                    kind = URL;
                    break;
                case "image":
                    kind = Image;
                    break;
                case "video":
                    kind = Video;
                    break;
                case "audio":
                    kind = Audio;
                    break;
                case "location":
                    kind = Location;
                    break;
                case "ad":
                    kind = Ad;
                    break;
                default:
                    kind = null;
            }
            return kind;
        }

        /**
         * Only Image and Audio return true.
         */
        public boolean needBackgroundUpload() {
            switch (this) {
                case Image:
                case Audio:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Only Text returns true.
         */
        public boolean needParseOpenGraph() {
            switch (this) {
                case Text:
                    return true;
                default:
                    return false;
            }
        }
    }
    public String feedID = "";
    public String topicID = "0";
    /**
     * These defaults hold for feeds built directly; parse overwrites them, and a missing
     * "created_at" becomes 0.
     */
    public String kind = FeedKind.Text.value;
    public String body = "";
    public long createdUnixTime = System.currentTimeMillis() / 1000L;
    public long updatedUnixTime = System.currentTimeMillis() / 1000L;
    public boolean allowComment = true;
    public DiscoveredUser user;

    public List<DiscoveredAttachment> imageAttachments = new ArrayList<>();
    public DiscoveredAudio audio;
    public DiscoveredLocation location;
    public String uploadingErrorMessage;

    /**
     * Any value of zero or less shows no distance in timeAndDistanceString.
     */
    public double distance = -1;
    public int commentCount = 0;
    public int likeCount = 0;
    public boolean liked = false;

    public DiscoveredFeed() {}

    public String timeAndDistanceString() {
        String time = AppUtil.getChatLogTime(MyApplication.getContext(), this.createdUnixTime);
        String distance = "";
        // e.g. 0.4 gives the nearby label, 2.5 gives "2.5 km", and -1 or 0 gives the time alone.
        if (this.distance > 0) {
            if (this.distance < 1) {
                distance = "附近";
            } else {
                distance = this.distance + " km";
            }
        }
        if (!TextUtils.isEmpty(distance)) {
            return time + "  ∙  " + distance;
        } else {
            return time;
        }
    }

    public static DiscoveredFeed parse(JSONObject json) {
        if (json == null) return null;
        
        DiscoveredFeed tmp = new DiscoveredFeed();
        tmp.feedID = json.optString("id");
        // A missing or empty id rejects the whole feed.
        if (TextUtils.isEmpty(tmp.feedID)) return null;
        
        tmp.topicID = json.optString("topic_id", "0");
        // A missing kind counts as text; an unrecognized one returns null on the next lines.
        tmp.kind = json.optString("kind", "text");
        FeedKind kind = FeedKind.parse(tmp.kind);
        if  (kind == null) return null;
        tmp.body = json.optString("content", "");
        // optLong gives 0 when the key is absent; the update time then falls back to the creation
        // time.
        tmp.createdUnixTime = json.optLong("created_at");
        tmp.updatedUnixTime = json.optLong("updated_at", tmp.createdUnixTime);
        tmp.allowComment = json.optBoolean("allow_comment", true);
        JSONObject userJSON = json.optJSONObject("user");
        // The user object must exist and have at least one key.
        if (userJSON == null || userJSON.length() < 1) return null;

        // This can still be null when the user JSON lacks "user_id"; the feed is kept anyway.
        tmp.user = DiscoveredUser.parse(userJSON);

        tmp.distance = json.optDouble("distance", -1);
        tmp.commentCount = json.optInt("comment_count");
        tmp.likeCount = json.optInt("praise_count");
        tmp.liked = json.optBoolean("liked", false);

        // Text, URL, Video and Ad feeds read no attachments.
        switch (kind) {
            case Audio:
                JSONArray audios = json.optJSONArray("attachments");
                if (audios != null && audios.length() > 0) {
                    // Only the first attachment is used, with the feed ID passed as its owner.
                    tmp.audio = DiscoveredAudio.parse(audios.optJSONObject(0), tmp.feedID);
                }
                break;
            case Image:
                JSONArray attachments = json.optJSONArray("attachments");
                if (attachments != null && attachments.length() > 0) {
                    for (int i = 0; i < attachments.length(); i++) {
                        JSONObject attachmentJSON = attachments.optJSONObject(i);
                        // Items without a file path are skipped, so imageAttachments may stay
                        // empty.
                        DiscoveredAttachment attachment = DiscoveredAttachment.parse(attachmentJSON);
                        if (attachment != null) {
                            tmp.imageAttachments.add(attachment);
                        }
                    }
                }
                break;
            case Location:
                JSONArray locations = json.optJSONArray("attachments");
                if (locations != null && locations.length() > 0) {
                    tmp.location = DiscoveredLocation.parse(locations.optJSONObject(0));
                }
                break;
        }
        return tmp;
    }

    /**
     * Never returns null; null or empty input gives an empty list.
     */
    public static ArrayList<DiscoveredFeed> parse(JSONArray feeds) {
        ArrayList<DiscoveredFeed> result = new ArrayList<>();
        if (feeds != null && feeds.length() > 0) {
            for (int i = 0; i < feeds.length(); i++) {
                JSONObject feedJSON = feeds.optJSONObject(i);
                DiscoveredFeed feed = DiscoveredFeed.parse(feedJSON);
                if (feed != null) {
                    result.add(feed);
                }
            }
        }
        return result;
    }
}
