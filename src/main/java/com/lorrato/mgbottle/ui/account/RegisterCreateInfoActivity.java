/*
 * Collects the profile data a new account needs before its sign-in method is chosen: an avatar, a
 * birthday, a hometown and a gender, plus the name already carried in the incoming NewAccount. The
 * avatar comes back through CropperHelper callbacks, the birthday from a date dialog, the hometown
 * from SelectRegionActivity via onActivityResult, and the gender from an action sheet. Each result
 * is stored in a field of this activity. nextAction validates those fields in a fixed order,
 * copies them into the NewAccount and forwards it to the mobile or email registration screen,
 * whichever comes first in AppUtil.regOrder().
 */
package com.lorrato.mgbottle.ui.account;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.helpers.CropperHelper;
import com.lorrato.mgbottle.ui.activitys.SelectRegionActivity;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.widget.ActionSheet;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RegisterCreateInfoActivity extends BaseActivity {
    private ImageView imgAvatar;
    private String name;
    private TextView tvName;
    private EditText edtBirthday;
    private EditText edtHometown;
    private EditText edtGender;
    private Button btnNext;
    private NewAccount account;

    /**
     * Birthday in seconds since the epoch, not milliseconds; the value 1 is the marker for "not
     * chosen yet" and is what nextAction and the date dialog test for.
     */
    private long birthday = 1;
    private String country;
    private String province;
    private String city;

    /**
     * 0 means no gender chosen; the action sheet sets 2 for its first item and 1 for its second,
     * so nextAction's check of gender < 1 catches only the unset case.
     */
    private int gender;

    /**
     * Path of the cropped avatar image written by CropperHelper; it stays null until onCropped
     * runs, which nextAction treats as no avatar.
     */
    private String avatarFile;
    private CropperHelper cropperHelper;

    /**
     * Formats the birthday for display as year-month-day, for example 1992-06-06.
     */
    private SimpleDateFormat sdf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_register_create_info);

        // The screen cannot work without a named NewAccount, so a missing extra or an empty name
        // shows a toast and closes the activity before any view is bound.
        if (getIntent().hasExtra(NewAccount.KEY_NEW_ACCOUNT)) {
            account = (NewAccount) getIntent().getSerializableExtra(NewAccount.KEY_NEW_ACCOUNT);
        }

        if (account == null || TextUtils.isEmpty(account.name)) {
            Toast.makeText(context, "请填写名称", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Copied out so that tvName and nextAction's length check read the same value.
        this.name = account.name;

        sdf = new SimpleDateFormat("yyyy-MM-dd");
        initComponent();
        bindEvent();

        // The helper is created after bindEvent, but it is only used from click and result
        // callbacks, which cannot run before onCreate returns.
        cropperHelper = new CropperHelper(this, new CropperHelper.Callback() {
            @Override
            public void onFailed(String message) {
                Toast.makeText(context, "出错了", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCropped(String outputFile) {
                avatarFile = outputFile;
                // Memory and disk caching are both skipped, so the avatar view always decodes the
                // file as it now is on disk instead of an older cached image for the same path.
                Glide.with(context).load(avatarFile)
                        .apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(imgAvatar);
                checkEnable();
            }
        });
    }

    /**
     * Builds the intent that starts this screen; the account goes under the same
     * NewAccount.KEY_NEW_ACCOUNT extra that onCreate reads back.
     */
    public static Intent createIntent(Context context, NewAccount account) {
        Intent intent = new Intent(context, RegisterCreateInfoActivity.class);
        intent.putExtra(NewAccount.KEY_NEW_ACCOUNT, account);
        return intent;
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("填写资料");
        imgAvatar = (ImageView) findViewById(R.id.img_avatar);
        tvName = (TextView) findViewById(R.id.tv_name);
        edtBirthday = (EditText) findViewById(R.id.edt_birthday);
        edtHometown = (EditText) findViewById(R.id.edt_hometown);
        edtGender = (EditText) findViewById(R.id.edt_gender);
        btnNext = (Button) findViewById(R.id.btn_next);
        tvName.setText(name);
        checkEnable();
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActionSheet actionSheet = new ActionSheet(context);
                actionSheet.setCancelButtonTitle("取消");
                actionSheet.addItems("拍照", "相册");
                actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
                    @Override
                    public void onItemClick(int index) {
                        // Index 0 is the first item added (camera) and 1 the second (gallery); any
                        // other index, such as one from cancelling, does nothing.
                        switch (index) {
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
        });

        edtBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                // A birthday that has already been chosen reopens the dialog on that date; the
                // stored seconds are scaled back to milliseconds.
                if (birthday != 1) {
                    calendar.setTimeInMillis(birthday * 1000);
                } else {
                    final int DEFAULT_YEAR = 1992;
                    final int DEFAULT_MONTH = 6;
                    final int DEFAULT_DAY = 6;
                    // Calendar months are zero-based, so June (6) is passed as 5; with no birthday
                    // the dialog opens on 1992-06-06.
                    calendar.set(DEFAULT_YEAR, DEFAULT_MONTH - 1, DEFAULT_DAY);
                }
                final int year = calendar.get(Calendar.YEAR);
                final int month = calendar.get(Calendar.MONTH);
                final int day = calendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dialog = new DatePickerDialog(RegisterCreateInfoActivity.this.context, new DatePickerDialog.OnDateSetListener() {
                    // Per-dialog flag, so that if onDateSet is delivered more than once for the
                    // same dialog, the birthday is updated only once.
                    boolean flagIsExcuted = false;

                    @Override
                    public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                        if (!flagIsExcuted) {
                            RegisterCreateInfoActivity.this.updateBirthday(y, m, d);
                            flagIsExcuted = true;
                        }
                    }
                }, year, month, day);
                dialog.setTitle(R.string.select_date);
                dialog.show();
            }
        });

        edtHometown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SelectRegionActivity.class);
                // The region picker's answer arrives in onActivityResult under this request code.
                startActivityForResult(intent, UPDATE_CITY);
            }
        });

        edtGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActionSheet actionSheet = new ActionSheet(context);
                actionSheet.setCancelButtonTitle("取消");
                actionSheet.addItems("女", "男");
                actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
                    @Override
                    public void onItemClick(int index) {
                        // Every pick, even an unchanged one, overwrites gender and the field text.
                        switch (index) {
                            case 0:
                                gender = 2;
                                edtGender.setText("女");
                                break;
                            case 1:
                                gender = 1;
                                edtGender.setText("男");
                                break;
                        }
                        checkEnable();
                    }
                });
                actionSheet.setCancelableOnTouchMenuOutside(true);
                actionSheet.showMenu();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextAction();
            }
        });
    }

    /**
     * Request code that onActivityResult uses to tell the region picker's result apart from the
     * cropper's.
     */
    public final static int UPDATE_CITY = 14;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to the cropper first; the helper decides for itself whether the
        // request code is one of its own camera or gallery requests.
        cropperHelper.handleOnActivityResult(requestCode, resultCode, data);

        // A cancelled pick (resultCode other than RESULT_OK) leaves the previous hometown as it
        // was.
        if (requestCode == UPDATE_CITY && resultCode == RESULT_OK) {
            country = data.getStringExtra("country");
            province = data.getStringExtra("province");
            city = data.getStringExtra("city");
            edtHometown.setText(AppUtil.hometown(country, province, city));
            checkEnable();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        cropperHelper.handleOnRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * Checks run in a fixed order (avatar, name, birthday, hometown, gender), and the first one
     * that fails shows its toast and stops; no later check runs and nothing is forwarded.
     */
    private void nextAction() {
        if (TextUtils.isEmpty(avatarFile)) {
            Toast.makeText(context, "请设置头像", Toast.LENGTH_SHORT).show();
            return;
        }

        // A name must be at least 2 characters long, so a one-character name stops here even
        // though onCreate accepted it.
        if (TextUtils.isEmpty(name) || name.length() < 2) {
            Toast.makeText(context, "请输入名称,2个字以上", Toast.LENGTH_SHORT).show();
            return;
        }

        // Still holding the marker value 1 means the date dialog was never confirmed.
        if (birthday == 1) {
            Toast.makeText(context, "请选择生日", Toast.LENGTH_SHORT).show();
            return;
        }

        // The hometown counts as set only if AppUtil.hometown produces a non-empty string from the
        // three region parts.
        if (TextUtils.isEmpty(AppUtil.hometown(country, province, city))) {
            Toast.makeText(context, "请选择家乡", Toast.LENGTH_SHORT).show();
            return;
        }

        if (gender < 1) {
            Toast.makeText(context, "请选择性别", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!checkEnable()) {
            Toast.makeText(context, "请先完善资料", Toast.LENGTH_SHORT).show();
            return;
        }

        account.name = name;
        account.avatarFile = avatarFile;
        account.gender = gender;
        account.birthday = birthday;
        account.country = country;
        account.province = province;
        account.city = city;

        // Whichever of mobile or email comes first in the registration order is shown next
        String[] regOrder = AppUtil.regOrder();
        // 100 stands for "not present in the order list". If neither entry appears, both indexes
        // stay 100 and the else branch opens email registration. If a name appears twice, its last
        // position wins.
        int mobileIndex = 100;
        int emailIndex = 100;
        for (int i = 0; i < regOrder.length; i++) {
            String s = regOrder[i];
            if ("mobile".equals(s)) {
                mobileIndex = i;
            }
            if ("email".equals(s)) {
                emailIndex = i;
            }
        }

        // Example: an order of {"email", "mobile"} gives emailIndex 0 and mobileIndex 1, so the
        // email screen opens.
        if (mobileIndex < emailIndex) {
            startActivity(RegisterMobileActivity.createIntent(context, account));
        } else {
            startActivity(RegisterEmailActivity.createIntent(context, account));
        }
    }

    /**
     * Takes the dialog's zero-based month. Only the date fields are set, so the hour and minute of
     * the current time are kept in the stored value.
     */
    private void updateBirthday(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        // Integer division drops milliseconds; multiplying by 1000 again on the next line still
        // gives the same calendar day for display.
        birthday = calendar.getTimeInMillis() / 1000;
        edtBirthday.setText(sdf.format(new Date(birthday * 1000)));
        checkEnable();
    }

    private boolean checkEnable() {
        return true;
    }
}
