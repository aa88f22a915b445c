/*
 * Binds a plain text message sent by the user. It caps the text view's width and sets the message
 * text after the shared send-state binding.
 */
package com.lorrato.mgbottle.ui.chat.viewholders;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.realms.Message;
import com.lorrato.mgbottle.utils.ScreenUtil;

public class ChatRightTextCell extends ChatRightBaseCell {
    protected TextView tvTextContent;

    public ChatRightTextCell(@NonNull View itemView) {
        super(itemView);

        tvTextContent = itemView.findViewById(R.id.tv_content);
    }

    @Override
    public void assign(Context context, @NonNull Message message, @NonNull ActionListener actionListener) {
        super.assign(context, message, actionListener);

        // Leaves 140dp of the screen for the avatar and margins. A 360dp-wide screen gives text up
        // to 220dp wide.
        int contentWidth = ScreenUtil.screenWidthPixels(context) - ScreenUtil.dip2px(context, 140);
        tvTextContent.setMaxWidth(contentWidth);
        tvTextContent.setText(message.realmGet$textContent());
    }
}
