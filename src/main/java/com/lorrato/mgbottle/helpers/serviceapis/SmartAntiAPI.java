/*
 * Sends content to the server's anti endpoints with POST. reportText fires a report without any
 * callback. antiChat forwards a chat message, serialized from its JSON body to a string, with the
 * recipient id, and passes the reply to the caller's callback.
 */
package com.lorrato.mgbottle.helpers.serviceapis;

import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestParams;

import org.json.JSONObject;

public class SmartAntiAPI {

    public static void reportText(String text, String type, String module) {
        RequestParams params = new RequestParams();
        params.put("text", text);
        params.put("type", type);
        params.put("module", module);

        ApiRequest.request(ApiRequest.Method.POST, "/v1/anti/report", params, null);
    }

    public static void antiChat(JSONObject msgJSONBody, String recipientId, ApiRequest.RequestCallback callback) {
        RequestParams params = new RequestParams();
        params.put("message", msgJSONBody.toString());
        params.put("recipient_id", recipientId);

        ApiRequest.request(ApiRequest.Method.POST, "/v1/anti/chat", params, callback);
    }
}
