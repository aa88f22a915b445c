/*
 * Wraps the like endpoints: like adds or removes a like on one user, and three paged lists (liked
 * users, likers, matches) share one shape. Each list sends the caller's offset, parses "results"
 * into DiscoveredUser objects and returns the server's next offset alongside them. The two "novip"
 * calls pass the raw reply straight through.
 */
package com.lorrato.mgbottle.helpers.serviceapis;

import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.core.network.RequestParams;
import com.lorrato.mgbottle.models.DiscoveredUser;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserLikesAPI {

    /**
     * The same per-user path takes PUT when isLike is true and DELETE when it is false, so false
     * removes a like rather than sending a dislike.
     */
    public static void like(String userId, boolean isLike,
                            final ApiRequest.RequestCallback callback) {
        String URL = "/v1/user/likes/" + userId;
        if (isLike) {
            ApiRequest.request(ApiRequest.Method.PUT, URL, null, callback);
        } else {
            ApiRequest.request(ApiRequest.Method.DELETE, URL, null, callback);
        }
    }

    /**
     * The offset is a cursor: pass the newOffset received in onCompletion to fetch the next page.
     * A missing "offset" in the reply reads as "", per optString. The callback may be null.
     */
    public static void likedUsers(String offset,
                                  final ResultsOffsetCallback<DiscoveredUser> callback) {
        RequestParams params = new RequestParams();
        params.put("offset", offset);

        ApiRequest.request(ApiRequest.Method.GET, "/v1/user/likes", params,
                new ApiRequest.RequestCallback() {
                    @Override
                    public void onFailure(RequestError error) {
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONArray array = response.optJSONArray("results");
                        String newOffset = response.optString("offset");

                        if (callback != null) {
                            callback.onCompletion(DiscoveredUser.parse(array), newOffset);
                        }
                    }
                });
    }

    /**
     * Same flow as likedUsers, against the likers endpoint.
     */
    public static void likedMeUsers(String offset,
                                    final ResultsOffsetCallback<DiscoveredUser> callback) {
        RequestParams params = new RequestParams();
        params.put("offset", offset);

        ApiRequest.request(ApiRequest.Method.GET, "/v1/user/likers", params,
                new ApiRequest.RequestCallback() {
                    @Override
                    public void onFailure(RequestError error) {
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONArray array = response.optJSONArray("results");
                        String newOffset = response.optString("offset");

                        if (callback != null) {
                            callback.onCompletion(DiscoveredUser.parse(array), newOffset);
                        }
                    }
                });
    }

    /**
     * Same cursor flow for matches; the parsed users and the next offset come back together in one
     * onCompletion call.
     */
    public static void matches(String offset,
                               final ResultsOffsetCallback<DiscoveredUser> callback) {
        RequestParams params = new RequestParams();
        params.put("offset", offset);

        ApiRequest.request(ApiRequest.Method.GET, "/v1/user/matches", params,
                new ApiRequest.RequestCallback() {
                    @Override
                    public void onFailure(RequestError error) {
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONArray array = response.optJSONArray("results");
                        String newOffset = response.optString("offset");

                        if (callback != null) {
                            callback.onCompletion(DiscoveredUser.parse(array), newOffset);
                        }
                    }
                });
    }

    /**
     * The reply goes unparsed to the callback, unlike matches, and no offset is sent.
     */
    public static void matchesNoVip(final ApiRequest.RequestCallback callback) {
        ApiRequest.request(ApiRequest.Method.GET, "/v1/user/matches/novip", null, callback);
    }

    /**
     * Like matchesNoVip, for the likers endpoint.
     */
    public static void likersNoVip(final ApiRequest.RequestCallback callback) {
        ApiRequest.request(ApiRequest.Method.GET, "/v1/user/likers/novip", null, callback);
    }
}
