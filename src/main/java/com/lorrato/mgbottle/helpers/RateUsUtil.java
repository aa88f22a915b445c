/*
 * Shows "rate us" prompts that open this package's page in the app market, with a 30-minute snooze
 * after each "later". The state lives in UsageStateUtil: a rated flag, a next-allowed time in
 * epoch seconds, and a refusal counter. autoForceRateUs chooses the path from remote AppConfig
 * switches. It shows nothing when the user has already rated or rating is switched off. It uses
 * the snoozable prompt when forcing is off or the city is flagged sensitive, and otherwise a
 * stronger prompt that ignores the snooze. Callers learn the outcome through the RateUsAction or
 * ForceRateUsAction callbacks.
 */
package com.lorrato.mgbottle.helpers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.lorrato.mgbottle.configs.AppConfig;

public class RateUsUtil {

    /**
     * Preference keys shared between the reads in showNormalRateDialog and the writes in the
     * negative button.
     */
    private static String keyRateUsRefuses = "rateus_refuses";
    private static String keyRateUsTime = "rateus_time";

    public interface RateUsAction {
        /**
         * isPoint is true when starting the market screen threw ActivityNotFoundException, and
         * false when the screen started.
         */
        void onRate(boolean isPoint);
        void onCancel();
    }
    
    public interface ForceRateUsAction {
        /**
         * isForce is true only for results from the forced prompt in autoForceRateUs; the
         * snoozable paths pass false.
         */
        void onRate(boolean isForce, boolean isPoint);
        void onCancel(boolean isForce);
    }

    public static boolean showNormalRateDialog(Context context, RateUsAction action) {
        // 以30分钟为间隔
        final int refuses = UsageStateUtil.getInstance().getInt(keyRateUsRefuses);
        int times = UsageStateUtil.getInstance().getInt(keyRateUsTime);
        final int nowTime = (int) (System.currentTimeMillis() / 1000);
        // While the stored next-allowed time is still ahead, nothing is shown and false is
        // returned. Example: "later" tapped on a dialog shown at 1,000,000 s stores 1,001,800, so
        // calls before then return false.
        if (times > nowTime) {
            return false;
        }
        // 显示评论对话框
        showRateUsDialog(context, "支持我们一下，给我们好评吧，让更多人来跟你抒发心事交流情感", action);
        return true;
    }

    public static boolean autoForceRateUs(Context context, ForceRateUsAction forceAction) {
        // 如果已经评论过
        if (UsageStateUtil.getInstance().getRateUsState()) {
            return false;
        }
        
        // 是否开启评论功能
        if (AppConfig.getInstance().getControl("access_rate", 0) == 0) {
            return false;
        }
        
        // 是否强制
        if (AppConfig.getInstance().getControl("access_rate_force", 0) == 0) {
            return showNormalRateDialog(context, new RateUsAction() {
                @Override
                public void onRate(boolean isPoint) {
                    if (forceAction != null) {
                        forceAction.onRate(false, isPoint);
                    }
                }

                public void onCancel() {
                    if (forceAction != null) {
                        forceAction.onCancel(false);
                    }
                }
            });
        } else {
            // 如敏感地区
            if (UsageStateUtil.getInstance().isSensitiveCity()) {
                return showNormalRateDialog(context, new RateUsAction() {
                    @Override
                    public void onRate(boolean isPoint) {
                        if (forceAction != null) {
                            forceAction.onRate(false, isPoint);
                        }
                    }

                    public void onCancel() {
                        if (forceAction != null) {
                            forceAction.onCancel(false);
                        }
                    }
                });
            }
            // The forced prompt skips the snooze check, so it appears on every call that reaches
            // here.
            showRateUsDialog(context, "亲,到应用市场给我们5星好评,即可永久免费使用此功能(大家都在免费用，你也一起来吧)", new RateUsAction() {
                @Override
                public void onRate(boolean isPoint) {
                    if (forceAction != null) {
                        forceAction.onRate(true, isPoint);
                    }
                }

                public void onCancel() {
                    if (forceAction != null) {
                        forceAction.onCancel(true);
                    }
                }
            });
            return true;
        }
    }

    public static void showRateUsDialog(Context context, String message, RateUsAction action) {
        // Captured when the dialog is built, so the snooze counts from the moment the dialog was
        // shown, not from when "later" is tapped.
        final int nowTime = (int) (System.currentTimeMillis() / 1000);
        new AlertDialog.Builder(context).
            setMessage(message).
            setCancelable(false).
            setPositiveButton("现在去好评", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    // 打开评论
                    UsageStateUtil.getInstance().setRateUsState(true);
                    try {
                        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                        Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // NEW_TASK is required because the Context passed in need not be an
                        // Activity.
                        goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(goMarket);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "error，未能启动应用市场", Toast.LENGTH_SHORT).show();
                        if (action != null) {
                            action.onRate(true);
                        }
                        return;
                    }
                    if (action != null) {
                        action.onRate(false);
                    }
                }
            }).
            setNegativeButton("下次", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    // 刷新时间
                    int nextTime = nowTime + (60 * 30);
                    UsageStateUtil.getInstance().setInt(keyRateUsTime, nextTime);
                    // 更新次数
                    UsageStateUtil.getInstance().setInt(keyRateUsRefuses, UsageStateUtil.getInstance().getInt(keyRateUsRefuses) + 1);
                    if (action != null) {
                        action.onCancel();
                    }
                }
            }

        ).
        show();
    }
}
