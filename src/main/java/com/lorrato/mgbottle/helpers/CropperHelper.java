/*
 * Lets an activity or a fragment get an image file path from a new camera shot or from the
 * gallery, optionally passed through CropPictureActivity, and reports the outcome through a
 * Callback. Each entry point first checks runtime permissions. If they are granted it launches the
 * capture or pick intent; otherwise it requests them, and the host must forward the answer to
 * handleOnRequestPermissionsResult. The host must likewise forward onActivityResult to
 * handleOnActivityResult, which turns the returned Uri into a path, filters it by extension, and
 * either reports it or opens the crop screen. photoUri and picPath carry state between these
 * steps, so a second request started before the first returns replaces photoUri.
 */
package com.lorrato.mgbottle.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.ui.activitys.CropPictureActivity;
import com.lorrato.mgbottle.utils.GetImageAbsolutePathUtil;

import permissions.dispatcher.PermissionUtils;

public class CropperHelper {
    /**
     * Request codes for the two permission requests, matched in handleOnRequestPermissionsResult;
     * they differ from each other and from the activity-result codes further down.
     */
    private static final int REQUEST_CROPFORMCAMERA = 320;
    private static final int REQUEST_CROPFORMGALLERY = 321;
    /**
     * Camera capture asks for the camera and for storage writes, because the photo goes into a new
     * row of the external media store; gallery picking asks only for storage.
     */
    private static final String[] PERMISSION_CROPFORMCAMERA = new String[]{
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] PERMISSION_CROPFORMGALLERY = new String[]{
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private final String TAG = getClass().getSimpleName();

    /**
     * onCropped receives a file path: the cropped file, or the chosen image itself when cropping
     * is off. onFailed receives a message for the user.
     */
    public interface Callback {
        void onCropped(String cropedPath);
        void onFailed(String msg);
    }

    /**
     * Activity-result codes passed to startActivityForResult and matched in
     * handleOnActivityResult.
     */
    private static final int REQUEST_TYPE_CAMERA = 311;
    private static final int REQUEST_TYPE_GALLERY = 312;
    private static final int REQUEST_TYPE_CROP = 313;

    /**
     * Only one of mActivity and mFragment is set, depending on the constructor. Each launch
     * branches on mActivity != null and otherwise goes through the fragment, so the result is
     * delivered to that fragment.
     */
    private Activity mActivity = null;
    private Fragment mFragment = null;
    private Callback callback = null;

    /**
     * When false, the resolved image path goes straight to onCropped and the crop screen is never
     * opened.
     */
    private boolean needCrop = true;
    /**
     * For the camera, this is the media-store row created before launch, which the camera writes
     * into; for the gallery, it is the Uri returned by the picker. It is kept in a field because
     * the camera result intent is not read for the image location.
     */
    private Uri photoUri;
    private String picPath; // 图片实际路径

    public CropperHelper(Activity activity, Callback cb) {
        mActivity = activity;
        callback = cb;
    }

    public CropperHelper(Fragment fragment, Callback cb) {
        mFragment = fragment;
        callback = cb;
    }

    public void setNeedCrop(boolean need) {
        needCrop = need;
    }

    /**
     * The camera may start later, only after the permission answer reaches
     * handleOnRequestPermissionsResult.
     */
    public void cropFormCamera() {
        checkCameraPermission();
    }

    private void realCropFormCamera() {
        // Without mounted external storage there is nowhere to put the photo, so the callback
        // fails at once and nothing is launched.
        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            callback.onFailed("内存卡不存在");
            return;
        }

        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ContentValues values = new ContentValues();

        if (mActivity != null) {
            // Inserting empty ContentValues creates a blank image row and returns its Uri. Passing
            // that Uri as EXTRA_OUTPUT makes the camera write the full image there instead of
            // returning a thumbnail.
            photoUri = mActivity.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            photoUri = mFragment.getActivity().getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        if (mActivity != null) {
            mActivity.startActivityForResult(openCameraIntent, REQUEST_TYPE_CAMERA);
        } else {
            mFragment.startActivityForResult(openCameraIntent, REQUEST_TYPE_CAMERA);
        }
    }

    /**
     * As with the camera, the picker may open only after the permission answer arrives.
     */
    public void cropFormGallery() {
        checkGalleryPermission();
    }

    private void realCropFormGallery() {
        try {
            // ACTION_PICK on the external images collection lets the user choose an existing
            // image. If no app handles it, ActivityNotFoundException is turned into an onFailed
            // call.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (mActivity != null) {
                mActivity.startActivityForResult(intent, REQUEST_TYPE_GALLERY);
            } else {
                mFragment.startActivityForResult(intent, REQUEST_TYPE_GALLERY);
            }
        } catch (ActivityNotFoundException anf) {
            callback.onFailed("Gallery not found");
        }
    }

    /**
     * Must be called from the host's onActivityResult. Unknown request codes reach the default
     * branch and are ignored, so the host can pass every result through. Any result other than
     * RESULT_OK ends the flow without a callback.
     */
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            // A cancelled capture leaves the blank row made for it; it is removed.
            if (requestCode == REQUEST_TYPE_CAMERA && photoUri != null) {
                activity().getContentResolver().delete(photoUri, null, null);
            }
            return;
        }

        switch (requestCode) {
            case REQUEST_TYPE_CAMERA:
            case REQUEST_TYPE_GALLERY:
                // Camera and gallery results share the path resolution; doCropPhoto tells them
                // apart by requestCode.
                doCropPhoto(requestCode, data);
                break;

            case REQUEST_TYPE_CROP:
                // The crop screen returns the path of the cropped file as an extra under its own
                // key.
                String croppedPath = data.getStringExtra(CropPictureActivity.KEY_CROPPED_PATH);
                callback.onCropped(croppedPath);
                break;

            default:
                break;
        }
    }

    /**
     * Turns photoUri into a file path, then either reports it or opens the crop screen. For the
     * gallery the Uri comes from data; for the camera it is the photoUri set in
     * realCropFormCamera, and data is not read.
     */
    private void doCropPhoto(int requestCode, Intent data) {

        if (requestCode == REQUEST_TYPE_GALLERY) {
            // 从相册返回的数据
            if (data == null) {
                callback.onFailed("选择图片文件出错");
                return;
            }
            // 得到图片的全路径

            photoUri = data.getData();
            if (photoUri == null) {
                callback.onFailed("选择图片文件出错");
                return;
            }
        }
        if (mActivity != null) {
            // A null path from GetImageAbsolutePathUtil is treated as a failure by the check
            // below.
            picPath = GetImageAbsolutePathUtil.getPath(mActivity, photoUri);
        } else {
            picPath = GetImageAbsolutePathUtil.getPath(mFragment.getActivity(), photoUri);
        }
        // Only paths ending in png, jpg, jpeg, gif or bmp, in all lower or all upper case, pass.
        // For example, "a.jpg" and "a.JPG" pass, while "a.Jpg" or "a.webp" report a failure.
        if(picPath == null
                ||
                !(picPath.endsWith(".png") || picPath.endsWith(".PNG") ||
                picPath.endsWith(".jpg") || picPath.endsWith(".JPG") ||
                picPath.endsWith(".jpeg") || picPath.endsWith(".JPEG") ||
                picPath.endsWith(".gif") || picPath.endsWith(".GIF") ||
                picPath.endsWith(".bmp") || picPath.endsWith(".BMP"))) {
            callback.onFailed("选择图片文件出错");
            return;
        }

        if (!needCrop) {
            callback.onCropped(picPath);
            return;
        }
        // The crop activity gets the resolved path, and its result returns under
        // REQUEST_TYPE_CROP.
        Intent intent = CropPictureActivity.createIntent(
                mActivity == null ? mFragment.getContext() : mActivity,
                picPath);
        if (mActivity != null) {
            mActivity.startActivityForResult(intent, REQUEST_TYPE_CROP);
        } else {
            mFragment.startActivityForResult(intent, REQUEST_TYPE_CROP);
        }
    }


    //////////// 相机调用，权限处理  ///////////
    /** The activity of either constructor, for permissions, dialogs and toasts. */
    private Activity activity() {
        return mActivity != null ? mActivity : mFragment.getActivity();
    }

    /**
     * If every listed permission is already held, the camera launches at once. Otherwise a request
     * is made through the activity or the fragment, and the answer comes back later through
     * handleOnRequestPermissionsResult.
     */
    private void checkCameraPermission() {
        // Check if the Camera permission has been granted
        if (PermissionUtils.hasSelfPermissions(activity(), PERMISSION_CROPFORMCAMERA)) {
            // Camera permission is already available, start the camera capture.
            onCameraCheck();
        } else {
            // Camera permission has not been granted.
            if (mActivity != null) {
                ActivityCompat.requestPermissions(mActivity, PERMISSION_CROPFORMCAMERA, REQUEST_CROPFORMCAMERA);
            } else {
                mFragment.requestPermissions(PERMISSION_CROPFORMCAMERA, REQUEST_CROPFORMCAMERA);
            }
        }
    }

    private void checkGalleryPermission() {
        if (PermissionUtils.hasSelfPermissions(activity(), PERMISSION_CROPFORMGALLERY)) {
            onGalleryCheck();
        } else {
            // Storage permission has not been granted.
            if (mActivity != null) {
                ActivityCompat.requestPermissions(mActivity, PERMISSION_CROPFORMGALLERY, REQUEST_CROPFORMGALLERY);
            } else {
                mFragment.requestPermissions(PERMISSION_CROPFORMGALLERY, REQUEST_CROPFORMGALLERY);
            }
        }
    }

    /**
     * Must be called from the host's onRequestPermissionsResult. If every permission is granted,
     * the launch goes ahead. On denial, a false shouldShowRequestPermissionRationale is read as
     * "don't ask again" and leads to a settings hint; otherwise a dialog offers to ask again.
     */
    public void handleOnRequestPermissionsResult(int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CROPFORMCAMERA:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    onCameraCheck();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity(), PERMISSION_CROPFORMCAMERA)) {
                        onNeverAskCamera();
                    } else {
                        onDeniedCamera();
                    }
                }
                break;

            case REQUEST_CROPFORMGALLERY:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    onGalleryCheck();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity(), PERMISSION_CROPFORMGALLERY)) {
                        onNeverAskStorage();
                    } else {
                        onDeniedStorage();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void onCameraCheck() {
        realCropFormCamera();
    }

    private void onGalleryCheck() {
        realCropFormGallery();
    }

    /**
     * The positive button reruns the whole permission check, which requests the permission again.
     * The negative button only shows a toast. setCancelable(false) makes the user pick one of the
     * two.
     */
    private void onDeniedCamera() {
        LogUtil.d(TAG, "onDeniedCamera");
        new AlertDialog.Builder(activity())
                .setTitle("权限不足")
                .setMessage("没有拍照权限\n要现在去开启吗")
                .setPositiveButton("重新开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        checkCameraPermission();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Toast.makeText(activity(), "没有拍照权限", Toast.LENGTH_LONG).show();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The system will no longer prompt, so this dialog only names the app, from R.string.app_name,
     * in the route to the settings; its button just closes it.
     */
    private void onNeverAskCamera() {
        LogUtil.d(TAG, "onNeverAskCamera");
        String appName = activity().getString(R.string.app_name);
        new AlertDialog.Builder(activity())
                .setTitle("权限不足")
                .setMessage("没有拍照权限\n可以去手机设置-应用-"+ appName +"-权限中开启相关权限")
                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Storage version of onDeniedCamera: retry reruns checkGalleryPermission, and cancel shows a
     * toast.
     */
    private void onDeniedStorage() {
        LogUtil.d(TAG, "onDeniedStorage");
        new AlertDialog.Builder(activity())
                .setTitle("权限不足")
                .setMessage("没有访问相册权限\n要现在去开启吗")
                .setPositiveButton("重新开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        checkGalleryPermission();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Toast.makeText(activity(), "没有访问相册权限", Toast.LENGTH_LONG).show();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Storage version of onNeverAskCamera, with the same settings hint and a button that only
     * closes the dialog.
     */
    private void onNeverAskStorage() {
        LogUtil.d(TAG, "onNeverAskStorage");
        String appName = activity().getString(R.string.app_name);
        new AlertDialog.Builder(activity())
                .setTitle("权限不足")
                .setMessage("没有访问相册权限\n可以去手机设置-应用-"+ appName +"-权限中开启相关权限")
                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setCancelable(false)
                .show();
    }

    //////////// END ////////////

}
