/*
 * Holds a geographic point and its address parts as read from JSON. parse requires both coordinate
 * keys, and address parts missing from the JSON become empty strings. getLocationCityName returns
 * the most specific non-empty place name.
 */
package com.lorrato.mgbottle.models;

import android.text.TextUtils;

import org.json.JSONObject;

public class DiscoveredLocation {
    public double latitude;
    public double longitude;
    public String country;
    public String province;
    public String city;
    public String district;
    public String address;
    public String poiName;

    public DiscoveredLocation() {}

    public LocationCoordinate2D coordinate() {
        return new LocationCoordinate2D(this.latitude, this.longitude);
    }

    /**
     * Tries city, then province, then country; e.g. an empty city with province "X" gives "X", and
     * all empty gives "".
     */
    public String getLocationCityName() {
        if (!TextUtils.isEmpty(this.city)) {
            return this.city;
        }

        if (!TextUtils.isEmpty(this.province)) {
            return this.province;
        }

        if (!TextUtils.isEmpty(this.country)) {
            return this.country;
        }

        return "";
    }

    static public DiscoveredLocation parse(JSONObject json) {
        if (json == null) return null;

        // Only checks that the keys exist; a non-numeric value makes optDouble return NaN.
        if (!json.has("latitude") || !json.has("longitude")) return null;
        
        DiscoveredLocation tmp = new DiscoveredLocation();
        tmp.latitude = json.optDouble("latitude");
        tmp.longitude = json.optDouble("longitude");
        tmp.country = json.optString("country");
        tmp.province = json.optString("province");
        tmp.city = json.optString("city");
        tmp.district = json.optString("district");
        tmp.address = json.optString("address");
        tmp.poiName = json.optString("poi_name");
        return tmp;
    }
}
