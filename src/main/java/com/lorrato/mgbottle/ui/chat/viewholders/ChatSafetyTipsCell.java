/*
 * Shows a message's text content as a tip. It is a plain holder that finds its TextView once in
 * the constructor and fills it on each assign.
 */
package com.lorrato.mgbottle.ui.chat.viewholders;

import android.view.View;
import android.widget.TextView;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.realms.Message;

public class ChatSafetyTipsCell {
    private TextView tvTips;

    public ChatSafetyTipsCell(View itemView) {
        tvTips = itemView.findViewById(R.id.tv_tips);
    }

    public void assign(Message message) {
        tvTips.setText(message.realmGet$textContent());
    }
}
