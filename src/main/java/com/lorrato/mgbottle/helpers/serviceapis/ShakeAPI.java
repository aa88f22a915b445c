/*
 * Asks the server for a shake of a given kind and turns its JSON reply into a ShakeResult. shake
 * sends the kind's raw value and the current count as GET parameters, then hands the response to
 * ShakeResult.parse. That method maps the "type" string through Type.parse and, for a user, parses
 * the "data" object as a DiscoveredUser. A reply that cannot be parsed still reaches onCompletion,
 * but with a null result rather than through onFailure.
 */
package com.lorrato.mgbottle.helpers.serviceapis;

import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.core.network.RequestParams;
import com.lorrato.mgbottle.models.DiscoveredUser;

import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess"})
public class ShakeAPI {

    public static class ShakeResult {

        public Type type;

        public DiscoveredUser user;

        /**
         * Returns null for an unknown type string (a missing "type" reads as "" and so is unknown)
         * and for a user reply whose data does not parse. An ad result carries a null user.
         */
        public static ShakeResult parse(JSONObject data) {
            String typeString = data.optString("type");
            JSONObject info = data.optJSONObject("data");

            Type type = Type.parse(typeString);
            if (type == null) {
                return null;
            }

            ShakeResult result = new ShakeResult();
            result.type = type;

            switch (type) {
                case User:
                    DiscoveredUser user = DiscoveredUser.parse(info);
                    if (user != null) {
                        result.user = user;
                        return result;
                    }
                    break;

                case Ad:
                    return result;

            }

            return null;
        }

    }

    public static void shake(Type type, int currTimes, final ResultCallback<ShakeResult> callback) {
        RequestParams params = new RequestParams();
        params.put("type", type.rawValue());
        params.put("curr_times", currTimes);

        ApiRequest.request(ApiRequest.Method.GET, "/v1/shakes", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                ShakeResult result = ShakeResult.parse(response);
                if (callback != null) {
                    callback.onCompletion(result);
                }
            }
        });
    }

    public enum Type {
        User("user"),
        Ad("ad");

        private String value;

        Type(String value) {
            this.value = value;
        }

        public String rawValue() {
            return value;
        }

        /**
         * Matches exactly the raw values "user" and "ad"; anything else yields null.
         */
        public static Type parse(String type) {
            switch (type) {
                case "user":
                    return User;

                case "ad":
                    return Ad;

            }

            return null;
        }

    }

}
