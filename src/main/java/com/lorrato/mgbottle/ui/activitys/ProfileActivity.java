/*
 * Shows one user's profile page. onCreate reads the user ID from the intent and renders from the
 * local Realm cache first, then, for other users only, fetches the server profile, caches it and
 * renders again through assignPageByProfileUser. For the signed-in user's own page, a Realm change
 * listener re-renders after local writes, a broadcast receiver refreshes the city and the album,
 * and the location permission check starts app-wide location. The bottom bar offers chat, gated by
 * a rating prompt and by hourly and daily limits kept in an offline JSON history, and a like
 * toggle that updates the UI before the server answers. Banner and splash ads pick between two SDK
 * helpers by a remote-config ratio, and a shared-preferences counter spaces out how often the
 * splash appears.
 */
package com.lorrato.mgbottle.ui.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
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
import com.lorrato.mgbottle.helpers.PermissionLocationHelper;
import com.lorrato.mgbottle.helpers.RateUsUtil;
import com.lorrato.mgbottle.helpers.TTAdHelper;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.serviceapis.PhotosAPI;
import com.lorrato.mgbottle.helpers.serviceapis.ResultsOffsetCallback;
import com.lorrato.mgbottle.helpers.serviceapis.UserLikesAPI;
import com.lorrato.mgbottle.helpers.serviceapis.UsersAPI;
import com.lorrato.mgbottle.models.DiscoveredAttachment;
import com.lorrato.mgbottle.models.DiscoveredFeed;
import com.lorrato.mgbottle.models.DiscoveredPhoto;
import com.lorrato.mgbottle.models.DiscoveredTag;
import com.lorrato.mgbottle.models.DiscoveredUser;
import com.lorrato.mgbottle.realms.OfflineJSON;
import com.lorrato.mgbottle.realms.User;
import com.lorrato.mgbottle.realms.UserHelper;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.chat.ChatActivity;
import com.lorrato.mgbottle.ui.more.album.PhotoAlbumActivity;
import com.lorrato.mgbottle.ui.more.setting.UserInfoActivity;
import com.lorrato.mgbottle.ui.widget.ActionSheet;
import com.lorrato.mgbottle.ui.widget.AutoNextLineLayout;
import com.lorrato.mgbottle.ui.widget.SquareLayout;
import com.lorrato.mgbottle.utils.ScreenUtil;
import com.lorrato.mgbottle.utils.TimeUtil;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {
    /**
     * Extra key that createIntent writes; onCreate closes the activity at once when the value
     * under it is null or empty.
     */
    private static final String KEY_USER_ID = "key_user_id";

    /**
     * The ID must be non-empty, otherwise the started activity finishes straight away.
     */
    public static Intent createIntent(Context context, String userID) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra(KEY_USER_ID, userID);
        return intent;
    }

    /**
     * Opened in onCreate and closed in onDestroy; every cache read, friend-state write and
     * chat-history save in this activity goes through this one instance.
     */
    private Realm realm;
    /**
     * Fixed for the activity's lifetime and passed to every API call made here (profile, like,
     * album, report).
     */
    private String profileUserID;
    /**
     * Null when the user is not cached locally; when it is the signed-in user, onCreate attaches a
     * change listener to it, which onDestroy removes.
     */
    private User user;
    /**
     * Render model read by assignPageByProfileUser. It can be replaced from the local cache, from
     * Realm change callbacks or from the server response, and null hides both bottom bars.
     */
    private DiscoveredUser profileUser;
    /**
     * Derived from the stored signed-in ID, not from the Realm user. It decides the nav icon,
     * whether the server fetch runs, where the city comes from and whether broadcasts are handled.
     */
    private boolean profileUserIsMe = false;
    /**
     * First album page and its paging offset, both handed to PhotoAlbumActivity so it can continue
     * from where this screen stopped; empty list and "" until initAlbum's callback fills them.
     */
    private List<DiscoveredPhoto> photos = new ArrayList<>();
    private String photosOffset = "";
    private List<DiscoveredFeed> feeds = new ArrayList<>();
    private String feedsOffset = "";

    private View layoutBottomActions;
    private TextView tv_love;
    private Button btn_chat;
    private View layout_bottom_edit;
    private Button btn_edit;
    private ImageView imgBigAvatar;
    private TextView tvNickname;
    private TextView tvUsername;
    private AutoNextLineLayout layout_info_tags;
    private TextView tvLocation;
    private TextView tv_active_at;
    private TextView tvAttractiveness;
    private TextView tv_intro;
    private AutoNextLineLayout layout_tags_container;
    private View layout_photos;
    private LinearLayout layout_photos_container;
    private View layout_feeds;
    private LinearLayout layout_feeds_container;
    private View layout_hobby_tags;
    private View layout_life_tags;
    private AutoNextLineLayout layout_life_tags_container;
    private View layout_food_tags;
    private AutoNextLineLayout layout_food_tags_container;
    private View layout_sport_tags;
    private AutoNextLineLayout layout_sport_tags_container;
    private View layout_art_tags;
    private AutoNextLineLayout layout_art_tags_container;

    /**
     * Its callback starts app-wide location, and a new fix reaches this screen only through the
     * BROADCAST_LOCATION_UPDATED action handled by MyReceiver.
     */
    PermissionLocationHelper permissionLocationHelper;

    /**
     * Overlay container for the splash ad; it covers the page while visible and hideAdView hides
     * it on every exit path.
     */
    private LinearLayout layoutSplashAd;
    private ViewGroup holderAdBanner;
    /**
     * Created lazily on the first banner roll that picks it and reused after that; onDestroy
     * destroys it when it exists.
     */
    private GdtBannerAdHelper gdtBannerAdHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        immersive = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Opened before the ID check, so an early finish still leaves a Realm for onDestroy to
        // close; the receiver, Realm user and banner helper stay null in that case, and onDestroy
        // checks each one.
        realm = Realm.getDefaultInstance();

        profileUserID = getIntent().getStringExtra(KEY_USER_ID);
        if (profileUserID == null || profileUserID.isEmpty()) {
            finish();
            return;
        }

        // A cached user lets the page render immediately, before any network reply arrives.
        user = UserHelper.userWithUserID(profileUserID, realm);
        if (user != null) {
            profileUser = DiscoveredUser.from(user);
            // Only the signed-in user's own record gets a listener, so that local writes to it
            // re-render the page; the callback may run off the UI thread, hence the guard and
            // runOnUiThread.
            if (user.isMe()) {
                user.addChangeListener(new RealmChangeListener<RealmModel>() {
                    @Override
                    public void onChange(RealmModel model) {
                        if (activityDestroyed()) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                profileUser = DiscoveredUser.from(user);
                                assignPageByProfileUser();
                            }
                        });
                    }
                });
            }
        }
        // Must be set before initComponent and bindEvent run, because both read it.
        if (profileUserID.equals(UserSharedPreferencesUtil.getInstance().getUserID())) {
            profileUserIsMe = true;
        }
        // Views are looked up before the first render because assignPageByProfileUser writes into
        // them. The render from cache runs before getProfile so the page shows at once and then
        // refreshes.
        initComponent();
        bindEvent();

        assignPageByProfileUser();
        getProfile();

        // Registered for any profile, but onReceive ignores both actions unless this is the
        // signed-in user's page.
        mReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.BROADCAST_LOCATION_UPDATED");
        intentFilter.addAction("android.intent.action.BROADCAST_ALBUM_UPDATED");
        registerReceiver(mReceiver, intentFilter);

        permissionLocationHelper = new PermissionLocationHelper(getActivity(), new PermissionLocationHelper.Callback() {
            @Override
            public void onLocationCheck() {
                MyApplication.getApplication().startLocation();
            }
        });
        // Only the own page asks for location; the resulting city arrives later through the
        // receiver.
        if (profileUserIsMe) {
            permissionLocationHelper.doWithCheckLocationPermission();
        }

        // The album loads for every profile, while initFeeds keeps the feed section hidden.
        initAlbum();
        initFeeds();

        initBannerAd();

        // initSplashAd must run first, because autoShowSplashAd and hideAdView use layoutSplashAd.
        initSplashAd();
        autoShowSplashAd();
    }

    /**
     * The nav bar set up by the base class gets an edit icon on the own page. switchLove(false)
     * gives the not-liked look before any data, and assignPageByProfileUser switches it to liked
     * when the profile says so.
     */
    private void initComponent() {
        initNavigationBar();
        if (profileUserIsMe) {
            ivNavRight.setImageResource(R.drawable.profile_ic_edit);
        }

        layoutBottomActions = findViewById(R.id.layout_bottom_actions);
        tv_love = (TextView) findViewById(R.id.tv_love);
        switchLove(false);
        btn_chat = (Button) findViewById(R.id.btn_chat);
        layout_bottom_edit = findViewById(R.id.layout_bottom_edit);
        btn_edit = (Button) findViewById(R.id.btn_edit);
        imgBigAvatar = (ImageView) findViewById(R.id.img_big_avatar);
        tvNickname = (TextView) findViewById(R.id.tv_nickname);
        tvUsername = (TextView) findViewById(R.id.tv_username);
        layout_info_tags = (AutoNextLineLayout) findViewById(R.id.layout_info_tags);
        tvLocation = (TextView) findViewById(R.id.tv_location);
        tv_active_at = (TextView) findViewById(R.id.tv_active_at);
        tvAttractiveness = (TextView) findViewById(R.id.tv_attractiveness);
        tv_intro = (TextView) findViewById(R.id.tv_intro);
        layout_tags_container = (AutoNextLineLayout) findViewById(R.id.layout_tags_container);
        layout_photos = findViewById(R.id.layout_photos);
        layout_photos_container = (LinearLayout) findViewById(R.id.layout_photos_container);
        layout_feeds = findViewById(R.id.layout_feeds);
        layout_feeds_container = (LinearLayout) findViewById(R.id.layout_feeds_container);
        layout_hobby_tags = findViewById(R.id.layout_hobby_tags);
        layout_life_tags = findViewById(R.id.layout_life_tags);
        layout_life_tags_container = (AutoNextLineLayout) findViewById(R.id.layout_life_tags_container);
        layout_food_tags = findViewById(R.id.layout_food_tags);
        layout_food_tags_container = (AutoNextLineLayout) findViewById(R.id.layout_food_tags_container);
        layout_sport_tags = findViewById(R.id.layout_sport_tags);
        layout_sport_tags_container = (AutoNextLineLayout) findViewById(R.id.layout_sport_tags_container);
        layout_art_tags = findViewById(R.id.layout_art_tags);
        layout_art_tags_container = (AutoNextLineLayout) findViewById(R.id.layout_art_tags_container);
    }

    /**
     * The right nav button opens UserInfoActivity on the own page and the report sheet for others.
     * The avatar and the photo strip both open the album with the preloaded first page. A click on
     * the feed section does nothing.
     */
    private void bindEvent() {
        findViewById(R.id.ivNavLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.ivNavRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (profileUserIsMe) {
                    startActivity(new Intent(getActivity(), UserInfoActivity.class));
                } else {
                    moreAction();
                }
            }
        });
        imgBigAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // profileUser can still be null here when nothing was cached and the server reply
                // has not arrived yet.
                if (profileUser == null) return;
                startActivity(PhotoAlbumActivity.createIntent(context, profileUser, photos, photosOffset));
            }
        });
        layout_photos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileUser == null) return;
                startActivity(PhotoAlbumActivity.createIntent(context, profileUser, photos, photosOffset));
            }
        });
        layout_feeds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        findViewById(R.id.btn_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this returns false, chat opens at once. Otherwise chat opens only from the
                // callback, after a rating or after a cancel where force is false.
                boolean rateChecked = RateUsUtil.autoForceRateUs(context, new RateUsUtil.ForceRateUsAction() {
                    @Override
                    public void onRate(boolean force, boolean rated) {
                        if (rated) {
                            ProfileActivity.this.sayHiAction();
                        }
                    }

                    @Override
                    public void onCancel(boolean force) {
                        if (!force) {
                            ProfileActivity.this.sayHiAction();
                        }
                    }
                });
                if (!rateChecked) {
                    ProfileActivity.this.sayHiAction();
                }
            }
        });
        findViewById(R.id.btn_love).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileActivity.this.caredAction();
            }
        });
        findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), UserInfoActivity.class));
            }
        });
    }

    /**
     * Runs only for other users. The reply is parsed on the UI thread, ignored when it cannot be
     * parsed or the Realm is gone, written to the Realm cache, and then rendered.
     */
    private void getProfile() {
        if (profileUserIsMe) return;
        UsersAPI.profile(profileUserID, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                LogUtil.d(TAG, "onFailure: " + error.errorMessage);
            }

            @Override
            public void onSuccess(final JSONObject data) {
                // The callback can arrive after the user has left, and touching views or the
                // closed Realm then would fail, so it stops here.
                if (activityDestroyed()) {
                    LogUtil.d(TAG, "activityDestroyed");
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DiscoveredUser discoveredUser = DiscoveredUser.parse(data);
                        if (discoveredUser == null) return;
                        if (realm == null) return;
                        // The cache write happens before profileUser is replaced, so the stored
                        // friend state and the page reflect the same reply.
                        User localUser = UserHelper.cache(discoveredUser, realm, true);
                        if (profileUserIsMe) {
                            realm.beginTransaction();
                            localUser.realmSet$friendState(User.UserFriendState.Me.rawValue());
                            realm.commitTransaction();
                        }
                        ProfileActivity.this.profileUser = discoveredUser;
                        assignPageByProfileUser();
                    }
                });
            }
        });
    }

    /**
     * Safe to call repeatedly: each section is reset and then rebuilt from profileUser, and
     * visibility is set on both branches. When profileUser is null, only the two bottom bars are
     * hidden and everything else stays as it was.
     */
    private void assignPageByProfileUser() {
        if (profileUser == null) {
            layoutBottomActions.setVisibility(View.GONE);
            layout_bottom_edit.setVisibility(View.GONE);
            return;
        }
        // A gender value of 2 sets isFemale, which picks the alternate edit-button background, the
        // red age tag and the ♀ sign; a null gender counts as not female.
        boolean isFemale = profileUser.gender != null && profileUser.gender == 2;
        if (profileUser.isMe()) {
            layoutBottomActions.setVisibility(View.GONE);
            layout_bottom_edit.setVisibility(View.VISIBLE);
            if (isFemale) {
                btn_edit.setBackgroundResource(R.drawable.button_filleted_corner_like);
            }
        } else {
            layoutBottomActions.setVisibility(View.VISIBLE);
            layout_bottom_edit.setVisibility(View.GONE);
        }
        // The small avatar is loaded as a thumbnail request and shown while the HD image loads,
        // then cross-faded into the HD image.
        String bigAvatarURL = URLHelper.avatarURL(profileUser.avatarURLString, URLHelper.AvatarSize.Hd);
        String thumbAvatarURL = URLHelper.avatarURL(profileUser.avatarURLString, URLHelper.AvatarSize.Small);
        RequestBuilder<Drawable> thumbRequest = Glide.with(getActivity())
                .load(thumbAvatarURL)
                .apply(new RequestOptions().centerCrop());
        Glide.with(context)
                .load(bigAvatarURL)
                .thumbnail(thumbRequest)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imgBigAvatar);

        tvNickname.setText(profileUser.nickname);
        // An empty username hides the row, so no label without a value is shown.
        if (!TextUtils.isEmpty(profileUser.username)) {
            tvUsername.setText("账号: " + profileUser.username);
            tvUsername.setVisibility(View.VISIBLE);
        } else {
            tvUsername.setVisibility(View.GONE);
        }

        LayoutInflater inflater = getLayoutInflater();
        // The info row is cleared and rebuilt each time: the age tag first, then brown tags for
        // VIP, industry and occupation in that order.
        layout_info_tags.removeAllViews();
        if (profileUser.birthday != null) {
            View tagView = inflater.inflate(R.layout.layout_tag_small, null);
            View tagLayout = tagView.findViewById(R.id.layout_wrap);
            if (isFemale) {
                tagLayout.setBackgroundResource(R.drawable.tag_background_corner_red);
            } else {
                tagLayout.setBackgroundResource(R.drawable.tag_background_corner_blue);
            }
            TextView tv_tag = (TextView) tagView.findViewById(R.id.tv_tag);
            // When gender is known, a space and a sign are appended and the last character is made
            // bold. For "25 ♂" the length is 4, so the span covers 3..4, which is only the sign.
            String ageStr = "" + AppUtil.getAge(profileUser.birthday);
            if (profileUser.gender != null) {
                if (!isFemale) {
                    ageStr += " ♂";
                } else {
                    ageStr += " ♀";
                }
                SpannableString str = new SpannableString(ageStr);
                str.setSpan(new StyleSpan(Typeface.BOLD), ageStr.length() - 1, ageStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                tv_tag.setText(str);
            } else {
                tv_tag.setText(ageStr);
            }
            layout_info_tags.addView(tagView);
        }
        List<String> infoCells = new ArrayList<>();
        // Any level above 0 shows the VIP tag; null or 0 shows none.
        if (profileUser.vipLevel != null && profileUser.vipLevel > 0) {
            infoCells.add("VIP");
        }
        if (!TextUtils.isEmpty(profileUser.industry)) {
            infoCells.add(profileUser.industry);
        }
        if (!TextUtils.isEmpty(profileUser.occupation)) {
            infoCells.add(profileUser.occupation);
        }
        for (CharSequence cell : infoCells) {
            View tagView = inflater.inflate(R.layout.layout_tag_small, null);
            tagView.findViewById(R.id.layout_wrap).setBackgroundResource(R.drawable.tag_background_corner_brown);
            TextView tv_tag = (TextView) tagView.findViewById(R.id.tv_tag);
            tv_tag.setText(cell);
            layout_info_tags.addView(tagView);
        }

        // A missing attractiveness value is shown as 0.
        int attr;
        if (profileUser.attractiveness != null) {
            attr = profileUser.attractiveness;
        } else {
            attr = 0;
        }
        tvAttractiveness.setText("" + attr);

        // Other users show the profile's city and hide the row when it is empty. The own page
        // shows the device's current city, keeps the old text when there is no fix yet, and
        // MyReceiver updates it later.
        if (!profileUserIsMe) {
            String cityName = "";
            if (profileUser.location != null)
                cityName = profileUser.location.getLocationCityName();
            if (!TextUtils.isEmpty(cityName)) {
                tvLocation.setText(cityName);
                tvLocation.setVisibility(View.VISIBLE);
            } else {
                tvLocation.setVisibility(View.GONE);
            }
        } else {
            if (MyApplication.getApplication().currentLocation != null) {
                tvLocation.setText(MyApplication.getApplication().currentLocation.getCity());
            }
        }

        if (profileUser.lastSignInUnixTime != null) {
            // Minutes since last sign-in, using whole-number division. For example, 45 minutes
            // gives 45, which fails < 30 and passes < 720, so the second label is used. Seven days
            // (10080 minutes) or more leaves the text empty.
            long timeDiffMin = (System.currentTimeMillis() / 1000 - profileUser.lastSignInUnixTime) / 60;
            String text = "";
            if (timeDiffMin < 30) {
                text = "刚刚活跃";
            } else if (timeDiffMin < 12 * 60) {
                text = "30分钟前活跃";
            } else if (timeDiffMin < 24 * 60) {
                text = "12小时前活跃";
            } else if (timeDiffMin < 7 * 24 * 60) {
                text = "近期活跃";
            }
            tv_active_at.setText(text);
        }

        if (!TextUtils.isEmpty(profileUser.introduction)) {
            tv_intro.setVisibility(View.VISIBLE);
            tv_intro.setText(profileUser.introduction);
        } else {
            tv_intro.setVisibility(View.GONE);
        }

        // General tags, in order: height, weight, zodiac, hometown, then personality tags; zero or
        // missing height and weight are skipped.
        List<String> cells = new ArrayList<>();
        if (profileUser.height != null && profileUser.height > 0) {
            cells.add("身高: " + profileUser.height);
        }
        if (profileUser.weight != null && profileUser.weight > 0) {
            cells.add("体重: " + profileUser.weight);
        }
        if (profileUser.birthday != null) {
            Calendar calendar = Calendar.getInstance();
            // The birthday is in Unix seconds, so it is multiplied by 1000 for Calendar.
            // Calendar.MONTH is zero-based, hence the +1 before the zodiac lookup.
            calendar.setTimeInMillis((long) profileUser.birthday * 1000);
            String zodiac = TimeUtil.getZodiac(calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
            cells.add(zodiac);
        }
        if (!TextUtils.isEmpty(profileUser.hometown())) {
            cells.add("家乡: " + profileUser.hometown());
        }
        if (profileUser.personalityTags != null) {
            cells.addAll(discoveredTagsToStringList(profileUser.personalityTags));
        }
        makeupTags(cells, layout_tags_container);

        // Each hobby category row is shown only when its list is non-empty, and the whole hobby
        // block is hidden when all four lists are empty or null.
        boolean allNoTag = true;
        if (profileUser.lifeTags != null && !profileUser.lifeTags.isEmpty()) {
            layout_life_tags.setVisibility(View.VISIBLE);
            makeupTags(discoveredTagsToStringList(profileUser.lifeTags), layout_life_tags_container);
            allNoTag = false;
        } else {
            layout_life_tags.setVisibility(View.GONE);
        }
        if (profileUser.foodTags != null && !profileUser.foodTags.isEmpty()) {
            layout_food_tags.setVisibility(View.VISIBLE);
            makeupTags(discoveredTagsToStringList(profileUser.foodTags), layout_food_tags_container);
            allNoTag = false;
        } else {
            layout_food_tags.setVisibility(View.GONE);
        }
        if (profileUser.sportTags != null && !profileUser.sportTags.isEmpty()) {
            layout_sport_tags.setVisibility(View.VISIBLE);
            makeupTags(discoveredTagsToStringList(profileUser.sportTags), layout_sport_tags_container);
            allNoTag = false;
        } else {
            layout_sport_tags.setVisibility(View.GONE);
        }
        if (profileUser.artTags != null && !profileUser.artTags.isEmpty()) {
            layout_art_tags.setVisibility(View.VISIBLE);
            makeupTags(discoveredTagsToStringList(profileUser.artTags), layout_art_tags_container);
            allNoTag = false;
        } else {
            layout_art_tags.setVisibility(View.GONE);
        }

        if (allNoTag) {
            layout_hobby_tags.setVisibility(View.GONE);
        } else {
            layout_hobby_tags.setVisibility(View.VISIBLE);
        }

        // Only ever switches to the liked look; the not-liked look comes from initComponent or
        // caredAction.
        if (profileUser.liked != null && profileUser.liked) {
            switchLove(true);
        }
    }

    /**
     * Changes only the button's look; the server state is handled by caredAction. The bounds must
     * be set because setCompoundDrawables draws the drawable at the bounds it already has, here a
     * 70-pixel square.
     */
    private void switchLove(boolean liked) {
        if (liked) {
            tv_love.setText("已喜欢");
            Drawable img = getResources().getDrawable(R.drawable.icon_love_selected);
            int drawableSize = 70;
            img.setBounds(0, 0, drawableSize, drawableSize);
            tv_love.setCompoundDrawables(img, null, null, null);
        } else {
            tv_love.setText("喜欢");
            Drawable img = getResources().getDrawable(R.drawable.icon_love);
            int drawableSize = 70;
            img.setBounds(0, 0, drawableSize, drawableSize);
            tv_love.setCompoundDrawables(img, null, null, null);
        }
    }

    /**
     * Keeps only each tag's name, in order; null or empty input gives an empty list.
     */
    private List<String> discoveredTagsToStringList(List<DiscoveredTag> discoveredTags) {
        List<String> strings = new ArrayList<>();
        if (discoveredTags != null && discoveredTags.size() > 0) {
            for (DiscoveredTag discoveredTag : discoveredTags) {
                strings.add(discoveredTag.name);
            }
        }
        return strings;
    }

    /**
     * Replaces the container's contents with one gray tag per string. With null or empty input,
     * the container is left as it is.
     */
    private void makeupTags(List<String> tags, AutoNextLineLayout targetLayout) {
        if (tags != null && !tags.isEmpty()) {
            targetLayout.removeAllViews();
            LayoutInflater inflater = getLayoutInflater();
            for (String tagStr : tags) {
                View view = inflater.inflate(R.layout.layout_tag_gray, null);
                TextView text = (TextView) view.findViewById(R.id.tv_name);
                text.setText(tagStr);
                targetLayout.addView(view);
            }
        }
    }

    /**
     * Forwards the result so the helper can start location through its callback once permission is
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionLocationHelper.handleOnRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * Listeners are removed before the Realm is closed because they belong to that instance. Each
     * step checks for null because an early finish in onCreate leaves these fields unset.
     */
    @Override
    protected void onDestroy() {
        if (user != null) {
            user.removeAllChangeListeners();
        }
        if (realm != null) {
            realm.close();
        }
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (gdtBannerAdHelper != null) {
            gdtBannerAdHelper.destroy();
        }
        super.onDestroy();
    }

    /**
     * Gates opening a chat: the user must be logged in and have a mobile bound. Then, when remote
     * limits are set, new contacts within the last hour and day are counted from the chat history
     * in OfflineJSON. A user already in the history is never limited. For example, with an hourly
     * limit of 3 and three other users contacted in the last hour, a new target gives hourCount 3,
     * so it is blocked, not recorded, and a dialog is shown.
     */
    private void sayHiAction() {
        if (profileUser == null) return;
        if (!AppUtil.checkLogin(context)) return;
        if (!AppUtil.checkOrBindMobile(context)) return;
        // Both default to 0, and 0 turns that limit off; with both off the history is neither read
        // nor written.
        int dayLimit = AppConfig.getInstance().getControl("chat_limit_day", 0);
        int hourLimit = AppConfig.getInstance().getControl("chat_limit_hour", 0);
        LogUtil.d(TAG, "dayLimit: " + dayLimit + ", hourLimit: " + hourLimit);
        if (dayLimit > 0 || hourLimit > 0) {
            String targetUid = profileUser.userID;
            int dayCount = 0;
            int hourCount = 0;
            // All times here are Unix seconds, matching the "time" values stored in the history
            // entries.
            long now = System.currentTimeMillis() / 1000;
            long limitDay = now - 86400;
            long limitHour = now - 3600;
            JSONArray jsonArray = new JSONArray();
            OfflineJSON offlineJSON = OfflineJSON.withName(OfflineJSON.OfflineJSONName.ChatHistories, realm);
            boolean hasBefore = false;
            if (offlineJSON != null && offlineJSON.jsonArray() != null) {
                JSONArray array = offlineJSON.jsonArray();
                if (array != null) {
                    LogUtil.d(TAG, "histories: " + array.toString());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.optJSONObject(i);
                        String userID = json.optString("user_id");
                        long time = json.optLong("time");
                        if (time > limitDay) {
                            dayCount++;
                        }
                        if (time > limitHour) {
                            hourCount++;
                        }
                        // Any past entry for the target, even one older than a day, lifts both
                        // limits for this contact.
                        if (userID.equals(targetUid)) {
                            hasBefore = true;
                        }
                        // keep recent chats with other users, drop older ones and the current target
                        if (time > limitDay && !userID.equals(targetUid)) {
                            jsonArray.put(json);
                        }
                    }
                }
            }
            boolean dayReach = false;
            if (!hasBefore && dayLimit > 0) {
                if (dayCount >= dayLimit) {
                    dayReach = true;
                }
            }
            boolean hourReach = false;
            if (!hasBefore && hourLimit > 0) {
                if (hourCount >= hourLimit) {
                    hourReach = true;
                }
            }
            // reach limit
            int reach = 0;
            if (dayReach) {
                reach = 2;
            }
            if (hourReach) {
                reach = 1;
            }
            // Only an allowed attempt is recorded, with the current time, so the target's entry
            // moves to now after it was dropped in the loop.
            if (reach == 0) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("user_id", targetUid);
                    jsonObject.put("time", now);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(jsonObject);
            }
            // save
            OfflineJSON historyOfflineJSON = new OfflineJSON(OfflineJSON.OfflineJSONName.ChatHistories.rawValue(), jsonArray.toString());
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(historyOfflineJSON);
            realm.commitTransaction();
            if (reach > 0) {
                String message = "操作太频繁, 请1小时后再试";
                if (reach == 2) {
                    message = "操作太频繁, 请明天再试";
                }
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton("知道了", null)
                        .show();
                return;
            }
        }
        // Reached when both limits are off, or when the attempt was allowed and recorded.
        ChatActivity.startChat(getActivity(), profileUser);
    }

    /**
     * Toggles the like state, treating a null liked as not liked. The button is switched before
     * the request; a failure switches it back and shows a toast, and a success updates
     * profileUser, the cached friend state and sends BROADCAST_CONTACTS_CHANGED.
     */
    private void caredAction() {
        if (profileUser == null) return;

        boolean toLike;
        if (profileUser.liked != null) {
            if (profileUser.liked) {
                toLike = false;
            } else {
                toLike = true;
            }
        } else {
            toLike = true;
        }
        switchLove(toLike);
        // Final copy so the anonymous callbacks can read the requested state.
        final boolean doLike = toLike;
        UserLikesAPI.like(profileUserID, toLike, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switchLove(!doLike);
                        Toast.makeText(context, "请求异常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject data) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // profileUser changes only after the server confirms, so a second tap
                        // before the reply would request the same direction again.
                        profileUser.liked = doLike;
                        if (realm == null) return;
                        User user = UserHelper.userWithUserID(profileUserID, realm);
                        if (user != null) {
                            // like => Normal, cancel like => Stranger
                            realm.beginTransaction();
                            if (doLike) {
                                user.realmSet$friendState(User.UserFriendState.Normal.rawValue());
                            } else {
                                user.realmSet$friendState(User.UserFriendState.Stranger.rawValue());
                            }
                            realm.commitTransaction();
                        }
                        sendBroadcast(new Intent("android.intent.action.BROADCAST_CONTACTS_CHANGED"));
                    }
                });
            }
        });
        // Sent right after the request starts, with the requested value, before the server has
        // replied.
        Intent intent = new Intent("android.intent.action.BROADCAST_LIKE_CHANGED");
        intent.putExtra("user_id", profileUserID);
        intent.putExtra("like", toLike);
        MyApplication.getContext().sendBroadcast(intent);
        LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_LIKE_CHANGED");
    }

    /**
     * The sheet has a single item, so position 0 is the report action.
     */
    private void moreAction() {
        ActionSheet actionSheet = new ActionSheet(getActivity());
        actionSheet.setCancelButtonTitle("取消");
        actionSheet.addItems("举报");
        actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position == 0) {
                    // 举报
                    AppUtil.ReportObject reportObject = new AppUtil.ReportObject(profileUserID, "user");
                    AppUtil.report(ProfileActivity.this, reportObject);
                }
            }
        });
        actionSheet.setCancelableOnTouchMenuOutside(true);
        actionSheet.showMenu();
    }

    // ---------------------------------------
    // my location

    private class MyReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are delivered on the main thread, so views are updated directly. Only the own
         * page reacts: a successful location fix updates the city, and an album update reloads the
         * photos.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!profileUserIsMe) return;
            String action = intent.getAction();
            switch (action) {
                case "android.intent.action.BROADCAST_LOCATION_UPDATED":
                    AMapLocation location = MyApplication.getApplication().currentLocation;
                    if (location == null) return;
                    if (location.getErrorCode() != AMapLocation.LOCATION_SUCCESS) return;
                    tvLocation.setText(location.getCity());
                    break;
                case "android.intent.action.BROADCAST_ALBUM_UPDATED":
                    initAlbum();
                    break;
            }
        }
    }

    private MyReceiver mReceiver;

    /**
     * Reverse-geocodes a point to a city name; only result code 1000 with a non-null address
     * reaches the UI, and the callback posts to the UI thread before showing the row.
     */
    private void regeocode(double latitude, double longtitude) {
        GeocodeSearch geocoderSearch = new GeocodeSearch(context.getApplicationContext());
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(final RegeocodeResult regeocodeResult, int rCode) {
                if (rCode != 1000) {
                    LogUtil.d(TAG, "geocoderSearch err, rCode: " + rCode);
                    return;
                }

                final String cityName;
                if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null) {
                    cityName = regeocodeResult.getRegeocodeAddress().getCity();
                } else {
                    LogUtil.d(TAG, "geocoderSearch err, regeocodeResult null");
                    return;
                }
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvLocation.setText(cityName);
                        tvLocation.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

            }
        });
        LatLonPoint latLonPoint = new LatLonPoint(latitude, longtitude);
        geocoderSearch.getFromLocationAsyn(new RegeocodeQuery(latLonPoint, 200, "autonavi"));
    }

    // ---------------------------------------
    // album

    private void initAlbum() {
        // Loads the first album page (empty offset), keeps results and offset for the album
        // screen, hides the section when there are no photos, and shows at most four square
        // thumbnails. A failure changes nothing, so the section keeps its previous state.
        PhotosAPI.albumPhotosWithUserID(profileUserID, "", new ResultsOffsetCallback<DiscoveredPhoto>() {
            @Override
            public void onCompletion(final List<DiscoveredPhoto> results, final String offset) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        photos = results;
                        photosOffset = offset;
                        // photos and photosOffset are replaced even when empty, so the album
                        // screen opens with what was returned.
                        if (results.isEmpty()) {
                            layout_photos.setVisibility(View.GONE);
                            return;
                        }
                        layout_photos.setVisibility(View.VISIBLE);
                        // make up views
                        List<FeedItem> sourceItems = new ArrayList<>();
                        for (DiscoveredPhoto photo : results) {
                            DiscoveredAttachment attachment = new DiscoveredAttachment();
                            attachment.URLString = photo.photoURL;
                            FeedItem feedItem = new FeedItem();
                            feedItem.type = FeedItem.TYPE_IMAGE;
                            feedItem.imageAttachment = attachment;
                            sourceItems.add(feedItem);
                            if (sourceItems.size() >= 4) break;
                        }
                        // Four cells fill the row. For example, a 1080-pixel screen at density 3
                        // gives padding 48 and margin 24, so total 96 + 72 = 168, available 912,
                        // and each side 228 pixels.
                        int screenWidth = ScreenUtil.screenWidthPixels(context);
                        int horizontalPadding = ScreenUtil.dip2px(context, 16);
                        int itemMargin = ScreenUtil.dip2px(context, 8);
                        int totalMargin = horizontalPadding * 2 + itemMargin * 3;
                        int availableWidth = screenWidth - totalMargin;
                        int itemLength = availableWidth / 4;
                        layout_photos_container.removeAllViews();
                        List<SquareLayout> itemViews = makeupItemViews(sourceItems, 4, itemLength, itemMargin);
                        for (SquareLayout squareLayout : itemViews) {
                            layout_photos_container.addView(squareLayout);
                        }
                    }
                });
            }

            @Override
            public void onFailure(RequestError error) {

            }
        });
    }

    // ----------------------------------------
    // feeds

    private void initFeeds() {
        // The feed section is hidden whenever this runs, and no feed data is requested here.
        layout_feeds.setVisibility(View.GONE);
    }

    /**
     * One cell of the strip: TYPE_IMAGE needs imageAttachment and shows only the picture, and any
     * other type shows text only.
     */
    static class FeedItem {
        static int TYPE_TEXT = 1;
        static int TYPE_IMAGE = 2;
        int type;
        String text;
        DiscoveredAttachment imageAttachment;
    }

    /**
     * An image feed yields one cell per attachment, each carrying the body. Video, audio and
     * location feeds become a single text cell with a bracketed prefix. An unknown kind gives an
     * empty list.
     */
    private List<FeedItem> feedToFeedItem(DiscoveredFeed feed) {
        List<FeedItem> list = new ArrayList<>();
        DiscoveredFeed.FeedKind kind = DiscoveredFeed.FeedKind.parse(feed.kind);
        switch (kind) {
            case Text: {
                FeedItem feedItem = new FeedItem();
                feedItem.type = FeedItem.TYPE_TEXT;
                feedItem.text = feed.body;
                list.add(feedItem);
                break;
            }
            case Image: {
                for (DiscoveredAttachment attachment : feed.imageAttachments) {
                    FeedItem feedItem = new FeedItem();
                    feedItem.type = FeedItem.TYPE_IMAGE;
                    feedItem.text = feed.body;
                    feedItem.imageAttachment = attachment;
                    list.add(feedItem);
                }
                break;
            }
            case Video: {
                FeedItem feedItem = new FeedItem();
                feedItem.type = FeedItem.TYPE_TEXT;
                feedItem.text = "[视频]" + feed.body;
                list.add(feedItem);
                break;
            }
            case Audio: {
                FeedItem feedItem = new FeedItem();
                feedItem.type = FeedItem.TYPE_TEXT;
                feedItem.text = "[语音]" + feed.body;
                list.add(feedItem);
                break;
            }
            case Location: {
                FeedItem feedItem = new FeedItem();
                feedItem.type = FeedItem.TYPE_TEXT;
                feedItem.text = "[位置]" + feed.body;
                list.add(feedItem);
                break;
            }
            default:
                break;
        }
        return list;
    }

    /**
     * Builds at most maxCount fixed-size square cells. Every cell but the last gets a right
     * margin, so four cells use three margins, which matches itemMargin * 3 in initAlbum's width
     * math.
     */
    private List<SquareLayout> makeupItemViews(List<FeedItem> sourceItems, int maxCount, int itemLength, int margin) {
        List<SquareLayout> views = new ArrayList<>();
        int count = Math.min(maxCount, sourceItems.size());
        for (int i = 0; i < count; i++) {
            FeedItem feedItem = sourceItems.get(i);
            SquareLayout view = (SquareLayout) getLayoutInflater().inflate(R.layout.profile_layout_feed_item, null);
            ImageView img = (ImageView) view.findViewById(R.id.img_picture);
            TextView tv = (TextView) view.findViewById(R.id.tv_text);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemLength, itemLength);
            boolean lastItem = i >= count - 1;
            if (!lastItem) {
                layoutParams.setMargins(0, 0, margin, 0);
            }
            view.setLayoutParams(layoutParams);
            if (feedItem.type == FeedItem.TYPE_IMAGE) {
                // The thumbnail size URL is requested and drawn with corners rounded by 5 on all
                // sides.
                String thumb = URLHelper.imageURL(feedItem.imageAttachment.URLString, URLHelper.ImageSize.ThumbNormal);
                Glide.with(context)
                        .load(thumb)
                        .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(5, 0, RoundedCornersTransformation.CornerType.ALL)))
                        .into(img);
                tv.setVisibility(View.GONE);
            } else {
                img.setVisibility(View.GONE);
                tv.setText(feedItem.text);
            }
            views.add(view);
        }
        return views;
    }

    // -----------------------------------------
    // banner ad

    private void initBannerAd() {
        // Stores the banner container that both ad helpers fill.
        holderAdBanner = (ViewGroup) findViewById(R.id.layout_banner);
        autoShowBannerAd();
    }

    /**
     * Does nothing when the remote "ad_banner" control is 0. The first number of the "a:b" ratio
     * is the chance out of 10 for the GdtBannerAdHelper path: nextInt(10) yields 0..9, so "7:3"
     * picks it for 0..6 and TTAdHelper for 7..9. A missing first number leaves 10, which always
     * picks the first path.
     */
    private void autoShowBannerAd() {
        if (AppConfig.getInstance().getControl("ad_banner", 0) == 0) {
            return;
        }
        String ratioRemoteValue = AppConfig.getInstance().getControl("ad_ratio_profile_banner", AdConsts.defaultTypeRatio);
        String[] ratioArray = ratioRemoteValue.split(":");
        int value1 = 10;
        if (ratioArray.length > 0) {
            value1 = Integer.valueOf(ratioArray[0]);
        }
        int value2 = 0;
        if (ratioArray.length > 1) {
            value2 = Integer.valueOf(ratioArray[1]);
        }
        int number = new Random().nextInt(10);
        LogUtil.d(TAG, "ratioStr: " + ratioRemoteValue + ", ratio1: " + value1 + ", number: " + number);
        if (number < value1) {
            LogUtil.d(TAG, "gdtBanner");
            if (gdtBannerAdHelper == null) {
                gdtBannerAdHelper = new GdtBannerAdHelper(getActivity(), holderAdBanner,
                        "YOUR_GDT_APP_ID", "YOUR_GDT_BANNER_POS_ID");
                gdtBannerAdHelper.setLogTag(TAG);
            }
            gdtBannerAdHelper.show();
        } else {
            LogUtil.d(TAG, "ttBanner");
            TTAdHelper ttAdHelper = new TTAdHelper();
            ttAdHelper.showBanner(getActivity(), holderAdBanner, "YOUR_TT_BANNER_CODE_ID");
        }
    }

    // ----------------------------------
    // splash ad

    private void initSplashAd() {
        // Must run before autoShowSplashAd, which makes this layout visible and fills it.
        layoutSplashAd = (LinearLayout) findViewById(R.id.layout_splash_ad);
    }

    /**
     * Number of extra attempts after the first splash path reports no ad; it is shared by every
     * call in this activity and is never restored.
     */
    private int tryReloadLimit = 3;

    /**
     * Runs only for logged-in users, and a negative interval limit turns it off. Within 7 hours of
     * the last display, an open is skipped when fewer than timeAgoMin minutes have passed or the
     * counter is still above 0, and each skip lowers the counter. With limit 2 and 10 minutes, the
     * two opens after a display are skipped (counter 2 to 0), and the next one at least 10 minutes
     * later shows the ad. After 7 hours it always shows.
     */
    private void autoShowSplashAd() {
        if (!UserSharedPreferencesUtil.getInstance().isLogined()) return;
        AppConfig appConfig = AppConfig.getInstance();
        final int intervalLimit = appConfig.getControl("ad_profile_splash_interval_limit", 2);
        int timeAgoMin = appConfig.getControl("ad_profile_splash_time_lag_limit", 10);
        if (intervalLimit < 0) {
            hideAdView();
            return;
        }
        long lastTime = UserSharedPreferencesUtil.getInstance().getInt("profile_splash_last_time");
        final int interval = UserSharedPreferencesUtil.getInstance().getInt("profile_splash_interval");
        // Stored as an int of Unix seconds when an ad appears, and read back as lastTime on later
        // opens.
        final int now = (int) (System.currentTimeMillis() / 1000);
        // elapsed is in seconds. It is compared with 7 h in seconds (25200) and with timeAgoMin
        // converted to seconds.
        long elapsed = (now - lastTime);
        if (elapsed < 7 * 60 * 60) {
            if (elapsed < timeAgoMin * 60 || interval > 0) {
                UserSharedPreferencesUtil.getInstance().setInt("profile_splash_interval", interval - 1);
                hideAdView();
                return;
            }
        }
        // Made visible before loading so the SDK has a container to draw into.
        layoutSplashAd.setVisibility(View.VISIBLE);

        String ratioRemoteValue = AppConfig.getInstance().getControl("ad_ratio_splash", AdConsts.defaultTypeRatio);
        String[] ratioArray = ratioRemoteValue.split(":");
        int value1 = 10;
        if (ratioArray.length > 0) {
            value1 = Integer.valueOf(ratioArray[0]);
        }
        int value2 = 0;
        if (ratioArray.length > 1) {
            value2 = Integer.valueOf(ratioArray[1]);
        }
        int number = new Random().nextInt(10);
        LogUtil.d(TAG, "ratioStr: " + ratioRemoteValue + ", ratio1: " + value1 + ", number: " + number);
        // Same "a:b" roll as the banner, using the splash ratio key.
        if (number < value1) {
            LogUtil.d(TAG, "Splash gdt");
            new SplashAD(getActivity(), layoutSplashAd,
                    "YOUR_GDT_APP_ID", "YOUR_GDT_SPLASH_POS_ID",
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
                            LogUtil.e(TAG, "error " + adError.getErrorMsg());
                            if (tryReloadLimit > 0) {
                                LogUtil.d(TAG, "try reload SplashAD");
                                tryReloadLimit--;
                                autoShowSplashAd();
                            } else {
                                UserSharedPreferencesUtil.getInstance().setInt("profile_splash_interval", interval - 1);
                                if (activityDestroyed()) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideAdView();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onADPresent() {
                            // A display restarts the throttle: the counter goes back to the limit
                            // and the display time is recorded.
                            UserSharedPreferencesUtil.getInstance().setInt("profile_splash_interval", intervalLimit);
                            UserSharedPreferencesUtil.getInstance().setInt("profile_splash_last_time", now);
                        }

                        @Override
                        public void onADClicked() {

                        }

                        @Override
                        public void onADTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onADExposure() {

                        }
                    });
        } else {
            LogUtil.d(TAG, "Splash tt");
            TTAdHelper ttAdHelper = new TTAdHelper();
            TTAdNative ttAdNative = ttAdHelper.getTTAdManager().createAdNative(getActivity());
            // Requests a splash sized 1080 × 1920; errors, timeouts and a null ad all go through
            // onNoAD.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId("YOUR_TT_SPLASH_CODE_ID")
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(1080, 1920)
                    .build();

            ttAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
                @Override
                public void onError(int code, String message) {
                    onNoAD(code, message);
                }

                // Shared failure path for this provider: no retries here, the counter is lowered
                // and the overlay hidden on the UI thread.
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

                @Override
                public void onTimeout() {
                    onNoAD(-1, "广告加载超时");
                }

                @Override
                public void onSplashAdLoad(TTSplashAd ttSplashAd) {
                    LogUtil.d(TAG, "onSplashAdLoad");
                    if (ttSplashAd == null) {
                        onNoAD(-1, "ttSplashAd null");
                        return;
                    }
                    // The SDK's view replaces anything left in the container.
                    View view = ttSplashAd.getSplashView();
                    layoutSplashAd.removeAllViews();
                    layoutSplashAd.addView(view);

                    ttSplashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int type) {
                            LogUtil.d(TAG, "onAdClicked");
                            // Hides the overlay one second after a click, through a Handler on the
                            // looper of the thread running this callback.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideAdView();
                                }
                            }, 1000);
                        }

                        @Override
                        public void onAdShow(View view, int type) {
                            LogUtil.d(TAG, "onAdShow");
                        }

                        @Override
                        public void onAdSkip() {
                            LogUtil.d(TAG, "onAdSkip");
                            hideAdView();
                        }

                        @Override
                        public void onAdTimeOver() {
                            LogUtil.d(TAG, "onAdTimeOver");
                            hideAdView();
                        }
                    });
                    // This path records the display as soon as the ad loads, the same bookkeeping
                    // that onADPresent does for the other provider.
                    UserSharedPreferencesUtil.getInstance().setInt("profile_splash_interval", intervalLimit);
                    UserSharedPreferencesUtil.getInstance().setInt("profile_splash_last_time", now);
                }
            }, 2500);
        }
    }

    /**
     * Only hides the container; any ad views inside it stay attached.
     */
    private void hideAdView() {
        layoutSplashAd.setVisibility(View.GONE);
    }
}
