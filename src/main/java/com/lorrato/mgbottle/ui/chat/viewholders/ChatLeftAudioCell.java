/*
 * Holds one incoming voice-message row whose bubble width grows with the clip length. A tap passes
 * a playable path to the listener. That path starts as the attachment URL and is swapped for the
 * cached local file once MediaCacheHelper reports one, but only if the row still shows the same
 * message. The list's owner drives the speaker animation through setPlayState.
 */
package com.lorrato.mgbottle.ui.chat.viewholders;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.helpers.MediaCacheHelper;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.models.MediaMeta;
import com.lorrato.mgbottle.realms.Message;
import com.lorrato.mgbottle.realms.MessageHelper;
import com.lorrato.mgbottle.utils.CommonUtil;
import com.lorrato.mgbottle.utils.ScreenUtil;

public class ChatLeftAudioCell extends ChatBaseCell {

    /**
     * Values for setPlayState; only PLAYING animates, and LOADING looks the same as STOP.
     */
    public static final int PLAY_STATE_STOP = 0;
    public static final int PLAY_STATE_LOADING = 1;
    public static final int PLAY_STATE_PLAYING = 2;

    /**
     * Holds the remote URL until the cache reports a local path, then that path.
     */
    public String audioFilePath = "";
    // The message bound last: a cache answer for an earlier one is dropped.
    private Message boundMessage;

    private RelativeLayout layoutAudio;
    private TextView tvDuration;
    private ImageView imgAudioPlay;

    public ChatLeftAudioCell(@NonNull View itemView) {
        super(itemView);
        this.layoutAudio = itemView.findViewById(R.id.layout_audio);
        this.tvDuration = itemView.findViewById(R.id.tv_duration);
        this.imgAudioPlay = itemView.findViewById(R.id.img_audio_play);
    }

    public void assign(Context context, final Message message, @NonNull final ActionListener actionListener) {
        super.assign(context, message.realmGet$fromFriend(), actionListener);
        this.boundMessage = message;

        MediaMeta audioMeta = MessageHelper.audioMetaOfMessage(message);

        // Used for the width when the message has no audio meta; in that case the duration text is
        // not set.
        double duration = 10;
        if (audioMeta != null) {
            duration = audioMeta.duration;
            tvDuration.setText(CommonUtil.formatDuration((long) duration, "″"));
        }

        int screenWidth = ScreenUtil.screenWidthPixels(context);
        ViewGroup.LayoutParams layoutParams = this.layoutAudio.getLayoutParams();
        int minWidth = (int)(0.18f * screenWidth);
        int maxWidth = (int)(0.75f * screenWidth);
        // Width grows linearly and reaches maxWidth at 60 seconds; e.g. on a 1080 px screen, min
        // 194 and max 810 give 10.27 per second, so 10 s yields 296 px.
        double increaseWidth = (maxWidth - minWidth) / 60.0f;
        layoutParams.width = (int)(minWidth + (increaseWidth * duration));

        this.audioFilePath = URLHelper.dataURL(message.realmGet$attachmentURLString());
        MediaCacheHelper.Callback callback = new MediaCacheHelper.Callback() {
            @Override
            public void onFailure(int statusCode, String error, String detail) {

            }

            @Override
            public void onCompletion(@NonNull String key) {
                // A recycled row may already show another message, so a late answer for this one
                // is dropped.
                if (boundMessage == message) {
                    audioFilePath = key;
                }
            }
        };
        MediaCacheHelper.cachedAttachmentOfMessageOrCache(message, callback);

        this.layoutAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while the path is empty, e.g. when the attachment URL is empty.
                if (!TextUtils.isEmpty(audioFilePath)) {
                    actionListener.tapPlayAudio(audioFilePath);
                }
            }
        });
    }

    public void setPlayState(int state) {
        // The image's drawable must be an AnimationDrawable, or this cast throws.
        AnimationDrawable animationDrawable = (AnimationDrawable) this.imgAudioPlay.getDrawable();

        if (state == PLAY_STATE_PLAYING) {
            animationDrawable.start();
        } else {
            animationDrawable.stop();
            // Resets to the first frame so a stopped row shows the idle icon.
            animationDrawable.selectDrawable(0);
        }
    }
}
