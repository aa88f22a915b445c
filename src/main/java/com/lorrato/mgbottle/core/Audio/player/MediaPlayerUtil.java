/*
 * Reads an audio file's duration through MediaMetadataRetriever and converts its millisecond text
 * to seconds. It returns 0 when the metadata is missing or reading fails.
 */
package com.lorrato.mgbottle.core.Audio.player;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.lorrato.mgbottle.core.LogUtil;

public class MediaPlayerUtil {
    private static final String TAG = "MediaPlayerUtil";

    /**
     * The length of the audio file at path, in seconds; 0 when it cannot be read.
     */
    public static double getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (TextUtils.isEmpty(duration)) {
                return 0;
            }
            // For example "3200" ms gives 3.2; text that is not a number throws
            // NumberFormatException, a RuntimeException, and so also gives 0.
            return Long.parseLong(duration) / 1000.0;
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "cannot read " + path + ": " + e);
            return 0;
        } finally {
            try {
                // Runs on every path, including both early returns.
                retriever.release();
            } catch (Exception e) {
                // already released
            }
        }
    }
}
