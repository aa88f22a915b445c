/*
 * Fetches two paged user-discovery feeds, nearby users and users with moments, and turns each
 * response into a DiscoveredUser list plus the next-page offset. nearbyUsers first builds its
 * query from the filter, adding only values that differ from the filter's defaults, then appends
 * the device's last known coordinates. On success, both methods store the first page (requested
 * with an empty offset) in Realm as an OfflineJSON under a feed-specific name before delivering
 * results, replacing any stored object with the same primary key.
 */
package com.lorrato.mgbottle.helpers.serviceapis;

import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.core.network.RequestParams;
import com.lorrato.mgbottle.models.DiscoveredUser;
import com.lorrato.mgbottle.realms.OfflineJSON;
import com.lorrato.mgbottle.ui.sea.NearbyFilterDialog.NearbyFilter;

import io.realm.Realm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsersDiscoverAPI {

    public static void nearbyUsers(NearbyFilter filter, String offset, final ResultsOffsetCallback<DiscoveredUser> callback) {
        RequestParams params = new RequestParams();
        // An empty or null offset is left out, and that is how the first page is requested.
        if (!TextUtils.isEmpty(offset))
            params.put("offset", offset);
        if (filter != null) {
            // A gender of 0 sends no gender restriction.
            if (filter.gender != 0)
                params.put("gender", filter.gender);
            // active_at is sent only when it is nonzero and below the last entry of activeAtData;
            // a value equal to that last entry is left out, just like zero.
            if (filter.activeAt != 0 && filter.activeAt < NearbyFilter.activeAtData[NearbyFilter.activeAtData.length - 1])
                params.put("active_at", filter.activeAt);
            // The age bounds go out as a pair: if either one differs from ageMin/ageMax both are
            // sent, and only the exact default range leaves them out.
            if (filter.ageFrom != NearbyFilter.ageMin || filter.ageTo != NearbyFilter.ageMax) {
                params.put("age_from", filter.ageFrom);
                params.put("age_to", filter.ageTo);
            }
            // A distance at or above distanceMax sends no distance limit.
            if (filter.distance < NearbyFilter.distanceMax)
                params.put("distance", filter.distance);
        }
        MyApplication application = MyApplication.getApplication();
        AMapLocation location = application.locationClient.getLastKnownLocation();
        // getLastKnownLocation can return null, and the request then carries no coordinates.
        if (location != null) {
            params.put("latitude", location.getLatitude());
            params.put("longitude", location.getLongitude());
        }

        ApiRequest.request(ApiRequest.Method.GET, "/v1/discover/nearby_users", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError err) {
                if (callback != null)
                    callback.onFailure(err);
            }

            @Override
            public void onSuccess(JSONObject resp) {
                // The first page is cached for offline use
                if (TextUtils.isEmpty(offset)) {
                    OfflineJSON offlineJSON = new OfflineJSON(
                            OfflineJSON.OfflineJSONName.DiscoverUsersNearby.rawValue(),
                            resp.toString()
                    );
                    // The cache write runs in its own transaction on the default Realm, which is
                    // closed right after so the instance obtained here is not left open.
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(offlineJSON);
                    realm.commitTransaction();
                    realm.close();
                }

                JSONArray results = resp.optJSONArray("results");
                // From here offset shadows the request parameter and holds the server's cursor for
                // the next page.
                String offset = resp.optString("offset");
                if (callback != null) {
                    ArrayList<DiscoveredUser> discoveredUserList = DiscoveredUser.parse(results);
                    callback.onCompletion(discoveredUserList, offset);
                }
            }
        });
    }

    public static void discoverUsersMomentsWithOffset(String offset, final ResultsOffsetCallback<DiscoveredUser> callback) {
        RequestParams params = new RequestParams();
        // Unlike nearbyUsers, the offset is always put, even when empty.
        params.put("offset", offset);
        ApiRequest.request(ApiRequest.Method.GET, "/v1/discover/moment_users", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError err) {
                if (callback != null)
                    callback.onFailure(err);
            }

            @Override
            public void onSuccess(JSONObject resp) {
                // The first page is cached for offline use
                if (TextUtils.isEmpty(offset)) {
                    OfflineJSON offlineJSON = new OfflineJSON(
                            OfflineJSON.OfflineJSONName.DiscoverUsersMoments.rawValue(),
                            resp.toString()
                    );
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(offlineJSON);
                    realm.commitTransaction();
                    realm.close();
                }

                JSONArray results = resp.optJSONArray("results");
                String offset = resp.optString("offset");
                if (callback != null) {
                    ArrayList<DiscoveredUser> discoveredUserList = DiscoveredUser.parse(results);
                    callback.onCompletion(discoveredUserList, offset);
                }
            }
        });
    }

}
