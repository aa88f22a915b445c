/*
 * Fills an incoming gift row from a JSON string stored in the message's extra data, showing the
 * gift image in a circle, its name and its coin price. Empty extra data or a parse error leaves
 * the gift views as they were.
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

public class ChatLeftGiftCell extends ChatBaseCell {

    protected ImageView imgImage;
    protected TextView tvGiftName;
    protected TextView tvGiftInfo;

    public ChatLeftGiftCell(@NonNull View itemView) {
        super(itemView);
        this.imgImage = itemView.findViewById(R.id.img_image);
        this.tvGiftName = itemView.findViewById(R.id.tv_gift_name);
        this.tvGiftInfo = itemView.findViewById(R.id.tv_gift_info);
    }

    public void assign(Context context, @NonNull final Message message, final ActionListener actionListener) {
        super.assign(context, message.realmGet$fromFriend(), actionListener);
        // TextUtils.isEmpty treats null and "" alike, so both skip parsing.
        if (!TextUtils.isEmpty(message.realmGet$extraData())) {
            try {
                JSONObject jsonObject = new JSONObject(message.realmGet$extraData());

                // optString returns "" for missing keys, so a gift without a name still shows the
                // "送你 " prefix.
                String imageUrl = jsonObject.optString("gift_image");
                String priceText = jsonObject.optString("gift_price");
                String nameText = jsonObject.optString("name");

                String url = URLHelper.imageURL(imageUrl);
                Glide.with(context).load(url)
                        .apply(new RequestOptions().circleCrop())
                        .into(this.imgImage);

                this.tvGiftName.setText("送你 " + nameText);
                this.tvGiftInfo.setText("价值 " + priceText + " 金币");

            } catch (JSONException ex) {
                // A malformed string is only logged; the sender name and avatar from super.assign
                // stay set.
                ex.printStackTrace();
            }
        }
    }
}
