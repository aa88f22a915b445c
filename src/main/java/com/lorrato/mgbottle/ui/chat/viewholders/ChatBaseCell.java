/*
 * Base for chat row holders that show a sender's name and round avatar. Subclasses find their own
 * views after this constructor and call assign first inside their own assign. That call stores the
 * context and user, fills in the name and avatar, and routes avatar taps to the ActionListener.
 */
package com.lorrato.mgbottle.ui.chat.viewholders;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.realms.Message;
import com.lorrato.mgbottle.realms.MessageQuote;
import com.lorrato.mgbottle.realms.User;

public abstract class ChatBaseCell {

    /**
     * Callbacks the list's owner receives from cells; each cell class calls only the ones its
     * content needs.
     */
    public interface ActionListener {
        void tapAvatar(User user);
        void tapPlayAudio(String filePath);
        void tapImage(Message message, ImageView imageView);
        void tapQuote(MessageQuote quote);
        void tapFailed(Message message);
    }

    protected User user;
    protected Context context;

    protected TextView tvName;
    protected ImageView imgAvatar;

    /**
     * Package-private, so only holders in this package extend it; the layout must contain tv_name
     * and img_avatar.
     */
    ChatBaseCell(@NonNull View itemView) {
        this.tvName = itemView.findViewById(R.id.tv_name);
        this.imgAvatar = itemView.findViewById(R.id.img_avatar);
    }

    protected void assign(Context context, User user, @NonNull final ActionListener actionListener) {
        this.context = context;
        this.user = user;

        // A null user leaves the name, avatar and click listener as they were.
        if (this.user == null) {
            return;
        }

        this.tvName.setText(this.user.chatCellCompositedName());

        String url = URLHelper.avatarURL(this.user.realmGet$avatarURLString());
        Glide.with(context)
                .load(url)
                .apply(new RequestOptions().circleCrop())
                .into(this.imgAvatar);

        this.imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the user field, which later assign calls overwrite on a recycled row.
                actionListener.tapAvatar(user);
            }
        });
    }

    public void showName(boolean showName) {
        if (showName) {
            this.tvName.setVisibility(View.VISIBLE);
        } else {
            // GONE also removes the space the name took, unlike INVISIBLE.
            this.tvName.setVisibility(View.GONE);
        }
    }
}
