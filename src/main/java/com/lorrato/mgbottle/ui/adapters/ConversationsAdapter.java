/*
 * Adapter for the conversation list that looks up each row's details in Realm when the row is
 * drawn. setData keeps a RealmResults, and the overridden notifyDataSetChanged copies it into
 * rows. getCount and getItem therefore see a fixed list between notifications, even while the
 * results change underneath. getView reads the friend from each conversation. It then queries the
 * caller's Realm for the newest Notice or Message to show as content and time.
 */
package com.lorrato.mgbottle.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.realms.Conversation;
import com.lorrato.mgbottle.realms.Message;
import com.lorrato.mgbottle.realms.Notice;
import com.lorrato.mgbottle.realms.User;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the messages tab: the friend's avatar and name, the newest message (or notice), its
 * time and the unread count (for the notices: those not read yet). Pinned rows are shaded.
 * The rows are a copy of the conversations taken at setData and notifyDataSetChanged, so the list
 * changes only when it is told.
 */
public class ConversationsAdapter extends BaseAdapter {
    private final Context context;
    private final Realm realm;
    private final LayoutInflater inflater;
    /**
     * Null until setData is called; rows stays empty then.
     */
    private RealmResults<Conversation> data;
    private final List<Conversation> rows = new ArrayList<>();

    public ConversationsAdapter(Context context, Realm realm) {
        this.context = context;
        this.realm = realm;
        this.inflater = LayoutInflater.from(context);
    }

    public void setData(RealmResults<Conversation> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        rows.clear();
        if (data != null) {
            rows.addAll(data);
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Conversation getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as IDs, so IDs are not stable across refreshes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_conversation, parent, false);
        }
        ImageView imgAvatar = convertView.findViewById(R.id.img_avatar);
        TextView tvName = convertView.findViewById(R.id.tv_name);
        TextView tvTime = convertView.findViewById(R.id.tv_time);
        TextView tvContent = convertView.findViewById(R.id.tv_content);
        TextView tvUnread = convertView.findViewById(R.id.tv_unread);

        Conversation conversation = rows.get(position);
        // A Realm object deleted after the copy reports isValid false, and its getters throw
        // IllegalStateException, so no field is read.
        if (!conversation.isValid()) {
            // Deleted since the copy was taken; the list is told next.
            tvName.setText("");
            tvTime.setText("");
            tvContent.setText("");
            tvUnread.setVisibility(View.GONE);
            return convertView;
        }

        // friend may be null; then name is null and Glide is given a null model for the avatar.
        User friend = conversation.realmGet$withFriend();
        String name = friend != null ? friend.realmGet$nickname() : null;
        Glide.with(context).load(friend != null ? URLHelper.avatarURL(friend.realmGet$avatarURLString()) : null)
                .apply(new RequestOptions().circleCrop())
                .into(imgAvatar);

        String content = "";
        // Fallback time when no notice or message is found.
        long unixTime = conversation.realmGet$updatedUnixTime();
        int unreadCount;
        // The notice row shows the newest Notice in the whole table. Its badge counts every notice
        // with readed false and ignores the conversation's own unreadCount.
        if (conversation.realmGet$type() == Conversation.ConversationType.Notice.rawValue()) {
            if (TextUtils.isEmpty(name)) {
                name = "通知";
            }
            Notice notice = realm.where(Notice.class).sort("createdUnixTime", Sort.DESCENDING).findFirst();
            if (notice != null) {
                content = notice.realmGet$content();
                unixTime = notice.realmGet$createdUnixTime();
            }
            unreadCount = (int) realm.where(Notice.class).equalTo("readed", false).count();
        } else {
            // Newest message of this conversation; when two messages share a createdUnixTime, the
            // higher serverID wins.
            Message message = realm.where(Message.class).equalTo("conversationID", conversation.realmGet$ID())
                    .sort("createdUnixTime", Sort.DESCENDING, "serverID", Sort.DESCENDING).findFirst();
            if (message != null) {
                content = messageText(message);
                unixTime = message.realmGet$createdUnixTime();
            }
            unreadCount = conversation.realmGet$unreadCount();
        }

        // Name falls back from the nickname to the friend's userID, then to empty when there is no
        // friend.
        tvName.setText(TextUtils.isEmpty(name) ? (friend != null ? friend.userID : "") : name);
        tvContent.setText(content);
        // Zero or negative times show blank.
        tvTime.setText(unixTime > 0 ? AppUtil.getChatLogTime(context, unixTime) : "");
        tvUnread.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
        // Capped text: 150 unread shows "99+"; 0 hides the badge.
        tvUnread.setText(unreadCount > 99 ? "99+" : String.valueOf(unreadCount));
        // Pinned rows (stuckUnixTime > 0) get page_bg; others are set to white explicitly, because
        // a recycled view keeps the last row's colour.
        convertView.setBackgroundColor(conversation.realmGet$stuckUnixTime() > 0
                ? ContextCompat.getColor(context, R.color.page_bg) : Color.WHITE);
        return convertView;
    }

    /**
     * Image, audio and gift messages show a bracketed label; any other type shows its text
     * content.
     */
    private static String messageText(Message message) {
        int mediaType = message.realmGet$mediaType();
        if (mediaType == Message.MessageMediaType.Image.rawValue()) {
            return "[图片]";
        } else if (mediaType == Message.MessageMediaType.Audio.rawValue()) {
            return "[语音]";
        } else if (mediaType == Message.MessageMediaType.Gift.rawValue()) {
            return "[礼物]";
        }
        return message.realmGet$textContent();
    }
}
