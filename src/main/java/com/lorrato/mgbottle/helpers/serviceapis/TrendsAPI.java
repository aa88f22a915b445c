/*
 * Fetches the counts of new likers, matches, visitors and gifts, stores each in user preferences
 * under the same key as its JSON field, then runs an optional follow-up action.
 */
package com.lorrato.mgbottle.helpers.serviceapis;

import com.lorrato.mgbottle.core.FurtherAction;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;

import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess"})
public class TrendsAPI {

    // The follow-up runs after success and after failure alike, so callers proceed either way. On
    // failure the stored counts keep their earlier values.
    public static void syncTrendsAndDoFurtherAction(final FurtherAction furtherAction) {
        TrendsAPI.trends(new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (furtherAction != null) {
                    furtherAction.execute();
                }
            }

            @Override
            public void onSuccess(JSONObject data) {
                // optInt yields 0 for a missing field, so an absent count overwrites the stored
                // one with 0.
                int likersCount = data.optInt("new_likers");
                int matchesCount = data.optInt("new_matches");
                int visitorsCount = data.optInt("new_visitors");
                int giftsCount = data.optInt("new_gifts");

                UserSharedPreferencesUtil userSharedPreferencesUtil = UserSharedPreferencesUtil.getInstance();
                userSharedPreferencesUtil.setInt("new_likers", likersCount);
                userSharedPreferencesUtil.setInt("new_matches", matchesCount);
                userSharedPreferencesUtil.setInt("new_visitors", visitorsCount);
                userSharedPreferencesUtil.setInt("new_gifts", giftsCount);

                if (furtherAction != null) {
                    furtherAction.execute();
                }
            }
        });
    }

    // Plain GET with no parameters; the caller's callback gets the raw reply.
    public static void trends(ApiRequest.RequestCallback callback) {
        ApiRequest.request(ApiRequest.Method.GET, "/v1/trends", null, callback);
    }

}
