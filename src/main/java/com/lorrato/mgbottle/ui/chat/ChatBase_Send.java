/*
 * Sends chat messages from the chat screen and runs its input bar. Text goes through mute, length
 * and taboo checks, images come back from CropperHelper and are shrunk before sending, gifts go
 * through PickGiftActivity, and failed messages can be resent or deleted. A quote stored in the
 * application's tempData map by createIntent is picked up once in onCreate, attached to the next
 * sent text, and cleared by afterSend. onCreate builds the cropper and audio-permission helpers,
 * and bindEvent relies on the views that initComponent looks up. After a message is created in the
 * Realm, the list is refreshed after a short delay.
 */
package com.lorrato.mgbottle.ui.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.configs.AppConfig;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.helpers.CropperHelper;
import com.lorrato.mgbottle.helpers.FileManager;
import com.lorrato.mgbottle.helpers.PermissionRecordAudioHelper;
import com.lorrato.mgbottle.helpers.Taboos;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.serviceapis.SmartAntiAPI;
import com.lorrato.mgbottle.models.DiscoveredUser;
import com.lorrato.mgbottle.realms.MediaMetaDataHelper;
import com.lorrato.mgbottle.realms.Message;
import com.lorrato.mgbottle.realms.MessageHelper;
import com.lorrato.mgbottle.realms.MessageQuote;
import com.lorrato.mgbottle.realms.MessageQuoteHelper;
import com.lorrato.mgbottle.realms.User;
import com.lorrato.mgbottle.ui.widget.ActionSheet;
import com.lorrato.mgbottle.utils.ImageUtil;
import com.lorrato.mgbottle.utils.SoftKeyboardStateHelper;

public abstract class ChatBase_Send extends ChatBase_Received {

    /**
     * Key under which createIntent stores the quote in the shared tempData map, and under which
     * onCreate reads and then removes it.
     */
    private static final String KEY_QUOTE = "quote";
    /**
     * Request code for PickGiftActivity. onActivityResult refreshes the list only when this code
     * comes back with RESULT_OK.
     */
    private static final int REQUEST_GIFT = 121;


    /**
     * True while the voice button replaces the text field. switchInputType checks this flag to
     * decide which way to switch.
     */
    private boolean isAudioState = false;
    /**
     * Kept in step by showMediaPanel and closeMediaPanel so the layout_media_add click can toggle
     * the panel.
     */
    private boolean mediaPanelShowing = false;
    /**
     * Quote to attach to the next text message, or null when there is none. afterSend sets it back
     * to null.
     */
    protected ChatQuote tempQuote;
    /**
     * Created on the first text send that needs a taboo check, then reused for later sends.
     */
    Taboos taboos = null;

    protected Button btnAudio;
    private EditText edtInput;
    private TextView tvSend;

    private View viewMediaPanel;

    private ImageView img_add_btn;

    /**
     * Its onCropped callback passes the chosen image path to sendImage, and onFailed shows a short
     * error toast.
     */
    private CropperHelper cropperHelper;

    /**
     * Its callback switches to voice input once the record-audio check passes.
     */
    PermissionRecordAudioHelper permissionRecordAudioHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read then removed, so the quote reaches only this activity instance; an activity opened
        // without the quote overload finds nothing and tempQuote stays null.
        tempQuote = (ChatQuote) MyApplication.getApplication().tempData.get(KEY_QUOTE);
        MyApplication.getApplication().tempData.remove(KEY_QUOTE);

        cropperHelper = new CropperHelper(this, new CropperHelper.Callback() {

            @Override
            public void onFailed(String msg) {
                Toast.makeText(ChatBase_Send.this.context, "出错了", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCropped(String path) {
                sendImage(path);
            }

        });
        cropperHelper.setNeedCrop(false);

        permissionRecordAudioHelper = new PermissionRecordAudioHelper(this, new PermissionRecordAudioHelper.Callback() {

            @Override
            public void onRecordAudioCheck() {
                switchToAudio();
            }
        });
    }

    /**
     * Overload that also carries a quote. The quote goes into the process-wide tempData map rather
     * than the Intent, so it is read by whichever ChatBase_Send onCreate runs next.
     */
    protected static Intent createIntent(Context context, @NonNull String userID, ChatQuote quote) {
        // Calls the two-argument createIntent, not this overload, so there is no recursion.
        Intent intent = ChatBase_Send.createIntent(context, userID);
        MyApplication.getApplication().tempData.put(KEY_QUOTE, quote);
        return intent;
    }



    @Override
    protected void initComponent() {
        super.initComponent();

        edtInput = findViewById(R.id.etInput);
        tvSend = findViewById(R.id.tvSend);

        // An empty field offers the voice switch; the text watcher keeps this label in step with
        // the field's content.
        tvSend.setText("语音");

        btnAudio = findViewById(R.id.btn_audio);

        img_add_btn = findViewById(R.id.img_add_btn);

        viewMediaPanel = findViewById(R.id.viewMediaPanel);

        // The panel starts hidden, which matches mediaPanelShowing starting as false.
        viewMediaPanel.setVisibility(View.GONE);


    }

    @Override
    protected void bindEvent() {
        super.bindEvent();

        edtInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                LogUtil.d(TAG, "onFocusChange: " + hasFocus);
                // Focusing the text field closes the media panel, so the panel and the keyboard
                // are not shown together.
                if (hasFocus) {
                    closeMediaPanel();
                }
            }
        });
        edtInput.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false leaves every key event to the EditText's normal handling.
                return false;
            }
        });

        SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(findViewById(R.id.layout_page));
        softKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {

            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                // Covers the keyboard opening without a focus change; the panel is closed in that
                // case too.
                closeMediaPanel();
            }

            @Override
            public void onSoftKeyboardClosed() {

            }
        });

        chatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so it has no further effect.
                return true;
            }
        });

        findViewById(R.id.layout_media_add).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mediaPanelShowing) {
                    showMediaPanel();
                } else {
                    closeMediaPanel();
                }
            }

        });

        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // One button does two jobs. Whitespace-only input such as "  " trims to empty and
                // toggles between text and voice; anything else is sent.
                if (TextUtils.isEmpty(edtInput.getText().toString().trim())) {
                    switchInputType();
                } else {
                    textSendAction();
                }
            }
        });

        edtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the same trim test as the click handler, so the label always matches what a
                // tap will do.
                if (TextUtils.isEmpty(edtInput.getText().toString().trim())) {
                    tvSend.setText("语音");
                } else {
                    tvSend.setText("发送");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Tapping a failed message opens the resend-or-delete dialog.
        adapter.setOnFailedMessageClickListener(new ChatAdapter.OnFailedMessageClickListener() {
            @Override
            public void onClick(Message message) {
                tapFailedMessageAction(message);
            }
        });

        findViewById(R.id.tv_panel_picture).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker is started first, then the panel is closed. The chosen image arrives
                // later through cropperHelper's onCropped callback.
                cropperHelper.cropFormGallery();
                closeMediaPanel();
            }
        });

        findViewById(R.id.tv_panel_camera).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cropperHelper.cropFormCamera();
                closeMediaPanel();
            }
        });

        findViewById(R.id.tv_panel_gift).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendGiftAction();
                closeMediaPanel();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to cropperHelper first; the gift result is then checked
        // separately below.
        cropperHelper.handleOnActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_GIFT && resultCode == RESULT_OK) {
            // The gift screen creates the message itself, so here the list is only refreshed and
            // the quote cleared.
            updateConversationCollectionViewWithMessageIDs(null, MessageHelper.MessageAge.New, true);
            afterSend();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both helpers receive every permission result, whatever its request code.
        cropperHelper.handleOnRequestPermissionsResult(requestCode, grantResults);
        permissionRecordAudioHelper.handleOnRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * Going back to text shows the field, focuses it and opens the keyboard. Going to voice does
     * not switch directly: it asks the permission helper, whose callback calls switchToAudio.
     */
    private void switchInputType() {
        if (isAudioState) {
            isAudioState = false;
            btnAudio.setVisibility(View.GONE);
            edtInput.setVisibility(View.VISIBLE);
            tvSend.setText("语音");
            edtInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) edtInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edtInput, 0);
        } else {
            permissionRecordAudioHelper.doWithCheckRecordAudioPermission();
        }
    }

    private void switchToAudio() {
        // The keyboard is hidden because the text field it served is now gone.
        isAudioState = true;
        edtInput.setVisibility(View.GONE);
        btnAudio.setVisibility(View.VISIBLE);
        // The label now offers the switch back to text input.
        tvSend.setText("文字");
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(edtInput.getWindowToken(), 0);
        }
    }

    private void showMediaPanel() {
        mediaPanelShowing = true;

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(edtInput.getWindowToken(), 0);
        }

        img_add_btn.setImageResource(R.drawable.chat_slt_more_selected);
        // Rotates the add icon by -45 degrees around its centre over 500 ms. fillAfter keeps it
        // rotated until closeMediaPanel calls clearAnimation.
        RotateAnimation rotateAnimation = new RotateAnimation(0f, -45f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setFillAfter(true);
        img_add_btn.startAnimation(rotateAnimation);

        viewMediaPanel.setVisibility(View.VISIBLE);
    }

    private void closeMediaPanel() {
        mediaPanelShowing = false;

        viewMediaPanel.setVisibility(View.GONE);

        img_add_btn.setImageResource(R.drawable.chat_slt_more);
        img_add_btn.clearAnimation();

    }

    /**
     * Checks run in this order: non-empty trimmed text, mute state, recipient present, at most 500
     * characters, then taboo words. A 501-character text shows a toast and stays in the field,
     * because only sendText clears the field.
     */
    private void textSendAction() {
        final String text = edtInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (checkIsBadPreSend()) {
            return;
        }
        if (recipient == null) {
            return;
        }

        if (text.length() > 500) {
            Toast.makeText(getActivity(),"文字过长",Toast.LENGTH_LONG).show();
            return;
        }

        // The taboo check runs only when the remote control "chat_check_taboo" equals 1 (the
        // default is 0) and the user's ethnic value is exactly "normal".
        boolean isCheckTaboo = AppConfig.getInstance().getControl("chat_check_taboo", 0) == 1;

        boolean isNormal = "normal".equals(UserSharedPreferencesUtil.getInstance().getEthnic());
        if (isCheckTaboo && isNormal) {
            if (taboos == null) {
                taboos = new Taboos();
            }

            // For flagged text, the negative "发送" button sends the text and reports it, while the
            // positive button only closes the dialog. The back key cannot dismiss it. The return
            // stops sendText from also running below.
            if (taboos.isTaboo(text)) {
                new AlertDialog.Builder(context)
                        .setMessage("你的内容可能包含不受欢迎的信息，如果发送将有被系统禁言甚至封号的风险，还请遵守平台规则，文明交友。\n确定要发送吗?")
                        .setPositiveButton("【取消】", null)
                        .setNegativeButton("发送", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendText(text);
                                SmartAntiAPI.reportText(text, "taboo", "message");
                            }
                        }).setCancelable(false)
                        .show();

                return;
            }
        }

        sendText(text);
    }

    private void sendText(final String text) {
        // The field is cleared before sending; the trimmed text was already captured in the
        // parameter.
        edtInput.setText("");

        SendMessageHelper.sendText(this.realm, text, this.tempQuote, recipient, new SendMessageHelper.Callback() {

            @Override
            public void afterCreatedMessage(Message message) {
                LogUtil.d(TAG, "afterCreatedMessage: " + message.toString());

                // The quote is saved and linked to the message inside one transaction. tempQuote
                // itself stays set until onCompletion calls afterSend.
                if (tempQuote != null) {
                    realm.beginTransaction();
                    MessageQuote messageQuote = MessageQuoteHelper.saveChatQuote(tempQuote, realm);
                    if (messageQuote != null) {
                        message.realmSet$quoteObject(messageQuote);
                    }

                    realm.commitTransaction();
                }

                // 延迟刷新列表
                new Handler() {
                    @Override
                    public void handleMessage(android.os.Message msg) {
                        // The Handler is bound to the callback thread's Looper. The destroyed
                        // check skips the refresh if the activity ends during the 100 ms delay.
                        if (activityDestroyed()) {
                            return;
                        }

                        updateConversationCollectionViewWithMessageIDs(null, MessageHelper.MessageAge.New, true);
                    }
                }.sendEmptyMessageDelayed(0, 100);
            }

            @Override
            public void onCompletion(boolean isSuccess) {
                LogUtil.d(TAG, "sendText " + isSuccess);
                // afterSend runs whatever isSuccess is, so the quote is dropped after a failed
                // send as well.
                afterSend();
            }

            @Override
            public void onFailure(RequestError error) {
            }

        });
    }

    /**
     * Lets the user choose the image source from an action sheet: item 0 opens the camera and item
     * 1 opens the gallery. Any other position does nothing.
     */
    private void addImageAction() {
        if (this.checkIsBadPreSend()) {
            return;
        }

        final ActionSheet actionSheet = new ActionSheet(this);
        actionSheet.setCancelButtonTitle("取消");
        actionSheet.addItems("拍照", "相册");
        actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {

            @Override
            public void onItemClick(int itemPosition) {
                if (itemPosition == 0) {
                    cropperHelper.cropFormCamera();
                } else if (itemPosition == 1) {
                    cropperHelper.cropFormGallery();
                }
            }
        });
        actionSheet.setCancelableOnTouchMenuOutside(true);
        actionSheet.showMenu();
    }

    private void sendGiftAction() {
        // A gift needs the conversation's friend; without one, nothing is started.
        final User withFriend = this.conversation.realmGet$withFriend();
        if (withFriend == null) {
            return;
        }

        // The friend is converted to a DiscoveredUser for the gift screen, which also receives the
        // current conversation ID.
        final DiscoveredUser friend = DiscoveredUser.from(withFriend);
        Intent intent = PickGiftActivity.createIntent(this.context, friend, this.currentConversationID);
        startActivityForResult(intent, REQUEST_GIFT);
    }


    /**
     * Returns true and shows a long toast when the user is muted; callers stop sending when it
     * does.
     */
    protected boolean checkIsBadPreSend() {
        if (UserSharedPreferencesUtil.getInstance().isMute()) {
            Toast.makeText(context, "抱歉，由于你有违规行为目前还被关在小黑屋，暂时不能发言，如有疑义，请前往 “设置->意见反馈” 解释疑议", Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * Clearing the quote here means it is attached to one sent message only.
     */
    protected void afterSend() {
        if (tempQuote != null) {
            tempQuote = null;
        }
    }

    private void sendImage(String path) {
        if (recipient == null) {
            return;
        }

        // The image is first scaled to fit within 2048 by 2048 and then compressed with a limit of
        // 1 << 10, which is 1024, before being saved as the message file.
        final Bitmap limitBitmap = ImageUtil.resizeToLimitSize(path, 2048, 2048);
        final Bitmap zipBitmap = ImageUtil.compressBitmap(limitBitmap, 1 << 10);
        final String filePath = FileManager.saveMessageImage(zipBitmap);
        // The compressed bitmap is recycled after saving, because from here on only the saved file
        // is used.
        if (zipBitmap != null && !zipBitmap.isRecycled()) {
            zipBitmap.recycle();
            System.gc();
        }

        // The metadata is read from the saved file, so it describes the image that is actually
        // sent.
        final String metaDataString = AppUtil.metaDataStringOfImage(filePath);

        SendMessageHelper.sendImageInFilePath(realm, filePath, metaDataString, recipient, new SendMessageHelper.Callback() {

            @Override
            public void afterCreatedMessage(Message message) {
                LogUtil.d(TAG, "afterCreatedMessage: " + message.toString());

                // Inside one transaction, the created message is marked as an image and given its
                // local file name and metadata.
                realm.beginTransaction();

                message.realmSet$mediaType(Message.MessageMediaType.Image.rawValue());
                message.realmSet$localAttachmentName(filePath);
                message.realmSet$mediaMetaData(MediaMetaDataHelper.mediaMetaDataFromString(metaDataString, realm));

                realm.commitTransaction();

                // 延迟刷新列表
                new Handler() {
                    @Override
                    public void handleMessage(android.os.Message msg) {
                        if (activityDestroyed()) {
                            return;
                        }

                        updateConversationCollectionViewWithMessageIDs(null, MessageHelper.MessageAge.New, true);
                    }
                }.sendEmptyMessageDelayed(0, 100);

            }

            @Override
            public void onCompletion(boolean isSuccess) {
                LogUtil.d(TAG, "sendImage " + isSuccess);
                // As with text, afterSend runs whatever the outcome.
                afterSend();
            }

            @Override
            public void onFailure(RequestError error) {
            }

        });

    }

    private void tapFailedMessageAction(final Message message) {

        // The "发送" button resends the same stored message; "删除" removes it from the Realm and
        // refreshes the list.
        new android.app.AlertDialog.Builder(context)
                .setMessage("重新发送?")
                .setPositiveButton("发送", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // All callbacks here are empty, so a resend does not refresh the list from
                        // this screen.
                        SendMessageHelper.resendMessage(realm, message, new SendMessageHelper.Callback() {

                            @Override
                            public void afterCreatedMessage(Message message) {

                            }

                            @Override
                            public void onCompletion(boolean isSuccess) {

                            }

                            @Override
                            public void onFailure(RequestError error) {
                            }

                        });
                    }
                })
                .setNegativeButton("删除", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The deletion is done inside a transaction before the list is refreshed,
                        // so the refreshed list no longer shows the message.
                        realm.beginTransaction();
                        message.deleteInRealm(realm);
                        realm.commitTransaction();
                        updateConversationCollectionViewWithMessageIDs(null, MessageHelper.MessageAge.New, false);
                    }
                })
                .show();
    }

}
