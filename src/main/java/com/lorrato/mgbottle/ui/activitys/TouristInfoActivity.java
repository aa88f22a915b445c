/*
 * Collects a birthday and gender from a user who is not logged in, stores them through
 * TouristInfoKeeper, and restarts into MainActivity. The birthday field opens a date picker and
 * the gender field an action sheet; both only fill the fields, and nextAction checks them before
 * anything is saved. A stored gender above 0 is what lets SplashActivity send such users straight
 * to MainActivity.
 */
package com.lorrato.mgbottle.ui.activitys;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.helpers.TouristInfoKeeper;
import com.lorrato.mgbottle.ui.MainActivity;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.widget.ActionSheet;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TouristInfoActivity extends BaseActivity {
    private EditText edtBirthday;
    private EditText edtGender;
    /**
     * 0 means not chosen; 1 is stored for 男 and 2 for 女.
     */
    private int gender;
    /**
     * Seconds since the epoch; 1 marks "not chosen yet", and is checked both when opening the
     * picker and in nextAction.
     */
    private long birthday = 1;
    private SimpleDateFormat sdf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tourist_info);
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        initComponent();
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("请先完善个人信息");
        edtBirthday = (EditText) findViewById(R.id.edt_birthday);
        edtGender = (EditText) findViewById(R.id.edt_gender);

        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        edtBirthday.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                // Reopening the picker starts at the last chosen date; the first time it starts at
                // a fixed default. Calendar months are 0-based, so 5 is the sixth month.
                if (birthday != 1) {
                    calendar.setTimeInMillis(birthday*1000);
                } else {
                    calendar.set(1992, 5, 6);
                }
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                Dialog datePickerDialog = new DatePickerDialog(
                        context,
                        new DatePickerDialog.OnDateSetListener() {
                            // Ensures updateBirthday runs at most once per dialog, even if
                            // onDateSet is called again.
                            boolean flagIsExcuted = false;

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                if (!flagIsExcuted) {
                                    updateBirthday(year, monthOfYear, dayOfMonth);
                                    flagIsExcuted = true;
                                }
                            }
                        }, year, month, day);
                datePickerDialog.setTitle(R.string.select_date); // 设置标题
                datePickerDialog.show();
            }
        });
        edtGender.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ActionSheet actionSheet = new ActionSheet(context);
                actionSheet.setCancelButtonTitle("取消");
                actionSheet.addItems("女", "男");
                actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // Positions follow addItems order, so 0 is 女 stored as 2 and 1 is 男 stored
                        // as 1; any other position leaves gender as it was.
                        switch (position) {
                            case 0:
                                gender = 2;
                                edtGender.setText("女");
                                break;
                            case 1:
                                gender = 1;
                                edtGender.setText("男");
                                break;
                        }
                    }
                });
                actionSheet.setCancelableOnTouchMenuOutside(true);
                actionSheet.showMenu();
            }
        });
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                nextAction();
            }
        });
    }

    private void updateBirthday(int year, int monthOfYear, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, monthOfYear, dayOfMonth);
        // Calendar keeps the current time of day from getInstance(), so the stored value is that
        // moment on the chosen date, truncated to whole seconds; the field shows it back as
        // yyyy-MM-dd.
        birthday = cal.getTimeInMillis()/1000;
        edtBirthday.setText(sdf.format(new Date(birthday*1000)));
    }

    private void nextAction() {
        // Birthday is checked before gender, so with neither chosen only the birthday toast shows.
        if (birthday == 1) {
            Toast.makeText(context, "请选择生日", Toast.LENGTH_SHORT).show();
            return;
        }
        if (gender < 1) {
            Toast.makeText(context, "请选择性别", Toast.LENGTH_SHORT).show();
            return;
        }
        TouristInfoKeeper.getInstance().setGender(gender);
        TouristInfoKeeper.getInstance().setBirthday(birthday);
        // The values are saved before the app state reset and the restart.
        MyApplication.getApplication().reset();

        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK drops every activity in the task, this one included,
        // so Back does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

}
