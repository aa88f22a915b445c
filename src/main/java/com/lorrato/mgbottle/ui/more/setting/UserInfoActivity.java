/*
 * Runs the profile editor: the form is filled from the Realm copy of the own user, and edits go
 * back to the server through UserAPI. onCreate binds views and listeners, then fills the form from
 * Realm, or after a server sync when nothing is cached. The fields birthday, country, province and
 * city hold values that the text views only display, and saveAction reads them from there. The
 * avatar goes through CropperHelper, which needs activity and permission results forwarded to it.
 * Every network answer first checks activityDestroyed and then does its UI work through
 * runOnUiThread.
 */
package com.lorrato.mgbottle.ui.more.setting;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.helpers.CropperHelper;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.serviceapis.ResultCallback;
import com.lorrato.mgbottle.helpers.serviceapis.UserAPI;
import com.lorrato.mgbottle.models.DiscoveredUser;
import com.lorrato.mgbottle.realms.User;
import com.lorrato.mgbottle.realms.UserHelper;
import com.lorrato.mgbottle.ui.activitys.SelectRegionActivity;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.widget.ActionSheet;
import com.lorrato.mgbottle.ui.widget.LoadingProgress;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Edits the own profile: the avatar is uploaded as soon as it is picked; nickname, introduction,
 * birthday, hometown, industry, occupation, height and weight are sent together on "保存". Each
 * change is followed by a sync of the own info, which updates the cached user the profile shows.
 * The gender is fixed after registration and only shown.
 */
public class UserInfoActivity extends BaseActivity {
    /**
     * onActivityResult hands every result to cropperHelper as well, so this code must not be one
     * that CropperHelper uses.
     */
    private static final int UPDATE_CITY = 14;

    private ImageView imgAvatar;
    private EditText edtNickname;
    private TextView tvGender;
    private EditText edtBirthday;
    private EditText edtHometown;
    private EditText edtIndustry;
    private EditText edtOccupation;
    private EditText edtHeight;
    private EditText edtWeight;
    private EditText edtIntro;

    /**
     * Unix seconds; 0 means not set.
     */
    private long birthday = 0;
    /**
     * Hometown parts, taken from the cached user or from the region picker; any of them may be
     * null.
     */
    private String country;
    private String province;
    private String city;

    private CropperHelper cropperHelper;
    /**
     * Formats dates in the device's default time zone and locale.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity_user_info);
        initComponent();
        bindEvent();

        // Created in onCreate, before any activity or permission result can be forwarded to it.
        cropperHelper = new CropperHelper(this, new CropperHelper.Callback() {
            @Override
            public void onFailed(String message) {
                Toast.makeText(context, "出错了", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCropped(String outputFile) {
                uploadAvatar(outputFile);
            }
        });

        // Without a cached own user the fields are filled once the server's copy is in.
        if (!assignFromLocal()) {
            UserAPI.syncMyInfoAndDoFurtherAction(new ResultCallback<Void>() {
                @Override
                public void onCompletion(Void result) {
                    // The sync may finish after the screen is gone, in which case nothing is
                    // filled.
                    if (activityDestroyed()) return;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the sync still left no cached user, this returns false again and
                            // the form stays empty; a failed sync also leaves it empty.
                            assignFromLocal();
                        }
                    });
                }

                @Override
                public void onFailure(RequestError err) {
                }
            });
        }
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("编辑资料");
        tvNavRight.setText("保存");

        imgAvatar = findViewById(R.id.img_avatar);
        edtNickname = findViewById(R.id.edt_nickname);
        tvGender = findViewById(R.id.tv_gender);
        edtBirthday = findViewById(R.id.edt_birthday);
        edtHometown = findViewById(R.id.edt_hometown);
        edtIndustry = findViewById(R.id.edt_industry);
        edtOccupation = findViewById(R.id.edt_occupation);
        edtHeight = findViewById(R.id.edt_height);
        edtWeight = findViewById(R.id.edt_weight);
        edtIntro = findViewById(R.id.edt_intro);
    }

    private void bindEvent() {
        tvNavRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAction();
            }
        });
        imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionSheet actionSheet = new ActionSheet(context);
                actionSheet.setCancelButtonTitle("取消");
                actionSheet.addItems("拍照", "相册");
                actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
                    @Override
                    public void onItemClick(int index) {
                        // Index 0 is the camera item (拍照) and index 1 the gallery item (相册);
                        // cancel triggers neither.
                        if (index == 0) {
                            cropperHelper.cropFormCamera();
                        } else if (index == 1) {
                            cropperHelper.cropFormGallery();
                        }
                    }
                });
                actionSheet.setCancelableOnTouchMenuOutside(true);
                actionSheet.showMenu();
            }
        });
        edtBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // Opens on the stored birthday, or on a fixed default when none is set. Calendar
                // months count from 0, so month 5 is the sixth month.
                if (birthday != 0) {
                    calendar.setTimeInMillis(birthday * 1000);
                } else {
                    calendar.set(1992, 5, 6);
                }
                DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        Calendar picked = Calendar.getInstance();
                        // set changes only the date fields and keeps the current time of day.
                        // birthday therefore becomes the picked day at the present clock time, in
                        // Unix seconds.
                        picked.set(year, month, day);
                        birthday = picked.getTimeInMillis() / 1000;
                        edtBirthday.setText(sdf.format(new Date(birthday * 1000)));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dialog.setTitle(R.string.select_date);
                dialog.show();
            }
        });
        edtHometown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(context, SelectRegionActivity.class), UPDATE_CITY);
            }
        });
    }

    /**
     * Fills the fields from the cached own user; false when it is not cached.
     */
    private boolean assignFromLocal() {
        // Realm is closed right after the copy into DiscoveredUser, so only that plain copy is
        // used below.
        Realm realm = Realm.getDefaultInstance();
        User user = UserHelper.userWithUserID(UserSharedPreferencesUtil.getInstance().getUserID(), realm);
        DiscoveredUser me = user != null ? DiscoveredUser.from(user) : null;
        realm.close();
        if (me == null) return false;

        Glide.with(context).load(URLHelper.avatarURL(me.avatarURLString, URLHelper.AvatarSize.Big))
                .apply(new RequestOptions().circleCrop())
                .into(imgAvatar);
        edtNickname.setText(me.nickname);
        tvGender.setText(me.gender != null ? AppUtil.genderStr(me.gender) : "");
        // A null birthday becomes 0, the value meaning not set.
        birthday = me.birthday != null ? me.birthday : 0;
        edtBirthday.setText(birthday != 0 ? sdf.format(new Date(birthday * 1000)) : "");
        country = me.country;
        province = me.province;
        city = me.city;
        edtHometown.setText(me.hometown());
        edtIndustry.setText(me.industry);
        edtOccupation.setText(me.occupation);
        // Zero, negative or null heights and weights show as an empty field.
        edtHeight.setText(me.height != null && me.height > 0 ? "" + me.height : "");
        edtWeight.setText(me.weight != null && me.weight > 0 ? "" + me.weight : "");
        edtIntro.setText(me.introduction);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to cropperHelper, region picker results included.
        cropperHelper.handleOnActivityResult(requestCode, resultCode, data);
        // A cancelled picker or an empty result keeps the previous hometown.
        if (requestCode == UPDATE_CITY && resultCode == RESULT_OK && data != null) {
            country = data.getStringExtra("country");
            province = data.getStringExtra("province");
            city = data.getStringExtra("city");
            edtHometown.setText(AppUtil.hometown(country, province, city));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        cropperHelper.handleOnRequestPermissionsResult(requestCode, grantResults);
    }

    private void uploadAvatar(final String filePath) {
        final LoadingProgress loadingProgress = new LoadingProgress(context, "上传中");
        loadingProgress.setCancelable(false);
        loadingProgress.show();
        UserAPI.updateAvatarByOSS(filePath, new ResultCallback<String>() {
            @Override
            public void onCompletion(String url) {
                // This sync refreshes the cached user and runs even if the screen is already gone,
                // because it comes before the destroyed check.
                UserAPI.syncMyInfoAndDoFurtherAction(null);
                if (activityDestroyed()) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        // Shows the local cropped file and skips Glide's caches, so a new file at
                        // the same path is not served from an old cached image.
                        Glide.with(context).load(filePath)
                                .apply(new RequestOptions().circleCrop().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                                .into(imgAvatar);
                        Toast.makeText(context, "头像已更新", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure(RequestError err) {
                if (activityDestroyed()) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void saveAction() {
        String nickname = edtNickname.getText().toString().trim();
        // The trimmed nickname needs at least 2 characters; for example, " a " trims to "a" and is
        // refused.
        if (nickname.length() < 2) {
            Toast.makeText(context, "请输入名称,2个字以上", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, Object> info = new HashMap<>();
        info.put("nickname", nickname);
        info.put("intro", edtIntro.getText().toString().trim());
        // birthday is sent only when set. The three hometown parts are sent only when
        // AppUtil.hometown gives non-empty text, with any null part sent as an empty string.
        if (birthday != 0) info.put("birthday", birthday);
        if (!TextUtils.isEmpty(AppUtil.hometown(country, province, city))) {
            info.put("country", country != null ? country : "");
            info.put("province", province != null ? province : "");
            info.put("city", city != null ? city : "");
        }
        // Industry, occupation and intro are always sent, as empty strings when cleared.
        info.put("industry", edtIndustry.getText().toString().trim());
        info.put("occupation", edtOccupation.getText().toString().trim());
        // Height and weight are sent as 0 when empty or not whole numbers; for example, "170.5"
        // gives 0.
        info.put("height", toInt(edtHeight.getText().toString()));
        info.put("weight", toInt(edtWeight.getText().toString()));

        final LoadingProgress loadingProgress = new LoadingProgress(context, "保存中");
        loadingProgress.setCancelable(false);
        loadingProgress.show();
        UserAPI.update(info, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(final RequestError error) {
                if (activityDestroyed()) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        // Shows the server's error message when there is one, otherwise the
                        // generic failure text.
                        String message = !TextUtils.isEmpty(error.errorMessage) ? error.errorMessage : getString(R.string.http_failure);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject data) {
                // The saved values reach the cached user (and so the profile) through the sync.
                UserAPI.syncMyInfoAndDoFurtherAction(new ResultCallback<Void>() {
                    @Override
                    public void onCompletion(Void result) {
                        done(true);
                    }

                    @Override
                    public void onFailure(RequestError err) {
                        done(false);
                    }

                    // Success is shown only after the sync. If the save went through but the sync
                    // failed, the screen stays open with the failure toast.
                    private void done(final boolean synced) {
                        if (activityDestroyed()) return;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingProgress.dismiss();
                                if (synced) {
                                    Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
                                    // Sets RESULT_OK for the starting activity before closing.
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Digits as a number; 0 when empty or not a number.
     */
    private static int toInt(String text) {
        // Parses the trimmed text: " 12 " gives 12, "-5" gives -5, and "" or "abc" gives 0.
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
