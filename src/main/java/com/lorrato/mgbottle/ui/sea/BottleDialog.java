/*
 * Shows one discovered bottle in a full-width dialog: its picture or the sender's avatar, its
 * text, the sender's name, gender icon, city and time, plus play, more, drop and like controls.
 * The constructor fills the views from the bottle through initComponent and then attaches handlers
 * through bindEvent, so both run only when the bottle has a user. Audio bottles use the
 * PlayerMeter singleton, which starts playing as soon as the dialog is built and is stopped by
 * dismiss. Dropping sends a dislike and runs the caller's optional drop action, and liking opens
 * the sender's profile card and sends a like.
 */
package com.lorrato.mgbottle.ui.sea;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.Audio.player.PlayerMeter;
import com.lorrato.mgbottle.core.FurtherAction;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.helpers.serviceapis.BottlesAPI;
import com.lorrato.mgbottle.ui.activitys.ProfileCardActivity;
import com.lorrato.mgbottle.ui.sea.models.DiscoveredBottle;
import com.lorrato.mgbottle.ui.widget.ActionSheet;
import com.lorrato.mgbottle.utils.ScreenUtil;

import java.util.Collection;

public class BottleDialog extends Dialog {

    private String TAG = BottleDialog.class.getSimpleName();

    /**
     * Host activity, used as the context for Glide, resources and the action sheet, and to start
     * the profile screen.
     */
    private Activity activity;

    private DiscoveredBottle bottle;

    /**
     * Set only for Audio bottles and null otherwise, which is why dismiss checks it before
     * stopping playback.
     */
    private PlayerMeter playerMeter;

    /**
     * Requires a bottle whose user is non-null. Without one the dialog dismisses itself, logs and
     * returns before any field, window setting or view is set up.
     */
    public BottleDialog(Activity activity, @NonNull DiscoveredBottle bottle) {
        super(activity, R.style.BottleDialog);

        setContentView(R.layout.sea_layout_bottle_dialog);

        if (bottle.user == null) {
            dismiss();
            LogUtil.e(TAG, "!bottle");
            return;
        }

        this.activity = activity;
        this.bottle = bottle;

        // Taps outside the dialog do not close it.
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // The dialog spans the full screen width and wraps its height to the content. The null
            // background lets the layout's own background show instead of the theme's window
            // background.
            params.width = ScreenUtil.screenWidthPixels(activity);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            window.setBackgroundDrawable(null);
        }

        // initComponent must look up the views before bindEvent attaches listeners to them.
        initComponent();
        bindEvent();
    }

    private ImageView img_picture;
    private View layout_text;
    private TextView tv_text;
    private CheckBox cbx_play;
    private TextView tv_name;
    private TextView tv_location;
    private TextView tv_time;
    private Button btn_drop;
    private Button btn_like;
    /**
     * Loads the image, darkens the text for light palettes and fills every label from the bottle.
     * For Audio bottles it also starts playback.
     */
    private void initComponent() {
        img_picture = (ImageView) findViewById(R.id.img_picture);

        layout_text = findViewById(R.id.layout_text);
        tv_text = (TextView) findViewById(R.id.tv_text);
        cbx_play = (CheckBox) findViewById(R.id.cbx_play);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_location = (TextView) findViewById(R.id.tv_location);
        tv_time = (TextView) findViewById(R.id.tv_time);
        btn_drop = (Button) findViewById(R.id.btn_drop);
        btn_like = (Button) findViewById(R.id.btn_like);

        String imageURL;
        String thumbURL;
        // A bottle with a picture shows that picture. Otherwise the sender's avatar is used, in HD
        // for the main view and small for the thumbnail.
        if (!TextUtils.isEmpty(bottle.picture)) {
            imageURL = URLHelper.imageURL(bottle.picture);
            thumbURL = URLHelper.imageURL(bottle.picture, URLHelper.ImageSize.ThumbSmall);
        } else {
            imageURL = URLHelper.avatarURL(bottle.user.avatarURLString, URLHelper.AvatarSize.Hd);
            thumbURL = URLHelper.avatarURL(bottle.user.avatarURLString, URLHelper.AvatarSize.Small);
        }
        // 从小到大
        RequestBuilder<Drawable> thumbRequest = Glide.with(activity).load(thumbURL).apply(new RequestOptions().centerCrop());
        // The small thumbnail appears first, and the full image cross-fades in over it once
        // loaded.
        Glide.with(activity).load(imageURL).thumbnail(thumbRequest).transition(DrawableTransitionOptions.withCrossFade()).into(img_picture);

        final String finalThumbURL = thumbURL;
        // Fetches the thumbnail as an 80x80 bitmap off the main thread, because the blocking get()
        // waits for the download. Any failure returns null, and the text color is then left
        // unchanged.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;
                try {
                    bitmap = Glide.with(activity).asBitmap().load(finalThumbURL)
                            .submit(80, 80)
                            .get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap == null) {
                    return;
                }
                Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(@Nullable Palette palette) {
                        // Prefers the vibrant swatch and otherwise takes the first swatch the
                        // palette yields. With no swatches at all, nothing changes.
                        Palette.Swatch swatch = palette.getVibrantSwatch();
                        if (swatch == null) {
                            Collection<Palette.Swatch> swatchs = palette.getSwatches();
                            for (Palette.Swatch tmpSwatch: swatchs) {
                                swatch = tmpSwatch;
                                break;
                            }
                        }
                        if (swatch == null) {
                            return;
                        }

                        int rgb = swatch.getRgb();
                        // Darkness is one minus the weighted luminance scaled to 0..1. For
                        // example, a swatch of (200,200,200) gives 1 - 200/255 ≈ 0.22, which is
                        // below 0.3, so the text switches to the normal text color on a light
                        // image.
                        double darkness = 1 - (0.299 * Color.red(rgb) + 0.587 * Color.green(rgb) + 0.114 * Color.blue(rgb))/255;
                        if(darkness < 0.3){
                            tv_text.setTextColor(ContextCompat.getColor(activity, R.color.text_normal));
                        }
                    }
                });
            }
        }.execute();

        // Lets long text scroll inside the TextView instead of being cut off.
        tv_text.setMovementMethod(ScrollingMovementMethod.getInstance());
        tv_text.setText(bottle.textContent);

        tv_name.setText(bottle.user.nickname);
        // A null gender gets no icon, 1 selects the male icon and any other value keeps the female
        // one. Bounds are set because setCompoundDrawables draws with the drawable's existing
        // bounds.
        if (bottle.user.gender != null) {
            Drawable drawable = activity.getResources().getDrawable(R.drawable.icon_female);
            if (bottle.user.gender == 1) {
                drawable = activity.getResources().getDrawable(R.drawable.icon_male);
            }
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tv_name.setCompoundDrawables(null, null, drawable,null);
        }

        // Falls back to a fixed label when the bottle has no location or its city name is empty.
        String locationStr = "火星";
        if (bottle.location != null && !TextUtils.isEmpty(bottle.location.getLocationCityName())) {
            locationStr = bottle.location.getLocationCityName();
        }
        tv_location.setText(locationStr);

        // A zero timestamp leaves the time label as the layout defines it.
        if (bottle.createdUnixTime != 0) {
            tv_time.setText(AppUtil.getChatLogTime(activity, bottle.createdUnixTime));
        }

        // A kind that does not parse leaves the play checkbox visible and creates no player. Card
        // hides the checkbox, and Audio begins playing at once.
        DiscoveredBottle.Kind kind = DiscoveredBottle.Kind.parse(bottle.kind);
        if (kind != null) {
            switch (kind) {
                case Card:
                    cbx_play.setVisibility(View.GONE);
                    break;
                case Audio:
                    playerMeter = PlayerMeter.getInstance();
                    playOrPauseAudioAction();
                    break;
            }
        }
    }

    private void bindEvent() {
        cbx_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playOrPauseAudioAction();
            }
        });

        findViewById(R.id.img_more_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moreAction();
            }
        });

        btn_drop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drop action runs before the dislike request and dismiss. It stays null if
                // setDropAction was never called.
                if (dropAction != null) {
                    dropAction.execute();
                }
                // The null argument passes no callback, so nothing here waits on the request's
                // result.
                BottlesAPI.dislike(bottle.ID, null);
                dismiss();
            }
        });

        btn_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile card opens first, then the like is sent, and the dialog closes 700
                // ms later through a Handler on the current thread's looper.
                activity.startActivity(ProfileCardActivity.createIntent(activity, bottle.user));
                BottlesAPI.like(bottle.ID, true, null);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 700);
            }
        });
    }

    /**
     * Offers a one-item action sheet plus a cancel button. Position 0 is the report item, which
     * files a report for this bottle's ID under the "bottle" type.
     */
    private void moreAction() {
        final String bottleID = bottle.ID;
        ActionSheet actionSheet = new ActionSheet(activity);
        actionSheet.setCancelButtonTitle("取消");

        actionSheet.addItems("举报");
        actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
            @Override
            public void onItemClick(int itemPosition) {
                // 举报
                if (itemPosition == 0) {
                    AppUtil.ReportObject reportObject = new AppUtil.ReportObject(bottleID, "bottle");
                    AppUtil.report(activity, reportObject);
                }
            }
        });

        actionSheet.setCancelableOnTouchMenuOutside(true);
        actionSheet.showMenu();
    }

    /**
     * Toggles playback: any state other than playing starts the bottle's audio, and playing stops
     * it. An empty audio URL does nothing.
     */
    private void playOrPauseAudioAction() {
        if (TextUtils.isEmpty(bottle.audio.URLString)) {
            return;
        }

        LogUtil.d(TAG, "AudioURL: " + bottle.audio.URLString);

        int state = playerMeter.getPlayState();
        if (state != PlayerMeter.STATE_PLAYING) {
            // The player is a shared singleton and may still hold an earlier listener, so that one
            // is removed first. The new listener keeps the checkbox in step with start and
            // completion.
            playerMeter.removePlayListener();
            playerMeter.setOnPlayListener(new PlayerMeter.OnPlayListener() {
                @Override
                public void onStart() {
                    cbx_play.setChecked(true);
                }

                @Override
                public void onComplete() {
                    cbx_play.setChecked(false);
                }
            } );
            // Until the sea's download finishes, URLString is the server's relative key, not a
            // local path.
            String audioURL = bottle.audio.URLString;
            // A leading slash marks a local file path, which is played as is. Anything else is
            // turned into a full URL by URLHelper.dataURL.
            playerMeter.playUrl(audioURL.startsWith("/") ? audioURL : URLHelper.dataURL(audioURL));
        } else {
            playerMeter.stop();
        }
    }

    @Override
    public void dismiss() {
        // Stops audio before closing so playback does not outlive the dialog. Bottles that are not
        // Audio have no player to stop.
        if (playerMeter != null) {
            playerMeter.stop();
        }
        super.dismiss();
    }

    /**
     * Optional callback run when the user drops the bottle.
     */
    private FurtherAction dropAction;

    public void setDropAction(FurtherAction dropAction) {
        this.dropAction = dropAction;
    }

}
