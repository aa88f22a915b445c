/*
 * Supplies temporary OSS credentials to the SDK and caches the STS server's JSON reply in private
 * SharedPreferences. getFederationToken first parses the cached reply and reuses it while more
 * than 30 seconds remain before expiry. Otherwise it fetches a new reply with a blocking OkHttp
 * call, stores it and parses it. It returns null when the fetch or the parsing fails.
 */
package com.lorrato.mgbottle.helpers.aliyunoss;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.lorrato.mgbottle.core.CoreConfig;
import com.lorrato.mgbottle.core.LogUtil;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class STSGetter extends OSSFederationCredentialProvider {
    private final static String TAG = "STSGetter";
    private String stsServer = "";
    private Context context;
    /**
     * SharedPreferences file and key that hold the raw JSON reply.
     */
    String fileName = "StsInfoKeeper";
    String keySts = "sts";

    public  STSGetter(String stsServer, Context context) {

        this.stsServer = stsServer;
        this.context = context;
    }

    @Override
    public OSSFederationToken getFederationToken() {
        // An empty cache fails to parse and falls through to a fresh fetch, as does a cached reply
        // missing any of the four fields.
        String cacheSTS = getCache();
        try {
            JSONObject jobj = new JSONObject(cacheSTS);
            String ak = jobj.getString("access_key_id");
            String sk = jobj.getString("access_key_secret");
            String token = jobj.getString("security_token");
            String expiration = jobj.getString("expiration");
            OSSFederationToken res = new OSSFederationToken(ak, sk, token, expiration);
            LogUtil.d(TAG, "getExpiration: " + res.getExpiration());
            // Compared in seconds with a 30 s margin; e.g. at 1000 s an expiry of 1031 reuses the
            // cache, while 1030 fetches anew.
            if (System.currentTimeMillis() / 1000 + 30 < res.getExpiration()) {
                return res;
            }
            LogUtil.d(TAG, "缓存数据过期");
        } catch (JSONException e) {
            LogUtil.d(TAG, "无法解析缓存数据");
        }


        LogUtil.d(TAG, "getFederationToken: " + stsServer);
        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder();



        // The app's access token, when set, is sent in the Authorization header with a "Token "
        // prefix.
        String accessToken = CoreConfig.getInstance().accessToken();
        if (!TextUtils.isEmpty(accessToken)) {
            builder.addHeader("Authorization", "Token " + accessToken);
        }

        builder.url(stsServer);

        Request request = builder.build();
        String res = "";
        try {
            // The call runs synchronously on the caller's thread; a non-2xx reply is closed and
            // turned into an IOException, so both failure paths return null.
            Response response = client.newCall(request).execute();
            if (response.isSuccessful())
            {
                res = response.body().string();
            }
            else
            {
                response.close();
                throw new IOException("Unexpected code " + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "GetSTSTokenFail: " + e.toString());
            return null;
        }

        // The raw body is stored before parsing, so a reply that fails to parse is still cached,
        // and the next call, failing to parse it, fetches again.
        saveCache(res);

        try {
            JSONObject jobj = new JSONObject(res);
            String ak = jobj.getString("access_key_id");
            String sk = jobj.getString("access_key_secret");
            String token = jobj.getString("security_token");
            String expiration = jobj.getString("expiration");
            LogUtil.d(TAG, "expiration: " + expiration);
            return new OSSFederationToken(ak, sk, token, expiration);
        } catch (JSONException e) {
            LogUtil.e(TAG, "GetSTSTokenFail: " + e.toString());
            e.printStackTrace();
        }
        return null;
    }

    private void saveCache(String val) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(keySts, val);
        // commit writes synchronously, so the reply is stored before this call returns.
        editor.commit();
    }

    private String getCache() {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // Returns an empty string when nothing has been cached.
        return sp.getString(keySts, "");
    }
}
