/*
 * Gates an action behind the record-audio runtime permission. doWithCheckRecordAudioPermission
 * runs the callback at once when the permission is already held; otherwise it asks the system. The
 * hosting activity must pass its permission result into handleOnRequestPermissionsResult. A grant
 * there runs the same callback, and a denial opens one of two dialogs, chosen by whether the
 * system would still show a rationale. The retry dialog calls back into the check, so the request
 * can repeat until the user grants it or cancels.
 */
package com.lorrato.mgbottle.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.LogUtil;

import permissions.dispatcher.PermissionUtils;

/**
 * 请求录音权限
 */

public class PermissionRecordAudioHelper {
    private static final String[] PERMISSION_SWITCHTOAUDIO = new String[]{Manifest.permission.RECORD_AUDIO};
    /**
     * Tags this helper's request; handleOnRequestPermissionsResult ignores results that carry any
     * other request code.
     */
    private static final int REQUEST_SWITCHTOAUDIO = 322;
    private Activity activity;
    private final String TAG = getClass().getSimpleName();

    /**
     * Single hook, run both when the permission is already held and when it has just been granted.
     */
    public interface Callback {
        void onRecordAudioCheck();
    }

    private Callback callback;

    public PermissionRecordAudioHelper(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void doWithCheckRecordAudioPermission() {
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_SWITCHTOAUDIO)) {
            callback.onRecordAudioCheck();
        } else {
            // The request is asynchronous: the answer reaches the activity's permission-result
            // callback, not this method.
            ActivityCompat.requestPermissions(activity, PERMISSION_SWITCHTOAUDIO, REQUEST_SWITCHTOAUDIO);
        }
    }

    public void handleOnRequestPermissionsResult(int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SWITCHTOAUDIO:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    callback.onRecordAudioCheck();
                } else {
                    // After a denial, a false rationale flag means the system will no longer show
                    // the prompt, so only a settings hint can help; true means a plain denial that
                    // can be asked again.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSION_SWITCHTOAUDIO)) {
                        // 再也不询问
                        onNeverAskRecordAudio();
                    } else {
                        onDeniedRecordAudio();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void onDeniedRecordAudio() {
        new AlertDialog.Builder(activity)
                .setTitle("权限不足")
                .setMessage("没有录音权限\n要现在去开启吗")
                .setPositiveButton("重新开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Re-enters the check; since the permission is still missing, this issues
                        // the system request again.
                        doWithCheckRecordAudioPermission();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling only informs the user; the callback is not run.
                        Toast.makeText(activity, "没有录音权限", Toast.LENGTH_LONG).show();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void onNeverAskRecordAudio() {
        LogUtil.d(TAG, "onNeverAskRecordAudio");
        // The app's display name is put into the settings path so the user knows which entry to
        // open.
        String appName = activity.getResources().getString(R.string.app_name);
        new AlertDialog.Builder(activity)
                .setTitle("权限不足")
                .setMessage("没有录音权限\n可以去手机设置-应用-" + appName + "-权限中开启相关权限")
                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                    // Empty listener: the button only closes the dialog, and because the dialog is
                    // not cancelable it is the only way to dismiss it.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .show();
    }
}
