/*
 * Adds the title bar and hold-to-talk voice messages on top of ChatBase_Send. initComponent and
 * bindEvent call super first, then use base-class fields such as conversation, recipient and
 * btnAudio. Touch down starts an MP3Recorder on a fixed temp file, and touch up stops it. After a
 * short delay, sendAudio checks the duration, moves the file to a unique attachment path and
 * passes it to SendMessageHelper. A non-null recorder means a recording is running; onDestroy
 * stops one left running.
 */
package com.lorrato.mgbottle.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.czt.mp3recorder.MP3Recorder;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.configs.Consts;
import com.lorrato.mgbottle.core.Audio.player.MediaPlayerUtil;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.FileManager;
import com.lorrato.mgbottle.models.DiscoveredUser;
import com.lorrato.mgbottle.realms.Message;
import com.lorrato.mgbottle.realms.MessageHelper;
import com.lorrato.mgbottle.realms.User;
import com.lorrato.mgbottle.realms.UserHelper;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat screen: the friend's name on top with a link to the chat settings, and voice input:
 * hold btn_audio to record, let go to send (a recording under a second is dropped).
 */
public class ChatActivity extends ChatBase_Send {

    // The encoder finishes the file a moment after the recorder stops.
    private static final long RECORD_FINISH_DELAY = 300;
    /**
     * Compared with what MediaPlayerUtil.getDuration returns for the file; the same value is
     * stored as audioDuration in the metadata.
     */
    private static final double MIN_AUDIO_DURATION = 1.0;

    /**
     * Null whenever nothing is recording, so a second UP or CANCEL reaches stopRecord and does
     * nothing.
     */
    private MP3Recorder recorder;
    private String recordFile;

    /**
     * Opens the chat with the user, keeping the user in Realm first.
     */
    public static void startChat(Activity activity, DiscoveredUser user) {
        // A Realm is opened only for the cache call and closed before the chat starts; the intent
        // carries only the userID.
        Realm realm = Realm.getDefaultInstance();
        UserHelper.cache(user, realm, true);
        realm.close();
        activity.startActivity(createIntent(activity, user.userID));
    }

    /**
     * Entry point for a conversation that already exists, by its ID.
     */
    public static void startChat(Context context, String conversationID) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(KEY_CONVERSATION_ID, conversationID);
        context.startActivity(intent);
    }

    @Override
    protected void initComponent() {
        super.initComponent();

        User friend = conversation.realmGet$withFriend();
        // Falls back to a fixed title when there is no friend or the nickname is empty.
        tvNavTitle.setText(friend != null && !TextUtils.isEmpty(friend.realmGet$nickname()) ? friend.realmGet$nickname() : "聊天");
        tvNavRight.setText("设置");
    }

    @Override
    protected void bindEvent() {
        super.bindEvent();

        tvNavRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SettingActivity.createIntent(context, currentConversationID));
            }
        });

        // Returning true on DOWN keeps the rest of the gesture coming to this button; CANCEL stops
        // without sending.
        btnAudio.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRecord();
                        return true;
                    case MotionEvent.ACTION_UP:
                        stopRecord(true);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        stopRecord(false);
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops a recording that is still running when the screen is destroyed.
        if (recorder != null) {
            recorder.stop();
        }
        super.onDestroy();
    }

    private void startRecord() {
        // When the base class rejects sending or there is no recipient, recorder stays null, so
        // the matching UP does nothing.
        if (checkIsBadPreSend() || recipient == null) {
            return;
        }
        // The same temp path each time; the next recording overwrites it, which is why sendAudio
        // moves the file away.
        recordFile = FileManager.appTempPath() + "chat_record.mp3";
        recorder = new MP3Recorder(new File(recordFile));
        try {
            recorder.start();
        } catch (IOException e) {
            LogUtil.e(TAG, "record: " + e);
            // Cleared so that stopRecord does not stop a recorder that never started.
            recorder = null;
            Toast.makeText(context, "无法录音", Toast.LENGTH_SHORT).show();
            return;
        }
        btnAudio.setText(R.string.chat_audio_release);
    }

    private void stopRecord(boolean send) {
        if (recorder == null) {
            return;
        }
        recorder.stop();
        recorder = null;
        btnAudio.setText(R.string.chat_audio_hold);
        if (!send) {
            return;
        }
        // The Handler is created on the UI thread, so sendAudio runs there after
        // RECORD_FINISH_DELAY, and only if the screen still exists.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activityDestroyed()) {
                    sendAudio();
                }
            }
        }, RECORD_FINISH_DELAY);
    }

    private void sendAudio() {
        double duration = MediaPlayerUtil.getDuration(recordFile);
        if (duration < MIN_AUDIO_DURATION) {
            Toast.makeText(context, "说话时间太短", Toast.LENGTH_SHORT).show();
            return;
        }
        // The message keeps its own file; the next recording reuses recordFile.
        String filePath = FileManager.createUniqueAttachmentAudioFilePath();
        // If the move fails, nothing is sent and the recording stays at recordFile.
        if (!new File(recordFile).renameTo(new File(filePath))) {
            LogUtil.e(TAG, "cannot move " + recordFile);
            return;
        }
        JSONObject metaData = new JSONObject();
        try {
            metaData.put(Consts.MetaData.audioDuration, duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // afterCreatedMessage redraws the list with the new local message, and afterSend runs
        // whether or not the upload succeeded.
        SendMessageHelper.sendAudioInFilePath(realm, filePath, metaData.toString(), recipient, new SendMessageHelper.Callback() {
            @Override
            public void afterCreatedMessage(Message message) {
                updateConversationCollectionViewWithMessageIDs(null, MessageHelper.MessageAge.New, true);
            }

            @Override
            public void onCompletion(boolean isSuccess) {
                LogUtil.d(TAG, "sendAudio " + isSuccess);
                afterSend();
            }

            @Override
            public void onFailure(RequestError error) {
            }
        });
    }
}
