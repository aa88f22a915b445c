/*
 * Shared base for message rows sent by the user. It binds the parent cell with the message's
 * friend and shows a failure icon only when the send state is Failed. Tapping that icon reports
 * the message to the ActionListener, where it can be retried or handled.
 */
package com.lorrato.mgbottle.ui.chat.viewholders;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.realms.Message;

public abstract class ChatRightBaseCell extends ChatBaseCell {
    protected ImageView imgState;

    ChatRightBaseCell(@NonNull View itemView) {
        super(itemView);

        imgState = itemView.findViewById(R.id.img_state);
    }

    /**
     * Subclasses call this before their own binding, and it passes the friend instead of the
     * message to ChatBaseCell.
     */
    protected void assign(Context context, @NonNull final Message message, @NonNull final ActionListener actionListener) {
        super.assign(context, message.realmGet$fromFriend(), actionListener);

        Message.MessageSendState sendState = Message.MessageSendState.valueOf(message.realmGet$sendState());
        switch (sendState) {
            case Failed:
                imgState.setVisibility(View.VISIBLE);
                break;
            default:
                // INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift
                // between states.
                imgState.setVisibility(View.INVISIBLE);
                break;
        }

        // Set on every bind, but an invisible view gets no touches, so taps only arrive while the
        // message shows as Failed.
        imgState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.tapFailed(message);
            }
        });
    }
}
