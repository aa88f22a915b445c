package com.lorrato.mgbottle.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.configs.AppConfig;
import com.lorrato.mgbottle.core.network.ApiRequest;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.serviceapis.OthersAPI;
import com.lorrato.mgbottle.ui.account.BindMobileActivity;
import com.lorrato.mgbottle.ui.account.LoginActivity;
import com.lorrato.mgbottle.ui.account.OtherBindMobileActivity;
import com.lorrato.mgbottle.ui.widget.ActionSheet;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtil {

    /**
     * Something to report: its ID and its type on the server ("user", "bottle").
     */
    public static class ReportObject {
        public String ID;
        public String type;

        public ReportObject(String ID, String type) {
            this.ID = ID;
            this.type = type;
        }
    }

    /**
     * True when logged in; otherwise offers the login screen and returns false.
     */
    public static boolean checkLogin(final Context context) {
        if (UserSharedPreferencesUtil.getInstance().isLogined()) {
            return true;
        }
        new AlertDialog.Builder(context).setMessage("登录后才能使用此功能").setNegativeButton("取消", null)
                .setPositiveButton("去登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(context, LoginActivity.class));
                    }
                }).show();
        return false;
    }

    /**
     * True when the account has a mobile number; otherwise offers to bind one (with a password too,
     * for an account that has neither mobile nor email) and returns false.
     */
    public static boolean checkOrBindMobile(final Context context) {
        final UserSharedPreferencesUtil prefs = UserSharedPreferencesUtil.getInstance();
        if (!TextUtils.isEmpty(prefs.getMobile())) {
            return true;
        }
        new AlertDialog.Builder(context).setMessage("根据相关规定，需要绑定手机号后才能使用此功能").setNegativeButton("取消", null)
                .setPositiveButton("去绑定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean hasAccount = !TextUtils.isEmpty(prefs.getEmail());
                        context.startActivity(new Intent(context, hasAccount ? BindMobileActivity.class : OtherBindMobileActivity.class));
                    }
                }).show();
        return false;
    }

    /**
     * The server refused the access token: open the login screen, unless the account has logged
     * out meanwhile (a logout sent as the account is deleted). Called from network threads.
     */
    public static void showNeedLogin() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!UserSharedPreferencesUtil.getInstance().isLogined()) { return; }
                Context context = MyApplication.getContext();
                Toast.makeText(context, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(context, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        });
    }

    /**
     * The ways to register, in the order the online config gives ("mobile", "email", "uuid").
     */
    public static String[] regOrder() {
        return AppConfig.getInstance().getControl("reg_order", "mobile,email,uuid").split(",");
    }

    /**
     * The non-empty parts joined with spaces, a part equal to the one before left out; "" when
     * none is set.
     */
    public static String hometown(String country, String province, String city) {
        List<String> parts = new ArrayList<>();
        for (String part : new String[]{country, province, city}) {
            if (!TextUtils.isEmpty(part) && (parts.isEmpty() || !parts.get(parts.size() - 1).equals(part))) {
                parts.add(part);
            }
        }
        return TextUtils.join(" ", parts);
    }

    /**
     * Full years since a birthday in unix seconds, as digits.
     */
    public static String getAge(long birthday) {
        Calendar born = Calendar.getInstance();
        born.setTimeInMillis(birthday * 1000);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return "" + Math.max(age, 0);
    }

    public static String genderStr(int gender) {
        return gender == 1 ? "男" : gender == 2 ? "女" : "";
    }

    /**
     * A time in unix seconds as a chat log shows it: "刚刚", minutes ago, the time today,
     * "昨天", the date this year, or the full date.
     */
    public static String getChatLogTime(Context context, long unixSeconds) {
        long millis = unixSeconds * 1000;
        long seconds = (System.currentTimeMillis() - millis) / 1000;
        if (seconds < 60) {
            return "刚刚";
        }
        if (seconds < 3600) {
            return seconds / 60 + "分钟前";
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        Calendar today = Calendar.getInstance();
        String time = new SimpleDateFormat("HH:mm").format(new Date(millis));
        if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            int days = today.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
            if (days == 0) {
                return time;
            }
            if (days == 1) {
                return "昨天 " + time;
            }
            return new SimpleDateFormat("MM-dd HH:mm").format(new Date(millis));
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }

    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * {"width": w, "height": h} of an image file, read from its header.
     */
    public static String metaDataStringOfImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        JSONObject meta = new JSONObject();
        try {
            meta.put("width", options.outWidth);
            meta.put("height", options.outHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return meta.toString();
    }

    /**
     * Asks for the reason, then sends the report.
     */
    public static void report(final Activity activity, final ReportObject reportObject) {
        final OthersAPI.ReportReason[] reasons = OthersAPI.ReportReason.values();
        String[] titles = new String[reasons.length];
        for (int i = 0; i < reasons.length; i++) {
            titles[i] = reasons[i].description();
        }
        ActionSheet actionSheet = new ActionSheet(activity);
        actionSheet.setTitle("举报原因");
        actionSheet.setCancelButtonTitle("取消");
        actionSheet.addItems(titles);
        actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
            @Override
            public void onItemClick(int index) {
                OthersAPI.report(reportObject.type, reportObject.ID, reasons[index], new ApiRequest.RequestCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        toast("举报成功，我们会尽快处理");
                    }

                    @Override
                    public void onFailure(RequestError error) {
                        toast("举报失败，请稍后再试");
                    }

                    private void toast(final String text) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });
        actionSheet.setCancelableOnTouchMenuOutside(true);
        actionSheet.showMenu();
    }
}
