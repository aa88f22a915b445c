/*
 * Requests the visitors list, paged by offset, and the novip variant, which takes no parameters;
 * both pass the raw JSON response straight to the caller's callback.
 */
package com.lorrato.mgbottle.helpers.serviceapis;

import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestParams;

public class VisitorsAPI {

    public static void visitors(String offset, ApiRequest.RequestCallback callback) {
        RequestParams params = new RequestParams();
        params.put("offset", offset);
        ApiRequest.request(ApiRequest.Method.GET, "/v1/visitors", params, callback);
    }

    public static void visitorsNoVip(ApiRequest.RequestCallback callback) {
        ApiRequest.request(ApiRequest.Method.GET, "/v1/visitors/novip", null, callback);
    }
}
