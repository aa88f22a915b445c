/*
 * Shows another user's profile card and lets the viewer open their photos, report them or start a
 * chat, with a banner and a full-screen ad on top. onCreate finds the user in one of three places:
 * a one-shot entry in the application's tempData map, an id extra, or the local Realm cache. It
 * draws that user at once through assignUI, then fetches the server profile, caches it and
 * redraws. The chat button goes through a rate prompt and a per-day and per-hour contact limit,
 * kept as a JSON list in Realm, before ChatActivity opens. Each ad slot picks between two
 * providers by a configured ratio, and the splash overlay is rate limited through two counters in
 * user preferences.
 */
package com.lorrato.mgbottle.ui.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.configs.AdConsts;
import com.lorrato.mgbottle.configs.AppConfig;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.helpers.GdtBannerAdHelper;
import com.lorrato.mgbottle.helpers.RateUsUtil;
import com.lorrato.mgbottle.helpers.TTAdHelper;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.serviceapis.UsersAPI;
import com.lorrato.mgbottle.models.DiscoveredTag;
import com.lorrato.mgbottle.models.DiscoveredUser;
import com.lorrato.mgbottle.realms.OfflineJSON;
import com.lorrato.mgbottle.realms.User;
import com.lorrato.mgbottle.realms.UserHelper;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.chat.ChatActivity;
import com.lorrato.mgbottle.ui.more.album.PhotoAlbumActivity;
import com.lorrato.mgbottle.ui.widget.ActionSheet;
import com.lorrato.mgbottle.ui.widget.AutoNextLineLayout;
import com.lorrato.mgbottle.utils.TimeUtil;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileCardActivity extends BaseActivity {
    private static final String KEY_PROFILE_USER_ID = "key_profile_user_id";
    /**
     * Used as a key in the application-wide tempData map, not as an Intent extra; onCreate removes
     * the entry as it reads it, so each handed-over user is consumed once.
     */
    private static final String KEY_PROFILE_USER = "key_profile_user";

    /**
     * Not empty once onCreate passes its guard; when a user object was handed over, this is
     * overwritten with that object's userID.
     */
    private String profileUserID;
    /**
     * Null while neither the handed-over object nor the Realm cache gave a user; assignUI and the
     * click handlers return early in that case, and a successful getProfile replaces it.
     */
    private DiscoveredUser profileUser;

    private ImageView imgBigAvatar;
    private TextView tvNickname;
    private TextView tvUsername;
    private AutoNextLineLayout layout_info_tags;
    private TextView tvLocation;
    private TextView tv_active_at;
    private TextView tv_intro;
    private TextView tv_zodiac;
    private TextView tv_created_at;

    private AutoNextLineLayout layout_tags_container;

    /**
     * Outer section around the four hobby groups, shown only when at least one group has tags.
     */
    private View layout_hobby_tags;
    private View layout_life_tags;
    private AutoNextLineLayout layout_life_tags_container;
    private View layout_food_tags;
    private AutoNextLineLayout layout_food_tags_container;
    private View layout_sport_tags;
    private AutoNextLineLayout layout_sport_tags_container;
    private View layout_art_tags;
    private AutoNextLineLayout layout_art_tags_container;

    private ViewGroup holderAdBanner;

    /**
     * Created lazily on the first banner pick that chooses it, reused after that, and released in
     * onDestroy.
     */
    private GdtBannerAdHelper gdtBannerAdHelper;
    /**
     * Full-screen overlay, made visible only when the splash gate in autoShowSplashAd passes, and
     * hidden again by hideAdView.
     */
    private LinearLayout layoutSplashAd;

    /**
     * Retries left after the first splash provider reports no ad; it is shared by all retries of
     * this activity instance, so at most three extra attempts happen per screen.
     */
    private int tryReloadLimit = 3;

    /**
     * Launch by id only; onCreate then shows the cached Realm user if there is one and waits for
     * the network profile.
     */
    public static Intent createIntent(Context context, String profileUserID) {
        Intent intent = new Intent(context, ProfileCardActivity.class);
        intent.putExtra(KEY_PROFILE_USER_ID, profileUserID);

        return intent;
    }

    /**
     * Hands the object over through the application's tempData map instead of an extra, under a
     * fixed key, so the last call before onCreate runs wins. No id extra is set; onCreate takes
     * the id from the object.
     */
    public static Intent createIntent(Context context, DiscoveredUser discoveredUser) {
        Intent intent = new Intent(context, ProfileCardActivity.class);
        MyApplication.getApplication().tempData.put(KEY_PROFILE_USER, discoveredUser);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already false while the base class's
        // onCreate runs.
        immersive = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_card);

        Intent intent = getIntent();
        profileUserID = intent.getStringExtra(KEY_PROFILE_USER_ID);
        // Removed right after reading, so a later launch by id does not pick up a stale user.
        if (MyApplication.getApplication().tempData.containsKey(KEY_PROFILE_USER)) {
            profileUser = (DiscoveredUser) MyApplication.getApplication().tempData.get(KEY_PROFILE_USER);
            MyApplication.getApplication().tempData.remove(KEY_PROFILE_USER);
        }

        // With nothing to show, finish and return before any view lookup, so no other method runs
        // with both sources missing.
        if (TextUtils.isEmpty(profileUserID) && profileUser == null) {
            finish();
            return;
        }

        // The handed-over object takes precedence over any id extra, keeping profileUserID and
        // profileUser on the same user.
        if (profileUser != null) {
            profileUserID = profileUser.userID;
        }

        // Falls back to the locally cached user so the card can render before the network answers;
        // the Realm instance opened here is closed right after the conversion.
        if (profileUser == null) {
            Realm realm = Realm.getDefaultInstance();
            User user = UserHelper.userWithUserID(profileUserID, realm);
            if (user != null) {
                profileUser = DiscoveredUser.from(user);
            }
            realm.close();
        }

        // initComponent ends with assignUI, so cached data is drawn before getProfile sends its
        // request; the views must be found before bindEvent attaches listeners to them.
        initComponent();
        bindEvent();

        // try update local data
        getProfile();

        initBannerAd();

        // initSplashAd must come first because autoShowSplashAd uses layoutSplashAd.
        initSplashAd();
        autoShowSplashAd();
    }

    /**
     * Looks up every view, then draws the current profileUser; assignUI returns early when no user
     * is known yet.
     */
    private void initComponent() {
        initNavigationBar();

        imgBigAvatar = findViewById(R.id.img_big_avatar);
        tvNickname = findViewById(R.id.tv_nickname);
        tvUsername = findViewById(R.id.tv_username);
        layout_info_tags = findViewById(R.id.layout_info_tags);
        tvLocation = findViewById(R.id.tv_location);
        tv_active_at = findViewById(R.id.tv_active_at);

        tv_intro = findViewById(R.id.tv_intro);
        tv_zodiac = findViewById(R.id.tv_zodiac);
        tv_created_at = findViewById(R.id.tv_created_at);
        layout_tags_container = findViewById(R.id.layout_tags_container);

        layout_hobby_tags = findViewById(R.id.layout_hobby_tags);

        layout_life_tags = findViewById(R.id.layout_life_tags);
        layout_life_tags_container = findViewById(R.id.layout_life_tags_container);

        layout_food_tags = findViewById(R.id.layout_food_tags);
        layout_food_tags_container = findViewById(R.id.layout_food_tags_container);

        layout_sport_tags = findViewById(R.id.layout_sport_tags);
        layout_sport_tags_container = findViewById(R.id.layout_sport_tags_container);

        layout_art_tags = findViewById(R.id.layout_art_tags);
        layout_art_tags_container = findViewById(R.id.layout_art_tags_container);

        assignUI();
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.ivNavRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreAction();
            }
        });

        // Opens the album only once a user object is known, since the album intent is built from
        // it.
        imgBigAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileUser == null) return;
                startActivity(PhotoAlbumActivity.createIntent(context, profileUser));
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // When autoForceRateUs returns false, the chat starts at once. When it returns true, the
        // callback decides: after onRate the chat starts only if isRateOrHide is true, and after
        // onCancel only when the prompt was not forced.
        findViewById(R.id.btn_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!RateUsUtil.autoForceRateUs(context, new RateUsUtil.ForceRateUsAction() {
                    @Override
                    public void onRate(boolean force, boolean isRateOrHide) {
                        if (isRateOrHide) {
                            sayHiAction();
                        }
                    }

                    @Override
                    public void onCancel(boolean force) {
                        if (!force) {
                            sayHiAction();
                        }
                    }
                })) {
                    sayHiAction();
                }
            }
        });
    }

    /**
     * Rebuilds every section from profileUser, so it can run again after the network refresh: each
     * tag container is cleared before tags are added. With no user it returns and leaves the
     * layout as inflated.
     */
    private void assignUI() {
        if (profileUser == null) return;

        // Gender code 2 picks the red tag background and the ♀ sign; any other non-null code gets
        // blue and ♂, and a null gender gets blue with no sign.
        boolean isGirl = profileUser.gender != null && profileUser.gender == 2;

        String avatarURLString = URLHelper.avatarURL(profileUser.avatarURLString, URLHelper.AvatarSize.Original);
        Glide.with(context).load(avatarURLString).into(imgBigAvatar);

        tvNickname.setText(profileUser.nickname);
        if (!TextUtils.isEmpty(profileUser.username)) {
            tvUsername.setText("账号: @" + profileUser.username);
            tvUsername.setVisibility(View.VISIBLE);
        } else {
            tvUsername.setVisibility(View.GONE);
        }

        LayoutInflater layoutInflater = getLayoutInflater();
        layout_info_tags.removeAllViews();
        View view;
        TextView tvTag;
        if (profileUser.birthday != null) {
            view = layoutInflater.inflate(R.layout.layout_tag_small, null);

            View layout_wrap = view.findViewById(R.id.layout_wrap);
            if (isGirl) {
                layout_wrap.setBackgroundResource(R.drawable.tag_background_corner_red);
            } else {
                layout_wrap.setBackgroundResource(R.drawable.tag_background_corner_blue);
            }

            tvTag = view.findViewById(R.id.tv_tag);

            String aboutAge = "" + AppUtil.getAge(profileUser.birthday);
            if (profileUser.gender != null) {
                aboutAge = aboutAge + (isGirl ? " ♀" : " ♂");
                // 性别符号加粗
                SpannableString spannableString = new SpannableString(aboutAge);
                // The bold span covers only the last character, the sign: for age 25 and gender 2
                // the text is "25 ♀", length 4, so the span runs from 3 to 4.
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), aboutAge.length() - 1, aboutAge.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                tvTag.setText(spannableString);
            } else {
                tvTag.setText(aboutAge);
            }
            layout_info_tags.addView(view);
        }
        // VIP, industry and occupation tags follow the age tag in that order, all on the brown
        // background; VIP appears for any level above zero.
        List<CharSequence> commInfoDatas = new ArrayList<>();
        if (profileUser.vipLevel != null && profileUser.vipLevel > 0) {
            commInfoDatas.add("VIP");
        }
        if (!TextUtils.isEmpty(profileUser.industry)) {
            commInfoDatas.add(profileUser.industry);
        }
        if (!TextUtils.isEmpty(profileUser.occupation)) {
            commInfoDatas.add(profileUser.occupation);
        }
        for (CharSequence item : commInfoDatas) {
            view = layoutInflater.inflate(R.layout.layout_tag_small, null);

            View layout_wrap = view.findViewById(R.id.layout_wrap);
            layout_wrap.setBackgroundResource(R.drawable.tag_background_corner_brown);

            tvTag = view.findViewById(R.id.tv_tag);
            tvTag.setText(item);

            layout_info_tags.addView(view);
        }

        // A null location or an empty city name hides the row rather than showing a blank line.
        String location = "";
        if (profileUser.location != null) {
            location = profileUser.location.getLocationCityName();
        }
        if (!TextUtils.isEmpty(location)) {
            tvLocation.setText(location);
            tvLocation.setVisibility(View.VISIBLE);
        } else {
            tvLocation.setVisibility(View.GONE);
        }

        // Elapsed seconds since the last sign-in become whole minutes and fall into four bands:
        // under 30, under 720 (12 hours), under 1440 (one day) and under 10080 (one week). For
        // example, 5000 seconds gives 83 minutes, the second band. A week or more sets empty text,
        // and a null time leaves whatever text the view already had.
        if (profileUser.lastSignInUnixTime != null) {
            String tAgo = "";
            long ts = System.currentTimeMillis() / 1000 - profileUser.lastSignInUnixTime;
            long tsm = ts / 60;
            if (tsm < 30) {
                tAgo = "刚刚活跃";
            } else if (tsm < 720) {
                tAgo = "30分钟前活跃";
            } else if (tsm < 24 * 60) {
                tAgo = "12小时前活跃";
            } else if (tsm < 7 * 24 * 60) {
                tAgo = "近期活跃";
            }
            tv_active_at.setText(tAgo);
        }

        // General tags come in a fixed order: height, weight, zodiac sign, hometown, then
        // personality tag names; a zero or negative height or weight is skipped.
        List<String> tagsDatas = new ArrayList<>();
        if (profileUser.height != null && profileUser.height > 0) {
            tagsDatas.add("身高: " + profileUser.height);
        }
        if (profileUser.weight != null && profileUser.weight > 0) {
            tagsDatas.add("体重: " + profileUser.weight);
        }
        if (profileUser.birthday != null) {
            // The birthday is in Unix seconds, hence the * 1000. Calendar.MONTH is zero based,
            // hence the +1: a March birthday gives month 2, which is passed as 3.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(profileUser.birthday * 1000);
            String sign = TimeUtil.getZodiac(calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
            tagsDatas.add(sign);
        }
        if (!TextUtils.isEmpty(profileUser.hometown())) {
            tagsDatas.add("家乡: " + profileUser.hometown());
        }
        if (profileUser.personalityTags != null) {
            tagsDatas.addAll(discoveredTagsToStringList(profileUser.personalityTags));
        }

        makeupTags(tagsDatas, layout_tags_container);

        // The zodiac line repeats the sign computed for the tag list and shows "-" when no
        // birthday is known.
        String zodiac = "-";
        if (profileUser.birthday != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(profileUser.birthday * 1000);
            zodiac = TimeUtil.getZodiac(calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        }
        tv_zodiac.setText("星座：" + zodiac);
        tv_intro.setText("个性签名：" + profileUser.introduction);
        String createdAt = "-";
        if (profileUser.createdUnixTime != null) {
            // Seconds are turned into milliseconds, then formatted as year-month-day in the
            // device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            createdAt = format.format(profileUser.createdUnixTime * 1000L);
        }
        tv_created_at.setText("注册时间：" + createdAt);

        // Stays true only if all four hobby groups are null or empty; each non-empty group flips
        // it and fills its own container.
        boolean hideHobbyTags = true;

        if (profileUser.lifeTags != null && !profileUser.lifeTags.isEmpty()) {
            layout_life_tags.setVisibility(View.VISIBLE);
            hideHobbyTags = false;
            makeupTags(discoveredTagsToStringList(profileUser.lifeTags), layout_life_tags_container);
        } else {
            layout_life_tags.setVisibility(View.GONE);
        }
        if (profileUser.foodTags != null && !profileUser.foodTags.isEmpty()) {
            layout_food_tags.setVisibility(View.VISIBLE);
            hideHobbyTags = false;
            makeupTags(discoveredTagsToStringList(profileUser.foodTags), layout_food_tags_container);
        } else {
            layout_food_tags.setVisibility(View.GONE);
        }
        if (profileUser.sportTags != null && !profileUser.sportTags.isEmpty()) {
            layout_sport_tags.setVisibility(View.VISIBLE);
            hideHobbyTags = false;
            makeupTags(discoveredTagsToStringList(profileUser.sportTags), layout_sport_tags_container);
        } else {
            layout_sport_tags.setVisibility(View.GONE);
        }
        if (profileUser.artTags != null && !profileUser.artTags.isEmpty()) {
            layout_art_tags.setVisibility(View.VISIBLE);
            hideHobbyTags = false;
            makeupTags(discoveredTagsToStringList(profileUser.artTags), layout_art_tags_container);
        } else {
            layout_art_tags.setVisibility(View.GONE);
        }

        if (hideHobbyTags) {
            layout_hobby_tags.setVisibility(View.GONE);
        } else {
            layout_hobby_tags.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the order of the input and returns an empty list for null or empty input, which
     * makeupTags then renders as an empty container.
     */
    private List<String> discoveredTagsToStringList(List<DiscoveredTag> discoveredTags) {
        List<String> list = new ArrayList<>();
        if (discoveredTags != null && discoveredTags.size() > 0) {
            for (DiscoveredTag item : discoveredTags) {
                list.add(item.name);
            }
        }
        return list;
    }

    /**
     * Replaces the children of targetLayout with one gray tag per string, in list order.
     */
    private void makeupTags(List<String> tagsData, AutoNextLineLayout targetLayout) {
        // An empty or null list leaves the container empty.
        targetLayout.removeAllViews();
        if (tagsData == null || tagsData.isEmpty()) {
            return;
        }

        LayoutInflater layoutInflater = getLayoutInflater();
        View tagView;
        TextView textView;
        for (String s : tagsData) {
            tagView = layoutInflater.inflate(R.layout.layout_tag_gray, null);
            textView = tagView.findViewById(R.id.tv_name);
            textView.setText(s);
            targetLayout.addView(tagView);
        }
    }

    /**
     * Fetches the server profile for profileUserID. Both callbacks return if the activity is
     * destroyed, and they switch to the UI thread before touching views. On success the parsed
     * user is written to Realm, replaces profileUser, and the whole card is redrawn. A response
     * that cannot be parsed is only logged, leaving the cached view in place. A failure only shows
     * a toast.
     */
    private void getProfile() {
        UsersAPI.profile(profileUserID, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError e) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject data) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DiscoveredUser discoveredUser = DiscoveredUser.parse(data);
                        if (discoveredUser == null) {
                            LogUtil.e(TAG, "getProfile error discoveredUser == null");
                            return;
                        }
                        // The Realm instance is opened and closed around the single cache call on
                        // the UI thread, before the card is redrawn.
                        Realm realm = Realm.getDefaultInstance();
                        UserHelper.cache(discoveredUser, realm, true);
                        realm.close();

                        profileUser = discoveredUser;
                        assignUI();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The helper exists only if a banner pick created it; it is released before
        // super.onDestroy.
        if (gdtBannerAdHelper != null) {
            gdtBannerAdHelper.destroy();
        }
        super.onDestroy();
    }

    /**
     * Starts a chat after the login and mobile checks, enforcing chat_limit_day and
     * chat_limit_hour from remote config; when both are 0, the default, the limit is skipped.
     * Recent contacts live in the ChatHistories OfflineJSON as a list of objects with user_id and
     * time in Unix seconds.
     */
    private void sayHiAction() {
        if (profileUser == null) return;
        if (!AppUtil.checkLogin(context)) return;
        if (!AppUtil.checkOrBindMobile(context)) return;

        int tDay = AppConfig.getInstance().getControl("chat_limit_day", 0);
        int tHour = AppConfig.getInstance().getControl("chat_limit_hour", 0);
        LogUtil.d(TAG, "dayLimit: " + tDay + ", hourLimit: " + tHour);
        if (tDay > 0 || tHour > 0) {
            String targetUserID = profileUser.userID;

            Long now = System.currentTimeMillis() / 1000;
            Long before1day = now - 24 * 60 * 60;
            Long before1hour = now - 60 * 60;
            int useDayCount = 0;
            int useHourCount = 0;
            boolean containsCurrent = false;

            JSONArray histories;
            JSONArray includeHistories = new JSONArray();
            JSONObject jsonObject;
            Realm realm = Realm.getDefaultInstance();
            OfflineJSON offlineJSON = OfflineJSON.withName(OfflineJSON.OfflineJSONName.ChatHistories, realm);
            if (offlineJSON != null && offlineJSON.jsonArray() != null) {
                histories = offlineJSON.jsonArray();
                if (histories != null) {
                    LogUtil.d(TAG, "histories: " + histories.toString());
                    // Counts entries newer than one day and newer than one hour across all users,
                    // and notes whether the target appears at any age. Only entries younger than a
                    // day that belong to other users are kept for saving.
                    for (int i = 0; i < histories.length(); i++) {
                        jsonObject = histories.optJSONObject(i);
                        String user_id = jsonObject.optString("user_id");
                        long time = jsonObject.optLong("time");
                        if (time > before1day) {
                            useDayCount++;
                        }
                        if (time > before1hour) {
                            useHourCount++;
                        }
                        if (user_id.equals(targetUserID)) {
                            containsCurrent = true;
                        }
                        if (time > before1day) {
                            if (!user_id.equals(targetUserID)) {
                                includeHistories.put(jsonObject);
                            }
                        }
                    }
                }
            }

            // A user already in the history is never blocked. The hour check runs last, so when
            // both limits are hit popFlag is 1 and the hour message wins. Example: tDay 10 and
            // tHour 2, with two other users contacted 20 and 40 minutes ago, gives useHourCount 2
            // >= 2, so popFlag is 1.
            int popFlag = 0;
            if (!containsCurrent && tDay > 0 && useDayCount >= tDay) {
                popFlag = 2;
            }
            if (!containsCurrent && tHour > 0 && useHourCount >= tHour) {
                popFlag = 1;
            }
            // Only an allowed chat appends the target with the current time, so the saved list
            // holds at most one entry for the target, refreshed on each chat.
            if (popFlag == 0) {
                jsonObject = new JSONObject();
                try {
                    jsonObject.put("user_id", targetUserID);
                    jsonObject.put("time", now);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                includeHistories.put(jsonObject);
            }
            // The pruned list is written back every time, blocked or not, replacing the stored
            // ChatHistories object through copyToRealmOrUpdate inside a transaction.
            offlineJSON = new OfflineJSON(OfflineJSON.OfflineJSONName.ChatHistories.rawValue(), includeHistories.toString());
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(offlineJSON);
            realm.commitTransaction();
            realm.close();

            // When blocked, show the matching message and return without opening the chat.
            if (popFlag > 0) {
                String msg = popFlag == 2 ? "操作太频繁, 请明天再试" : "操作太频繁, 请1小时后再试";

                new AlertDialog.Builder(context)
                        .setMessage(msg)
                        .setPositiveButton("知道了", null)
                        .show();
                return;
            }
        }

        ChatActivity.startChat(getActivity(), profileUser);
    }

    // 举报
    private void moreAction() {
        // The sheet has a single item, so position 0 is the report entry; it reports profileUserID
        // with the type "user".
        ActionSheet actionSheet = new ActionSheet(getActivity());
        actionSheet.setCancelButtonTitle("取消");

        actionSheet.addItems("举报");
        actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position == 0) {
                    AppUtil.ReportObject reportObject = new AppUtil.ReportObject(profileUserID, "user");
                    AppUtil.report(getActivity(), reportObject);
                }
            }
        });
        actionSheet.setCancelableOnTouchMenuOutside(true);
        actionSheet.showMenu();
    }

    /**
     * The holder must be found first, since autoShowBannerAd fills it.
     */
    private void initBannerAd() {
        holderAdBanner = findViewById(R.id.layout_banner);

        autoShowBannerAd();
    }

    /**
     * An ad_banner value of 0 disables banners. ad_ratio_profile_banner is read as "a:b" and only
     * a counts: a random number from 0 to 9 that is below a picks GdtBannerAdHelper, otherwise
     * TTAdHelper. For "7:3", the numbers 0 to 6 (70%) pick the first; a value of 10 or more always
     * picks it, and 0 never does.
     */
    private void autoShowBannerAd() {
        int showAds = AppConfig.getInstance().getControl("ad_banner", 0);
        if (showAds == 0) {
            return;
        }

        String ratioStr = AppConfig.getInstance().getControl("ad_ratio_profile_banner", AdConsts.defaultTypeRatio);
        String[] ratios = ratioStr.split(":");

        int ratio1 = 10;
        if (ratios.length > 0) {
            ratio1 = Integer.valueOf(ratios[0]);
        }

        if (ratios.length > 1) {
            Integer.valueOf(ratios[1]);
        }

        Random random = new Random();
        int number = random.nextInt(10);
        LogUtil.d(TAG, "ratioStr: " + ratioStr + ", ratio1: " + ratio1 + ", number: " + number);

        if (number < ratio1) {
            LogUtil.d(TAG, "gdtBanner");
            if (gdtBannerAdHelper == null) {
                gdtBannerAdHelper = new GdtBannerAdHelper(getActivity(), holderAdBanner, "GDT_APP_ID", "GDT_BANNER_POS_ID");
                gdtBannerAdHelper.setLogTag(TAG);
            }
            gdtBannerAdHelper.show();
        } else {
            LogUtil.d(TAG, "ttBanner");

            // A new TTAdHelper is created for each banner shown here and is not kept.
            new TTAdHelper().showBanner(getActivity(), holderAdBanner, "TT_BANNER_CODE_ID");
        }
    }

    private void initSplashAd() {
        layoutSplashAd = findViewById(R.id.layout_splash_ad);
    }

    /**
     * Gate for the full-screen ad, which runs only for logged-in users.
     * ad_profile_splash_interval_limit (default 2) is how many entries to skip after an ad, and a
     * negative value disables the ad; ad_profile_splash_time_lag_limit (default 10) is in minutes.
     */
    private void autoShowSplashAd() {
        if (!UserSharedPreferencesUtil.getInstance().isLogined()) return;

        AppConfig config = AppConfig.getInstance();
        // 多少次进入一次广告
        int intervalLimit = config.getControl("ad_profile_splash_interval_limit", 2);
        int timeLagLimit = config.getControl("ad_profile_splash_time_lag_limit", 10);
        boolean intervalEnable = intervalLimit >= 0;
        if (!intervalEnable) {
            hideAdView();
            return;
        }

        // Both counters come from user preferences: the time of the last ad in Unix seconds, and
        // the number of skips remaining.
        long lastTime = UserSharedPreferencesUtil.getInstance().getInt("profile_splash_last_time");
        int interval = UserSharedPreferencesUtil.getInstance().getInt("profile_splash_interval");
        int nowAt = (int) (System.currentTimeMillis() / 1000);
        long delta = nowAt - lastTime;
        // Within 7 hours of the last ad, the ad is skipped when fewer than timeLagLimit minutes
        // have passed or skips remain, and each skip counts the counter down by one. Example with
        // limits 2 and 10: an ad sets interval to 2; a visit 20 minutes later skips (interval 1),
        // the next skips (0), and the next shows. After 7 hours the ad shows regardless. The
        // counter can go below zero when the time lag alone causes the skip.
        if (delta < (7 * 60 * 60) && (delta < timeLagLimit * 60 || interval > 0)) {
            UserSharedPreferencesUtil.getInstance().setInt("profile_splash_interval", interval - 1);
            hideAdView();
            return;
        }
        layoutSplashAd.setVisibility(View.VISIBLE);

        // Same provider pick as the banner, driven by ad_ratio_splash.
        String ratioStr = config.getControl("ad_ratio_splash", AdConsts.defaultTypeRatio);
        String[] ratios = ratioStr.split(":");

        int ratio1 = 10;
        if (ratios.length > 0) {
            ratio1 = Integer.valueOf(ratios[0]);
        }

        if (ratios.length > 1) {
            Integer.valueOf(ratios[1]);
        }

        Random random = new Random();
        int number = random.nextInt(10);
        LogUtil.d(TAG, "ratioStr: " + ratioStr + ", ratio1: " + ratio1 + ", number: " + number);
        if (number < ratio1) {
            LogUtil.d(TAG, "Splash gdt");
            SplashAD splashAD = new SplashAD(getActivity(), layoutSplashAd, "GDT_APP_ID", "GDT_SPLASH_POS_ID",
                    new SplashADListener() {
                        @Override
                        public void onADDismissed() {
                            if (activityDestroyed()) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideAdView();
                                }
                            });
                        }

                        @Override
                        public void onNoAD(AdError adError) {
                            LogUtil.d(TAG, "error " + adError.getErrorMsg());
                            // Each retry runs the whole gate again with unchanged preferences, so
                            // it passes again and builds a new request. After three retries, the
                            // skip counter is decremented from the value read in this call and the
                            // overlay is hidden.
                            if (tryReloadLimit > 0) {
                                LogUtil.d(TAG, "try reload SplashAD");
                                tryReloadLimit--;
                                autoShowSplashAd();
                                return;
                            }
                            UserSharedPreferencesUtil.getInstance().setInt("profile_splash_interval", interval - 1);
                            if (activityDestroyed()) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideAdView();
                                }
                            });
                        }

                        // The counters are reset only when an ad actually appears, starting a new
                        // skip window from now.
                        @Override
                        public void onADPresent() {
                            UserSharedPreferencesUtil.getInstance().setInt("profile_splash_interval", intervalLimit);
                            UserSharedPreferencesUtil.getInstance().setInt("profile_splash_last_time", nowAt);
                        }

                        @Override
                        public void onADExposure() {
                        }

                        @Override
                        public void onADClicked() {
                        }

                        @Override
                        public void onADTick(long millisUntilFinished) {
                        }
                    });
        } else {
            LogUtil.d(TAG, "Splash tt");
            TTAdHelper ttAdHelper = new TTAdHelper();
            TTAdNative ttAdNative = TTAdHelper.getTTAdManager().createAdNative(getActivity());
            //加载开屏广告
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId("TT_SPLASH_CODE_ID")
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(1080, 1920)
                    .build();
            // The third argument, 2500, is the load timeout. Errors, timeouts and a null ad all go
            // through the local onNoAD, which, unlike the other provider's path, does not retry.
            ttAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
                @Override
                public void onError(int code, String message) {
                    onNoAD(code, message);
                }

                @Override
                public void onTimeout() {
                    onNoAD(-1, "广告加载超时");
                }

                @Override
                public void onSplashAdLoad(TTSplashAd ttSplashAd) {
                    LogUtil.d(TAG, "onSplashAdLoad");

                    //获取SplashView
                    if (ttSplashAd == null) {
                        onNoAD(-1, "ttSplashAd null");
                        return;
                    }
                    // Previous children are removed so only one splash view sits in the overlay.
                    View splashView = ttSplashAd.getSplashView();
                    layoutSplashAd.removeAllViews();
                    layoutSplashAd.addView(splashView);
                    ttSplashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {

                        @Override
                        public void onAdShow(View view, int type) {
                            LogUtil.d(TAG, "onAdShow");
                        }

                        @Override
                        public void onAdClicked(View view, int type) {
                            LogUtil.d(TAG, "onAdClicked");
                            // After a click, the overlay is hidden one second later through a
                            // Handler on the current thread's looper.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideAdView();
                                }
                            }, 1000);

                        }

                        @Override
                        public void onAdTimeOver() {
                            LogUtil.d(TAG, "onAdTimeOver");
                            hideAdView();
                        }

                        @Override
                        public void onAdSkip() {
                            LogUtil.d(TAG, "onAdSkip");
                            hideAdView();
                        }
                    });

                    // For this provider the counters reset as soon as the ad loads, before
                    // onAdShow fires.
                    UserSharedPreferencesUtil.getInstance().setInt("profile_splash_interval", intervalLimit);
                    UserSharedPreferencesUtil.getInstance().setInt("profile_splash_last_time", nowAt);
                }

                // Counts the failed attempt as a skip, then hides the overlay if the activity is
                // still alive.
                private void onNoAD(int code, String message) {
                    LogUtil.e(TAG, "TTAdNative onError code: " + code + ", msg: " + message);
                    UserSharedPreferencesUtil.getInstance().setInt("profile_splash_interval", interval - 1);
                    if (activityDestroyed()) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideAdView();
                        }
                    });
                }
            }, 2500);
        }
    }

    /**
     * Only hides the overlay; any splash view added to it stays in the layout.
     */
    private void hideAdView() {
        layoutSplashAd.setVisibility(View.GONE);
    }
}
