/*
 * Sends a GET for the URL on a shared OkHttpClient and streams a successful body into savePath in
 * 8 KB chunks. Bad URLs, network failures, non-2xx answers and write errors all end in onFailure;
 * the bad-URL case fails on the calling thread. Only a complete write reaches onCompletion, with
 * the same path.
 */
package com.lorrato.mgbottle.core.network;

import com.lorrato.mgbottle.core.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a file to a local path. Callbacks arrive on OkHttp's threads, not the main thread.
 */
public class Downloader {
    private static final String TAG = "Downloader";
    private static final OkHttpClient client = new OkHttpClient();

    public interface Callback {
        /**
         * statusCode is the HTTP status, or 0 when no answer came; errorMessage says what went
         * wrong; rawResponse is the answer's body, "" when there was none.
         */
        void onFailure(int statusCode, String errorMessage, String rawResponse);

        void onCompletion(String filePath);
    }

    /**
     * A failed download leaves no file at savePath.
     */
    public static void downloadFile(String url, final String savePath, final Callback callback) {
        // A null or unparsable url fails at once on the caller's thread, before any request is
        // made.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            callback.onFailure(0, "Bad URL: " + url, "");
            return;
        }
        client.newCall(new Request.Builder().url(httpUrl).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e(TAG, "GET " + call.request().url() + " failed: " + e);
                callback.onFailure(0, e.getMessage(), "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful() || response.body() == null) {
                    // The error body is passed on as rawResponse; close then releases the response
                    // on this path too.
                    String body = response.body() != null ? response.body().string() : "";
                    callback.onFailure(response.code(), response.message(), body);
                    response.close();
                    return;
                }
                File file = new File(savePath);
                try {
                    InputStream in = response.body().byteStream();
                    // FileOutputStream truncates any existing file at savePath before writing.
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        // Both the file and the response are closed whether the copy finished or
                        // threw, before anything is reported.
                        out.close();
                        response.close();
                    }
                } catch (IOException e) {
                    // Removes the partly written file, so a failed save leaves nothing at
                    // savePath.
                    file.delete();
                    LogUtil.e(TAG, "saving " + savePath + " failed: " + e);
                    callback.onFailure(0, e.getMessage(), "");
                    return;
                }
                // Reached only after the whole body was written and both streams were closed.
                callback.onCompletion(savePath);
            }
        });
    }
}
