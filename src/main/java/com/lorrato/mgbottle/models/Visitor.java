package com.lorrato.mgbottle.models;

import org.json.JSONObject;

/**
 * One visit to my profile, as the server lists it: {"visitor": {user}, "visited_at": unix seconds}.
 */
public class Visitor {
    public DiscoveredUser visitor;
    public long visitedUnixTime;

    public Visitor() {}

    /**
     * Returns null when the visitor is missing or has no user_id.
     */
    public static Visitor parse(JSONObject json) {
        if (json == null) return null;

        DiscoveredUser user = DiscoveredUser.parse(json.optJSONObject("visitor"));
        if (user == null) return null;

        Visitor tmp = new Visitor();
        tmp.visitor = user;
        tmp.visitedUnixTime = json.optLong("visited_at");
        return tmp;
    }
}
