/*
 * Fills an incoming image row. It sizes the view from the image's aspect ratio, clears any earlier
 * picture, and asks MediaCacheHelper for a local copy. The cache callback sends a message to a
 * Handler, which loads the file with rounded corners, but only while the row still shows the same
 * message. Taps hand the message and image view to the listener.
 */
package com.lorrato.mgbottle.ui.chat.viewholders;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.configs.Consts;
import com.lorrato.mgbottle.helpers.MediaCacheHelper;
import com.lorrato.mgbottle.models.MediaMeta;
import com.lorrato.mgbottle.realms.Message;
import com.lorrato.mgbottle.realms.MessageHelper;
import com.lorrato.mgbottle.utils.ScreenUtil;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class ChatLeftImageCell extends ChatBaseCell {

    protected ImageView imgImage;
    // The message bound last: a cache answer for an earlier one is dropped.
    private Message boundMessage;

    public ChatLeftImageCell(@NonNull View itemView) {
        super(itemView);
        this.imgImage = itemView.findViewById(R.id.img_image);
    }

    public void assign(final Context context, @NonNull final Message message, final ActionListener actionListener) {
        super.assign(context, message.realmGet$fromFriend(), actionListener);
        this.boundMessage = message;

        float defaultWidth = Consts.ChatCell.mediaPreferredWidth;
        float defaultHeight = Consts.ChatCell.mediaPreferredHeight;

        // Without image meta the preferred width and height are used as they are.
        MediaMeta imageMeta = MessageHelper.imageMetaOfMessage(message);
        if (imageMeta != null) {
            // Width over height: above 1 is landscape, below 1 is portrait.
            float ratio = imageMeta.width / imageMeta.height;
            double fw = Math.max(defaultWidth, Math.ceil(Consts.ChatCell.mediaMinHeight * ratio));
            double fh = Math.max(defaultHeight, Math.ceil(Consts.ChatCell.mediaMinWidth / ratio));
            // Landscape keeps the larger of the preferred width and min height times ratio, then
            // derives the height; e.g. ratio 2, preferred width 120 and min height 60 give 120 by
            // 60. Portrait does the reverse from the height: ratio 0.5, preferred height 120 and
            // min width 60 give 60 by 120.
            defaultWidth = (ratio >= 1) ? (float) fw : (float) (ratio * fh);
            defaultHeight = (ratio >= 1) ? (float) Math.ceil(fw / ratio) : (float) fh;
        }

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ScreenUtil.dip2px(context, defaultWidth), ScreenUtil.dip2px(context, defaultHeight));
        this.imgImage.setLayoutParams(layoutParams);
        // A recycled row drops the earlier message's picture and any load still running for it.
        Glide.with(context).clear(this.imgImage);

        // 9: caching failed, 10: cached file path in obj
        Handler imageHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case 9:
                        break;
                    case 10:
                        // A recycled row may already show another message, so a late result for
                        // this one is dropped.
                        if (boundMessage != message) {
                            break;
                        }
                        String key = (String) msg.obj;

                        // 6 dp of rounding on all four corners.
                        int cornerPixel = ScreenUtil.dip2px(context, 6);
                        Glide.with(context)
                                .load(key)
                                .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(cornerPixel, 0, RoundedCornersTransformation.CornerType.ALL)))
                                .into(ChatLeftImageCell.this.imgImage);

                        break;
                    default:
                        break;
                }
            }
        };

        MediaCacheHelper.Callback callback = new MediaCacheHelper.Callback() {
            @Override
            public void onFailure(int statusCode, String error, String detail) {
                if (imageHandler == null) {
                    return;
                }

                android.os.Message msg = imageHandler.obtainMessage();
                msg.what = 9;
                msg.sendToTarget();
            }

            @Override
            public void onCompletion(@NonNull String key) {
                if (imageHandler == null) {
                    return;
                }

                android.os.Message msg = imageHandler.obtainMessage();
                msg.what = 10;
                msg.obj = key;
                msg.sendToTarget();
            }
        };
        // Bind must come first: boundMessage and the handler are set before this request can
        // answer.
        MediaCacheHelper.cachedAttachmentOfMessageOrCache(message, callback);

        this.imgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The image view is passed along, e.g. for a transition from this exact view.
                actionListener.tapImage(message, ChatLeftImageCell.this.imgImage);
            }
        });
    }
}
