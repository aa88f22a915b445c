/*
 * Requests ads from a fixed external ad endpoint and downloads an ad's file to local storage.
 * bannerAD and diyAD share the URL and parameters but differ in placement_type and in what reaches
 * the caller: banner yields only the first parsed Xad, or a failure when none came back, while diy
 * yields the whole list and clamps its count. Xad maps each JSON object to public fields and an
 * Action. download runs an AsyncTask that reports start, percent-step progress and the saved path,
 * and it carries failure from the worker thread in an error-message field.
 */
package com.lorrato.mgbottle.helpers.serviceapis;

import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.core.network.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class XadAPI {

    /**
     * Absolute URL used by both ad requests, where the other API classes pass relative paths.
     */
    private static String API = "http://xad.example/AI/Xad/ads";

    public static void bannerAD(
            String mediumID,
            String placementID,
            @Nullable String ext,
            final ResultCallback<Xad> callback
    ) {
        String url = API;
        RequestParams params = new RequestParams();
        params.put("medium_id", mediumID);
        params.put("placement_id", placementID);
        params.put("placement_type", "banner");
        // ext is optional; null or empty leaves it out of the query.
        if (!TextUtils.isEmpty(ext))
            params.put("ext", ext);
        ApiRequest.request(ApiRequest.Method.GET, url, params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError err) {
                if (callback != null)
                    callback.onFailure(err);
            }

            @Override
            public void onSuccess(JSONObject resp) {
                // Array parsing never yields null, so a missing results key becomes an empty list
                // here.
                ArrayList<Xad> array = Xad.parse(resp.optJSONArray("results"));
                if (callback == null) {
                    return;
                }
                // An empty ad list is reported as a failure with a locally built RequestError, so
                // callers only handle either one ad or an error.
                if (array.isEmpty()) {
                    callback.onFailure(new RequestError(0, "", ""));
                } else {
                    callback.onCompletion(array.get(0));
                }
            }
        });
    }

    public static void diyAD(
            String mediumID,
            String placementID,
            @Nullable String ext,
            int count,
            final ResultsCallback<Xad> callback
    ) {
        String url = API;
        // Count is clamped to 1..20, e.g. 0 becomes 1 and 35 becomes 20.
        if (count < 1)
            count = 1;
        if (count > 20)
            count = 20;

        RequestParams params = new RequestParams();
        params.put("medium_id", mediumID);
        params.put("placement_id", placementID);
        params.put("placement_type", "diy");
        params.put("count", count);
        if (!TextUtils.isEmpty(ext))
            params.put("ext", ext);
        ApiRequest.request(ApiRequest.Method.GET, url, params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError err) {
                if (callback != null)
                    callback.onFailure(err);
            }

            @Override
            public void onSuccess(JSONObject resp) {
                ArrayList<Xad> array = Xad.parse(resp.optJSONArray("results"));
                // An empty list is delivered as a normal completion, unlike in bannerAD.
                if (callback != null)
                    callback.onCompletion(array);
            }
        });
    }

    public static void download(
            final String saveName,
            final String adURL,
            final OnDownloadXadListener listener
    ) {
        // AsyncTask runs doInBackground on a worker thread and the other overrides on the main
        // thread, so every listener method is called on the main thread.
        new AsyncTask<Object, Object, Object>() {
            // Empty means success; the worker sets it from a caught exception, and onPostExecute
            // reads it after the background work ends.
            String mErrMsg = "";

            @Override
            protected void onPreExecute() {
                if (listener != null)
                    listener.onPreExecute();
            }

            @Override
            protected Object doInBackground(Object... params) {

                HttpURLConnection conn = null;
                FileOutputStream fileOutput = null;
                try {
                    conn = (HttpURLConnection) new URL(adURL).openConnection();
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(20 * 1000);
                    conn.setInstanceFollowRedirects(true);

                    // getContentLength is -1 when the server sends no length; the loop below still
                    // copies, but the percent difference is then never at least 1, so no progress
                    // is published.
                    int fileSize = conn.getContentLength();

                    InputStream inputStream = conn.getInputStream();
                    File file = new File(saveName);
                    // The output file is opened before the length check, so a reported length of 0
                    // leaves an empty file and skips the copy loop.
                    fileOutput = new FileOutputStream(file);
                    int downLoadFileSize = 0;
                    byte[] buffer = new byte[8 * 1024];
                    int numRead;
                    int lastProgress = 0;
                    if (fileSize != 0) {
                        while ((numRead = inputStream.read(buffer)) > 0) {
                            fileOutput.write(buffer, 0, numRead);
                            downLoadFileSize += numRead;

                            // Report progress once at least one more percent has been downloaded
                            long progress = downLoadFileSize * 100L / fileSize - (lastProgress * 100L / fileSize);
                            // E.g. fileSize 1,000,000 with full 8192-byte reads: after the first
                            // read 819200/1000000 = 0, so there is no report; after the second
                            // 1638400/1000000 = 1, so progress is published and lastProgress
                            // becomes 16384.
                            if (progress >= 1) {
                                lastProgress = downLoadFileSize;
                                publishProgress(downLoadFileSize, fileSize);
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Recording the exception text is what sends onPostExecute down the failure
                    // branch.
                    mErrMsg = String.valueOf(e);
                } finally {
                    // Closing runs whether or not the copy failed; an error while closing is only
                    // printed and does not mark the download as failed.
                    try {
                        if (conn != null) {
                            conn.disconnect();
                        }
                        if (fileOutput != null) {
                            fileOutput.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                // publishProgress was given boxed ints, so each value is unboxed to int and
                // widened to the long parameters.
                if (listener != null)
                    listener.onProgress((int) values[0], (int) values[1]);
            }

            @Override
            protected void onPostExecute(Object o) {
                if (TextUtils.isEmpty(mErrMsg)) {
                    if (listener != null) {
                        // The listener gets back the same saveName it passed in, as the downloaded
                        // path.
                        listener.onCompletion(saveName);
                    }
                } else if (listener != null) {
                    listener.onFailure();
                }
            }


        }.execute();

    }

    /**
     * Receives the download's lifecycle in order: onPreExecute, zero or more onProgress calls with
     * bytes so far and the total, then exactly one of onCompletion or onFailure.
     */
    public interface OnDownloadXadListener {
        void onPreExecute();

        void onProgress(long down, long total);

        void onCompletion(String downloadedPath);

        void onFailure();
    }

    public static class Xad {

        public enum Action {
            Install,
            Webview
        }

        public String name;
        public String intro;
        public String logo;
        public String image;
        public String packageName;
        public String targetUrl;
        public String ID;
        public String type;
        public Action action;

        /**
         * Missing keys become empty strings through optString, and any action other than install,
         * including a missing one, maps to Webview.
         */
        public static Xad parse(JSONObject object) {
            Xad xad = new Xad();
            xad.ID = object.optString("id");
            xad.name = object.optString("name");
            xad.intro = object.optString("intro");
            xad.logo = object.optString("logo");
            xad.image = object.optString("image");
            xad.packageName = object.optString("package_name");
            xad.targetUrl = object.optString("target_url");
            xad.type = object.optString("type");

            String action = object.optString("action");
            switch (action) {
                case "install":
                    xad.action = Action.Install;
                    break;
                case "webview":
                    xad.action = Action.Webview;
                    break;
                default:
                    xad.action = Action.Webview;
                    break;
            }

            return xad;
        }

        /**
         * Returns an empty list, never null, for a null or empty array.
         */
        public static ArrayList<Xad> parse(JSONArray array) {
            ArrayList<Xad> data = new ArrayList<>();
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    Xad xad = Xad.parse(array.optJSONObject(i));
                    if (xad != null)
                        data.add(xad);
                }
            }
            return data;
        }
    }
}
