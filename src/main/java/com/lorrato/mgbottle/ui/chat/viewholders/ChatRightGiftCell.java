/*
 * Binds a gift message sent by the user. It reads the gift's image, price and name from the JSON
 * in the message's extra data, loads the image cropped to a circle, and fills the two labels. The
 * failure icon comes from ChatRightBaseCell.
 */
package com.lorrato.mgbottle.ui.chat.viewholders;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.realms.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRightGiftCell extends ChatRightBaseCell {
    protected ImageView imgImage;
    protected TextView tvGiftName;
    protected TextView tvGiftInfo;

    public ChatRightGiftCell(@NonNull View itemView) {
        super(itemView);
        imgImage = itemView.findViewById(R.id.img_image);
        tvGiftName = itemView.findViewById(R.id.tv_gift_name);
        tvGiftInfo = itemView.findViewById(R.id.tv_gift_info);
    }

    @Override
    public void assign(Context context, @NonNull Message message, @NonNull ActionListener actionListener) {
        super.assign(context, message, actionListener);

        // With empty extra data the image and labels are not touched, so a recycled row keeps its
        // old contents.
        String extraData = message.realmGet$extraData();
        if (!TextUtils.isEmpty(extraData)) {
            try {
                JSONObject jsonObject = new JSONObject(extraData);
                // optString returns an empty string for a missing key, so the labels still show
                // their fixed text with blanks.
                String giftImage = jsonObject.optString("gift_image");
                String giftPrice = jsonObject.optString("gift_price");
                String giftName = jsonObject.optString("name");

                // The gift image path goes through URLHelper to become a full URL before Glide
                // loads it.
                String imageUrl = URLHelper.imageURL(giftImage);
                Glide.with(context).load(imageUrl)
                        .apply(new RequestOptions().circleCrop())
                        .into(imgImage);

                tvGiftName.setText("送出 " + giftName);
                tvGiftInfo.setText("价值 " + giftPrice + " 金币");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
