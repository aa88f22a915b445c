/*
 * Shows the chat conversation list from a live Realm query, with pinned conversations first, and
 * keeps it current in two ways: a Realm change listener and a broadcast receiver both refresh the
 * adapter. The nav title and a loading view follow the IM connection state. Tapping a row opens a
 * chat or the notice list, and a long press can delete a conversation both locally and through
 * ChatAPI. The Realm instance is opened in onCreate, queried in onCreateView and closed in
 * onDestroy, along with every listener, the receiver and the banner ad helper. A banner ad may be
 * shown, picked at random by a configured ratio.
 */
package com.lorrato.mgbottle.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.configs.AdConsts;
import com.lorrato.mgbottle.configs.AppConfig;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.fayeim.FayeIM;
import com.lorrato.mgbottle.fayeim.core.IMCore;
import com.lorrato.mgbottle.helpers.GdtBannerAdHelper;
import com.lorrato.mgbottle.helpers.NotificationUtils;
import com.lorrato.mgbottle.helpers.TTAdHelper;
import com.lorrato.mgbottle.helpers.serviceapis.ChatAPI;
import com.lorrato.mgbottle.models.Recipient;
import com.lorrato.mgbottle.realms.Conversation;
import com.lorrato.mgbottle.realms.Message;
import com.lorrato.mgbottle.ui.activitys.ContactsActivity;
import com.lorrato.mgbottle.ui.activitys.NoticeListActivity;
import com.lorrato.mgbottle.ui.adapters.ConversationsAdapter;
import com.lorrato.mgbottle.ui.base.BaseFragment;
import com.lorrato.mgbottle.ui.chat.ChatActivity;
import com.lorrato.mgbottle.utils.ImageUtil;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Random;

// 消息列表界面
public class FragmentMessage extends BaseFragment {

	/**
	 * Root of the inflated layout; initComponent and initBannerAd look up their children from it,
	 * so both must run after inflation in onCreateView.
	 */
	private View mView;

	private ListView conversationsList;
	private ConversationsAdapter adapter;

	private TextView tvNavTitle;
	private View loadingView;
	private ImageView ivNavRight;

	private View layoutEmpty;
	private TextView tvEmpty;

	/**
	 * Live results owned by the realm field; they stay usable only while that Realm is open.
	 */
	RealmResults<Conversation> conversations;
	private Realm realm;

	/**
	 * Set true in onFragmentResume and false in onFragmentPause; being static, it can be read
	 * without a reference to this fragment.
	 */
	public static boolean isActive = false;

	/**
	 * Kept so the same instance can be removed before a new one is added and again in onDestroy.
	 */
	private IMCore.ConnectStateListener connectStateListener;

	/**
	 * Inflated with a null parent; its red point starts hidden.
	 */
	private LinearLayout layoutConversationJoined;
	private TextView tvJoinedContent;
	private ImageView joinedImgRedPoint;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must happen before onCreateView, which queries this Realm; it is closed in onDestroy.
		realm = Realm.getDefaultInstance();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mView = inflater.inflate(R.layout.fragment_message, container, false);

		// A view made again for the same fragment first drops what the last view registered.
		if (conversations != null) {
			conversations.removeAllChangeListeners();
		}
		if (mReceiver != null) {
			getActivity().unregisterReceiver(mReceiver);
		}

		// Pinned order first, then recency: stuckUnixTime 200, 100, 0 come in that order, and two
		// rows with stuckUnixTime 0 are ordered by the larger updatedUnixTime first.
		conversations = realm.where(Conversation.class).sort("stuckUnixTime", Sort.DESCENDING, "updatedUnixTime", Sort.DESCENDING).findAll();

		// initComponent finds the views that bindEvent and bindIMState then use, so this order is
		// required.
		initComponent();
		bindEvent();
		bindIMState();

		// 注册广播
		mReceiver = new MyReceiver();
		// Every listed action refreshes the adapter; only the two FEED_CONVERSATION actions also
		// run assignJoinedConversation.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.BROADCAST_CHAT_NEW_MESSAGES");
		intentFilter.addAction("android.intent.action.BROADCAST_CHAT_MARK_AS_READ");
		intentFilter.addAction("android.intent.action.BROADCAST_CHAT_MESSAGE_STATE_CHANGED");
		intentFilter.addAction("android.intent.action.BROADCAST_CHAT_CHANGED_CONVERSATION");
		intentFilter.addAction("android.intent.action.BROADCAST_NOTICE_NEW");
		intentFilter.addAction("android.intent.action.BROADCAST_NOTICE_MARK_AS_READ");
		intentFilter.addAction("android.intent.action.BROADCAST_USER_UPDATED");

		intentFilter.addAction("android.intent.action.FEED_CONVERSATION_NEW");
		intentFilter.addAction("android.intent.action.FEED_CONVERSATION_MARK_AS_READ");

		getActivity().registerReceiver(mReceiver, intentFilter);

		// The adapter stays null until here, which is why the receiver and the change listeners
		// check it before use.
		initListView();

		if (conversations != null) {
			// Skips the refresh once the activity is destroyed and posts it to the UI thread,
			// where list views must be changed.
			conversations.addChangeListener(new RealmChangeListener<RealmResults<Conversation>>() {
				@Override
				public void onChange(RealmResults<Conversation> conversations) {
					LogUtil.d(TAG, "conversations onChange");
					if (activityDestroyed()) {
						return;
					}
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					});
				}
			});
		}

		return mView;
	}

	private void initComponent() {
		tvNavTitle = mView.findViewById(R.id.tvNavTitle);
		tvNavTitle.setText("聊天");
		loadingView = mView.findViewById(R.id.connect_loading);

		// 右上角联系人
		ivNavRight = mView.findViewById(R.id.ivNavRight);
		ivNavRight.setImageResource(R.drawable.icon_contacts);
		// 修改成主题色
		Drawable drawable = ivNavRight.getDrawable();
		// Tints the contacts icon with the app's main color.
		ivNavRight.setImageDrawable(ImageUtil.tintDrawable(drawable, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.main))));

		conversationsList = mView.findViewById(R.id.list_conversations);
		layoutEmpty = mView.findViewById(R.id.layout_empty);
		tvEmpty = layoutEmpty.findViewById(R.id.tv_empty);
		tvEmpty.setText("暂无消息，也许你该主动一点咯");
		// ListView shows layoutEmpty by itself whenever the adapter has no rows.
		conversationsList.setEmptyView(layoutEmpty);

		layoutConversationJoined = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.item_conversation_feed, null);
		tvJoinedContent = layoutConversationJoined.findViewById(R.id.tv_content);
		joinedImgRedPoint = layoutConversationJoined.findViewById(R.id.img_red_point);
		joinedImgRedPoint.setVisibility(View.GONE);

		initBannerAd();
	}

	private void bindEvent() {
		tvNavTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Tapping the title is a manual way to retry the connection, and only does so
				// while disconnected.
				if (!FayeIM.isConnected()) {
					FayeIM.autoReconnect();
				}
			}
		});
		conversationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Conversation conversation = (Conversation) adapterView.getItemAtPosition(position);
				if (conversation == null) {
					return;
				}

				// A notice-type conversation opens the notice list instead of a chat, and clears
				// that conversation's notification by its ID.
				if (conversation.realmGet$type() == Conversation.ConversationType.Notice.rawValue()) {
					startActivity(new Intent(getContext(), NoticeListActivity.class));
					NotificationUtils.cancelMessageNotification(conversation.realmGet$ID());
					return;
				}

				ChatActivity.startChat(getContext(), conversation.realmGet$ID());
			}
		});

		conversationsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				final Conversation conversation = (Conversation) adapterView.getItemAtPosition(position);
				if (conversation != null) {
					// 弹出删除操作
					String[] items = { "删除聊天", "取消" };

					// Index 0 is the delete item; choosing "取消" (index 1) only dismisses the
					// dialog.
					AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								deleteAction(conversation);
							}
						}
					}).show();
				}
				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;
			}
		});

		ivNavRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 打开联系人列表
				startActivity(new Intent(getContext(), ContactsActivity.class));
			}
		});

		layoutConversationJoined.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
	}

	/**
	 * Local deletion goes ahead whether or not a recipient exists or the server call succeeds,
	 * since the callback passed is null.
	 */
	private void deleteAction(final Conversation conversation) {
		Recipient recipient = conversation.recipient();
		if (recipient != null) {
			ChatAPI.delConversation(recipient, null);
		}
		realm.beginTransaction();
		// The messages are read and deleted before the conversation itself, because the
		// conversation object can no longer be used after deleteFromRealm; all of it happens in
		// one transaction.
		RealmResults<Message> messages = conversation.messages(realm);
		if (messages != null) {
			for (Message message : messages) {
				message.deleteInRealm(realm);
			}
		}
		conversation.deleteFromRealm();
		realm.commitTransaction();
		// Refreshes at once rather than waiting for the Realm change listener.
		adapter.notifyDataSetChanged();
	}

	private void initListView() {
		// The adapter gets the same Realm and the live results, so it reads rows straight from the
		// query.
		adapter = new ConversationsAdapter(getContext(), realm);
		adapter.setData(conversations);
		conversationsList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		assignJoinedConversation();
	}

	private void bindIMState() {
		// Drops any listener left from an earlier view, so state changes don't update the UI
		// twice.
		if (connectStateListener != null) {
			FayeIM.removeConnectStateListener(connectStateListener);
		}
		// Each state sets both the title text and whether the loading view shows; Connecting and
		// Fetching show the spinner, UnConnected and Default hide it.
		connectStateListener = new IMCore.ConnectStateListener() {
			@Override
			public void onStateChanged(final IMCore.ConnectState connectState) {
				if (activityDestroyed()) {
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						switch (connectState) {
						case UnConnected:
							tvNavTitle.setText("聊天(未连接)");
							loadingView.setVisibility(View.GONE);
							break;
						case Connecting:
							tvNavTitle.setText("连接中...");
							loadingView.setVisibility(View.VISIBLE);
							break;
						case Fetching:
							tvNavTitle.setText("收取中...");
							loadingView.setVisibility(View.VISIBLE);
							break;
						case Default:
							tvNavTitle.setText("聊天");
							loadingView.setVisibility(View.GONE);
							break;
						}
					}
				});
			}
		};
		FayeIM.addConnectStateListener(connectStateListener);
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		isActive = true;

		// The Handler posts to the thread that calls onFragmentResume; one second later it starts
		// Faye only if it is still disconnected, and it runs even if the fragment has been paused
		// by then.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!FayeIM.isConnected()) {
					MyApplication.getApplication().startFaye();
				}
			}
		}, 1000);
	}

	@Override
	public void onFragmentPause() {
		super.onFragmentPause();
		isActive = false;
	}

	// 广播接收器
	private MyReceiver mReceiver;

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Listeners on the results are removed before the Realm that owns them is closed.
		if (conversations != null) {
			conversations.removeAllChangeListeners();
		}

		if (realm != null) {
			realm.close();
		}
		if (mReceiver != null) {
			// Unregisters from the same activity that registered the receiver in onCreateView.
			getActivity().unregisterReceiver(mReceiver);
		}

		if (connectStateListener != null) {
			FayeIM.removeConnectStateListener(connectStateListener);
		}

		if (gdtBannerAdHelper != null) {
			gdtBannerAdHelper.destroy();
		}

	}

	// 接收到的广播处理
	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any received action refreshes the list, whatever its type.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			String action = intent.getAction();
			if ("android.intent.action.FEED_CONVERSATION_NEW".equals(action) || "android.intent.action.FEED_CONVERSATION_MARK_AS_READ".equals(action)) {
				assignJoinedConversation();
			}
		}
	}

	private ViewGroup holderAdBanner;
	private GdtBannerAdHelper gdtBannerAdHelper;

	private void initBannerAd() {
		holderAdBanner = mView.findViewById(R.id.layout_common_ad_banner).findViewById(R.id.layout_banner);
		// 根据配置展示广告
		autoShowBannerAd();
	}

	private void autoShowBannerAd() {
		// Both the global "ad_banner" switch and "ad_message_banner" must be non-zero for any
		// banner to show; each defaults to 0.
		int isShow = AppConfig.getInstance().getControl("ad_banner", 0);
		if (isShow == 0) {
			// 不显示广告
			return;
		}

		int isShowFeedbannerAd = AppConfig.getInstance().getControl("ad_message_banner", 0);
		if (isShowFeedbannerAd == 0) {
			// 不显示广告
			return;
		}

		// The ratio comes as "a:b" and only the first number decides: with "7:3", a random number
		// from 0 to 9 below 7 (0–6, about 70%) shows the GDT banner and 7–9 shows the TT banner. A
		// first value of 10 or more always picks GDT, and 0 or less always picks TT.
		String ratioStr = AppConfig.getInstance().getControl("ad_ratio_msg_banner", AdConsts.defaultTypeRatio);
		String[] ratioList = ratioStr.split(":");
		int ratio1 = 10, ratio2 = 0;
		if (ratioList.length > 0) {
			ratio1 = Integer.valueOf(ratioList[0]);
		}
		if (ratioList.length > 1) {
			ratio2 = Integer.valueOf(ratioList[1]);
		}

		Random random = new Random();
		int number = random.nextInt(10);

		LogUtil.d(TAG, "ratioStr: " + ratioStr + ", ratio1: " + ratio1 + ", number: " + number);

		if (number < ratio1) {
			// 显示优量汇
			LogUtil.d(TAG, "gdtBanner");
			// The GDT helper is made once and reused on later calls, and onDestroy destroys it;
			// the TT helper is created fresh each time and is not kept.
			if (gdtBannerAdHelper == null) {
				gdtBannerAdHelper = new GdtBannerAdHelper(getActivity(), holderAdBanner, "GDT_APP_ID", "GDT_BANNER_POS_ID");
				gdtBannerAdHelper.setLogTag(TAG);
			}
			gdtBannerAdHelper.show();
		} else {
			// 显示穿山甲
			LogUtil.d(TAG, "ttBanner");
			TTAdHelper ttAdHelper = new TTAdHelper();
			ttAdHelper.showBanner(getActivity(), holderAdBanner, "TT_BANNER_POS_ID");
		}

	}

	private void assignJoinedConversation() {
	}

}
