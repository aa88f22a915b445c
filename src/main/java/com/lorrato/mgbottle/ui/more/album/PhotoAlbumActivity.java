/*
 * Shows one user's photo album as a grid, fetched page by page with an offset token. The token is
 * cleared by pull-to-refresh and advanced when the grid is scrolled to its last cell. When the
 * viewed user is the signed-in user, an item with an empty photoURL is kept at position 0 as the
 * add-photo tile, and an edit mode hides it and adds checkboxes for batch deletion. Adding a photo
 * goes from the cropper helper to an attachment upload, then PhotosAPI.addPhoto, then insertion
 * after the tile. Every network callback returns early if the activity is destroyed and otherwise
 * changes views and state only through runOnUiThread.
 */
package com.lorrato.mgbottle.ui.more.album;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.FurtherAction;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.FileExtension;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.core.network.UploadAttachment;
import com.lorrato.mgbottle.core.network.UploadedAttachment;
import com.lorrato.mgbottle.helpers.CropperHelper;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.attservices.AttachmentUploader;
import com.lorrato.mgbottle.helpers.serviceapis.AttachmentsAPI;
import com.lorrato.mgbottle.helpers.serviceapis.PhotosAPI;
import com.lorrato.mgbottle.helpers.serviceapis.ResultCallback;
import com.lorrato.mgbottle.helpers.serviceapis.ResultsOffsetCallback;
import com.lorrato.mgbottle.models.DiscoveredPhoto;
import com.lorrato.mgbottle.models.DiscoveredUser;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.widget.ActionSheet;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PhotoAlbumActivity extends BaseActivity {
	private final static String KEY_UID = "key_uid";
	private final static String KEY_TITLE = "key_title";
	private final static String KEY_OFFSET = "key_offset";
	/**
	 * Key into the application-wide tempData map rather than an intent extra, so a photo list can
	 * be handed over without being written into the intent.
	 */
	private final static String KEY_PHOTOS = "key_photos";

	private String userID;
	private String title;
	/**
	 * Paging token sent with each fetch. Empty means start from the first page before anything has
	 * loaded, and no further pages once pageLoaded is true.
	 */
	private String offset = "";
	private List<DiscoveredPhoto> photos = new ArrayList<>();
	private boolean isMe = false;
	private boolean isEditing = false;
	private boolean isAlbumChanged = false;
	// A page has been shown (handed over or fetched), so an empty offset then means no more.
	private boolean pageLoaded = false;
	/**
	 * Only blocks load-more requests; a pull-to-refresh starts a fetch even while one is running.
	 */
	private boolean isFetching = false;

	private SwipeRefreshLayout refreshView;
	private GridView contentView;
	private RelativeLayout layoutEmpty;

	private CropperHelper cropperHelper;

	private AlbumPhotoAdapter adapter;

	// 底部操作按钮
	private View layoutBottomActions;

	// 删除按钮
	private TextView tvDelete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_activity_photos);

		Intent intent = getIntent();
		userID = intent.getStringExtra(KEY_UID);
		title = intent.getStringExtra(KEY_TITLE);
		if (intent.hasExtra(KEY_OFFSET)) {
			offset = intent.getStringExtra(KEY_OFFSET);
		}
        // The list is removed right after it is read, so a later launch without a handed-over list
        // does not pick up the same photos.
        if (MyApplication.getApplication().tempData.containsKey(KEY_PHOTOS)) {
            //noinspection unchecked
            photos = (List<DiscoveredPhoto>) MyApplication.getApplication().tempData.get(KEY_PHOTOS);
            MyApplication.getApplication().tempData.remove(KEY_PHOTOS);
            // Example: 3 photos handed over with offset "" gives pageLoaded true, so the load-more
            // call from initWallList returns at once and nothing is fetched. With an empty list,
            // pageLoaded stays false and the first page is still requested.
            pageLoaded = !photos.isEmpty();
        }
		// Both createIntent variants always set KEY_UID; an intent without it leaves userID null
		// and this call throws.
		isMe = userID.equals(UserSharedPreferencesUtil.getInstance().getUserID());

		initComponent();
		bindEvent();

		initWallList();

		cropperHelper = new CropperHelper(this, new CropperHelper.Callback() {
			@Override
			public void onFailed(String errorMessage) {
				Toast.makeText(context, "出错了", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCropped(String localUrl) {
				uploadPhoto(localUrl);
			}
		});
		cropperHelper.setNeedCrop(false);
	}

	public static Intent createIntent(Context context, DiscoveredUser user) {
		Intent intent = new Intent(context, PhotoAlbumActivity.class);
		intent.putExtra(KEY_UID, user.userID);
		intent.putExtra(KEY_TITLE, user.nickname + " 的相册");
		return intent;
	}

	/**
	 * The list goes into shared tempData, so creating a second such intent before the first
	 * activity starts replaces the first list.
	 */
	public static Intent createIntent(Context context, DiscoveredUser user,
									  List<DiscoveredPhoto> photos, String offset) {
		Intent intent = new Intent(context, PhotoAlbumActivity.class);
		intent.putExtra(KEY_UID, user.userID);
		intent.putExtra(KEY_TITLE, user.nickname + " 的相册");
		intent.putExtra(KEY_OFFSET, offset);
		MyApplication.getApplication().tempData.put(KEY_PHOTOS, photos);
		return intent;
	}

	private void initComponent() {
		initNavigationBar();
		tvNavTitle.setText(title);

		tvNavRight.setText("编辑");
		if (!isMe) {
			tvNavRight.setVisibility(View.GONE);
		}

		refreshView = findViewById(R.id.refresh_view);
		contentView = findViewById(R.id.contentView);

		layoutBottomActions = findViewById(R.id.layout_bottom_actions);
		layoutBottomActions.setVisibility(View.GONE);

		tvDelete = findViewById(R.id.tv_delete);
	}

	private void bindEvent() {
		ivNavLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhotoAlbumActivity.this.finish();
			}
		});

		refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@SuppressWarnings("ConstantConditions")
			@Override
			public void onRefresh() {
				loadDatas(false);
			}
		});

		contentView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Runs on every scroll state change while the last cell is visible, so it can
				// repeat; loadDatas drops the extra calls.
				if (absListView.getLastVisiblePosition() == absListView.getCount() - 1) {
					// 加载更多
					loadDatas(true);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		tvNavRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeEditAction();
			}
		});

		tvDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deletePhotoAction();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		cropperHelper.handleOnActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		cropperHelper.handleOnRequestPermissionsResult(requestCode, grantResults);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		isAlbumChanged = true;
		// Sent on every destroy, whether or not any photo was added or deleted.
		sendBroadcast(new Intent("android.intent.action.BROADCAST_ALBUM_UPDATED"));
		LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_ALBUM_UPDATED");
	}

	// 初始化WallList
	private void initWallList() {
		if (isMe) {
			// The placeholder is inserted into the same list the adapter receives, as the first
			// item.
			photos = addSpecialPhoto(photos);
		}
		adapter = new AlbumPhotoAdapter(this, photos);
		adapter.setOnSelectChangedAction(onSelectChangedAction);
		adapter.setTapAddPictureAction(tapAddPictureAction);
		contentView.setAdapter(adapter);
		// For the owner the list is never empty here, so this takes the load-more path. With
		// nothing handed over, pageLoaded is false and the first page is fetched and appended
		// after the tile. For another user with no photos it takes the refresh path, which clears
		// the adapter.
		loadDatas(!photos.isEmpty());
	}

	private void loadDatas(final boolean isLoadMore) {
		if (!isLoadMore) {
			offset = "";
		} else if (isFetching || (pageLoaded && TextUtils.isEmpty(offset))) {
			return;
		}
		isFetching = true;
		PhotosAPI.albumPhotosWithUserID(userID, offset, new ResultsOffsetCallback<DiscoveredPhoto>() {
			@Override
			public void onFailure(RequestError requestError) {
				if (activityDestroyed()) {
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
					@SuppressWarnings("ConstantConditions")
					@Override
					public void run() {
						// The offset is left unchanged, so the next scroll to the end retries the
						// same page.
						isFetching = false;
						refreshView.setRefreshing(false);
						Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onCompletion(final List<DiscoveredPhoto> results, final String newOffset) {
				if (activityDestroyed()) {
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
					@SuppressWarnings("ConstantConditions")
					@Override
					public void run() {
						refreshView.setRefreshing(false);
						// A null or empty newOffset marks the last page for later load-more calls.
						offset = newOffset;
						pageLoaded = true;
						isFetching = false;

						if (!isLoadMore) {
							// clear() also removes the add-photo tile, so it is added back for the
							// owner before the results.
							adapter.clear();

							if (isMe) {
								adapter.addAll(addSpecialPhoto(new ArrayList<DiscoveredPhoto>()));
							}
						}
						adapter.addAll(results);
					}
				});
			}
		});
	}

	// 修改编辑状态
	private void changeEditAction() {
		isEditing = !isEditing;
		if (isEditing) {
			// 编辑状态
			tvNavRight.setText("完成");
			layoutBottomActions.setVisibility(View.VISIBLE);
		} else {
			tvNavRight.setText("编辑");
			layoutBottomActions.setVisibility(View.GONE);
		}

		ArrayList<DiscoveredPhoto> arrayList = adapter.getAll();
		// The tile is removed while editing so it cannot be selected, and so selection positions
		// match list positions in deletePhotoAction.
		arrayList.trimToSize();

		if (isEditing) {
			for (int i = 0; i < arrayList.size(); i++) {
				DiscoveredPhoto item = arrayList.get(i);
				if (TextUtils.isEmpty(item.photoURL)) {
					// 删除占位模块
					adapter.remove(item);
				}
			}
			adapter.showCheckBox(true);
			adapter.notifyDataSetInvalidated();
		} else {
			// 添加占位模块
			adapter.replace(addSpecialPhoto(arrayList));
			adapter.showCheckBox(false);
			adapter.clearSelectionMap();
			adapter.notifyDataSetInvalidated();
			updateSelectCount(0);
		}
	}

	// 删除照片
	private void deletePhotoAction() {
		// Counted when the dialog opens; the confirm handler rereads the selection map.
		int selectCount = adapter.getSelectedCount();
		new AlertDialog.Builder(context)
				.setMessage("确定删除 " + selectCount + " 张照片")
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						ArrayList<DiscoveredPhoto> arrayList = adapter.getAll();
						SparseBooleanArray selectionMap = adapter.getSelectionMap();
						if (selectionMap.size() == 0) {
							return;
						}
						LogUtil.d(TAG, "map: " + selectionMap.toString());
						int size = arrayList.size();
						List<DiscoveredPhoto> deletedArrayList = new ArrayList<>();
						// Selected photos are collected first and removed afterwards, so removals
						// do not shift the positions still being checked. Example: with [a,b,c,d]
						// and positions 1 and 3 selected, b and d are collected, then removed.
						for (int i = 0; i < size; i++) {
							if (selectionMap.get(i)) {
								DiscoveredPhoto photo = arrayList.get(i);
								deletedArrayList.add(photo);
							}
						}

						for (DiscoveredPhoto photo : deletedArrayList) {
							LogUtil.d(TAG, "delete itemID: " + photo.id);
							// The grid drops the photo before the server answers, and a failed
							// delete does not put it back.
							adapter.remove(photo);
							PhotosAPI.deleteAlbumPhotoWithPhotoID(photo.id, new ApiRequest.RequestCallback() {
								@Override
								public void onSuccess(JSONObject response) {
									if (activityDestroyed()) {
										return;
									}
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											isAlbumChanged = true;
										}
									});
								}

								@Override
								public void onFailure(RequestError requestError) {
									if (activityDestroyed()) {
										return;
									}
									// The server kept the photo; the user is told.
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
										}
									});
								}
							});
						}

						adapter.clearSelectionMap();
						adapter.notifyDataSetChanged();
						updateSelectCount(0);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling also clears the selection, so after either button nothing
						// stays selected.
						adapter.clearSelectionMap();
						adapter.notifyDataSetChanged();
						updateSelectCount(0);
					}
				})
				.show();

	}

	// 更新选择数
	private void updateSelectCount(int count) {
		tvDelete.setText("(" + count + ")删除");
		// The button is enabled and gold only for a positive count; zero or less gives the light
		// colour and disables it.
		if (count > 0) {
			tvDelete.setTextColor(ContextCompat.getColor(context, R.color.common_gold));
			tvDelete.setEnabled(true);
		} else {
			tvDelete.setTextColor(ContextCompat.getColor(context, R.color.text_light));
			tvDelete.setEnabled(false);
		}
	}

	// 添加上传照片的占位item
	private ArrayList<DiscoveredPhoto> addSpecialPhoto(
			List<DiscoveredPhoto> arrayList) {
		// 判断photoURL是否为空,如果不为空说明，item不为占位item。加入占位模块
		boolean addSpecialPhoto = true;
		// Any item with an empty photoURL counts as an existing tile. The new tile has id "" and
		// an unset photoURL, which is what the tile checks elsewhere test for.
		for (DiscoveredPhoto item : arrayList) {
			if (TextUtils.isEmpty(item.photoURL)) {
				addSpecialPhoto = false;
			}
		}
		if (addSpecialPhoto) {
			DiscoveredPhoto headItem = new DiscoveredPhoto();
			headItem.id = "";
			headItem.isPrivate = false;
			arrayList.add(0, headItem);
		}
		// Returns the list it was given, changed in place, so callers must pass an ArrayList or
		// this cast fails.
		return (ArrayList<DiscoveredPhoto>) arrayList;
	}

	// 选择变化回调
	private FurtherAction onSelectChangedAction = new FurtherAction() {
		@Override
		public void execute() {
			// The adapter calls this when a checkbox changes; the label is refreshed on the UI
			// thread with the adapter's current count.
			if (activityDestroyed()) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int count = adapter.getSelectedCount();
					updateSelectCount(count);
				}
			});
		}
	};

	// 添加照片点击
	private FurtherAction tapAddPictureAction = new FurtherAction() {
		@Override
		public void execute() {
			ActionSheet actionSheet = new ActionSheet(context);
			actionSheet.setCancelButtonTitle("取消");
			actionSheet.addItems("拍照", "相册");
			actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
				@Override
				public void onItemClick(int itemPosition) {
					// Position 0 is the camera and position 1 the gallery, matching the order
					// given to addItems; any other position does nothing.
					switch (itemPosition) {
						case 0:
							cropperHelper.cropFormCamera();
							break;
						case 1:
							cropperHelper.cropFormGallery();
							break;
					}
				}
			});
			actionSheet.setCancelableOnTouchMenuOutside(true);
			actionSheet.showMenu();
		}
	};

	// 上传照片
	private void uploadPhoto(String localUrl) {
		// Stays visible across both steps, the file upload and registering the URL, and is
		// dismissed on either failure or after the new photo is inserted.
		final LoadingProgress loadingProgress = new LoadingProgress(context, "");
		loadingProgress.show();

		UploadAttachment uploadAttachment = new UploadAttachment("photo", localUrl, FileExtension.JPEG, null);
		AttachmentUploader uploader = new AttachmentUploader(uploadAttachment);
		uploader.setCallback(new AttachmentsAPI.UploadAttachmentCallback() {
			@Override
			public void onProgress(long totalBytesWritten, long totalBytesExpectedToWrite) {}

			@Override
			public void onFailure(RequestError requestError) {
				if (activityDestroyed()) {
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingProgress.dismiss();

						Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onSuccess(UploadedAttachment uploadedAttachment) {
				String photoURL = uploadedAttachment.URLString;

				// 添加到服务器数据库
				PhotosAPI.addPhoto(photoURL, false, new ResultCallback<DiscoveredPhoto>() {
					@Override
					public void onFailure(RequestError requestError) {
						if (activityDestroyed()) {
							return;
						}
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadingProgress.dismiss();
								Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
							}
						});
					}

					@Override
					public void onCompletion(final DiscoveredPhoto photo) {
						if (activityDestroyed()) {
							return;
						}
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadingProgress.dismiss();

								int size = adapter.getAll().size();
								if (size > 0) {
									// Index 1 keeps the add-photo tile first. Example: [tile, a,
									// b] becomes [tile, new, a, b]. An empty adapter simply gets
									// the photo appended.
									adapter.add(1, photo);
								} else {
									adapter.add(photo);
								}

								isAlbumChanged = true;
							}
						});
					}
				});
			}
		});
		uploader.startUpload(true);
	}
}
