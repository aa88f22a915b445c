/*
 * Binds an audio message sent by the user. The bubble width grows with the clip's duration, and
 * the tap target is a file path that starts as the remote URL and is replaced by a local path once
 * the media cache reports completion. A tap passes the current path to the ActionListener.
 * setPlayState is called from outside to start or reset the play-icon animation.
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

public class ChatRightAudioCell extends ChatRightBaseCell {
    private RelativeLayout layoutAudio;
    private TextView tvDuration;
    private ImageView imgAudioPlay;

    /**
     * Holds the remote data URL at first, and the cached file path once caching completes; a tap
     * reads it at that moment.
     */
    public String audioFilePath = "";
    // The message bound last: a cache answer for an earlier one is dropped.
    private Message boundMessage;

    /**
     * setPlayState only tells PLAYING apart from the other states, so STOP and LOADING both show
     * the still first frame.
     */
    public static final int PLAY_STATE_STOP = 0;
    public static final int PLAY_STATE_LOADING = 1;
    public static final int PLAY_STATE_PLAYING = 2;

    public ChatRightAudioCell(@NonNull View itemView) {
        super(itemView);

        layoutAudio = itemView.findViewById(R.id.layout_audio);
        tvDuration = itemView.findViewById(R.id.tv_duration);
        imgAudioPlay = itemView.findViewById(R.id.img_audio_play);
    }

    @Override
    public void assign(Context context, @NonNull Message message, @NonNull ActionListener actionListener) {
        super.assign(context, message, actionListener);
        boundMessage = message;

        // With no audio metadata the width is based on 10 seconds and the duration label is left
        // unchanged.
        double duration = 10;
        MediaMeta meta = MessageHelper.audioMetaOfMessage(message);
        if (meta != null) {
            duration =  meta.duration;
            tvDuration.setText(CommonUtil.formatDuration((long)duration, "″"));
        }

        int screenWidth = ScreenUtil.screenWidthPixels(context);
        ViewGroup.LayoutParams params = layoutAudio.getLayoutParams();
        // minWidth is 18% of the screen and each second adds 1/60 of the gap up to 75%. On a
        // 1080px screen that is 194px, a ratio of about 10.27, and 296px at 10 seconds or 810px at
        // 60. The width is not capped beyond 60 seconds.
        int minWidth = (int)(screenWidth * 0.18f);
        double ratio = ((int)(screenWidth * 0.75f) - minWidth) / 60.0f;
        params.width  = (int)(minWidth + ratio * duration);

        // Cache
        audioFilePath = URLHelper.dataURL(message.realmGet$attachmentURLString());
        MediaCacheHelper.cachedAttachmentOfMessageOrCache(message, new MediaCacheHelper.Callback() {
            @Override
            public void onCompletion(String filePath) {
                if (boundMessage == message) {
                    audioFilePath = filePath;
                }
            }

            @Override
            public void onFailure(int code, String url, String filePath) {

            }
        });

        layoutAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty path makes the tap do nothing.
                if (!TextUtils.isEmpty(audioFilePath)) {
                    actionListener.tapPlayAudio(audioFilePath);
                }
            }
        });
    }

    public void setPlayState (int state) {
        // The icon's drawable must be an AnimationDrawable, or this cast throws.
        AnimationDrawable drawable = (AnimationDrawable) imgAudioPlay.getDrawable();
        if (state == PLAY_STATE_PLAYING) {
            drawable.start();
            return;
        }

        // Any state other than playing stops the animation and returns it to frame 0 so the icon
        // looks idle.
        drawable.stop();
        drawable.selectDrawable(0);
    }
}
