/*
 * Gates location-dependent work on ACCESS_FINE_LOCATION. The host calls
 * doWithCheckLocationPermission and forwards its onRequestPermissionsResult to
 * handleOnRequestPermissionsResult. A grant, at once or later, runs the callback. A denial shows
 * one of two non-cancelable dialogs: one offers to ask again, and the other points to the system
 * settings when the system will no longer prompt.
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
 * 请求定位权限
 */

public class PermissionLocationHelper {
    /**
     * An array because both the permission check and the request take a list of permissions.
     */
    private static final String[] PERMISSION_LOCATION = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Ties a permission result back to this helper; handleOnRequestPermissionsResult ignores every
     * other code, so the host can forward all of its results here.
     */
    private static final int REQUEST_LOCATION = 323;
    private Activity activity;
    private final String TAG = getClass().getSimpleName();

    public interface Callback {
        void onLocationCheck();
    }

    private Callback callback;

    /**
     * The activity serves both for the permission calls and as the context of the dialogs.
     */
    public PermissionLocationHelper(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * If ACCESS_FINE_LOCATION is already granted, the callback runs at once. Otherwise the system
     * prompt is shown, and the callback only fires later from handleOnRequestPermissionsResult.
     */
    public void doWithCheckLocationPermission() {
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_LOCATION)) {
            callback.onLocationCheck();
        } else {
            ActivityCompat.requestPermissions(activity, PERMISSION_LOCATION, REQUEST_LOCATION);
        }
    }

    /**
     * The callback runs only when every entry of grantResults is granted; otherwise the rationale
     * flag picks which dialog appears.
     */
    public void handleOnRequestPermissionsResult(int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    callback.onLocationCheck();
                } else {
                    // A false rationale after a denial means the system will not prompt again.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSION_LOCATION)) {
                        onNeverAskLocation();
                    } else {
                        onDeniedLocation();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void onDeniedLocation() {
        // In this dialog the positive button calls doWithCheckLocationPermission again, which
        // shows the system prompt once more because the permission is still missing. The negative
        // button only shows a long toast, and the callback does not run.
        new AlertDialog.Builder(activity)
                .setTitle("权限不足")
                .setMessage("没有定位权限\n要现在去开启吗")
                .setPositiveButton("重新开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doWithCheckLocationPermission();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(activity, "没有定位权限", Toast.LENGTH_LONG).show();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void onNeverAskLocation() {
        LogUtil.d(TAG, "onNeverAskLocation");
        String appName = activity.getResources().getString(R.string.app_name);
        // The message takes the app's name from R.string.app_name so the user can find the app in
        // the system settings. The only button just dismisses, since no in-app prompt can grant
        // the permission any more.
        new AlertDialog.Builder(activity)
                .setTitle("权限不足")
                .setMessage("没有定位权限\n可以去手机设置-应用-" + appName + "-权限中开启相关权限")
                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .show();
    }
}
