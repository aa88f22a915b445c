/*
 * Binds an image message sent by the user. The image view is sized from the image's aspect ratio
 * and the ChatCell constants, and the attachment is then fetched through the media cache. The
 * cache callbacks post to a Handler, which loads the local file with rounded corners into the
 * view. A tap passes the message and its view to the ActionListener.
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

public class ChatRightImageCell extends ChatRightBaseCell {
    protected ImageView imgImage;
    // The message bound last: a cache answer for an earlier one is dropped.
    private Message boundMessage;

    public ChatRightImageCell(@NonNull View itemView) {
        super(itemView);
        imgImage = itemView.findViewById(R.id.img_image);
    }

    @Override
    public void assign(Context context, @NonNull Message message, @NonNull ActionListener actionListener) {
        super.assign(context, message, actionListener);
        boundMessage = message;

        // These preferred sizes in dp are used as they are when the message has no image metadata.
        float minWidth = Consts.ChatCell.mediaPreferredWidth;
        float minHeight = Consts.ChatCell.mediaPreferredHeight;

        MediaMeta meta = MessageHelper.imageMetaOfMessage(message);
        if (null != meta) {
            // A ratio of 1 or more is treated as landscape and anything under 1 as portrait.
            float ratio = meta.width/meta.height;
            double tryWidth = Math.max(Consts.ChatCell.mediaPreferredWidth, Math.ceil(Consts.ChatCell.mediaMinHeight * ratio));
            double tryHeight = Math.max(Consts.ChatCell.mediaPreferredHeight, Math.ceil(Consts.ChatCell.mediaMinWidth / ratio));
            // Landscape fits the short side first. At ratio 2 the width is the larger of
            // mediaPreferredWidth and twice mediaMinHeight, and the height is half that width.
            if (ratio >= 1) { // 倾向于短边长度
                minWidth = (float)tryWidth;
                minHeight = (float)Math.ceil(tryWidth / ratio);
            }
            else {
                // Portrait does the same the other way round. At ratio 0.5 the height is the
                // larger of mediaPreferredHeight and twice mediaMinWidth, and the width is half
                // that height.
                minHeight = (float)tryHeight;
                minWidth = (float)(tryHeight * ratio);
            }
        }

        // The sizes are in dp and become pixels here. This needs the image view's parent to be a
        // LinearLayout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtil.dip2px(context, minWidth), ScreenUtil.dip2px(context, minHeight));
        imgImage.setLayoutParams(params);
        // A recycled row drops the earlier message's picture and any load still running for it.
        Glide.with(context).clear(imgImage);

        // The no-argument Handler is tied to the Looper of the thread running assign, so Glide
        // runs on that thread whatever thread the cache calls back on. Code 9 means failure and
        // does nothing, while code 10 carries the local path in obj.
        Handler handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case 9:
                        break;
                    case 10:
                        if (boundMessage != message) {
                            break;
                        }
                        String fileUrl = (String) msg.obj;
                        // The 6dp corner radius is applied to all four corners.
                        int radius = ScreenUtil.dip2px(context, 6);
                        Glide.with(context).load(fileUrl)
                                .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(radius, 0, RoundedCornersTransformation.CornerType.ALL)))
                                .into(imgImage);
                        break;
                }
            }
        };
        // Failure sends what 9 and success sends what 10 with the path, which the Handler above
        // turns into an image load.
        MediaCacheHelper.cachedAttachmentOfMessageOrCache(message, new MediaCacheHelper.Callback() {
            @Override
            public void onFailure(int code, String url, String path) {
                if (null == handler) { return; }
                android.os.Message msg = handler.obtainMessage();
                msg.what = 9;
                msg.sendToTarget();
            }

            @Override
            public void onCompletion(String path) {
                if (null == handler) { return; }
                android.os.Message msg = handler.obtainMessage();
                msg.what = 10;
                msg.obj = path;
                msg.sendToTarget();
            }
        });

        imgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is passed along with the message, so the listener knows which view was
                // tapped.
                actionListener.tapImage(message, imgImage);
            }
        });
    }
}
