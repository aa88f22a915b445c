/*
 * Routes SplashActivity's request for five permissions under request code 0.
 * requestPermissionsWithPermissionCheck calls target.requestPermissions() at once if all are held,
 * and otherwise asks the system. onRequestPermissionsResult then calls requestPermissions when the
 * results verify as granted, onNeverAsk when no permission should show a rationale, and onDenied
 * otherwise.
 */
package com.lorrato.mgbottle.ui.activitys;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class SplashActivityPermissionsDispatcher {

    private static final int REQUEST_REQUESTPERMISSIONS = 0;

    private static final String[] PERMISSION_REQUESTPERMISSIONS = new String[] {"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.ACCESS_FINE_LOCATION"};

    private SplashActivityPermissionsDispatcher() {
    }

    static void requestPermissionsWithPermissionCheck(SplashActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTPERMISSIONS)) {
            target.requestPermissions();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTPERMISSIONS, REQUEST_REQUESTPERMISSIONS);
        }
    }

    static void onRequestPermissionsResult(SplashActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_REQUESTPERMISSIONS:
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.requestPermissions();
            } else {
                // No permission wants a rationale, which follows a choice not to be asked again,
                // so startup continues via onNeverAsk.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTPERMISSIONS)) {
                    target.onNeverAsk();
                } else {
                    target.onDenied();
                }
            }
            break;
        default:
            break;
        }
    }
}
