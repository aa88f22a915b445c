/*
 * Requests the configured URL through ApiRequest, parses a successful response body as JSON into
 * AppConfig, and then runs the success action. A network error, a non-2xx status or unparsable
 * JSON runs the failure action instead.
 */
package com.lorrato.mgbottle.helpers;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.configs.AppConfig;
import com.lorrato.mgbottle.core.FurtherAction;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.core.network.ApiRequest;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the online config from the address in the setting R.string.online_config_url into
 * AppConfig. Either action may be null; they run off the main thread.
 */
public class OnlineConfigUtil {
    private static final String TAG = "OnlineConfigUtil";

    public static void startGetConfigs(final FurtherAction onSuccess, final FurtherAction onFailure) {
        String url = MyApplication.getContext().getString(R.string.online_config_url);
        ApiRequest.get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e(TAG, "startGetConfigs: " + e);
                if (onFailure != null) { onFailure.execute(); }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A non-2xx status is turned into an IOException so it takes the same failure
                    // path as a network error.
                    if (!response.isSuccessful()) { throw new IOException("Unexpected code " + response); }
                    AppConfig.getInstance().update(new JSONObject(response.body().string()));
                } catch (IOException | JSONException e) {
                    // Routes status and parse errors through onFailure above, so logging and the
                    // failure action happen in one place; the return keeps onSuccess from also
                    // running.
                    onFailure(call, new IOException(e));
                    return;
                }
                if (onSuccess != null) { onSuccess.execute(); }
            }
        });
    }
}
