package com.lorrato.mgbottle.ui.sea.models;

import android.text.TextUtils;

import com.lorrato.mgbottle.models.DiscoveredAudio;
import com.lorrato.mgbottle.models.DiscoveredLocation;
import com.lorrato.mgbottle.models.DiscoveredUser;
import com.lorrato.mgbottle.models.DiscoveredVideo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveredBottle {
    public enum Kind {
        Text("text"), Card("card"), Audio("audio"), Video("video"), Adcp("adcp");
        private String value;
        Kind(String value) {
            this.value = value;
        }

        public String rawValue() {
            return value;
        }

        /**
         * Null for an unknown or null value.
         */
        static public Kind parse(String value) {
            for (Kind kind : values()) {
                if (kind.value.equals(value)) {
                    return kind;
                }
            }
            return null;
        }
    }

    public String ID = "";
    /**
     * The raw kind string, never null; it may be one Kind.parse does not know.
     */
    public String kind = Kind.Text.rawValue();
    /**
     * Null when the bottle has no user (an ad bottle) or the user has no user_id.
     */
    public DiscoveredUser user;
    /**
     * Picture key or URL, "" when there is none.
     */
    public String picture = "";
    public String textContent = "";
    public DiscoveredAudio audio;
    public DiscoveredVideo video;
    public DiscoveredLocation location;
    /**
     * Seconds; 0 when unknown.
     */
    public long createdUnixTime;

    public DiscoveredBottle() {}

    /**
     * Returns null for a missing id. Audio and video come from the "attachment" object of bottles
     * of those kinds.
     */
    public static DiscoveredBottle parse(JSONObject json) {
        if (json == null) return null;

        DiscoveredBottle tmp = new DiscoveredBottle();
        tmp.ID = json.optString("id");
        if (TextUtils.isEmpty(tmp.ID)) return null;

        tmp.kind = json.optString("kind", Kind.Text.rawValue());
        tmp.user = DiscoveredUser.parse(json.optJSONObject("user"));
        tmp.textContent = json.optString("body", "");
        tmp.picture = json.optString("picture_url", "");
        tmp.location = DiscoveredLocation.parse(json.optJSONObject("location"));
        tmp.createdUnixTime = json.optLong("created_at");

        Kind kind = Kind.parse(tmp.kind);
        if (kind == Kind.Audio) {
            // The bottle ID becomes the audio's owner.
            tmp.audio = DiscoveredAudio.parse(json.optJSONObject("attachment"), tmp.ID);
        } else if (kind == Kind.Video) {
            tmp.video = DiscoveredVideo.parse(json.optJSONObject("attachment"), tmp.ID);
        }
        return tmp;
    }

    /**
     * Skips elements that fail to parse; the result is never null.
     */
    public static List<DiscoveredBottle> parse(JSONArray bottles) {
        List<DiscoveredBottle> result = new ArrayList<>();
        if (bottles != null) {
            for (int i = 0; i < bottles.length(); i++) {
                DiscoveredBottle bottle = DiscoveredBottle.parse(bottles.optJSONObject(i));
                if (bottle != null) {
                    result.add(bottle);
                }
            }
        }
        return result;
    }
}
