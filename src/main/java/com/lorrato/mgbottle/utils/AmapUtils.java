/*
 * Turns a location from the map library into the JSON the server reads, or into one log line, with
 * null texts written as "".
 */
package com.lorrato.mgbottle.utils;

import com.amap.api.location.AMapLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class AmapUtils {

    /**
     * The location as the server and models/DiscoveredLocation read it; null for a null location
     * (or coordinates that are not numbers). Missing texts become "".
     */
    public static JSONObject getLocationJSON(AMapLocation location) {
        if (location == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            // JSONObject.put rejects NaN and infinite doubles, which is what the JSONException
            // catch handles.
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("country", textOf(location.getCountry()));
            json.put("province", textOf(location.getProvince()));
            json.put("city", textOf(location.getCity()));
            json.put("district", textOf(location.getDistrict()));
            json.put("address", textOf(location.getAddress()));
            json.put("poi_name", textOf(location.getPoiName()));
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * One line for the log: the error code and info, then coordinates and address.
     */
    public static String getLocationStr(AMapLocation location) {
        if (location == null) {
            return "location is null";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("errorCode: ").append(location.getErrorCode());
        sb.append(", errorInfo: ").append(location.getErrorInfo());
        // Extra detail only for a failed fix.
        if (location.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
            sb.append(", detail: ").append(location.getLocationDetail());
        }
        sb.append(", latitude: ").append(location.getLatitude());
        sb.append(", longitude: ").append(location.getLongitude());
        sb.append(", address: ").append(textOf(location.getAddress()));
        return sb.toString();
    }

    /**
     * Keeps the text keys present in the JSON, and keeps "null" out of the log's address.
     */
    private static String textOf(String value) {
        return value == null ? "" : value;
    }
}
