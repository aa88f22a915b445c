/*
 * PeopleCard.from wraps each DiscoveredUser in a card, and the adapter holds those cards in a list
 * that addAll appends to, replace swaps out and destroy empties, each followed by
 * notifyDataSetChanged so the list view redraws. getView reuses recycled rows through a ViewHolder
 * kept in the view's tag and fills every field of the row from that card's user. Because rows are
 * reused, each field is either set or hidden for every user, so no value from a previous user is
 * left showing.
 */
package com.lorrato.mgbottle.ui.sea;

import android.app.Activity;
import android.text.TextUtils;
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
import com.lorrato.mgbottle.models.DiscoveredUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The nearby people list of FragmentHome: one card per user with avatar, nickname, age and
 * gender, distance and introduction.
 */
public class PeopleCardAdapter extends BaseAdapter {

    public static class PeopleCard {
        public DiscoveredUser user;

        /**
         * One card per user, in order; always an ArrayList.
         */
        public static List<PeopleCard> from(List<DiscoveredUser> users) {
            ArrayList<PeopleCard> cards = new ArrayList<>();
            // A null list gives an empty list; a null element still becomes a card whose user is
            // null.
            if (users == null) return cards;
            for (DiscoveredUser user : users) {
                PeopleCard card = new PeopleCard();
                card.user = user;
                cards.add(card);
            }
            return cards;
        }
    }

    private Activity activity;
    /**
     * The adapter's own list; the constructor copies the given cards into it.
     */
    private List<PeopleCard> cards = new ArrayList<>();

    public PeopleCardAdapter(Activity activity, List<PeopleCard> cards) {
        this.activity = activity;
        if (cards != null) this.cards.addAll(cards);
    }

    public void addAll(List<PeopleCard> list) {
        cards.addAll(list);
        notifyDataSetChanged();
    }

    public void replace(ArrayList<PeopleCard> list) {
        // From here on the adapter uses the passed list object itself, so later changes the caller
        // makes to it show up on the next redraw.
        cards = list;
        notifyDataSetChanged();
    }

    /**
     * Drops the cards when the list's screen goes away.
     */
    public void destroy() {
        // Clears whichever list is current, which after replace is the caller's list.
        cards.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public PeopleCard getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position serves as its ID.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and looks up the child views only when there is no recycled row; the holder is
        // kept in the tag for reuse.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.nearby_layout_people_item, parent, false);
            holder = new ViewHolder();
            holder.imgAvatar = convertView.findViewById(R.id.img_avatar);
            holder.tvNickname = convertView.findViewById(R.id.tv_nickname);
            holder.tvAge = convertView.findViewById(R.id.tv_age);
            holder.tvDistance = convertView.findViewById(R.id.tv_distance);
            holder.tvIntro = convertView.findViewById(R.id.tv_intro);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DiscoveredUser user = getItem(position).user;
        Glide.with(activity)
                .load(URLHelper.avatarURL(user.avatarURLString))
                .apply(new RequestOptions().circleCrop())
                .into(holder.imgAvatar);
        holder.tvNickname.setText(user.nickname);

        // Age with the gender sign on a red (female) or blue tag.
        String age = user.birthday != null ? AppUtil.getAge(user.birthday) : "";
        // Gender 2 is female; any other non-zero value gets the male sign; null or 0 gets no sign
        // and the blue tag. Example: age "25" and gender 1 give "25 ♂" on blue; no birthday and
        // gender 0 give "", and the tag is hidden.
        boolean isFemale = user.gender != null && user.gender == 2;
        if (user.gender != null && user.gender != 0) age += isFemale ? " ♀" : " ♂";
        holder.tvAge.setText(age);
        holder.tvAge.setBackgroundResource(isFemale ? R.drawable.tag_background_corner_red : R.drawable.tag_background_corner_blue);
        holder.tvAge.setVisibility(TextUtils.isEmpty(age) ? View.GONE : View.VISIBLE);

        // distance is in km; under 1 km it is shown in metres.
        if (user.distance != null && !user.distance.isNaN()) {
            // Example: 0.35 shows "350m" and 2.46 shows "2.5km"; the int cast truncates, so 0.9996
            // shows "999m". Locale.US keeps the decimal point a dot.
            holder.tvDistance.setText(user.distance < 1 ? (int) (user.distance * 1000) + "m"
                    : String.format(Locale.US, "%.1fkm", user.distance));
        } else {
            // Cleared because a recycled row may still hold the previous user's distance.
            holder.tvDistance.setText("");
        }

        if (!TextUtils.isEmpty(user.introduction)) {
            holder.tvIntro.setText(user.introduction);
            holder.tvIntro.setVisibility(View.VISIBLE);
        } else {
            holder.tvIntro.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class ViewHolder {
        ImageView imgAvatar;
        TextView tvNickname;
        TextView tvAge;
        TextView tvDistance;
        TextView tvIntro;
    }
}
