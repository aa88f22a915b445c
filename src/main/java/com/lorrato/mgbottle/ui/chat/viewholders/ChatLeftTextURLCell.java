/*
 * Holds a chat row and adds nothing beyond what ChatBaseCell's constructor does.
 */
package com.lorrato.mgbottle.ui.chat.viewholders;

import android.view.View;

public class ChatLeftTextURLCell extends ChatBaseCell {
    public ChatLeftTextURLCell(View itemView) {
        super(itemView);
    }
}
