package com.lorrato.mgbottle.core.Audio.player;

import android.media.MediaPlayer;

import com.lorrato.mgbottle.core.LogUtil;

/**
 * The app's one audio player: plays a URL or a local file path, one at a time, and tells a single
 * listener when playback starts and when it ends (finished, failed or stopped). Call it on the
 * main thread; the listener is called there too.
 */
public class PlayerMeter {
    private static final String TAG = "PlayerMeter";

    private static final int STATE_IDLE = 0;
    public static final int STATE_PLAYING = 1;

    public interface OnPlayListener {
        void onStart();

        void onComplete();
    }

    private static PlayerMeter instance;

    public static synchronized PlayerMeter getInstance() {
        if (instance == null) {
            instance = new PlayerMeter();
        }
        return instance;
    }

    private MediaPlayer mediaPlayer;
    private int playState = STATE_IDLE;
    private OnPlayListener onPlayListener;

    private PlayerMeter() {
    }

    /**
     * 1 while playing (or preparing to play), 0 otherwise.
     */
    public int getPlayState() {
        return playState;
    }

    public void setOnPlayListener(OnPlayListener listener) {
        this.onPlayListener = listener;
    }

    public void removePlayListener() {
        this.onPlayListener = null;
    }

    /**
     * Stops whatever is playing (without telling the listener, which now belongs to the new
     * playback) and starts the given URL or local file path.
     */
    public void playUrl(String url) {
        release();

        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        playState = STATE_PLAYING;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != mediaPlayer) {
                    return;
                }
                mp.start();
                if (onPlayListener != null) {
                    onPlayListener.onStart();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == mediaPlayer) {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtil.e(TAG, "play error " + what + "/" + extra);
                if (mp == mediaPlayer) {
                    stop();
                }
                return true;
            }
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception e) {
            LogUtil.e(TAG, "cannot play " + url + ": " + e);
            stop();
        }
    }

    /**
     * Stops and releases the current playback; the listener hears onComplete if anything was
     * playing.
     */
    public void stop() {
        boolean wasPlaying = mediaPlayer != null;
        release();
        if (wasPlaying && onPlayListener != null) {
            onPlayListener.onComplete();
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // not started yet
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playState = STATE_IDLE;
    }
}
