/*
 * Lists the notices stored in Realm and pages older ones in from the server. onCreate runs a Realm
 * query sorted newest first and copies it into an ArrayAdapter through showNotices. It then marks
 * every notice read and starts the first loadOlder. loadOlder allows one request at a time through
 * isFetching and hasMore. Its callback only re-copies the query, so fetched notices appear only
 * once they are in Realm. The Realm opened in onCreate is closed in onDestroy, and network
 * callbacks check activityDestroyed before touching the screen.
 */
package com.lorrato.mgbottle.ui.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.helpers.serviceapis.NoticesAPI;
import com.lorrato.mgbottle.helpers.serviceapis.ResultsCallback;
import com.lorrato.mgbottle.realms.Notice;
import com.lorrato.mgbottle.ui.base.BaseActivity;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;

import org.json.JSONObject;

/**
 * The notices Realm has, newest first; older ones are fetched (NoticesAPI.syncHistories) when the
 * list is scrolled to its end. Opening the list marks every notice read, here and on the server.
 */
public class NoticeListActivity extends BaseActivity {

    /**
     * Opened in onCreate and closed in onDestroy; the notices query and the read-flag transaction
     * both use it.
     */
    private Realm realm;
    /**
     * Live results sorted newest first, so index 0 is the newest notice and the last index is the
     * oldest, which is the paging cursor.
     */
    private RealmResults<Notice> notices;
    private ArrayAdapter<Notice> adapter;
    /**
     * True while a syncHistories request is out; it keeps scroll events from sending duplicates.
     */
    private boolean isFetching = false;
    /**
     * Turns false after a page comes back empty and then stays false, so this screen stops asking
     * for more.
     */
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_list);
        initNavigationBar();
        tvNavTitle.setText("通知");

        realm = Realm.getDefaultInstance();
        notices = realm.where(Notice.class).sort("createdUnixTime", Sort.DESCENDING).findAll();

        ListView listNotices = findViewById(R.id.list_notices);
        listNotices.setEmptyView(findViewById(R.id.tv_empty));
        // Resource 0 is passed because getView inflates item_notice itself and never uses the
        // adapter's default view.
        adapter = new ArrayAdapter<Notice>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_notice, parent, false);
                }
                Notice notice = getItem(position);
                ((TextView) convertView.findViewById(R.id.tv_content)).setText(notice.realmGet$content());
                ((TextView) convertView.findViewById(R.id.tv_time)).setText(AppUtil.getChatLogTime(context, notice.realmGet$createdUnixTime()));
                return convertView;
            }
        };
        listNotices.setAdapter(adapter);
        listNotices.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires on every scroll callback while the last row is visible; loadOlder's guards
                // filter the repeats. An empty list never triggers it, which is why onCreate calls
                // loadOlder itself.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadOlder();
                }
            }
        });
        showNotices();

        markAsRead();
        loadOlder();
    }

    @Override
    protected void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    private void showNotices() {
        adapter.clear();
        adapter.addAll(notices);
    }

    /**
     * The notices older than the oldest one here.
     */
    private void loadOlder() {
        if (isFetching || !hasMore) {
            return;
        }
        isFetching = true;
        // Cursor for the next page: the oldest shown notice's ID parsed as a long, or
        // Long.MAX_VALUE when nothing is cached, so the fetch starts from the newest. Example: if
        // the last row's ID is "87", notices older than 87 are asked for.
        long lastID = notices.isEmpty() ? Long.MAX_VALUE : Long.parseLong(notices.get(notices.size() - 1).realmGet$ID());
        NoticesAPI.syncHistories(lastID, new ResultsCallback<Notice>() {
            @Override
            public void onCompletion(final List<Notice> list) {
                // The callback may arrive after the screen is gone; no UI work is done then.
                if (activityDestroyed()) {
                    return;
                }
                // Both flags are changed on the UI thread, the same thread that reads them in the
                // scroll listener.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        // An empty page means there is nothing older, which ends paging.
                        hasMore = !list.isEmpty();
                        showNotices();
                    }
                });
            }

            @Override
            public void onFailure(RequestError err) {
                LogUtil.e(TAG, "syncHistories: " + err);
                if (activityDestroyed()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // hasMore is left as it was, so the next scroll to the end tries again.
                        isFetching = false;
                    }
                });
            }
        });
    }

    private void markAsRead() {
        // With nothing cached there is no transaction, no request and no broadcast.
        if (notices.isEmpty()) {
            return;
        }
        // Realm needs a write transaction to change managed objects; readed is not part of the
        // query, so the results being iterated keep their size.
        realm.beginTransaction();
        for (Notice notice : notices) {
            notice.realmSet$readed(true);
        }
        realm.commitTransaction();
        // The newest notice's time is sent as the bound; a server failure is only logged, and the
        // local flags stay true.
        NoticesAPI.markAsRead(notices.get(0).realmGet$createdUnixTime(), new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onFailure(RequestError error) {
                LogUtil.e(TAG, "markAsRead: " + error);
            }
        });

        // Broadcast through the application context so that any registered receiver learns the
        // local read state has changed.
        MyApplication.getContext().sendBroadcast(new Intent("android.intent.action.BROADCAST_NOTICE_MARK_AS_READ"));
        LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_NOTICE_MARK_AS_READ");
    }
}
