/*
 * Decodes the picture from the given path at a limited size, cuts its centred square, and turns it
 * upright by its EXIF orientation, all in onCreate. The result is shown and kept in cropped until
 * 确定 hands it to FileManager.saveTempImage. If the picture cannot be read, the screen closes with
 * a toast and no result set.
 */
package com.lorrato.mgbottle.ui.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.helpers.FileManager;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.utils.ImageUtil;

import java.io.File;
import java.io.IOException;

/**
 * Shows the square centre of a picture, upright, as it will be saved. 确定 saves it as a JPEG in
 * FileManager's temp folder and returns RESULT_OK with its path under "key_cropped_path"; 取消 and
 * Back return RESULT_CANCELED.
 */
public class CropPictureActivity extends BaseActivity {
    private static final String KEY_PIC_PATH = "key_pic_path";
    public static final String KEY_CROPPED_PATH = "key_cropped_path";
    /**
     * The picture is decoded no larger than this on either side before it is cut.
     */
    private static final int MAX_DECODE_SIZE = 1600;

    private ImageView imgPicture;
    /**
     * Holds the square from onCreate until save. It is set to null once saveTempImage has taken
     * it.
     */
    private Bitmap cropped;

    public static Intent createIntent(Context context, String picPath) {
        Intent intent = new Intent(context, CropPictureActivity.class);
        intent.putExtra(KEY_PIC_PATH, picPath);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_picture);
        initNavigationBar();
        tvNavTitle.setText("裁剪图片");
        imgPicture = (ImageView) findViewById(R.id.img_picture);

        cropped = cropCenterSquare(getIntent().getStringExtra(KEY_PIC_PATH));
        // Null comes from a missing path or a failed decode. Finishing without setResult leaves
        // the caller with RESULT_CANCELED.
        if (cropped == null) {
            Toast.makeText(context, "无法读取图片", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        imgPicture.setImageBitmap(cropped);

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private Bitmap cropCenterSquare(String picPath) {
        if (picPath == null) return null;
        Bitmap bitmap = ImageUtil.resizeToLimitSize(picPath, MAX_DECODE_SIZE, MAX_DECODE_SIZE);
        if (bitmap == null) return null;

        // For example, a 1200x1600 decode gives side 1200, x offset 0 and y offset (1600-1200)/2 =
        // 200. The rotation then turns that square in place, so its size does not change.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationOf(picPath));
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                (bitmap.getHeight() - side) / 2, side, side, matrix, true);
        // createBitmap can return the source itself when nothing changes, as with a square picture
        // and no rotation, so the source is recycled only when a new bitmap was made.
        if (square != bitmap) {
            bitmap.recycle();
        }
        return square;
    }

    /**
     * Degrees a camera photo must turn to stand upright, from its EXIF orientation.
     */
    private int rotationOf(String picPath) {
        // The ExifInterface constructor throws IOException when the file cannot be read, and the
        // picture is then treated as already upright.
        try {
            int orientation = new ExifInterface(picPath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations are handled. Mirrored orientations and a missing tag
            // give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "exif: " + e.getMessage());
            return 0;
        }
    }

    private void save() {
        // saveTempImage recycles the bitmap, so the view lets go of it first.
        imgPicture.setImageDrawable(null);
        // The millisecond timestamp gives each save its own file name in the temp folder.
        String path = FileManager.saveTempImage(cropped, "cropped_" + System.currentTimeMillis() + ".jpg");
        cropped = null;
        // Success is judged only by a file existing at the returned path. Otherwise the screen
        // closes with a toast and no result.
        if (!new File(path).isFile()) {
            Toast.makeText(context, "保存图片失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Intent data = new Intent();
        data.putExtra(KEY_CROPPED_PATH, path);
        setResult(RESULT_OK, data);
        finish();
    }
}
