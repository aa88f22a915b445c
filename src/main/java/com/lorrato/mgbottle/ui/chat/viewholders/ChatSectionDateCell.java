/*
 * Shows a message's creation time as a date header. The time is formatted through AppUtil using
 * the application context, because assign takes no Context.
 */
package com.lorrato.mgbottle.ui.chat.viewholders;

import android.view.View;
import android.widget.TextView;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.realms.Message;

public class ChatSectionDateCell {
    private TextView tvTime;

    public ChatSectionDateCell(View itemView) {
        tvTime = itemView.findViewById(R.id.tv_time);
    }

    public void assign(Message message) {
        // The raw created Unix time is handed to AppUtil as it is.
        tvTime.setText(AppUtil.getChatLogTime(MyApplication.getContext(), message.realmGet$createdUnixTime()));
    }
}
