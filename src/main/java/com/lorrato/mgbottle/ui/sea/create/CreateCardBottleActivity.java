/*
 * Lets the user compose a card bottle from optional text and an optional cropped picture, then
 * post it. The crop helper's callback, the delete button and the text watcher all update the
 * shared pictureFile and preview, then re-run checkValidate to enable or disable the done button.
 * Tapping done runs an optional taboo check on the text. It then either posts straight away or
 * first resizes the picture in the background, uploads it with AttachmentUploader, and posts with
 * the returned URL. Activity and permission results must be forwarded to cropperHelper, or the
 * crop callbacks never fire.
 */
package com.lorrato.mgbottle.ui.sea.create;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.configs.AppConfig;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.core.network.FileExtension;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.core.network.UploadAttachment;
import com.lorrato.mgbottle.core.network.UploadedAttachment;
import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.helpers.CropperHelper;
import com.lorrato.mgbottle.helpers.FileManager;
import com.lorrato.mgbottle.helpers.Taboos;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.attservices.AttachmentUploader;
import com.lorrato.mgbottle.helpers.serviceapis.AttachmentsAPI;
import com.lorrato.mgbottle.helpers.serviceapis.BottlesAPI;
import com.lorrato.mgbottle.models.DiscoveredUser;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.sea.models.DiscoveredBottle;
import com.lorrato.mgbottle.ui.widget.ActionSheet;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;
import com.lorrato.mgbottle.utils.AmapUtils;
import com.lorrato.mgbottle.utils.ImageUtil;
import com.lorrato.mgbottle.utils.ScreenUtil;

import org.json.JSONObject;

/**
 * Holds the draft state between UI events: pictureFile is the only record of the chosen picture,
 * and the text is read straight from edtContent whenever it is needed.
 */
public class CreateCardBottleActivity extends BaseActivity {

    private RelativeLayout layout_card_top;
    private ImageView img_picture;
    private TextView tv_add_pic;
    private ImageView img_del_pic;
    private TextView edtContent;

    /**
     * Path of the cropped image, or null when no picture is attached; a non-empty value sends
     * post() down the resize-and-upload path.
     */
    private String pictureFile;

    /**
     * Created in onPreExecute and dismissed on upload success or failure, so it stays on screen
     * across both the background resize and the upload.
     */
    private LoadingProgress loadingProgress;
    private CropperHelper cropperHelper;

    private DiscoveredBottle newBottle;

    private DiscoveredUser toUser;
    /**
     * Built lazily the first time a taboo check is actually needed, then reused for later posts.
     */
    Taboos taboos = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bottle_activity_create_card);

        // initComponent runs first because initCrop's callback and bindEvent both use the views
        // and nav controls it looks up.
        initComponent();
        initCrop();
        bindEvent();

        autoShowRule();
    }


    private void initComponent() {
        initNavigationBar();

        tvNavTitle.setText("卡片漂流瓶");
        tvNavRight.setText("完成");

        // Starts disabled because the draft is empty; checkValidate turns it on once there is text
        // or a picture.
        setNavRightEnable(false);

        layout_card_top = (RelativeLayout) findViewById(R.id.layout_card_top);
        img_picture = (ImageView) findViewById(R.id.img_picture);
        tv_add_pic = (TextView) findViewById(R.id.tv_add_pic);
        img_del_pic = (ImageView) findViewById(R.id.img_del_pic);
        edtContent = (TextView) findViewById(R.id.edt_card_text);

        // square card area, as wide as the screen
       int w= ScreenUtil.screenWidthPixels(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w,w);
        layout_card_top.setLayoutParams(layoutParams);
    }

    private void initCrop() {
        cropperHelper = new CropperHelper(this, new CropperHelper.Callback() {
            @Override
            public void onFailed(String message) {
                LogUtil.d(TAG, "onFailed: " + message);
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCropped(String result) {
                LogUtil.d(TAG, "onPhotoCropped: " + result);
                // A null result is ignored and leaves any earlier picture in place; the preview is
                // decoded from the cropped file as is.
                if (result != null) {
                    pictureFile = result;
                    img_picture.setImageBitmap(BitmapFactory.decodeFile(result));
                    img_picture.setVisibility(View.VISIBLE);
                    tv_add_pic.setVisibility(View.GONE);
                    img_del_pic.setVisibility(View.VISIBLE);
                    // Re-validates so that a picture alone, with no text, can enable the done
                    // button.
                    checkValidate();
                }
            }
        });
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAction();
            }
        });

        tvNavRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postAction();
            }
        });

        tv_add_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPictureAction();
            }
        });

        img_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPictureAction();
            }
        });

        img_del_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePictureAction();
            }
        });

        // EditText Changed Listener
        edtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-validates on every text change, so clearing the text disables done unless a
                // picture is attached.
                checkValidate();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void addPictureAction() {
        ActionSheet actionSheet = new ActionSheet(CreateCardBottleActivity.this.getActivity());
        actionSheet.setCancelButtonTitle("取消");
        actionSheet.addItems("拍照", "相册");
        actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
            @Override
            public void onItemClick(int itemPosition) {
                // Positions follow the addItems order: 0 opens the camera and 1 the gallery; any
                // other position does nothing.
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

    private void closeAction() {
        finish();
    }

    private void deletePictureAction() {
        // Clearing the path makes post() skip the upload, and the following checkValidate may
        // disable done again if the text is also empty.
        pictureFile = null;
        img_picture.setImageBitmap(null);
        img_picture.setVisibility(View.GONE);
        img_del_pic.setVisibility(View.GONE);
        tv_add_pic.setVisibility(View.VISIBLE);
        checkValidate();
    }

    private void checkValidate() {
        String content = edtContent.getText().toString().trim();

        boolean enable = false;

        // Text is trimmed first, so "   " with no picture keeps done disabled, while a picture
        // with empty text enables it.
        if (!TextUtils.isEmpty(content) || !TextUtils.isEmpty(pictureFile)) {
            enable = true;
        }

        if (enable) {
            setNavRightEnable(true);
        } else {
            setNavRightEnable(false);
        }
    }

    private void autoShowRule() {
        // The counter rises only when the positive button is tapped, so the dialog shows until it
        // has been acknowledged twice: 0 shows it, OK stores 1, the next visit shows it, OK stores
        // 2, and after that it is skipped. Cancel leaves the count unchanged.
        final int ruleShowCount = UserSharedPreferencesUtil.getInstance().getInt("bottle_rule_show_count", 0);

        if (ruleShowCount > 1) {
            return;
        }

        // Not cancelable, so the user has to tap one of the two buttons to dismiss it.
        new AlertDialog.Builder(context)
                .setTitle("规则须知")
                .setMessage("严禁发布淫秽色情、文爱聊骚约X等低俗内容，\n不允许诱导添加微信QQ等引流及广告行为。\n违规者将被禁言甚至封号处理")
                .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserSharedPreferencesUtil.getInstance().setInt("bottle_rule_show_count", ruleShowCount + 1);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //cancel
                    }
                }).setCancelable(false).show();
    }

    // -----------------------------------------------------------------------------------------
    // Event Process
    // -----------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Lets cropperHelper finish a camera or gallery round trip and report back through
        // onCropped or onFailed.
        cropperHelper.handleOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards permission results so cropperHelper can continue or fail a camera or gallery
        // request.
        cropperHelper.handleOnRequestPermissionsResult(requestCode, grantResults);
    }

    // -----------------------------------------------------------------------------------------
    //  Post Operation
    // -----------------------------------------------------------------------------------------

    private void postAction() {
        String content = edtContent.getText().toString().trim();
        // taboo check only when enabled by config and for "normal" users
        boolean send = TextUtils.isEmpty(content) ||
                !(AppConfig.getInstance().getControl("chat_check_taboo", 0) == 1 &&
                        "normal".equals(UserSharedPreferencesUtil.getInstance().getEthnic()));
        if (!send) {
            if (taboos == null)
                taboos = new Taboos();

            // A taboo hit leaves send false and shows a warning instead of posting.
            send = !taboos.isTaboo(content);
        }

        if (send) {
            post();
        } else {
            // The positive button only dismisses the dialog, because its listener is null; the
            // negative button still posts despite the warning.
            new AlertDialog.Builder(context)
                    .setMessage("你的内容可能包含不受欢迎的信息，如果发送将有被系统禁言甚至封号的风险，还请遵守平台规则，文明交友。\n确定要发送吗?")
                    .setPositiveButton("【取消】", null)
                    .setNegativeButton("发送", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            post();
                        }
                    }).setCancelable(false).show();
        }
    }

    private void post() {
        // With no picture, the post goes out at once with no attachment and an empty media URL.
        if (TextUtils.isEmpty(this.pictureFile)) {
            postWithUploadedAttachment(null);
        } else {

            //  resize
            new AsyncTask<Object, UploadAttachment, UploadAttachment>() {

                @Override
                protected void onPreExecute() {
                    loadingProgress = new LoadingProgress(context, "数据处理中...");
                    // A non-cancelable progress dialog blocks further taps on done while the
                    // resize and upload run.
                    loadingProgress.setCancelable(false);
                    loadingProgress.show();
                }

                @Override
                protected UploadAttachment doInBackground(Object... params) {
                    // The picture is first limited to 2048 by 2048 by ImageUtil, and the result is
                    // then passed to compressBitmap with a limit of 1024.
                    Bitmap resized = ImageUtil.resizeToLimitSize(CreateCardBottleActivity.this.pictureFile, 2048, 2048);
                    resized = ImageUtil.compressBitmap(resized, 1024);

                    // The processed bitmap is written to a temporary file with a JPEG extension,
                    // and only that path travels on to the upload.
                    String resizedPath = FileManager.saveTempImage(resized, "resized." + FileExtension.JPEG.rawValue());

                    // The bitmap is no longer needed once it has been saved, so it is recycled
                    // here; the null and isRecycled checks guard that step.
                    if (resized != null && !resized.isRecycled()) {
                        resized.recycle();
                        System.gc();
                    }

                    // Metadata is read back from the saved file rather than from the source
                    // picture, so it describes the bytes that are actually uploaded.
                    String metaString = AppUtil.metaDataStringOfImage(resizedPath);

                    return new UploadAttachment("bottle", resizedPath, FileExtension.JPEG, metaString);
                }

                @Override
                protected void onPostExecute(UploadAttachment uploadAttachment) {
                    AttachmentUploader uploader = new AttachmentUploader(uploadAttachment);
                    uploader.setCallback(new AttachmentsAPI.UploadAttachmentCallback() {

                        @Override
                        public void onProgress(long loaded, long total) {
                            //nothing to do
                        }

                        @Override
                        public void onSuccess(UploadedAttachment uploadedAttachment) {
                            // Upload callbacks are moved onto the UI thread with runOnUiThread
                            // before they touch the dialog or post.
                            CreateCardBottleActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingProgress.dismiss();
                                    postWithUploadedAttachment(uploadedAttachment);
                                }
                            });
                        }

                        @Override
                        public void onFailure(RequestError error) {
                            CreateCardBottleActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingProgress.dismiss();
                                    Toast.makeText(context, "文件上传异常", Toast.LENGTH_LONG).show();

                                    // The progress dialog is already dismissed here, so the retry
                                    // dialog is the only thing on screen; the activity stays open
                                    // either way.
                                    new android.support.v7.app.AlertDialog.Builder(context)
                                            .setMessage("文件上传异常,请重试")
                                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Cancel discards the uploader's work, and the draft
                                                    // stays intact so the user can tap done again.
                                                    uploader.delete();
                                                }
                                            })
                                            .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    uploader.retry();
                                                }
                                            })
                                            .show();
                                }
                            });
                        }
                    });
                    uploader.startUpload(true);
                }

            }.execute();
        }
    }

    private void postWithUploadedAttachment(@Nullable UploadedAttachment uploadedAttachment) {
        String text = edtContent.getText().toString().trim();
        // An empty string, not null, is sent as the media URL when there is no attachment.
        String mediaUrl = (uploadedAttachment != null) ? uploadedAttachment.URLString : "";

        // The location is taken from the application-wide current location and converted to JSON
        // for the post request.
        JSONObject jsonLocation = AmapUtils.getLocationJSON(MyApplication.getApplication().currentLocation);
        BottlesAPI.post(DiscoveredBottle.Kind.Card, text, mediaUrl, null, jsonLocation, null);

        // The activity reports RESULT_OK and finishes right after calling BottlesAPI.post, without
        // waiting for any response; closeAction finishes without setting a result.
        setResult(RESULT_OK);
        finish();
    }

}
