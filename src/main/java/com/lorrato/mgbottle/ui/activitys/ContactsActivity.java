/*
 * Opens a Realm on creation and queries the users whose friendState is Normal. It copies the
 * results into an ArrayAdapter that draws each row: avatar, name, introduction. The list is shown
 * at once from local data, then UserAPI syncs the friendships, and its FurtherAction refreshes the
 * list on the main thread if the screen still exists. The Realm is closed in onDestroy, so the
 * results are only used while the activity lives.
 */
package com.lorrato.mgbottle.ui.activitys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.FurtherAction;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.helpers.serviceapis.UserAPI;
import com.lorrato.mgbottle.realms.User;
import com.lorrato.mgbottle.ui.base.BaseActivity;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * The friends (users whose friendState is Normal) as Realm has them, brought up to date from the
 * server on opening; a row opens the friend's profile.
 */
public class ContactsActivity extends BaseActivity {

    private Realm realm;
    private RealmResults<User> friends;
    private ArrayAdapter<User> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        initNavigationBar();
        tvNavTitle.setText("联系人");

        realm = Realm.getDefaultInstance();
        // Realm results are live, so after the sync writes new friends this same object already
        // holds them. showFriends only has to copy them again.
        friends = realm.where(User.class).equalTo("friendState", User.UserFriendState.Normal.rawValue()).findAll();

        ListView listContacts = findViewById(R.id.list_contacts);
        // The empty view shows whenever the adapter has no rows, for example before the first sync
        // has filled Realm.
        listContacts.setEmptyView(findViewById(R.id.tv_empty));
        // The resource id 0 is never used, because getView inflates item_contact itself and reuses
        // convertView when given one.
        adapter = new ArrayAdapter<User>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_contact, parent, false);
                }
                User user = getItem(position);
                // Each avatar URL goes through URLHelper and is drawn as a circle. The name falls
                // back to the userID when the nickname is empty.
                Glide.with(context).load(URLHelper.avatarURL(user.realmGet$avatarURLString()))
                        .apply(new RequestOptions().circleCrop())
                        .into((ImageView) convertView.findViewById(R.id.img_avatar));
                ((TextView) convertView.findViewById(R.id.tv_name)).setText(TextUtils.isEmpty(user.realmGet$nickname()) ? user.userID : user.realmGet$nickname());
                ((TextView) convertView.findViewById(R.id.tv_intro)).setText(user.realmGet$introduction());
                return convertView;
            }
        };
        listContacts.setAdapter(adapter);
        listContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the row's user from the adapter, so the userID matches the list as
                // currently shown.
                startActivity(ProfileActivity.createIntent(context, adapter.getItem(position).userID));
            }
        });
        showFriends();

        UserAPI.syncFriendshipsAndDoFurtherAction(new FurtherAction() {
            @Override
            public void execute() {
                // Checked before posting, so a refresh never reaches a closed screen or a closed
                // Realm.
                if (activityDestroyed()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFriends();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // After closing, the friends results can no longer be read, so nothing may call
        // showFriends past this point.
        realm.close();
        super.onDestroy();
    }

    private void showFriends() {
        // Clearing first means each refresh rebuilds the whole list, and repeated calls do not
        // duplicate rows.
        adapter.clear();
        adapter.addAll(friends);
    }
}
