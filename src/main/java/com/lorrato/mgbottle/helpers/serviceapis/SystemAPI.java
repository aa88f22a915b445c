/*
 * Sends two kinds of system traffic: a heartbeat that marks the signed-in user online, and an
 * encrypted log upload.
 */
package com.lorrato.mgbottle.helpers.serviceapis;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestParams;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.utils.CommonUtil;
import com.lorrato.mgbottle.utils.DES;

public class SystemAPI {

    /**
     * Does nothing unless preferences show a signed-in user; the request number goes out as req_no
     * and no reply is handled.
     */
    public static void heartbeat(int reqNo) {
        boolean isLogined = UserSharedPreferencesUtil.getInstance().isLogined();
        if (!isLogined) {
            return;
        }

        RequestParams params = new RequestParams();
        params.put("req_no", reqNo);

        ApiRequest.request(ApiRequest.Method.PUT, "/v1/user/online", params, null);
    }

    public enum LogType {
        Start("start"),
        Normal("normal");

        private String value;

        LogType(String value) {
            this.value = value;
        }

        public String rawValue() {
            return value;
        }

    }

    /**
     * The DES key is built from the current time in whole seconds plus a fixed suffix, and that
     * same seconds string goes out as "time"; for example 12345678 ms gives "12345". If encryption
     * throws, the log is still sent with empty data.
     */
    public static void log(LogType type, String data, ApiRequest.RequestCallback callback) {
        long time = System.currentTimeMillis() / 1000;
        String token = time + "";

        try {
            data = DES.encrypt(data, token + "*$m");
        } catch (Exception e) {
            data = "";
            e.printStackTrace();
        }

        RequestParams params = new RequestParams();
        params.put("type", type.rawValue());
        params.put("data", data);
        params.put("time", token);
        params.put("uuid", CommonUtil.getUUID(MyApplication.getContext()));

        ApiRequest.request(ApiRequest.Method.POST, "/v1/system/log", params, callback);
    }

}
