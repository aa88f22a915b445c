/*
 * Shows a screen of drifting bottles fetched from BottlesAPI, lets the user tap one to open it in
 * a BottleDialog, and lets a logged-in user publish a new bottle through the create screens.
 * loadData fills the bottles queue, showBottles moves up to pageLimit of them into pages and draws
 * one rocking ImageView for each through addBottle, and pickUp takes the head of pages and refills
 * the screen through showNextBottle. When the server has no bottles, or returns error code
 * 4030100, a Timer counts down in tv_empty_tips and reloads at zero. Bottles of the Adcp kind show
 * an interstitial ad instead of a dialog. Network and timer callbacks switch back with
 * runOnUiThread before they touch lists or views.
 */
package com.lorrato.mgbottle.ui.sea;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTInteractionAd;
import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.configs.AdConsts;
import com.lorrato.mgbottle.configs.AppConfig;
import com.lorrato.mgbottle.core.FurtherAction;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.core.network.Downloader;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.helpers.AppUtil;
import com.lorrato.mgbottle.helpers.FileManager;
import com.lorrato.mgbottle.helpers.TTAdHelper;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.helpers.serviceapis.BottlesAPI;
import com.lorrato.mgbottle.helpers.serviceapis.ResultsOffsetCallback;
import com.lorrato.mgbottle.models.DiscoveredUser;
import com.lorrato.mgbottle.models.LocationCoordinate2D;
import com.lorrato.mgbottle.ui.base.BaseActivity;
import com.lorrato.mgbottle.ui.sea.create.CreateAudioBottleActivity;
import com.lorrato.mgbottle.ui.sea.create.CreateCardBottleActivity;
import com.lorrato.mgbottle.ui.sea.models.DiscoveredBottle;
import com.lorrato.mgbottle.ui.widget.ActionSheet;
import com.lorrato.mgbottle.utils.ScreenUtil;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SeaActivity extends BaseActivity {

    /**
     * Request code for both create screens; onActivityResult plays the throw animation only for
     * this code combined with RESULT_OK.
     */
    private final int REQUEST_PUBLISH = 1110;

    private ImageView imgHeadSky;
    private RelativeLayout layout_bottle_container;
    private View img_starfish;
    private View img_starfish2;
    private TextView tv_empty_tips;

    /**
     * Default countdown length used when a successful fetch comes back empty; the 4030100 failure
     * path uses its own local value instead.
     */
    private int seconds = 60;
    /**
     * Remaining seconds shown in the empty tip; only startCountDown sets it, and only the timer's
     * UI-thread tick decrements it.
     */
    private int currentSeconds = 0;
    private Timer timer;
    /**
     * Gender filter sent to BottlesAPI.bottles: 0 for any, 2 for the second sheet item, 1 for the
     * third, as set in filterAction.
     */
    private int filterGender = 0;

    /**
     * Paging cursor returned by the server; loadData clears it for a fresh load and sends it back
     * unchanged for a load-more.
     */
    String offset = "";
    /**
     * Guards loadData so only one request is in flight; it is cleared on the UI thread in both the
     * success and failure callbacks.
     */
    private boolean isFetching = false;
    /**
     * Fetched bottles that are not yet drawn, consumed from the front by showNextBottle.
     */
    private List<DiscoveredBottle> bottles = new ArrayList<>();
    /**
     * Bottles currently drawn, in the order they were added; pickUp always opens the head of this
     * list, whichever image was tapped.
     */
    private List<DiscoveredBottle> pages = new ArrayList<>();
    /**
     * Maximum number of bottles on screen at once after a fresh load.
     */
    private int pageLimit = 6;
    /**
     * Container size, cached by the first addBottle call so later placements reuse it; a fresh
     * load does not reset it.
     */
    private int parentWidth = 0;
    private int parentHeight = 0;
    /**
     * Screen areas taken by drawn bottles, used by isCovered so new bottles avoid overlapping old
     * ones.
     */
    private List<Rect> bottleRects = new ArrayList<>();

    /**
     * Views are bound before loadData because the fetch callbacks write into tv_empty_tips and
     * layout_bottle_container.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sea_activity);

        initComponent();
        bindEvent();

        loadData(false);
    }

    /**
     * Builds a plain intent for this screen; users and answer are not put into it.
     */
    public static Intent createIntent(Context context, List<DiscoveredUser> users, String answer) {
        Intent intent = new Intent(context, SeaActivity.class);

        return intent;
    }

    private void initComponent() {
        initNavigationBar();

        tvNavTitle.setText("漂流瓶");

        imgHeadSky = findViewById(R.id.img_head);

        layout_bottle_container = findViewById(R.id.layout_bottle_container);
        img_starfish = findViewById(R.id.img_starfish);
        img_starfish2 = findViewById(R.id.img_starfish2);
        tv_empty_tips = findViewById(R.id.tv_empty_tips);
    }

    /**
     * Back finishes the screen; the filter and create buttons open action sheets.
     */
    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.img_filter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterAction();
            }
        });
        findViewById(R.id.img_create_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                createAction();
            }
        });
    }

    private void filterAction() {
        ActionSheet actionSheet = new ActionSheet(getActivity());
        actionSheet.setCancelableOnTouchMenuOutside(true);
        actionSheet.setCancelButtonTitle("取消");
        actionSheet.addItems("不限性别", "只看女生", "只看男生");
        actionSheet.setTitle("筛选");
        // Sheet items are numbered from 0 in the order added; any choice starts a fresh load,
        // which replaces every drawn bottle with results for the new filter.
        actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
            @Override
            public void onItemClick(int itemPos) {
                switch (itemPos) {
                    case 0: {
                        filterGender = 0;
                        break;
                    }
                    case 1: {
                        filterGender = 2;
                        break;
                    }
                    case 2: {
                        filterGender = 1;
                        break;
                    }
                    default: {
                        filterGender = 0;
                        break;
                    }
                }

                loadData(false);
            }
        });
        actionSheet.showMenu();
    }

    /**
     * Both checks must pass before the publish sheet opens; each returns false to stop here.
     */
    private void createAction() {
        if (!AppUtil.checkLogin(getActivity())) return;
        if (!AppUtil.checkOrBindMobile(getActivity())) return;

        ActionSheet actionSheet = new ActionSheet(getActivity());
        actionSheet.setCancelableOnTouchMenuOutside(true);
        actionSheet.setCancelButtonTitle("取消");
        actionSheet.addItems("语音", "卡片");
        actionSheet.setTitle("发布");
        actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
            @Override
            public void onItemClick(int itemPos) {
                switch (itemPos) {
                    case 0: {
                        Intent intent = new Intent(getActivity(), CreateAudioBottleActivity.class);
                        startActivityForResult(intent, REQUEST_PUBLISH);
                        break;
                    }
                    case 1: {
                        Intent intent = new Intent(getActivity(), CreateCardBottleActivity.class);
                        startActivityForResult(intent, REQUEST_PUBLISH);
                        break;
                    }
                }
            }
        });
        actionSheet.showMenu();
    }

    /**
     * A successful publish plays the throw animation, and the toast waits 1200 ms, the same length
     * as that animation, so it appears once the bottle has left.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PUBLISH && resultCode == Activity.RESULT_OK) {
            throwing();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "发送成功! 等待遇见神奇~", Toast.LENGTH_LONG).show();
                }
            }, 1200);
        }
    }

    /**
     * The ad and the timer are released before super so no callback keeps running against a
     * finished screen.
     */
    @Override
    public void onDestroy() {
        if (interstitialAD != null) {
            interstitialAD.destroy();
        }
        if (timer != null) {
            timer.cancel();
        }

        super.onDestroy();
    }

    /**
     * Restarts the countdown from the given seconds. The first tick comes after 1000 ms, so
     * starting at 60 shows 59 first; the tick that reaches 0 cancels the timer and starts a fresh
     * load.
     */
    private void startCountDown(final int seconds) {
        // Cancelling first ensures only one timer ticks, since a new one replaces the field.
        if (timer != null) {
            timer.cancel();
        }

        currentSeconds = seconds;

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on a background thread, so it returns early if the screen is gone
                // and otherwise posts the view work to the UI thread.
                if (activityDestroyed()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentSeconds--;

                        String text = "此区域的漂流瓶都被捡完了呢~\n要等一会哦 倒计时 " + currentSeconds + " 秒";
                        tv_empty_tips.setText(text);

                        if (currentSeconds <= 0) {
                            timer.cancel();
                            loadData(false);
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Uses INVISIBLE rather than GONE, so the empty views keep their place in the layout.
     */
    private void showEmpty(boolean show) {
        if (show) {
            img_starfish.setVisibility(View.VISIBLE);
            img_starfish2.setVisibility(View.VISIBLE);
            tv_empty_tips.setVisibility(View.VISIBLE);
        } else {
            img_starfish.setVisibility(View.INVISIBLE);
            img_starfish2.setVisibility(View.INVISIBLE);
            tv_empty_tips.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fetches one page of bottles for the current filter and location. A fresh load (isLoadMore
     * false) restarts from the first page and, on success, clears every drawn bottle; a load-more
     * only appends to the queue. Calls made while a request is in flight are dropped.
     */
    private void loadData(final boolean isLoadMore) {
        if (isFetching) return;
        isFetching = true;
        if (!isLoadMore) offset = "";

        // The location is optional; with no fix from MyApplication, null is sent.
        LocationCoordinate2D locationCoordinate = null;
        AMapLocation aMapLocation = MyApplication.getApplication().currentLocation;
        if (aMapLocation != null) {
            locationCoordinate = new LocationCoordinate2D(aMapLocation.getLatitude(), aMapLocation.getLongitude());
        }

        BottlesAPI.bottles(filterGender, offset, locationCoordinate, new ResultsOffsetCallback<DiscoveredBottle>() {
            @Override
            public void onFailure(final RequestError requestError) {
                if (activityDestroyed()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;

                        // For this error code a message such as "wait:45" gives a countdown of 45;
                        // without exactly one colon the default of 60 stays.
                        if (requestError.errorCode == 4030100) {
                            // The error message may carry the wait time as "...:<seconds>"
                            int seconds = 60;
                            if (!TextUtils.isEmpty(requestError.errorMessage)) {
                                String[] components = requestError.errorMessage.split(":");
                                if (components.length == 2) {
                                    seconds = Integer.parseInt(components[1]);
                                }
                            }

                            // The countdown and empty tips only appear when nothing is on screen,
                            // so a failed load-more leaves drawn bottles alone.
                            if (pages.isEmpty()) {
                                startCountDown(seconds);

                                showEmpty(true);
                            }

                        } else {
                            // Any other error only shows a toast and leaves the current bottles in
                            // place.
                            Toast.makeText(getActivity(), "请求异常", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            @Override
            public void onCompletion(final List<DiscoveredBottle> datas, final String newOffset) {
                if (activityDestroyed()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;

                        // The new cursor is stored even on an empty page, so the next load-more
                        // continues from it.
                        offset = newOffset;
                        // A fresh load drops the queue, the drawn list, the taken areas and every
                        // bottle view, clearing animations first so none keep running on removed
                        // views.
                        if (!isLoadMore) {
                            bottles = new ArrayList<>();
                            pages = new ArrayList<>();
                            bottleRects = new ArrayList<>();

                            int count = layout_bottle_container.getChildCount();
                            for (int i = 0; i < count; i++) {
                                layout_bottle_container.getChildAt(i).clearAnimation();
                            }
                            layout_bottle_container.removeAllViews();
                        }
                        // An empty page only shows the countdown when no bottles are drawn; an
                        // empty load-more with bottles on screen changes nothing visible.
                        if (datas.isEmpty()) {
                            if (pages.isEmpty()) {
                                showEmpty(true);

                                startCountDown(seconds);
                            }
                        } else {
                            showEmpty(false);
                            // Bottles are back, so the empty sea's countdown ends here.
                            if (timer != null) {
                                timer.cancel();
                            }

                            // Load-more results only join the queue; they are drawn later, one by
                            // one, as pickUp calls showNextBottle.
                            if (isLoadMore) {
                                bottles.addAll(datas);
                            } else {
                                bottles.clear();
                                bottles.addAll(datas);

                                showBottles();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Draws queued bottles until the queue is exhausted or pages reaches pageLimit; with 10
     * fetched and a limit of 6, six are drawn and four wait in the queue.
     */
    private void showBottles() {
        int size = bottles.size();
        LogUtil.d(TAG, "size: " + size);
        for (int i = 0; i < size; i++) {
            showNextBottle();
            if (pages.size() >= pageLimit) break;
        }
    }

    /**
     * Moves one bottle from the queue to the screen and starts downloading its media. With an
     * empty queue it asks for the next page; since that request is asynchronous and only queues
     * results, this call then returns without drawing anything.
     */
    private void showNextBottle() {
        if (bottles.size() == 0) loadData(true);
        if (bottles.isEmpty()) return;

        final DiscoveredBottle bottle = bottles.get(0);
        pages.add(bottle);
        bottles.remove(0);

        addBottle();

        // On success the remote URL is replaced with the local file path, so later readers of this
        // bottle get the downloaded file; a failure only logs and keeps the remote URL.
        if (bottle.audio != null) {
            Downloader.downloadFile(URLHelper.dataURL(bottle.audio.URLString), FileManager.createUniqueAttachmentAudioFilePath(), new Downloader.Callback() {
                @Override
                public void onFailure(int errorCode, String errorMessage, String tmpPath) {
                    LogUtil.e(TAG, "下载资源失败 " + errorMessage);
                }

                @Override
                public void onCompletion(String filePath) {
                    bottle.audio.URLString = filePath;
                }
            });
        }

        if (bottle.video != null) {
            Downloader.downloadFile(URLHelper.dataURL(bottle.video.URLString), FileManager.createUniqueAttachmentVideoFilePath(), new Downloader.Callback() {
                @Override
                public void onFailure(int errorCode, String errorMessage, String tmpPath) {
                    LogUtil.e(TAG, "下载资源失败 " + errorMessage);
                }

                @Override
                public void onCompletion(String filePath) {
                    bottle.video.URLString = filePath;
                }
            });
        }

        // An ad bottle preloads an interstitial without showing it, so showAdCP can show it at
        // once when this bottle is picked.
        if (bottle.kind.equals(DiscoveredBottle.Kind.Adcp.rawValue())) {
            loadAdCP(false);
        }
    }

    /**
     * Adds one rocking bottle image at a random free spot in the container and records its area in
     * bottleRects.
     */
    private void addBottle() {
        final ImageView imageView = new ImageView(getActivity());
        imageView.setImageResource(R.drawable.sea_icon_bottle);

        // The sizes are read from the laid-out container once; a zero width or height is read
        // again on the next call.
        if (parentWidth == 0) parentWidth = layout_bottle_container.getWidth();
        if (parentHeight == 0) parentHeight = layout_bottle_container.getHeight();

        int originW = ScreenUtil.dip2px(getActivity(), 70);
        Random random = new Random();

        final Rect rect = new Rect();

        // Tries up to 1000 random positions and keeps the first that intersects no taken area. If
        // all overlap, rect keeps the last try and is not added to bottleRects. The range floor of
        // 200 keeps nextInt positive when the container is smaller than a bottle.
        for (int i = 0; i < 1000; i++) {
            int px = Math.max(200, parentWidth - originW);
            int py = Math.max(200, parentHeight - originW);

            rect.left = random.nextInt(px);
            rect.top = random.nextInt(py);
            rect.right = rect.left + originW;
            rect.bottom = rect.top + originW;

            if (!isCovered(rect)) {
                bottleRects.add(rect);
                break;
            } else {
                LogUtil.d(TAG, "try: " + i);
            }
        }

        // Bottles placed lower in the container are drawn larger
        int baseW = (int)(originW * 0.7);
        // With originW 210 and parentHeight 1010, baseW is 147; a top of 0 gives an offset of 0
        // and a width of 147, while a top of 800 gives an offset of about 63 and a width of about
        // 210.
        int offset = (int)((rect.top/(double)(parentHeight - originW + 0.01)) * (originW * 0.3));
        int ibW = baseW + offset;
        int ibH = (int)(ibW * 0.60555553f);

        LogUtil.d(TAG, "baseW: " + baseW + ", offset: " + offset + ", ibW: " + ibW + ", ibH: " + ibH);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ibW, ibH);
        params.setMargins(rect.left, rect.top, 0, 0);
        imageView.setLayoutParams(params);

        layout_bottle_container.addView(imageView);

        // Tapping removes this image and frees its area, then pickUp opens the head of pages,
        // which need not be the bottle this image was drawn for.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageView.clearAnimation();
                layout_bottle_container.removeView(imageView);

                bottleRects.remove(rect);

                pickUp();
            }
        });

        // Rocks the bottle between -2 and 2 degrees about its centre, reversing every 1900 ms
        // until the animation is cleared.
        Animation animation = new RotateAnimation(-2.0f, 2.0f
                , Animation.RELATIVE_TO_SELF, 0.5f
                , Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setDuration(1900);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

        imageView.startAnimation(animation);
    }

    /**
     * Rect.intersects needs positive overlap, so rectangles that only share an edge do not count
     * as covered.
     */
    private boolean isCovered(Rect rect) {
        for (Rect r : bottleRects) {
            if (Rect.intersects(rect, r)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Plays the throw animation for one temporary bottle image that is removed when the animation
     * ends; nothing is added to pages or bottleRects.
     */
    private void throwing() {
        final ImageView imageView = new ImageView(getActivity());
        imageView.setImageResource(R.drawable.sea_icon_bottle);

        int pw = layout_bottle_container.getWidth();
        int ph = layout_bottle_container.getHeight();
        int originW = ScreenUtil.dip2px(getActivity(), 70);

        int ibW = originW;
        int ibH = (int)(ibW * 0.60555553f);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ibW, ibH);
        // Starts at one fifth of the width and four fifths of the height, near the lower left of
        // the container.
        params.setMargins(pw/5, ph*4/5, 0, 0);
        imageView.setLayoutParams(params);

        layout_bottle_container.addView(imageView);

        final Animation animation = new RotateAnimation(0.0f, 360.0f
                , Animation.RELATIVE_TO_SELF, 0.5f
                , Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(300);
        // Three repeats give four 300 ms turns, 1200 ms in all, matching the translate and scale
        // durations so the spin ends with the flight.
        animation.setRepeatCount(3);
        animation.setRepeatMode(Animation.RESTART);

        // The bottle travels three fifths of the width right and eight tenths of the height up;
        // the decelerating vertical move makes the path curve.
        final Animation translateX = new TranslateAnimation(0.0f, pw * 3 / 5, 0.0f, 0.0f);
        final Animation translateY = new TranslateAnimation(0.0f, 0.0f, 0.0f, -ph * 8 / 10);
        translateX.setInterpolator(new LinearInterpolator());
        translateX.setRepeatCount(0);

        translateY.setInterpolator(new DecelerateInterpolator());
        translateY.setRepeatCount(0);

        translateX.setDuration(1200);
        translateY.setDuration(1200);

        // Shrinks to nothing about the view's top-left corner, which is the default pivot.
        Animation scaleAnimation = new ScaleAnimation(1.0f, 0, 1.0f, 0);
        scaleAnimation.setDuration(1200);

        // false lets each child keep its own interpolator instead of sharing the set's.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(animation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(translateX);
        animationSet.addAnimation(translateY);

        animationSet.setFillAfter(false);
        // Without the removal at the end, the finished image would stay in the container, since
        // setFillAfter(false) only resets the transform.
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.clearAnimation();
                layout_bottle_container.removeView(imageView);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        imageView.startAnimation(animationSet);
    }

    /**
     * Takes the oldest drawn bottle. If that empties the screen, a fresh load starts at once.
     */
    private void pickUp() {
        if (pages.isEmpty()) return;

        final DiscoveredBottle bottle = pages.get(0);
        pages.remove(0);

        if (pages.isEmpty()) {
            loadData(false);
        }

        // An ad bottle shows an ad and returns, so it is not reported as picked and no next bottle
        // is drawn for it.
        if (bottle.kind.equals(DiscoveredBottle.Kind.Adcp.rawValue())) {
            showAdCP();
            return;
        }

        BottlesAPI.picked(bottle.ID);

        BottleDialog bottleDialog = new BottleDialog(getActivity(), bottle);

        // Dropping the bottle from the dialog plays the throw animation.
        bottleDialog.setDropAction(new FurtherAction() {
            @Override
            public void execute() {
                throwing();
            }
        });

        bottleDialog.show();

        // After 300 ms one queued bottle is drawn to fill the slot this pick freed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showNextBottle();
            }
        }, 300);
    }

    /**
     * Retries left after a failed interstitial load; it is only ever decremented, so the limit of
     * 3 covers the screen's whole lifetime.
     */
    private int tryReloadLimit = 3;
    /**
     * At most one interstitial is held at a time; loadAdCP destroys the old one before creating
     * the next.
     */
    UnifiedInterstitialAD interstitialAD = null;
    // True only while interstitialAD holds a received ad that has not been shown yet.
    private boolean interstitialADReady = false;

    /**
     * Loads a new interstitial. With autoShow it is shown as soon as it arrives; without, it is
     * kept and marked ready for showAdCP.
     */
    private void loadAdCP(final boolean autoShow) {
        if (interstitialAD != null) {
            interstitialAD.close();
            interstitialAD.destroy();
            interstitialAD = null;
        }
        interstitialADReady = false;

        interstitialAD = new UnifiedInterstitialAD(getActivity(), "YOUR_GDT_APP_ID", "YOUR_GDT_POSITION_ID", new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {
                LogUtil.d(TAG, "onADReceive");
                // An ad shown here is consumed, so ready is only set when the ad is being kept for
                // later.
                interstitialADReady = !autoShow;

                if (autoShow) {
                    interstitialAD.show();
                }
            }

            @Override
            public void onNoAD(AdError adError) {
                LogUtil.d(TAG, "onNoAD adError: " + adError.getErrorMsg());

                // Each failure retries with the same autoShow until the retry count runs out;
                // after that failures are only logged.
                if (tryReloadLimit > 0) {
                    LogUtil.d(TAG, "try reload SplashAD");
                    tryReloadLimit--;
                    loadAdCP(autoShow);
                }
            }

            @Override
            public void onADOpened() {
                LogUtil.d(TAG, "onADOpened");
            }

            @Override
            public void onADExposure() {
                LogUtil.d(TAG, "onADExposure");
            }

            @Override
            public void onADClicked() {
                LogUtil.d(TAG, "onADClicked");
            }

            @Override
            public void onADLeftApplication() {
                LogUtil.d(TAG, "onADLeftApplication");
            }

            @Override
            public void onADClosed() {
                LogUtil.d(TAG, "onADClosed");
            }
        });

        interstitialAD.loadAD();
    }

    /**
     * Picks an ad source at random using the ad_ratio_bottle_cp control, written as "a:b", where a
     * is the interstitial's share out of ten.
     */
    private void showAdCP() {
        String ratioStr = AppConfig.getInstance().getControl("ad_ratio_bottle_cp", AdConsts.defaultTypeRatio);

        int ratio1 = 10;
        int ratio2 = 0;

        // Only the first number decides the choice; a value of 10 or more always picks the
        // interstitial and 0 or less always picks the other path.
        String[] ratios = ratioStr.split(":");
        if (ratios.length > 0) ratio1 = Integer.valueOf(ratios[0]);
        if (ratios.length > 1) ratio2 = Integer.valueOf(ratios[1]);

        Random random = new Random();
        // nextInt(10) gives 0 to 9, so with a ratio of "7:3" the numbers 0 to 6, seven in ten,
        // choose the interstitial.
        int number = random.nextInt(10);

        LogUtil.d(TAG, "ratioStr: " + ratioStr + ", ratio1: " + ratio1 + ", number: " + number);

        if (number < ratio1) {
            LogUtil.d(TAG, "CpAd gdt");

            // A preloaded ready ad is shown at once and marked used; otherwise one is loaded and
            // shown when it arrives.
            if (interstitialAD != null && interstitialADReady) {
                interstitialADReady = false;
                interstitialAD.show();
            } else {
                loadAdCP(true);
            }

        } else {
            LogUtil.d(TAG, "CpAd tt");
            // A new TT native ad object is created for each pick, and the ad is shown as soon as
            // it loads; a load error is only logged.
            TTAdManager ttAdManager = new TTAdHelper().getTTAdManager();

            TTAdNative ttAdNative = ttAdManager.createAdNative(getActivity());

            String codeid = "YOUR_TT_CODE_ID";
            AdSlot adSlot =
                    new AdSlot.Builder()
                            .setCodeId(codeid)
                            .setSupportDeepLink(true)
                            .setImageAcceptedSize(600, 600)
                            .build();

            ttAdNative.loadInteractionAd(adSlot, new TTAdNative.InteractionAdListener() {
                @Override
                public void onError(int code, String message) {
                    LogUtil.e(TAG, "TTAdNative onError code: " + code + ", msg: " + message);
                }

                @Override
                public void onInteractionAdLoad(TTInteractionAd ttInteractionAd) {
                    if (ttInteractionAd == null) return;

                    ttInteractionAd.setAdInteractionListener(new TTInteractionAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked() {
                            LogUtil.d(TAG, "onAdClicked");
                        }

                        @Override
                        public void onAdShow() {
                            LogUtil.d(TAG, "onAdShow");
                        }

                        @Override
                        public void onAdDismiss() {
                            LogUtil.d(TAG, "onAdDismiss");
                        }
                    });

                    ttInteractionAd.showInteractionAd(getActivity());
                }
            });

        }

    }

}
