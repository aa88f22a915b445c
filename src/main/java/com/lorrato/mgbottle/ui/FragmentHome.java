/*
 * Shows a pull-to-refresh, paged list of nearby people with two header rows above it: a strip of
 * three avatars that opens SeaActivity, and a filter summary that opens a filter dialog. The list
 * starts from a cached nearby result read from Realm. loadDatas then fetches the first page from
 * the network, and fetches later pages on scroll, carrying the server's offset string from one
 * call to the next. The filter field is shared by the dialog, the summary text and every nearby
 * request, and it is restored from and saved to user preferences under nearbyPeople_* keys.
 * Network callbacks move to the UI thread and touch views only while the activity is alive.
 */
package com.lorrato.mgbottle.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.helpers.PermissionLocationHelper;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.serviceapis.ResultsOffsetCallback;
import com.lorrato.mgbottle.helpers.serviceapis.UsersDiscoverAPI;
import com.lorrato.mgbottle.models.DiscoveredUser;
import com.lorrato.mgbottle.realms.OfflineJSON;
import com.lorrato.mgbottle.realms.User;
import com.lorrato.mgbottle.realms.UserHelper;
import com.lorrato.mgbottle.ui.activitys.ProfileActivity;
import com.lorrato.mgbottle.ui.base.BaseFragment;
import com.lorrato.mgbottle.ui.sea.NearbyFilterDialog;
import com.lorrato.mgbottle.ui.sea.PeopleCardAdapter;
import com.lorrato.mgbottle.ui.sea.SeaActivity;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Every view field is set in onCreateView, and the other methods assume those fields are non-null.
 */
public class FragmentHome extends BaseFragment {

    private View mView;
    private RelativeLayout layoutEmpty;
    private SwipeRefreshLayout refreshView;
    private ListView contentView;
    private View loadingFooterView;
    private PeopleCardAdapter peopleAdapter;
    /**
     * Server cursor for the next page. An empty value means start from the first page before a
     * reload, or no further pages after one.
     */
    private String offset = "";
    private boolean isFetching = false;
    /**
     * Set when a full reload is asked for while a request is running. The finishing callback
     * clears it and starts that reload instead of applying its own result.
     */
    private boolean reloadPending = false;

    // tinder
    private View layoutTinder, layoutFilter;
    /**
     * Cursor returned with the avatar-strip users, passed to SeaActivity along with them.
     */
    private String tinderOffset = "";
    private ImageView[] tinderAvatars;
    /**
     * Users behind the avatar strip. The list is cleared once it has been handed to SeaActivity.
     */
    private List<DiscoveredUser> tinderUsers = new ArrayList<>();

    // filter
    private TextView tvFilter;
    /**
     * Live filter passed to every nearby request. It is null only until initFilter runs inside
     * initComponent.
     */
    private NearbyFilterDialog.NearbyFilter filter = null;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_home, container, false);
        // initComponent adds the headers and footer before initWallList calls setAdapter, and it
        // creates the filter before the first loadDatas reads it.
        initComponent();
        bindEvent();
        initWallList();

        // Starts app-wide location updates once location permission is confirmed. The grant result
        // comes back through onRequestPermissionsResult.
        permissionLocationHelper = new PermissionLocationHelper(getActivity(),
                new PermissionLocationHelper.Callback() {
                    @Override
                    public void onLocationCheck() {
                        MyApplication.getApplication().startLocation();
                    }
                });
        permissionLocationHelper.doWithCheckLocationPermission();

        return mView;
    }


    private void initComponent() {
        TextView tvNavTitle = mView.findViewById(R.id.tvNavTitle);
        tvNavTitle.setText(R.string.app_name);
        tvNavTitle.setTextSize(18);

        TextView tvNavLeft = mView.findViewById(R.id.tvNavLeft);
        TextView tvNavRight = mView.findViewById(R.id.tvNavRight);
        // Both side navigation labels are blanked, so this screen shows no left or right action
        // text.
        tvNavLeft.setText("");
        tvNavRight.setText("");

        refreshView = mView.findViewById(R.id.refresh_view);
        contentView = mView.findViewById(R.id.content_view);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The footer is inflated with no parent and kept INVISIBLE rather than GONE. Passing false
        // to addFooterView makes the footer row non-selectable.
        loadingFooterView = inflater.inflate(R.layout.layout_common_loading, null);
        loadingFooterView.setVisibility(View.INVISIBLE);
        contentView.addFooterView(loadingFooterView, null, false);

        initFun();
        initFilter();
    }

    private void bindEvent() {
        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDatas(false);
            }
        });
        contentView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Runs on any scroll-state change, and reaching the last row, which is the footer,
                // triggers a load-more. For example, 2 headers, 20 cards and the footer give
                // getCount 23, so the last visible position must be 22.
                if (view.getLastVisiblePosition() != view.getCount() - 1) return;
                loadDatas(true);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        contentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count the two header views, and getItemAtPosition maps them through
                // the header-aware adapter. Headers and footer were added as non-selectable, so
                // clicks here come from card rows, and cards without a user are ignored.
                PeopleCardAdapter.PeopleCard card = (PeopleCardAdapter.PeopleCard) parent.getItemAtPosition(position);
                if (card.user != null) {
                    startActivity(ProfileActivity.createIntent(getContext(), card.user.userID));
                }
            }
        });
    }

    private void initWallList() {
        // The JSONObject is taken from the cached record before the Realm instance is closed.
        Realm realm = Realm.getDefaultInstance();
        OfflineJSON json = OfflineJSON.withName(OfflineJSON.OfflineJSONName.DiscoverUsersNearby, realm);
        JSONObject jsonObject = null;
        if (json != null) {
            jsonObject = json.JSON();
        }
        realm.close();

        List<DiscoveredUser> users = new ArrayList<>();
        if (jsonObject != null && jsonObject.length() > 0) {
            users = DiscoveredUser.parse(jsonObject.optJSONArray("results"));
        }
        peopleAdapter = new PeopleCardAdapter(getActivity(), PeopleCardAdapter.PeopleCard.from(users));
        contentView.setAdapter(peopleAdapter);

        // The cached cards show at once and are replaced when the first network page arrives.
        loadDatas(false);
    }

    private void loadDatas(final boolean isLoadMore) {
        // Only one nearby request runs at a time, and pull-to-refresh and load-more share this
        // flag. A load-more made while a request is running is dropped; a full reload (a new
        // filter) runs once it ends. The flag is cleared only inside the UI-thread callbacks.
        if (isFetching) {
            if (!isLoadMore) reloadPending = true;
            return;
        }
        // An empty offset after a page means there is no more, so a load-more stops here.
        if (isLoadMore && TextUtils.isEmpty(offset)) return;
        isFetching = true;

        if (!isLoadMore) {
            // A reload restarts paging from the first page.
            offset = "";
            // setRefreshing is posted to the view's queue rather than called directly.
            refreshView.post(new Runnable() {

                @Override
                public void run() {
                    refreshView.setRefreshing(true);
                }
            });
        } else {
            loadingFooterView.setVisibility(View.VISIBLE);
        }

        // Each callback checks activityDestroyed before calling getActivity, and does its work on
        // the UI thread, where isFetching and the views are touched.
        UsersDiscoverAPI.nearbyUsers(filter, offset, new ResultsOffsetCallback<DiscoveredUser>() {
            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the flag before the pending check lets the recursive
                        // loadDatas(false) pass its guard. The outcome of this request is then
                        // dropped.
                        isFetching = false;
                        if (reloadPending) {
                            reloadPending = false;
                            loadDatas(false);
                            return;
                        }
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        // The spinner is hidden after a 600 ms delay, through a Handler bound to
                        // the UI thread's looper.
                        new Handler() {
                            @Override
                            public void handleMessage(final Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        }.sendEmptyMessageDelayed(0, 600);
                        // Shows a short network-error toast, and leaves the offset and cards as
                        // they were.
                        Toast.makeText(getContext(), "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompletion(final List<DiscoveredUser> results, final String nextOffset) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        if (reloadPending) {
                            reloadPending = false;
                            loadDatas(false);
                            return;
                        }
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        // The spinner is turned off at once, and again after 500 ms through a
                        // UI-thread Handler.
                        refreshView.setRefreshing(false);

                        new Handler() {
                            @Override
                            public void handleMessage(final Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        }.sendEmptyMessageDelayed(0, 500);

                        // The new offset is stored for both kinds of load. An empty nextOffset
                        // makes every later load-more stop at the guard at the top of loadDatas.
                        offset = nextOffset;
                        if (isLoadMore) {
                            // A load-more appends cards. A reload replaces every card, invalidates
                            // the list and scrolls back to position 0, where the headers are.
                            peopleAdapter.addAll(PeopleCardAdapter.PeopleCard.from(results));
                        } else {
                            // The cast requires PeopleCard.from to return an ArrayList.
                            peopleAdapter.replace((ArrayList<PeopleCardAdapter.PeopleCard>)
                                    PeopleCardAdapter.PeopleCard.from(results));
                            peopleAdapter.notifyDataSetInvalidated();
                            contentView.setSelection(0);
                        }
                    }
                });
            }
        });
    }


    /**
     * Created in onCreateView, and onRequestPermissionsResult relies on it being set.
     */
    PermissionLocationHelper permissionLocationHelper;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the permission result to the helper that asked for the permission.
        permissionLocationHelper.handleOnRequestPermissionsResult(requestCode, grantResults);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers onDestroy running before onCreateView set the adapter.
        if (peopleAdapter != null)
            peopleAdapter.destroy();
    }


    // fun
    private void initFun() {
        // The avatar strip header is added before the filter header, so it sits above it in the
        // list.
        layoutTinder = getActivity().getLayoutInflater().inflate(R.layout.discover_fun_layout_tinder, null);
        contentView.addHeaderView(layoutTinder, null, false);
        layoutTinder.findViewById(R.id.layout_tinder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A copy is passed to SeaActivity before tinderUsers is cleared.
                List<DiscoveredUser> users = new ArrayList<>();
                users.addAll(tinderUsers);
                startActivity(SeaActivity.createIntent(getActivity(), users, tinderOffset));
                // loadTinder is called only from initFun, so a later tap passes an empty list
                // together with the same tinderOffset.
                tinderUsers.clear();
            }
        });
        // The loop in loadTinder fills these three views in index order.
        ImageView[] avatars = {
                (ImageView) layoutTinder.findViewById(R.id.avatar_0),
                (ImageView) layoutTinder.findViewById(R.id.avatar_1),
                (ImageView) layoutTinder.findViewById(R.id.avatar_2),
        };
        tinderAvatars = avatars;
        loadTinder();
    }

    private void loadTinder() {
        // With no avatar views there is nothing to show, so no request is made.
        if (tinderAvatars == null || tinderAvatars.length == 0) return;
            NearbyFilterDialog.NearbyFilter filter = new NearbyFilterDialog.NearbyFilter();
            int defaultGender = UserSharedPreferencesUtil.getInstance().getInt("tinder_gender", 0);
            if (defaultGender != 0)
                filter.gender = defaultGender;

            // Requests the first page of discovered users for the strip, using an empty offset.
            UsersDiscoverAPI.discoverUsersMomentsWithOffset("", new ResultsOffsetCallback<DiscoveredUser>() {
                @Override
                public void onCompletion(final List<DiscoveredUser> datas, final String nextOffset) {
                    if (activityDestroyed()) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The users and offset are stored even when fewer than three come
                            // back, so a tap still hands them on. Avatars are filled only when
                            // there are three or more users, one user per view. For example, five
                            // results fill avatars 0 to 2 from the first three users.
                            tinderUsers.clear();
                            tinderUsers.addAll(datas);
                            tinderOffset = nextOffset;
                            if (datas.size() < 3) return;
                            for (int i = 0; i < tinderAvatars.length; ++i) {
                                DiscoveredUser user = datas.get(i);
                                String url = URLHelper.avatarURL(user.avatarURLString);
                                Glide.with(getActivity()).load(url).into(tinderAvatars[i]);
                            }
                        }
                    });
                }
                @Override
                public void onFailure(RequestError requestError) {
                }
            });
    }


    // filter
    private void initFilter() {
        // The whole header row is clickable, not only the text view.
        layoutFilter = getActivity().getLayoutInflater().inflate(R.layout.nearby_layout_filter, null);
        tvFilter = layoutFilter.findViewById(R.id.tv_filter);
        contentView.addHeaderView(layoutFilter, null, false);
        layoutFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterAction();
            }
        });
        // Passing null loads the saved filter from preferences, or builds a default one.
        updateFilter(null);
    }

    private void updateFilter(NearbyFilterDialog.NearbyFilter filter) {
        // A filter from the dialog becomes the live one, and each field is saved so the next
        // restore reads it back. activeAt is cast to int for storage.
        if (filter != null) {
            this.filter = filter;
            UserSharedPreferencesUtil.getInstance().setInt("nearbyPeople_gender", this.filter.gender);
            UserSharedPreferencesUtil.getInstance().setInt("nearbyPeople_active", (int)this.filter.activeAt);
            UserSharedPreferencesUtil.getInstance().setInt("nearbyPeople_ageFrom", this.filter.ageFrom);
            UserSharedPreferencesUtil.getInstance().setInt("nearbyPeople_ageTo", this.filter.ageTo);
            UserSharedPreferencesUtil.getInstance().setInt("nearbyPeople_distance", this.filter.distance);
        } else {
            // Saved values override the NearbyFilter defaults only when they are non-zero, so a
            // stored 0 keeps the default.
            this.filter = new NearbyFilterDialog.NearbyFilter();
            int defaultGender = UserSharedPreferencesUtil.getInstance().getInt("nearbyPeople_gender", 0);
            if (defaultGender != 0)
                this.filter.gender = defaultGender;
            int defaultActive = UserSharedPreferencesUtil.getInstance().getInt("nearbyPeople_active", 0);
            if (defaultActive != 0)
                this.filter.activeAt = defaultActive;
            int defaultAgeFrom = UserSharedPreferencesUtil.getInstance().getInt("nearbyPeople_ageFrom", 0);
            if (defaultAgeFrom != 0)
                this.filter.ageFrom = defaultAgeFrom;
            int defaultAgeTo = UserSharedPreferencesUtil.getInstance().getInt("nearbyPeople_ageTo", 0);
            if (defaultAgeTo != 0)
                this.filter.ageTo = defaultAgeTo;
            int defaultDistance = UserSharedPreferencesUtil.getInstance().getInt("nearbyPeople_distance", 0);
            if (defaultDistance != 0)
                this.filter.distance = defaultDistance;

            // When no gender has ever been saved and the current user's stored gender is 1, the
            // first filter uses gender 2.
            if (!UserSharedPreferencesUtil.getInstance().contains("nearbyPeople_gender")) {
                String userID = UserSharedPreferencesUtil.getInstance().getUserID();
                if (!TextUtils.isEmpty(userID)) {
                    Realm realm = Realm.getDefaultInstance();
                    User s_user = UserHelper.userWithUserID(userID, realm);
                    if (s_user != null && s_user.realmGet$gender() == 1)
                        this.filter.gender = 2;
                    realm.close();
                }
            }
        }

        // The summary is built from gender, age range, recent activity and distance parts. The
        // activity and distance parts are added only when narrower than the widest option, that
        // is, activeAt below the last activeAtData entry or distance below distanceMax.
        String filterStr = this.filter.gender != 0 ? AppUtil.genderStr(this.filter.gender) : "";
        String ageStr = this.filter.ageString("");
        if (!TextUtils.isEmpty(ageStr))
            filterStr += " " + ageStr + "岁";

        if (this.filter.activeAt < NearbyFilterDialog.NearbyFilter.activeAtData[NearbyFilterDialog.NearbyFilter.activeAtData.length - 1]) {
            filterStr += " 最近活跃";
        }

        if (this.filter.distance < NearbyFilterDialog.NearbyFilter.distanceMax) {
            filterStr += " " + this.filter.distanceString("");
        }

        // When no part was added, the label shows the no-restriction text.
        if (TextUtils.isEmpty(filterStr))
            filterStr = "不限";
        tvFilter.setText(filterStr);
    }

    private void filterAction() {
        // The dialog receives the live filter object.
        new NearbyFilterDialog(getContext(), filter, new NearbyFilterDialog.FilterActionListener() {
            @Override
            public void onFiltered(NearbyFilterDialog.NearbyFilter f) {
                // A confirmed filter is saved and then forces a full reload. If a request is
                // already running, loadDatas sets reloadPending instead.
                updateFilter(f);
                loadDatas(false);
            }

            @Override
            public void onDismiss() {
                // The dialog edited the live filter in place; cancel goes back to the saved one.
                updateFilter(null);
            }
        }).show();
    }
}
