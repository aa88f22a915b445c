package com.lorrato.mgbottle.helpers;

import android.text.TextUtils;

import com.lorrato.mgbottle.core.network.Downloader;
import com.lorrato.mgbottle.realms.Message;
import com.lorrato.mgbottle.utils.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local files for the attachments of chat messages: the file the message was sent from, or a copy
 * of its attachment downloaded into the attachment caches under a name made from its URL, so each
 * attachment is downloaded once.
 */
public class MediaCacheHelper {

    public interface Callback {
        void onFailure(int statusCode, String error, String detail);

        void onCompletion(String filePath);
    }

    // The callbacks waiting for each download in progress, by URL.
    private static final Map<String, List<Callback>> downloading = new HashMap<>();

    /**
     * Answers at once when the file is here; otherwise downloads it and answers on a background
     * thread.
     */
    public static void cachedAttachmentOfMessageOrCache(Message message, final Callback callback) {
        String localAttachmentName = message.realmGet$localAttachmentName();
        if (!TextUtils.isEmpty(localAttachmentName) && new File(localAttachmentName).exists()) {
            callback.onCompletion(localAttachmentName);
            return;
        }

        final String url = URLHelper.dataURL(message.realmGet$attachmentURLString());
        if (TextUtils.isEmpty(url)) {
            callback.onFailure(0, "no attachment", "");
            return;
        }

        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        final String cachePath = FileManager.attachmentCachesPath() + CommonUtil.MD5(url) + (dot >= 0 ? name.substring(dot) : "");
        if (new File(cachePath).exists()) {
            callback.onCompletion(cachePath);
            return;
        }

        synchronized (downloading) {
            List<Callback> waiting = downloading.get(url);
            if (waiting != null) {
                waiting.add(callback);
                return;
            }
            waiting = new ArrayList<>();
            waiting.add(callback);
            downloading.put(url, waiting);
        }

        // Downloaded beside the cache file and renamed when complete, so a cache file is whole.
        final String tempPath = cachePath + ".download";
        Downloader.downloadFile(url, tempPath, new Downloader.Callback() {
            @Override
            public void onFailure(int statusCode, String errorMessage, String rawResponse) {
                for (Callback waiting : finish(url)) {
                    waiting.onFailure(statusCode, errorMessage, rawResponse);
                }
            }

            @Override
            public void onCompletion(String filePath) {
                boolean renamed = new File(filePath).renameTo(new File(cachePath));
                for (Callback waiting : finish(url)) {
                    if (renamed) {
                        waiting.onCompletion(cachePath);
                    } else {
                        waiting.onFailure(0, "cannot keep " + filePath, "");
                    }
                }
            }
        });
    }

    private static List<Callback> finish(String url) {
        synchronized (downloading) {
            return downloading.remove(url);
        }
    }
}
