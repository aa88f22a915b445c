/*
 * Lists the users who visited the current user's profile. For non-members it can show a teaser
 * panel of visitor avatars and a purchase path instead of the list. onCreate binds the views, sets
 * up the list with a loading footer, fetches visitors through VisitorsAPI, and resets the
 * new-visitor counter with a broadcast. For logged-in non-members with the show_novip control on,
 * initNoVIP registers a preference listener, fetches teaser data and creates a Cashier. Once a VIP
 * change and the payment-success confirmation have both arrived, autoSwitch swaps the teaser for
 * the list and reloads it. Network callbacks stop if the activity is destroyed and otherwise do
 * their view work via runOnUiThread.
 */
package com.lorrato.mgbottle.ui.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.configs.AppConfig;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.Cashier;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.serviceapis.UserAPI;
import com.lorrato.mgbottle.helpers.serviceapis.VisitorsAPI;
import com.lorrato.mgbottle.models.DiscoveredUser;
import com.lorrato.mgbottle.models.Visitor;
import com.lorrato.mgbottle.ui.activitys.ProfileActivity;
import com.lorrato.mgbottle.ui.adapters.VisitorAdapter;
import com.lorrato.mgbottle.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 谁看过我
 */
public class VisitorActivity extends BaseActivity {

    /**
     * Reset to empty by loadDatas on every fresh (non-load-more) load.
     */
    protected String offset = "";
    private ListView listView;
    /**
     * Shown when a request starts and hidden in both the success and failure callbacks.
     */
    private View loadingFooterView;
    private VisitorAdapter visitorAdapter;
    /**
     * Created only when initNoVIP gets past its early returns, so it can stay null; onDestroy
     * checks for that before unregistering.
     */
    private PrefChangedListener prefChangedListener;

    /**
     * Teaser panel; the visitorsNoVip callback shows it over the list, and autoSwitch hides it
     * again once the user is a member.
     */
    private View layout_novip;
    private LinearLayout layout_avatar_container;
    private TextView tv_info_1;
    private TextView tv_info_2;
    private TextView tv_vip_title;
    private LinearLayout layout_vip_container;

    /**
     * needUpdate is set by onVipChanged and confirmed by the payment-success dialog; autoSwitch
     * acts only when the flags it checks are set.
     */
    private boolean needUpdate = false;
    private boolean confirmed = false;
    private Cashier cashier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity_visitor);

        // Order matters: initComponent creates listView and the footer, which bindEvent and
        // initWallList then use.
        this.initComponent();
        this.bindEvent();
        this.initWallList();
        // Runs on every open, so the new-visitor count is reset as soon as the screen is shown.
        this.markRead();
    }

    private void initComponent() {
        this.initNavigationBar();
        this.tvNavTitle.setText("谁看过我");

        listView = findViewById(R.id.listView);
        loadingFooterView = this.getLayoutInflater().inflate(R.layout.layout_common_loading, null);
        // The third argument false makes the footer unselectable, so taps on it never reach the
        // item listener; it is added before initWallList sets the adapter.
        listView.addFooterView(loadingFooterView, null, false);

        initNoVIP();
    }

    private void bindEvent() {
        this.ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int lastIndex = view.getLastVisiblePosition();
                int count = view.getCount();
                // At the footer with a next page and no request in flight (the footer shows while one is).
                if (scrollState == SCROLL_STATE_IDLE && lastIndex >= count - 1 && !offset.isEmpty()
                        && loadingFooterView.getVisibility() != View.VISIBLE) {
                    loadDatas(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows whose visitor is null are ignored; otherwise the visitor's profile opens by
                // user ID.
                Visitor visit = (Visitor)parent.getItemAtPosition(position);
                if(visit.visitor != null) {
                    startActivity(ProfileActivity.createIntent(context, visit.visitor.userID));
                }
            }
        });
    }

    private void initWallList() {
        visitorAdapter = new VisitorAdapter(context, new ArrayList<Visitor>());
        listView.setAdapter(visitorAdapter);

        loadDatas(false);
    }

    /**
     * With isLoadMore false, a successful response replaces the adapter contents; with true, the
     * parsed items are appended.
     */
    private void loadDatas(final boolean isLoadMore) {
        if(!isLoadMore) {
            offset = "";
        }
        loadingFooterView.setVisibility(View.VISIBLE);
        VisitorsAPI.visitors(offset, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {

                // The destroyed check runs before posting, so a finished activity's views are not
                // touched.
                if(activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingFooterView.setVisibility(View.GONE);
                        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess(final JSONObject data) {
                if(activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingFooterView.setVisibility(View.GONE);
                        JSONArray results = data.optJSONArray("results");
                        offset = data.optString("offset");
                        List<Visitor> items = new ArrayList<>();
                        // An absent or empty results array yields an empty list, which on a fresh
                        // load still clears the adapter. Entries that are not objects, are empty
                        // objects, or make Visitor.parse return null are skipped. Example: results
                        // [{...}, {}, 5] gives at most one item.
                        if(results != null && results.length() > 0) {
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject rawData = results.optJSONObject(i);
                                if(rawData == null || rawData.length() == 0) continue;
                                Visitor visitor = Visitor.parse(rawData);
                                if(visitor != null) {
                                    items.add(visitor);
                                }
                            }
                        }

                        // Clearing happens inside the success path, so on a failed fresh load the
                        // old rows stay visible.
                        if (!isLoadMore) {
                            visitorAdapter.clear();
                        }

                        visitorAdapter.addAll(items);
                    }
                });
            }
        });
    }

    private void markRead() {
        // Sets the stored new_visitors count to zero, then broadcasts the trends-updated action so
        // its receivers can reread the count.
        UserSharedPreferencesUtil.getInstance().setInt("new_visitors", 0);
        Intent intent = new Intent("android.intent.action.BROADCAST_TRENDS_UPDATED");
        MyApplication.getContext().sendBroadcast(intent);
        LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_TRENDS_UPDATED");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers runs where initNoVIP returned before creating the listener.
        if(this.prefChangedListener != null)
            UserSharedPreferencesUtil.getInstance().removeListener(this.prefChangedListener);
    }

    private boolean isVIP() {
        return UserSharedPreferencesUtil.getInstance().isVIP();
    }

    /**
     * Returns until a VIP change is pending and, with checkDialogOk, until the dialog was
     * confirmed. If the preferences then report VIP, the list replaces the teaser and reloads from
     * scratch. If not, needUpdate is still cleared and the teaser stays.
     */
    private void autoSwitch(boolean checkDialogOk) {
        if(!needUpdate) return;
        if(checkDialogOk && !confirmed) return;

        if(isVIP()) {
            listView.setVisibility(View.VISIBLE);
            layout_novip.setVisibility(View.GONE);
            loadDatas(false);
        }

        needUpdate = false;
    }

    /**
     * Binds the teaser views and sets its title in every case, then returns early for members, for
     * logged-out users, or when show_novip is 0. Only past these checks are the listener, the
     * teaser request and the Cashier set up, so payAction depends on that path having run.
     */
    private void initNoVIP() {
        layout_novip = findViewById(R.id.layout_novip);
        layout_avatar_container = (LinearLayout) layout_novip.findViewById(R.id.layout_avatar_container);
        tv_info_1 = (TextView) layout_novip.findViewById(R.id.tv_info_1);
        tv_info_2 = (TextView) layout_novip.findViewById(R.id.tv_info_2);
        tv_vip_title = (TextView) layout_novip.findViewById(R.id.tv_vip_title);
        layout_vip_container = (LinearLayout) layout_novip.findViewById(R.id.layout_vip_container);

        tv_vip_title.setText("限时优惠, 开通会员查看谁看过我");

        if(isVIP()) return;

        if(!UserSharedPreferencesUtil.getInstance().isLogined()) return;

        int show_novip = AppConfig.getInstance().getControl("show_novip", 0);
        if(show_novip == 0) return;

        prefChangedListener = new PrefChangedListener();
        // The listener is registered before the teaser request, so a VIP change during the request
        // is still caught.
        UserSharedPreferencesUtil.getInstance().addListener(prefChangedListener);

        VisitorsAPI.visitorsNoVip(new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(final JSONObject data) {
                if(activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONArray results = data.optJSONArray("results");
                        JSONArray infos = data.optJSONArray("infos");

                        // With no teaser results, the list stays visible and the panel keeps its
                        // layout visibility.
                        if (results == null || results.length() == 0) return;

                        listView.setVisibility(View.GONE);
                        layout_novip.setVisibility(View.VISIBLE);

                        assignNoVip(results, infos);
                    }
                });
            }

            // On failure nothing changes; the list stays as it is.
            @Override
            public void onFailure(RequestError error) {

            }
        });

        // Failures show Cashier's message as a toast; success schedules a sync and shows the
        // confirmation dialog.
        this.cashier = new Cashier(this, new Cashier.ResultCallback() {
            @Override
            public void onResult(boolean success, String msg) {
                if (!success) {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
                else {
                    // After 1500 ms the user info is synced, with a null argument to the sync
                    // call.
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            UserAPI.syncMyInfoAndDoFurtherAction(null);
                        }
                    }.sendEmptyMessageDelayed(0, 1500);
                    // The button sets confirmed and tries the switch, which proceeds only if a VIP
                    // change has already set needUpdate.
                    AlertDialog toast = new AlertDialog.Builder(getActivity()).setMessage("支付成功")
                            .setNegativeButton("好的", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    confirmed = true;
                                    autoSwitch(true);
                                }
                            }).show();
                }
            }
        });

        getVipProductsAndAssign();
    }

    /**
     * Rebuilds the avatar strip from scratch, clearing old children first so repeated calls do not
     * stack. It inflates one item per parsed user and loads each avatar with rounded corners
     * (radius 3, margin 0).
     */
    private void assignNoVip(JSONArray results, JSONArray infos) {
        layout_avatar_container.removeAllViews();
        List<DiscoveredUser> users = DiscoveredUser.parse(results);
        for(DiscoveredUser user : users) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.more_layout_novip_avatar_item, null);
            ImageView imageView = (ImageView)view.findViewById(R.id.img_avatar);
            String avatarURLString = URLHelper.avatarURL(user.avatarURLString);
            Glide.with(getActivity()).load(avatarURLString)
                    .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(3, 0, RoundedCornersTransformation.CornerType.ALL)))
                    .into(imageView);
            layout_avatar_container.addView(view);
        }

        String info_1 = "";
        String info_2 = "";
        // Only indices 0 and 1 fill the text lines. With infos null or empty, both lines are
        // blank; for example, infos ["a"] leaves the second line empty.
        if(infos != null && infos.length() > 0) {
            for(int i=0;i<infos.length();i++) {
                String info = infos.optString(i);
                if(i == 0) info_1 = info;
                if(i == 1) info_2 = info;
            }
        }

        tv_info_1.setText(info_1);
        // Both lines are made visible even when their text is empty.
        tv_info_1.setVisibility(View.VISIBLE);
        tv_info_2.setText(info_2);
        tv_info_2.setVisibility(View.VISIBLE);
    }

    private void payAction(View view, String productId) {
        cashier.show(view, productId, 1);
    }

    private void getVipProductsAndAssign() {
        cashier.listProducts(layout_vip_container, new Cashier.ProductPicker() {
            @Override
            public void onPick(View view, String productId) {
                payAction(view, productId);
            }
        });
    }

    /**
     * Only onVipChanged reacts; the other preference callbacks do nothing.
     */
    private class PrefChangedListener implements UserSharedPreferencesUtil.PrefValueChangedListener {
        @Override
        public void onSetAccessToken(String accessToken) {

        }

        @Override
        public void onSetAvatarUrl(String avatarUrl) {

        }

        @Override
        public void onSetDCoin(int dCoin) {

        }

        @Override
        public void onSetEmail(String email) {

        }

        @Override
        public void onSetIntroduction(String introduction) {

        }

        @Override
        public void onSetLatitude(double latitude) {

        }

        @Override
        public void onSetLocationName(String locationName) {

        }

        @Override
        public void onSetLongitude(double longitude) {

        }

        @Override
        public void onSetMobile(String mobile) {

        }

        @Override
        public void onSetNickname(String nickname) {

        }

        @Override
        public void onSetPusherID(String pusherID) {

        }

        @Override
        public void onVipChanged(final boolean isVip) {
            // Stops after the activity is destroyed; otherwise it logs the new value, sets
            // needUpdate and tries the switch on the main thread. The switch rereads membership
            // through isVIP rather than using isVip.
            if(activityDestroyed()) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(TAG, "onVipChanged: " + isVip);
                    needUpdate = true;
                    autoSwitch(true);
                }
            });
        }
    }
}
