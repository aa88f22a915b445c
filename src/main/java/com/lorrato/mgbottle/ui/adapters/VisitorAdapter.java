/*
 * ArrayAdapter over Visitor entries. getView inflates more_layout_visitor_item only when there is
 * no recycled view, and fills it from the visit's DiscoveredUser. The list given to the
 * constructor becomes the adapter's backing list.
 */
package com.lorrato.mgbottle.ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.models.DiscoveredUser;
import com.lorrato.mgbottle.models.Visitor;

import java.util.List;

/**
 * Rows of VisitorActivity: the visitor's avatar and name, and when the visit was.
 */
public class VisitorAdapter extends ArrayAdapter<Visitor> {
    private final LayoutInflater inflater;

    public VisitorAdapter(Context context, List<Visitor> visitors) {
        // Resource 0 because getView inflates its own layout.
        super(context, 0, visitors);
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.more_layout_visitor_item, parent, false);
        }
        ImageView imgAvatar = (ImageView) convertView.findViewById(R.id.img_avatar);
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
        TextView tvTime = (TextView) convertView.findViewById(R.id.tv_time);

        Visitor visit = getItem(position);
        DiscoveredUser user = visit.visitor;
        // Avatar URL is built by URLHelper and drawn circle-cropped.
        Glide.with(getContext()).load(URLHelper.avatarURL(user.avatarURLString))
                .apply(new RequestOptions().circleCrop()).into(imgAvatar);
        // Falls back to the userID when the nickname is null or empty.
        tvName.setText(TextUtils.isEmpty(user.nickname) ? user.userID : user.nickname);
        // A visit time of zero or less shows blank.
        tvTime.setText(visit.visitedUnixTime > 0 ? AppUtil.getChatLogTime(getContext(), visit.visitedUnixTime) : "");
        return convertView;
    }
}
