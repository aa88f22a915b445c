/*
 * Runs the sea screen of a drift-bottle app. It fetches bottles page by page through BottlesAPI,
 * scatters up to pageLimit tappable bottle images at random, non-overlapping spots in a container,
 * and opens a BottleDialog or an interstitial ad when one is tapped. Fetched bottles wait in
 * bottles, shown ones move to pages, and bottleRects keeps the squares already taken, so a full
 * reload resets the three lists and the container's children together. Both BottlesAPI callbacks
 * hop to the UI thread, and isFetching lets only one bottles request run at a time. When the
 * server has nothing left and nothing is on screen, a one-second Timer counts down and then
 * refetches; publishing a bottle plays a throw animation.
 */
package com.lorrato.mgbottle.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.lorrato.mgbottle.helpers.PermissionLocationHelper;
import com.lorrato.mgbottle.helpers.TTAdHelper;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.helpers.serviceapis.BottlesAPI;
import com.lorrato.mgbottle.helpers.serviceapis.ResultsOffsetCallback;
import com.lorrato.mgbottle.models.LocationCoordinate2D;
import com.lorrato.mgbottle.ui.base.BaseFragment;
import com.lorrato.mgbottle.ui.sea.BottleDialog;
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

public class FragmentBottle extends BaseFragment {
    /**
     * Request code shared by both create screens; onActivityResult plays the throw animation only
     * for this code together with RESULT_OK.
     */
    private final int REQUEST_PUBLISH = 1110;

    private View mView;
    private ImageView imgHeadSky;
    /**
     * Parent of every bottle ImageView. onFragmentResume uses its child count to decide whether a
     * reload is needed.
     */
    private RelativeLayout layout_bottle_container;

    /**
     * The two starfish images and tv_empty_tips together form the empty-sea state that showEmpty
     * toggles.
     */
    private View img_starfish;
    private View img_starfish2;
    private TextView tv_empty_tips;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_bottle, container,false);

        // Both helpers look views up through mView, so they must run after the inflate above.
        this.initComponent();
        this.bindEvent();

        // The helper's callback starts location updates once the permission check passes. loadData
        // later reads the resulting fix from MyApplication's currentLocation and sends no
        // coordinate while that fix is null.
        permissionLocationHelper = new PermissionLocationHelper(getActivity(), new PermissionLocationHelper.Callback() {
            @Override
            public void onLocationCheck() {
                MyApplication.getApplication().startLocation();
            }
        });
        permissionLocationHelper.doWithCheckLocationPermission();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 500);

        return mView;
    }


    private void initComponent() {
        this.imgHeadSky = mView.findViewById(R.id.img_head);


        this.layout_bottle_container = mView.findViewById(R.id.layout_bottle_container);

        this.img_starfish = mView.findViewById(R.id.img_starfish);
        this.img_starfish2 = mView.findViewById(R.id.img_starfish2);
        this.tv_empty_tips = mView.findViewById(R.id.tv_empty_tips);
    }

    private void bindEvent() {
        mView.findViewById(R.id.img_filter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterAction();
            }
        });

        mView.findViewById(R.id.img_create_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createAction();
            }
        });
    }

    private void filterAction() {
        ActionSheet actionSheet = new ActionSheet(getContext());
        actionSheet.setCancelableOnTouchMenuOutside(true);
        actionSheet.setCancelButtonTitle("取消");
        actionSheet.addItems("不限性别", "只看女生", "只看男生");
        actionSheet.setTitle("筛选");
        // Maps the menu position to the gender code sent to BottlesAPI: position 0 sends 0,
        // position 1 (women only) sends 2, position 2 (men only) sends 1, and any other position
        // falls back to 0.
        actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
            @Override
            public void onItemClick(int itemPosition) {
                switch (itemPosition) {
                    case 0:
                        filterGender = 0;
                        break;
                    case 1:
                        filterGender = 2;
                        break;
                    case 2:
                        filterGender = 1;
                        break;
                    default:
                        filterGender = 0;
                        break;
                }

                // A full reload resets offset and, on success, rebuilds all three lists, so the
                // new filter applies from the first page. The reload is dropped if a fetch is
                // still running.
                loadData(false);
            }
        });
        actionSheet.showMenu();
    }

    private void createAction() {
        // Returns early when either AppUtil check returns false, so the publish menu opens only
        // after both checks pass.
        if (!AppUtil.checkLogin(getContext())) {
            return;
        }
        if (!AppUtil.checkOrBindMobile(getContext())) {
            return;
        }

        ActionSheet actionSheet = new ActionSheet(getContext());
        actionSheet.setCancelableOnTouchMenuOutside(true);
        actionSheet.setCancelButtonTitle("取消");
        actionSheet.addItems("语音", "卡片");
        actionSheet.setTitle("发布");
        actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
            @Override
            public void onItemClick(int itemPosition) {
                // Both options start their create screen with REQUEST_PUBLISH; any other position
                // starts nothing.
                switch (itemPosition) {
                    case 0:
                        Intent intent = new Intent(getActivity(), CreateAudioBottleActivity.class);
                        startActivityForResult(intent, REQUEST_PUBLISH);
                        break;
                    case 1:
                        Intent intent2 = new Intent(getActivity(), CreateCardBottleActivity.class);
                        startActivityForResult(intent2, REQUEST_PUBLISH);
                        break;
                }
            }
        });
        actionSheet.showMenu();
    }

    PermissionLocationHelper permissionLocationHelper;
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the grant results to the location helper, which owns the permission flow started
        // in onCreateView.
        permissionLocationHelper.handleOnRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The toast is delayed by 1200 ms, the same length as the throw animation started just
        // before, so it appears as the bottle vanishes.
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



    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // An empty container means nothing is drawn, either on the first resume or in the
        // empty-sea state, so a fresh fetch runs. While bottles are still on screen, the current
        // page is kept.
        if (layout_bottle_container.getChildCount() < 1) {
            loadData(false);
        }
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // The countdown does not keep running while the fragment is paused; on resume, a refetch
        // happens if the container has no children.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the interstitial that loadAdCP created, whether it was preloaded or shown.
        if (interstitialAD != null) {
            interstitialAD.destroy();
        }

        super.onDestroy();
    }


    private Timer timer;
    /**
     * Countdown length used when an empty page arrives. The failure path parses its own value
     * instead of reading this field.
     */
    private int seconds = 60;
    /**
     * Remaining seconds; the timer task decrements it on the UI thread.
     */
    private int currentSeconds = 0;
    /**
     * Gender code passed to BottlesAPI.bottles, set from the filter menu; 0 is the default.
     */
    private int filterGender = 0;
    /**
     * Cancels any running timer first, so only one countdown ticks at a time. The task first fires
     * after one second and then every second. With seconds = 3, the tips read 2, then 1, then 0;
     * at 0 the timer stops and a full reload runs.
     */
    private void startCountDown(int seconds) {
        if (timer != null) {
            timer.cancel();
        }

        currentSeconds = seconds;

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread, so it checks the activity before
                // posting UI work to it.
                if (activityDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentSeconds--;
                        String message = "此区域的漂流瓶都被捡完了呢~\n要等一会哦 倒计时 " + currentSeconds + " 秒";
                        tv_empty_tips.setText(message);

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
     * Hides with INVISIBLE rather than GONE, so these views keep their layout space while hidden.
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
     * Paging cursor returned by the server. An empty value requests the first page, and each
     * successful response replaces it.
     */
    String offset = "";
    /**
     * Set while a bottles request is in flight and cleared by both callbacks on the UI thread.
     * loadData calls made in the meantime are dropped, not queued.
     */
    private boolean isFetching = false;

    /**
     * With isLoadMore false, the offset resets, and a successful reply replaces every list and
     * clears the sea. With true, the reply is only appended to bottles, for showNextBottle to draw
     * later.
     */
    private void loadData(boolean isLoadMore) {
        if (isFetching) {
            return;
        }
        isFetching = true;

        if (!isLoadMore) {
            offset = "";
        }

        // The last location fix, if any, is sent as coordinates; otherwise null goes to
        // BottlesAPI.
        AMapLocation location = MyApplication.getApplication().currentLocation;
        LocationCoordinate2D localCoordinate2D = null;
        if (location != null) {
            localCoordinate2D = new LocationCoordinate2D(location.getLatitude(), location.getLongitude());
        }

        BottlesAPI.bottles(filterGender, offset, localCoordinate2D, new ResultsOffsetCallback<DiscoveredBottle>() {
            @Override
            public void onFailure(final RequestError error) {
                // The activity may be gone by the time the reply arrives, and getActivity() could
                // then not be used for the UI hop.
                if (activityDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;

                        // For error code 4030100, the wait comes from an errorMessage with exactly
                        // two colon-separated parts, the second being seconds. A message "wait:45"
                        // gives 45, while an empty message or any other number of parts keeps 60.
                        if (error.errorCode == 4030100) {
                            int seconds = 60;
                            if (!TextUtils.isEmpty(error.errorMessage)) {
                                String[] parray = error.errorMessage.split(":");
                                if (parray.length == 2) {
                                    seconds = Integer.parseInt(parray[1]);
                                }
                            }
                            // 直到漂流瓶全部取完才显示冷却时间
                            if (pages.isEmpty()) {
                                startCountDown(seconds);
                                showEmpty(true);
                            }
                        } else {
                            // Any other error only shows a toast; bottles already on screen stay.
                            Toast.makeText(getActivity(), "请求异常", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            @Override
            public void onCompletion(List<DiscoveredBottle> datas, final String offset) {
                if (activityDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        // The server's next cursor is stored even for an empty reply, so a later
                        // load-more continues from it.
                        FragmentBottle.this.offset = offset;

                        if (!isLoadMore) {
                            // A full reload discards queued, shown and placement data together;
                            // stale bottleRects entries would otherwise block the spots of views
                            // removed below.
                            bottles = new ArrayList<>();
                            pages = new ArrayList<>();
                            bottleRects = new ArrayList<>();

                            // 清空旧数据
                            int childCount = layout_bottle_container.getChildCount();
                            // Each bottle runs an infinite rotate, so animations are cleared
                            // before the views are removed.
                            for (int i = 0; i < childCount; i++) {
                                View view = layout_bottle_container.getChildAt(i);
                                view.clearAnimation();
                            }
                            layout_bottle_container.removeAllViews();
                        }

                        // After a full reload, pages was just reset, so an empty reply always
                        // shows the empty state. An empty load-more does so only when no bottle is
                        // left on screen.
                        if (datas.isEmpty()) {
                            if (pages.isEmpty()) {
                                // 直到漂流瓶全部取完才显示冷却时间
                                showEmpty(true);
                                // Uses the seconds field, 60, not a server-supplied value.
                                startCountDown(seconds);
                            }
                            return;
                        } else {
                            showEmpty(false);
                            // Bottles are back, so the empty sea's countdown ends here.
                            if (timer != null) {
                                timer.cancel();
                            }
                        }

                        // A load-more only queues the new bottles; they appear one at a time as
                        // pickUp calls showNextBottle after each pick.
                        if (isLoadMore) {
                            // old list
                            bottles.addAll(datas);
                        } else {
                            bottles.clear();
                            bottles.addAll(datas);

                            // Only a full reload draws the first page.
                            showBottles();
                        }
                    }
                });
            }
        });
    }



    /**
     * Read from the container while still zero, then kept for every later placement.
     */
    private int parentWidth = 0;
    private int parentHeight = 0;
    /**
     * Squares taken by bottles on screen; isCovered checks new placements against them.
     */
    private List<Rect> bottleRects = new ArrayList<>();
    // server bottle array;
    private List<DiscoveredBottle> bottles = new ArrayList<>();
    // displayed bottle array;
    private List<DiscoveredBottle> pages = new ArrayList<>();
    /**
     * Most bottles showBottles puts on screen in one pass.
     */
    private int pageLimit = 6;

    /**
     * Moves bottles to the screen one at a time until pages reaches pageLimit or every fetched
     * bottle is drawn. With 10 fetched, 6 are drawn and 4 stay queued; with 3 fetched, all 3 are
     * drawn.
     */
    private void showBottles() {
        int size = bottles.size();
        LogUtil.d(TAG, "size: " + size);

        for (int i = 0; i < size; i++) {
            // 因为每次回弹移除后，都会自动加载下一个，所以这里只需要加一个即可
            showNextBottle();

            // 只显示页面显示量的瓶子
            int pageSize = pages.size();
            if (pageSize >= pageLimit) {
                break;
            }
        }
    }

    /**
     * When the queue is empty, it starts a load-more and returns, because that request is
     * asynchronous and fills bottles only later. Otherwise it moves the head of bottles to pages
     * and draws an image for it.
     */
    private void showNextBottle() {
        // 这里无法判断瓶子总数，所以依然检测是否需要加载新数据
        if (bottles.size() == 0) {
            loadData(true);
        }
        if (bottles.isEmpty()) {
            return;
        }

        final DiscoveredBottle bottle = bottles.get(0);
        pages.add(bottle);
        bottles.remove(0);

        // The image is not tied to this bottle; pickUp always opens the front of pages, whichever
        // image was tapped.
        addBottle();
        // Audio and video are downloaded right away. On success, the bottle's URLString is
        // replaced by the local file path; a failed download only logs and leaves the remote URL
        // in place.
        if (bottle.audio != null) {
            Downloader.downloadFile(URLHelper.dataURL(bottle.audio.URLString), FileManager.createUniqueAttachmentAudioFilePath(), new Downloader.Callback() {
                @Override
                public void onFailure(int statusCode, String rawResponse, String errorMessage) {
                    LogUtil.e(TAG, "下载资源失败 " + rawResponse);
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
                public void onFailure(int statusCode, String rawResponse, String errorMessage) {
                    LogUtil.e(TAG, "下载资源失败 " + rawResponse);
                }

                @Override
                public void onCompletion(String filePath) {
                    bottle.video.URLString = filePath;
                }
            });
        }

        // 如果是广告类型，在显示的时候就直接载入，为后面捡取铺垫
        if (bottle.kind.equals(DiscoveredBottle.Kind.Adcp.rawValue())) {
            // autoShow is false, so the ad is only loaded here; showAdCP later shows this instance
            // if its GDT branch is chosen.
            loadAdCP(false);
        }
    }

    /**
     * Picks a random ibSize square inside the container that overlaps no entry of bottleRects,
     * trying at most 1000 times. If every try overlaps, the last position is still used but not
     * recorded, so later placements may overlap it.
     */
    private void addBottle() {
        final ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.sea_icon_bottle);

        if (parentWidth == 0) {
            parentWidth = layout_bottle_container.getWidth();
        }
        if (parentHeight == 0) {
            parentHeight = layout_bottle_container.getHeight();
        }

        int ibSize = ScreenUtil.dip2px(getContext(), 70);

        Random random = new Random();
        final Rect rect = new Rect();
        for (int i=0; i<1000; i++) {
            // Ranges never fall below 200, so nextInt gets a positive bound even when the
            // container has not been laid out and reports zero size.
            int rangeW = Math.max(200, parentWidth - ibSize);
            int rangeH = Math.max(200, parentHeight - ibSize);
            rect.left = random.nextInt(rangeW);
            rect.top = random.nextInt(rangeH);
            rect.right = rect.left + ibSize;
            rect.bottom = rect.top + ibSize;

            if (!isCovered(rect)) {
                bottleRects.add(rect);
                break;
            }
            LogUtil.d(TAG, "try: " + i);
        }

        // Width grows with depth, from 0.7 of ibSize at the top toward 1.0 at the bottom. If
        // ibSize is 210 in a 1000 px tall container, a top of 395 gives rt of about 0.5,
        // offsetSize 31 and ibW 147 + 31 = 178. The added 0.01 keeps the division defined when
        // parentHeight equals ibSize.
        double baseSize = ibSize;
        double ratio = 0.7 / 1.0;
        int baseW = (int) (baseSize * ratio);
        // 实现距离越下面瓶子越大的效果
        double rt = (double) rect.top / (parentHeight - ibSize + 0.01);
        int offsetSize = (int) (rt * (baseSize * 0.3));
        int ibW = baseW + offsetSize;
        int ibH = (int) (ibW * 0.60555553F);

        LogUtil.d(TAG, "baseW: " + baseW + ", offset: " + offsetSize + ", ibW: " + ibW + ", ibH: " + ibH);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ibW, ibH);
        // Position comes only from the margins, measured from the container's top-left corner.
        params.setMargins(rect.left, rect.top, 0, 0);
        imageView.setLayoutParams(params);
        layout_bottle_container.addView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the view and its square frees the spot for a new placement; pickUp then
                // decides what the tap opens.
                imageView.clearAnimation();
                layout_bottle_container.removeView(imageView);

                bottleRects.remove(rect);

                pickUp();
            }
        });

        // 扭动
        RotateAnimation rAnim = new RotateAnimation(-2f, 2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rAnim.setInterpolator(new OvershootInterpolator());  //动画的过渡效果
        rAnim.setDuration(1900); //动画的执行时间
        rAnim.setRepeatCount(Animation.INFINITE);
        rAnim.setRepeatMode(Animation.REVERSE);
        imageView.startAnimation(rAnim);
    }

    /**
     * Rect.intersects uses strict comparisons, so squares that only touch along an edge do not
     * count as overlapping.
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
     * Draws a temporary bottle at one fifth of the width and four fifths of the height. Over 1200
     * ms it moves right by three fifths of the width and up by eight tenths of the height while
     * shrinking away, and it is removed at the end. In a 1000 by 1500 container it starts at (200,
     * 1200) and travels 600 right and 1200 up. It is never added to bottleRects.
     */
    private void throwing() {
        final ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.sea_icon_bottle);

        // Reads the container size fresh here instead of using the cached fields.
        int parentWidth = layout_bottle_container.getWidth();
        int parentHeight = layout_bottle_container.getHeight();

        int ibSize = ScreenUtil.dip2px(getContext(), 70);
        int ibH = (int) (ibSize * 0.60555553F);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ibSize, ibH);
        params.setMargins(parentWidth / 5, parentHeight * 4 / 5, 0, 0);
        imageView.setLayoutParams(params);
        layout_bottle_container.addView(imageView);

        // 旋转速度
        RotateAnimation rAnim = new RotateAnimation(0, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rAnim.setInterpolator(new LinearInterpolator());  //匀快，顶到末尾停顿好明显
        rAnim.setDuration(300); //动画的执行时间
        // Three repeats give four 300 ms turns, matching the 1200 ms of the other animations.
        rAnim.setRepeatCount(3);
        rAnim.setRepeatMode(Animation.RESTART);

        TranslateAnimation transX = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, parentWidth * 3 / 5,
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
        TranslateAnimation transY = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, -parentHeight * 8 / 10);

        // 位移动画
        transX.setInterpolator(new LinearInterpolator());
        transX.setRepeatCount(0);
        transY.setInterpolator(new DecelerateInterpolator());
        transY.setRepeatCount(0);
        transX.setDuration(1200);
        transY.setDuration(1200);

        // With no pivot given, the scale shrinks toward the view's top-left corner.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0);
        scaleAnimation.setDuration(1200);

        // Passing false lets each child keep its own interpolator instead of sharing the set's.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(rAnim);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(transX);
        animationSet.addAnimation(transY);
        // Without fill-after, the view would return to its start when the set ends, so it is
        // removed in onAnimationEnd.
        animationSet.setFillAfter(false);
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
     * 捡起
     */
    private void pickUp() {
        // Takes the front of pages, whatever image was tapped. If that empties the page, a full
        // reload starts at once, and on success it clears the container and redraws.
        if (pages.isEmpty()) {
            return;
        }
        final DiscoveredBottle bottle = pages.get(0);
        pages.remove(0);

        if (pages.isEmpty()) {
            loadData(false);
        }

        // Ad bottles open an interstitial instead of the dialog. They skip the picked request, and
        // no replacement bottle is scheduled for them here.
        if (bottle.kind.equals(DiscoveredBottle.Kind.Adcp.rawValue())) {
            showAdCP();
            return;
        }


        // 捡起请求
        BottlesAPI.picked(bottle.ID);

        BottleDialog bottleDialog = new BottleDialog(getActivity(), bottle);
        // The dialog's drop action replays the throw animation.
        bottleDialog.setDropAction(new FurtherAction() {
            @Override
            public void execute() {
                throwing();
            }
        });
        bottleDialog.show();

        // 捡起后加载下一个
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Refills the spot freed by this pick from the queue, or starts a load-more when
                // the queue is empty.
                showNextBottle();
            }
        }, 300);
    }







    /**
     * Current interstitial. loadAdCP destroys any previous instance first, so at most one is alive
     * at a time.
     */
    UnifiedInterstitialAD interstitialAD = null;
    /**
     * Retries after onNoAD. The count is only ever decremented, so these three retries are shared
     * by every load during the fragment's life.
     */
    private int tryReloadLimit = 3;

    /**
     * autoShow chooses between showing the ad as soon as it arrives (the call from showAdCP) and
     * only keeping it ready (the preload from showNextBottle).
     */
    private void loadAdCP(final boolean autoShow) {
        if (interstitialAD != null) {
            interstitialAD.close();
            interstitialAD.destroy();
            interstitialAD = null;
        }

        // 插屏广告
        interstitialAD = new UnifiedInterstitialAD(getActivity(), "YOUR_GDT_APP_ID", "YOUR_GDT_CP_POS_ID", new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {
                LogUtil.d(TAG, "onADReceive");

                if (autoShow) {
                    interstitialAD.show();
                }
            }

            @Override
            public void onNoAD(AdError adError) {
                LogUtil.d(TAG, "onNoAD adError: " + adError.getErrorMsg());
                if (tryReloadLimit > 0) {
                    LogUtil.d(TAG, "try reload SplashAD");
                    tryReloadLimit--;
                    // Each retry builds a fresh instance, replacing the one that reported no ad.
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
     * Splits the ad_ratio_bottle_cp control value at the colon and compares its first number with
     * a random 0 to 9. With "7:3", draws 0 to 6 choose the GDT interstitial and 7 to 9 the TT one,
     * so about 70% go to GDT. A first number of 10 or more always picks GDT.
     */
    private void showAdCP() {
        String ratioStr = AppConfig.getInstance().getControl("ad_ratio_bottle_cp", AdConsts.defaultTypeRatio);
        String[] ratioArray = ratioStr.split(":");
        int ratio1 = ratioArray.length > 0 ? Integer.valueOf(ratioArray[0]) : 10;
        if (ratioArray.length > 1) {
            Integer.valueOf(ratioArray[1]);
        }
        int randomNumber = new Random().nextInt(10);
        LogUtil.d(TAG, "ratioStr: " + ratioStr + ", ratio1: " + ratio1 + ", number: " + randomNumber);
        if (randomNumber < ratio1) {
            // 腾讯
            LogUtil.d(TAG, "CpAd gdt");
            // Shows the instance preloaded when the ad bottle appeared; if there is none, one is
            // loaded and shown when it arrives.
            if (interstitialAD != null) {
                interstitialAD.show();
            } else {
                loadAdCP(true);
            }
        } else {
            LogUtil.d(TAG, "CpAd tt");
            // 字节跳动
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId("YOUR_TT_CP_CODE_ID")
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(600, 600)
                    .build();
            // A new TT ad native is created for each pick. The loaded ad is shown right away, and
            // an error is only logged.
            TTAdHelper ttAdHelper = new TTAdHelper();
            TTAdNative ttAdNative = ttAdHelper.getTTAdManager().createAdNative(getActivity());
            ttAdNative.loadInteractionAd(adSlot, new TTAdNative.InteractionAdListener() {
                @Override
                public void onError(int code, String message) {
                    LogUtil.e(TAG, "TTAdNative onError code: " + code + ", msg: " + message);
                }

                @Override
                public void onInteractionAdLoad(TTInteractionAd ad) {
                    // A null ad shows nothing.
                    if (ad == null) {
                        return;
                    }

                    ad.setAdInteractionListener(new TTInteractionAd.AdInteractionListener() {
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

                    ad.showInteractionAd(getActivity());
                }
            });
        }
    }

}
