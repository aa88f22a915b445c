/*
 * Records a voice message to an MP3 file, lets the user replay or discard it, then uploads it as
 * an attachment and posts an audio bottle that refers to it. A tap on the record button goes
 * through the permission helper to voiceRecord. voiceRecord toggles: it either starts an
 * MP3Recorder plus a Timer that feeds volume samples to the waveform, or it stops both and
 * switches the buttons to the review state in completeRecord. The fields recorder, timer,
 * recordFile and mEMA carry state between these steps. The recordFile path set by voiceRecord is
 * what playOrPauseAudio plays and what nextAction uploads. After a successful upload the callback
 * returns to the UI thread, posts the bottle with the attachment ID and finishes the screen with
 * RESULT_OK.
 */
package com.lorrato.mgbottle.ui.sea.create;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.czt.mp3recorder.MP3Recorder;
import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.Audio.player.MediaPlayerUtil;
import com.lorrato.mgbottle.core.Audio.player.PlayerMeter;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.core.network.FileExtension;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.core.network.UploadAttachment;
import com.lorrato.mgbottle.core.network.UploadedAttachment;
import com.lorrato.mgbottle.helpers.FileManager;
import com.lorrato.mgbottle.helpers.PermissionRecordAudioHelper;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.attservices.AttachmentUploader;
import com.lorrato.mgbottle.helpers.serviceapis.AttachmentsAPI;
import com.lorrato.mgbottle.helpers.serviceapis.BottlesAPI;
import com.lorrato.mgbottle.models.DiscoveredUser;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.sea.models.DiscoveredBottle;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;
import com.lorrato.mgbottle.ui.widget.waveview.WaveformView;
import com.lorrato.mgbottle.utils.AmapUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAudioBottleActivity extends BaseActivity {

    /**
     * Created in onCreate, its callback runs voiceRecord once record-audio permission is
     * confirmed, and onRequestPermissionsResult forwards grant results to it.
     */
    PermissionRecordAudioHelper recordAudioPermissionHelper;

    private MP3Recorder recorder;
    private WaveformView mWaveformView;
    private ImageButton btnRecordStart;
    private ImageButton btnCancel;
    private ImageButton btnOk;
    private ImageButton btnRecordPlay;
    private TextView tvGreetingsContent;
    private TextView tvGreetingsHi;
    private TextView tvGreetingsSign;

    private View layoutGreetings;
    private Timer timer;
    private PlayerMeter playerMeter;
    private LoadingProgress loadingProgress;

    /**
     * Smoothing weight for the moving average in update: each new sample gets 0.6 of the weight
     * and the previous average keeps 0.4.
     */
    private double EMA_FILTER = 0.6;
    /**
     * Running amplitude average, starting at zero and changed only inside the Runnable that update
     * posts to the UI thread.
     */
    private double mEMA = 0.0;

    /**
     * Path of the current recording, set when a recording starts; nextAction returns early while
     * it is empty.
     */
    private String recordFile;
    /**
     * When null, initComponent shows the personal greeting; otherwise it shows a greeting built
     * from this user's nickname.
     */
    private DiscoveredUser toUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bottle_activity_create_audio);

        initComponent();
        bindEvent();

        // The player comes from getInstance rather than being created here, so onDestroy stops it
        // and removes the listener registered on the next line.
        playerMeter = PlayerMeter.getInstance();
        playerMeter.setOnPlayListener(listener);
        recordAudioPermissionHelper = new PermissionRecordAudioHelper(this, new PermissionRecordAudioHelper.Callback() {
            @Override
            public void onRecordAudioCheck() {
                voiceRecord();
            }
        });

        tryAskForRecordAudio();

        //autoShow 创建瓶子规则
        autoShowRule();
    }

    private void initComponent() {
        initNavigationBar();

        tvNavTitle.setText("语音漂流瓶");
        tvNavRight.setText("完成");
        setNavRightEnable(false);


        btnRecordStart = (ImageButton) findViewById(R.id.btn_record_start);
        btnCancel = (ImageButton) findViewById(R.id.btn_cancel);
        btnOk = (ImageButton) findViewById(R.id.btn_ok);
        btnRecordPlay = (ImageButton) findViewById(R.id.btn_record_play);
        mWaveformView = (WaveformView) findViewById(R.id.waveform_view);

        layoutGreetings = findViewById(R.id.layout_greetings);
        tvGreetingsHi = (TextView) findViewById(R.id.tv_greetings_hi);
        tvGreetingsContent = (TextView) findViewById(R.id.tv_greetings_content);
        tvGreetingsSign = (TextView) findViewById(R.id.tv_greetings_sign);


        boolean createForIndie = toUser == null;
        // The pattern writes year, month and day with unit characters; todayString fills both the
        // content and the signature templates.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
        String todayString = simpleDateFormat.format(new Date());
        if (createForIndie) {
            String nickName = UserSharedPreferencesUtil.getInstance().getNickname();
            // With no stored nickname, the three greeting views keep whatever text the layout
            // gives them.
            if (nickName != null) {
                String helloString = getResources().getString(R.string.world_greetings_hi);
                String helloContent = getResources().getString(R.string.world_greetings_content);
                String helloSign = getResources().getString(R.string.world_greetings_sign);

                helloString = String.format(helloString, nickName);
                helloContent = String.format(helloContent, todayString);
                helloSign = String.format(helloSign, todayString);

                tvGreetingsHi.setText(helloString);
                tvGreetingsContent.setText(helloContent);
                tvGreetingsSign.setText(helloSign);
            }
        } else {
            String goodnightContent = toUser.nickname;

            String goodNightString = getResources().getString(R.string.user_goodnight_greetings);
            goodNightString = String.format(goodNightString, goodnightContent);

            tvGreetingsContent.setText(goodNightString);

            tvGreetingsContent.setTextColor(ContextCompat.getColor(this.context, R.color.text_light));
            tvGreetingsContent.setGravity(Gravity.CENTER);
        }


    }

    private void bindEvent() {
        this.findViewById(R.id.ivNavLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAction();
            }
        });
        this.findViewById(R.id.tvNavRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextAction();
            }
        });

        this.btnRecordStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The greeting is hidden before the permission check, so it stays hidden even when
                // no recording starts; only resetAction shows it again.
                layoutGreetings.setVisibility(View.GONE);
                recordAudioPermissionHelper.doWithCheckRecordAudioPermission();
            }
        });
        this.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAction();
            }
        });
        this.btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextAction();
            }
        });
        this.btnRecordPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playOrPauseAudio();
            }
        });

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back acts like the left navigation button and closes at once; returning true consumes
        // the key so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.closeAction();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping an active recording and cancelling the timer keeps the timer thread from
        // sampling volume for a destroyed screen.
        if (this.recorder != null && this.recorder.isRecording()) {
            this.recorder.stop();
        }
        if (timer != null) {
            timer.cancel();
        }

        if (playerMeter != null) {
            playerMeter.stop();
            playerMeter.removePlayListener();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        recordAudioPermissionHelper.handleOnRequestPermissionsResult(requestCode, grantResults);
    }

    // Posts a delayed message whose handler does nothing
    @SuppressLint("HandlerLeak")
    private void tryAskForRecordAudio() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        };
        handler.sendEmptyMessageDelayed(0, 1000);

    }

    private void autoShowRule() {
        // The count rises only when the positive button is tapped, and the dialog shows while the
        // count is at most 1. Example: count 0 shows the dialog and an acknowledgement makes it 1;
        // the next visit shows it again and makes it 2; from then on it is skipped. Tapping the
        // negative button leaves the count unchanged.
        final int ruleShowCount = UserSharedPreferencesUtil.getInstance().getInt("bottle_rule_show_count", 0);
        if (ruleShowCount > 1) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this.context)
                .setTitle("规则须知").setMessage("严禁发布淫秽色情、文爱聊骚约X等低俗内容，\n不允许诱导添加微信QQ等引流及广告行为。\n违规者将被禁言甚至封号处理")
                .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        UserSharedPreferencesUtil.getInstance().setInt("bottle_rule_show_count", ruleShowCount+1);

                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 点击“取消”后的操作,这里不设置没有任何操作
                    }
                }).setCancelable(false).show();
    }

    /**
     * Returns the controls to the state before recording. recordFile is left as it is, and the
     * next recording reuses the same path.
     */
    private void resetAction() {
        playerMeter.stop();

        btnCancel.setVisibility(View.INVISIBLE);
        btnOk.setVisibility(View.INVISIBLE);
        btnRecordStart.setImageResource(R.drawable.button_record_start);
        btnRecordStart.setVisibility(View.VISIBLE);
        btnRecordPlay.setVisibility(View.GONE);
        btnRecordPlay.setBackgroundResource(R.drawable.button_record_play);

        layoutGreetings.setVisibility(View.VISIBLE);

        setNavRightEnable(false);
    }

    private void nextAction() {
        // Playback is stopped first so a preview started from the play button does not keep
        // running while the upload is handled.
        playerMeter.stop();
        if (TextUtils.isEmpty(recordFile)) {
            return;
        }

        // A recording whose duration value is below 2.0 is rejected with a toast, and nothing is
        // uploaded.
        double voiceDuration = MediaPlayerUtil.getDuration(recordFile);
        if (voiceDuration < 2.0) {
            Toast.makeText(this.context, "录音时长太短啦~", Toast.LENGTH_SHORT).show();
            return;
        }

        loadingProgress = new LoadingProgress(this.context, "数据处理中...");
        // The progress dialog cannot be dismissed by the user and blocks the screen while the
        // upload runs; both upload callbacks dismiss it.
        loadingProgress.setCancelable(false);
        loadingProgress.show();


        // The duration travels as a JSON string in the attachment's extra info; if put throws, the
        // error is only printed and an empty object is sent.
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("audio_duration", voiceDuration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UploadAttachment uploadAttachment = new UploadAttachment("bottle",recordFile,FileExtension.MP3,extraInfo.toString());
        final AttachmentUploader uploader = new AttachmentUploader(uploadAttachment);
        uploader.setCallback(new AttachmentsAPI.UploadAttachmentCallback() {
            @Override
            public void onProgress(long current, long max) {

            }

            @Override
            public void onFailure(RequestError requestError) {
                // Upload callbacks may arrive off the main thread, so dialogs and toasts are
                // created inside runOnUiThread.
                CreateAudioBottleActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        Toast.makeText(context, "文件上传异常", Toast.LENGTH_LONG).show();
                        new android.support.v7.app.AlertDialog.Builder(context).setMessage("文件上传异常,请重试").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                uploader.delete();
                            }
                        }).setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry reuses the same uploader, whose callback is still this
                                // one, so a later success or failure lands in these same handlers.
                                uploader.retry();
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onSuccess(final UploadedAttachment uploadedAttachment) {
                //in background
                CreateAudioBottleActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        postWithUploadedAttachment(uploadedAttachment);
                    }
                });
            }
        });
        uploader.startUpload(true);





    }

    private void closeAction() {
        finish();
    }

    private void postWithUploadedAttachment(@Nullable UploadedAttachment uploadedAttachment) {
        // With no uploaded attachment, an empty string is sent as the attachment ID.
        String attachmentID = "";
        if (uploadedAttachment != null) {
            attachmentID = uploadedAttachment.ID;
        }

        // The location comes from the application-wide current location, converted to JSON by
        // AmapUtils.
        JSONObject location = AmapUtils.getLocationJSON(MyApplication.getApplication().currentLocation);
        BottlesAPI.post(DiscoveredBottle.Kind.Audio, "", "", attachmentID, location,null);

        // RESULT_OK is set and the screen finishes right after BottlesAPI.post is called; nothing
        // here waits for or handles the post's outcome.
        this.setResult(RESULT_OK);
        finish();
    }


    private void voiceRecord() {

        // The record button runs this same method to start and to stop, so a recorder that is
        // already recording means the tap is a stop.
        if (this.recorder != null && this.recorder.isRecording()) {
            this.recorder.stop();
            // Cancelling the timer ends volume sampling before completeRecord hides the waveform
            // and feeds in a zero amplitude.
            timer.cancel();
            completeRecord();
        } else {
            // Every recording uses the same fixed file name in the temp folder, so each new
            // recording takes the previous one's path.
            this.recordFile = FileManager.appTempPath() + "record.mp3";
            File mySoundFile = new File(this.recordFile);
            if (mySoundFile.exists()) {
                mySoundFile.deleteOnExit();
            }

            this.recorder = new MP3Recorder(mySoundFile);

            try {
                // If start throws, the method returns before the timer and button changes, so the
                // screen stays in its pre-recording state, although recordFile is already set.
                this.recorder.start();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this.context, "无法录音", Toast.LENGTH_SHORT).show();
                return;
            }

            timer = new Timer();
            // The first tick comes after 10 ms, then one every 166 ms, about six per second, until
            // the recording stops or the screen closes.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkVoiceRecordValue();
                }
            }, 10, 166);

            mWaveformView.setVisibility(View.VISIBLE);
            btnRecordStart.setImageResource(R.drawable.button_record_stop_gray);
        }
    }

    /**
     * Runs on the Timer's background thread; it only reads the recorder and hands the volume to
     * update, which does the view work.
     */
    private void checkVoiceRecordValue() {
        if (recorder != null && recorder.isRecording()){
            update(recorder.getVolume());
        }
    }

    private void update(final float volume) {
        // post moves the work to the UI thread because the Timer thread may not touch views; this
        // also keeps every change to mEMA on one thread.
        mWaveformView.post(new Runnable() {

            @Override
            public void run() {

                // Squaring makes quiet input nearly flat and loud input steep. Example with volume
                // 100: 0.1 × 10000 / 2000 = 0.5; starting from mEMA 0, the next line gives mEMA
                // 0.6 × 0.5 = 0.3, and dividing by 2.3 gives about 0.13.
                double mWaveA = 0.1f * Math.pow(volume, 2) / 2000.0;
                LogUtil.d(TAG, "mWaveA: " + mWaveA);

                mEMA = (EMA_FILTER * mWaveA) + ((1 - EMA_FILTER) * mEMA);
                mWaveA = mEMA /2.3;
                // The cap keeps the amplitude at 0.9 or lower; it is reached once mEMA exceeds
                // about 2.07.
                if (mWaveA > 0.9) {
                    mWaveA = 0.9;
                }
                LogUtil.d(TAG, "aaaaaaa: " + mWaveA);
                mWaveformView.updateAmplitude((float) mWaveA);
            }
        });
    }

    private void completeRecord() {
        mWaveformView.setVisibility(View.INVISIBLE);
        // Passing zero to update makes the average decay rather than reset: an mEMA of 0.3 becomes
        // 0.4 × 0.3 = 0.12.
        update(0);

        btnCancel.setVisibility(View.VISIBLE);
        btnOk.setVisibility(View.VISIBLE);
        btnRecordStart.setVisibility(View.INVISIBLE);
        btnRecordPlay.setVisibility(View.VISIBLE);

        // The Done action becomes available only after a recording has been completed; resetAction
        // disables it again.
        setNavRightEnable(true);
    }

    /**
     * Keeps the play button's icon in step with the shared player when playback starts or reaches
     * its end.
     */
    PlayerMeter.OnPlayListener listener = new PlayerMeter.OnPlayListener() {

        @Override
        public void onStart() {
            btnRecordPlay.setBackgroundResource(R.drawable.button_record_stop_gray);
        }

        @Override
        public void onComplete() {
            btnRecordPlay.setBackgroundResource(R.drawable.button_record_play);
        }
    };

    private void playOrPauseAudio() {

        // play state 1 means playing
        if (playerMeter.getPlayState() != PlayerMeter.STATE_PLAYING){
            // The local file path is passed to playUrl, and the icon is switched right away rather
            // than waiting for the listener's onStart.
            playerMeter.playUrl(recordFile);
            btnRecordPlay.setBackgroundResource(R.drawable.button_record_stop_gray);

        }else {
            playerMeter.stop();
            btnRecordPlay.setBackgroundResource(R.drawable.button_record_play);
        }
    }
}
