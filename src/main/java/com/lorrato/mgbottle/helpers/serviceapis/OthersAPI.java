/*
 * Gathers unrelated server calls: auth-code requests, reports with a fixed set of reasons,
 * feedback, taboo-list sync, and forwarding the text of a fetched URL. Most build RequestParams
 * and pass them to ApiRequest.request. getURLContent instead downloads through ApiRequest.get with
 * an OkHttp callback and then feeds the body to urlContent. The methods share no state.
 */
package com.lorrato.mgbottle.helpers.serviceapis;

import android.text.TextUtils;

import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.core.network.RequestParams;
import com.lorrato.mgbottle.helpers.Taboos;
import com.lorrato.mgbottle.utils.CommonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class OthersAPI {


    public static void sendAuthCode(String email, String mobile, final String act, ApiRequest.RequestCallback callback) {
        // A non-empty mobile takes precedence over email for the token, though both are sent as
        // parameters when present.
        String account = !CommonUtil.isEmpty(mobile) ? mobile : email;
        // Integer division drops the milliseconds, so 12,345 ms gives 12.
        long timeStamp = System.currentTimeMillis() / 1000;
        String token = CommonUtil.MD5(act + ":" + account);
        // The second hash covers the first hash with three characters cut from each end, followed
        // by the timestamp. Then _t and the timestamp are appended, so with timestamp 12 the token
        // ends in _t12.
        token = CommonUtil.MD5(token.substring(3, token.length() - 3) + timeStamp) + "_t" + timeStamp;
        String urlPath = "/v1/auth_codes";
        RequestParams params = new RequestParams();
        params.put("act", act);
        if (!CommonUtil.isEmpty(email))
            params.put("email", email);
        if (!CommonUtil.isEmpty(mobile))
            params.put("mobile", mobile);
        params.put("token", token);
        ApiRequest.request(ApiRequest.Method.POST, urlPath, params, callback);

    }

    /**
     * Each reason carries a numeric code, sent as reason_type by report, and a display label.
     */
    public enum ReportReason {
        Porno(0), Advertising(1), Scams(2), Other(3);

        /**
         * Returns 0 to 3 in declaration order, matching the constructor values.
         */
        public int type() {
            switch (this) {
                case Porno:
                    return 0;
                case Advertising:
                    return 1;
                case Scams:
                    return 2;
                case Other:
                    return 3;
                default:
                    return 0;
            }
        }

        /**
         * Other and any unmatched case share the last label.
         */
        public String description() {
            switch (this) {
                case Porno:
                    return "色情";
                case Advertising:
                    return "广告";
                case Scams:
                    return "诈骗";
                default:
                    return "其他";
            }

        }

        private int value;

        ReportReason(int val) {
            value = val;
        }
    }

    public static void report(String type, String targetID, ReportReason reason, ApiRequest.RequestCallback callback) {
        String urlPath = "/v1/reports";
        RequestParams params = new RequestParams();
        // The code is sent as a string, so Scams becomes "2".
        params.put("reason_type", reason.type() + "");
        params.put("type", type);
        params.put("target_id", targetID);
        ApiRequest.request(ApiRequest.Method.POST, urlPath, params, callback);
    }

    /**
     * Each map entry becomes a request parameter; a null map sends the POST with no parameters.
     */
    public static void feedback(HashMap<String, String> params, ApiRequest.RequestCallback callback) {
        String urlPath = "/v1/feedbacks";
        RequestParams reqParams = new RequestParams();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                reqParams.put(entry.getKey(), entry.getValue());
            }
        }

        ApiRequest.request(ApiRequest.Method.POST, urlPath, reqParams, callback);
    }

    public static void syncTaboos() {
        // Sends the version reported by Taboos. On success the whole reply goes to updateData, and
        // failures are ignored.
        int v = new Taboos().version();
        String urlPath = "/v1/taboos";
        RequestParams params = new RequestParams();
        params.put("v", v);
        ApiRequest.request(ApiRequest.Method.GET, urlPath, params, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                Taboos taboos = new Taboos();
                taboos.updateData(json);
            }

            @Override
            public void onFailure(RequestError err) {
            }
        });
    }

    public static void getURLContent(String url, final String bizKey, final JSONObject moreData) {
        ApiRequest.get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {


            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read into memory. With an empty bizKey it is read but not
                // posted, and network failures are ignored.
                if (response.body() == null) {
                    return;
                }
                String content = response.body().string();
                if (!TextUtils.isEmpty(bizKey)) {
                    urlContent(content, bizKey, moreData);
                }
            }
        });
    }

    public static void urlContent(String content, String bizKey, JSONObject moreData) {
        String urlPath = "/v1/url_contents";
        RequestParams params = new RequestParams();
        params.put("content", content);
        params.put("biz_key", bizKey);
        if (moreData != null) {
            // moreData is sent as its JSON string, and the POST has no callback.
            params.put("more_data", moreData.toString());
        }
        ApiRequest.request(ApiRequest.Method.POST, urlPath, params, null);
    }

}
