/*
 * Builds each request from a method, a path and RequestParams. send then adds the token and app
 * headers and enqueues the request on a single shared OkHttpClient. The response body is parsed as
 * JSON: a success with valid JSON goes to onSuccess, and everything else goes to onFailure as a
 * RequestError. A 401 also calls CoreConfig.needLogin, before the callback and even when there is
 * none. tryUploadFile takes the same path for multipart uploads, while get skips it and sends no
 * headers.
 */
package com.lorrato.mgbottle.core.network;

import android.text.TextUtils;

import com.lorrato.mgbottle.core.CoreConfig;
import com.lorrato.mgbottle.core.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the app's REST API. Callbacks arrive on OkHttp's threads, not the main thread.
 * GET sends its params in the query, the other methods as a form body. A path starting with
 * "http" is used as is, any other is appended to the base URL.
 */
public class ApiRequest {
    private static final String TAG = "ApiRequest";
    /**
     * A single client serves every call, so all requests share its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public enum Method { GET, POST, PUT, PATCH, DELETE }

    public interface RequestCallback {
        void onSuccess(JSONObject response);
        void onFailure(RequestError error);
    }

    public static void request(Method method, String path, RequestParams params, RequestCallback callback) {
        // An unparsable URL is reported to the callback inside url(), and nothing is sent.
        HttpUrl url = url(path, callback);
        if (url == null) { return; }
        Request.Builder builder = new Request.Builder();
        if (method == Method.GET) {
            HttpUrl.Builder urlBuilder = url.newBuilder();
            if (params != null) {
                // params.values holds only non-null strings, in insertion order.
                for (Map.Entry<String, String> entry : params.values.entrySet()) {
                    urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            builder.url(urlBuilder.build());
        } else {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.values.entrySet()) {
                    form.add(entry.getKey(), entry.getValue());
                }
            }
            // method.name() gives the HTTP verb; DELETE, PUT and PATCH also carry the form body,
            // even an empty one.
            builder.url(url).method(method.name(), form.build());
        }
        send(builder, callback);
    }

    /**
     * A multipart POST with the file in the part "file" and the params as plain parts.
     */
    public static void tryUploadFile(String filePath, String contentType, String path, RequestParams params, RequestCallback callback) {
        HttpUrl url = url(path, callback);
        if (url == null) { return; }
        File file = new File(filePath);
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(contentType), file));
        if (params != null) {
            for (Map.Entry<String, String> entry : params.values.entrySet()) {
                body.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        send(new Request.Builder().url(url).post(body.build()), callback);
    }

    /**
     * A plain GET of any absolute URL, answered through OkHttp's own callback.
     */
    public static void get(String url, Callback callback) {
        // No base URL, token or app headers are added here, and the response goes straight to the
        // given OkHttp callback.
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    private static HttpUrl url(String path, RequestCallback callback) {
        // No slash is inserted: a base ending in "/v1" with path "/users" gives ".../v1/users", so
        // relative paths must start with "/".
        String urlString = path.startsWith("http") ? path : CoreConfig.getInstance().baseURL() + path;
        HttpUrl url = HttpUrl.parse(urlString);
        if (url == null && callback != null) {
            // Code 0 marks a local error; the response text is "".
            callback.onFailure(new RequestError(0, "Bad URL: " + urlString, ""));
        }
        return url;
    }

    private static void send(Request.Builder builder, final RequestCallback callback) {
        CoreConfig config = CoreConfig.getInstance();
        String accessToken = config.accessToken();
        if (!TextUtils.isEmpty(accessToken)) {
            // Without a token the request goes out with no Authorization header.
            builder.header("Authorization", "Token " + accessToken);
        }
        builder.header("X-App", config.app()).header("X-Platform", config.platform())
                .header("X-Channel", config.channel()).header("X-Version-Code", config.versionCode());
        final Request request = builder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e(TAG, request.method() + " " + request.url() + " failed: " + e);
                if (callback != null) { callback.onFailure(new RequestError(0, e.getMessage(), "")); }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it, so the body is read exactly once
                // here.
                String body = response.body() != null ? response.body().string() : "";
                LogUtil.d(TAG, request.method() + " " + request.url() + " -> " + response.code());
                if (response.code() == 401) {
                    // Runs before the callback check, so a 401 triggers the login action even when
                    // no callback was given.
                    CoreConfig.getInstance().needLogin();
                }
                if (callback == null) { return; }
                JSONObject json = null;
                try {
                    // An empty body is treated as "{}", so a successful answer with no content
                    // still reaches onSuccess with an empty object.
                    json = new JSONObject(TextUtils.isEmpty(body) ? "{}" : body);
                } catch (JSONException e) {
                    LogUtil.e(TAG, "not JSON: " + body);
                }
                if (response.isSuccessful()) {
                    if (json != null) {
                        callback.onSuccess(json);
                    } else {
                        callback.onFailure(new RequestError(0, "CouldNotParseJSON", body));
                    }
                } else if (json != null && json.has("error_code")) {
                    callback.onFailure(new RequestError(json.optInt("error_code"), json.optString("error_message"), body));
                } else {
                    callback.onFailure(new RequestError(response.code(), "", body));
                }
            }
        });
    }
}
