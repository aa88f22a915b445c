/*
 * Fills an incoming text row with the message text, capping the bubble width at the screen width
 * less 140 dp so long text wraps.
 */
package com.lorrato.mgbottle.ui.chat.viewholders;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.realms.Message;
import com.lorrato.mgbottle.utils.ScreenUtil;

public class ChatLeftTextCell extends ChatBaseCell {

    protected TextView tvTextContent;

    public ChatLeftTextCell(@NonNull View itemView) {
        super(itemView);
        this.tvTextContent = itemView.findViewById(R.id.tv_content);
    }

    public void assign(Context context, @NonNull Message message, ActionListener actionListener) {
        super.assign(context, message.realmGet$fromFriend(), actionListener);

        // E.g. a 1080 px screen at density 3 gives 1080 − 420 = 660 px.
        int maxWidth = ScreenUtil.screenWidthPixels(context) - ScreenUtil.dip2px(context, 140);

        this.tvTextContent.setMaxWidth(maxWidth);
        this.tvTextContent.setText(message.realmGet$textContent());
    }
}
