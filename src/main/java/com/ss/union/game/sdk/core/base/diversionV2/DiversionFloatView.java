/*
 * Shows a draggable floating entry icon whose images come from a config read by reflection when
 * the class loads. A click calls showWebViewWithMainPageUrl on the same reflected instance and
 * reports the click. The view is in one of three states: a large icon at the right, or a dimmed
 * small icon snapped to the left or right edge. Each layout change records the position and state
 * in a static holder, which refreshLayout restores in a later instance. A timer sends messages to
 * a main-thread handler that shows a bubble beside the snapped icon and re-snaps five seconds
 * later.
 */
package com.ss.union.game.sdk.core.base.diversionV2;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.ss.union.game.sdk.common.ui.floatview.BaseFloatView;
import com.ss.union.game.sdk.common.ui.floatview.FloatPositionHolder;
import com.ss.union.game.sdk.core.base.coupon.event.CrossDiversionV2EventReporter;
import com.ss.union.game.sdk.core.base.debug.automatic_detection.ui.LGScreenOrientationFrameLayout;
import com.bumptech.glide.Glide;
import com.ss.union.game.sdk.lib.utils.ClickListenerWrapper;
import com.ss.union.game.sdk.lib.utils.DensityUtils;
import com.ss.union.game.sdk.lib.utils.NotchUtils;
import com.ss.union.game.sdk.lib.utils.ResourceUtils;
import com.ss.union.game.sdk.lib.utils.log.LogUtils;
import com.ss.union.game.sdk.lib.utils.reflect.Reflector;

import java.util.Timer;
import java.util.TimerTask;

public class DiversionFloatView extends BaseFloatView implements LGScreenOrientationFrameLayout.ScreenOrientationListener {

    /**
     * Used both as the wait before the first fade to the edge in onResumed and as the time the
     * bubble stays before the view re-snaps.
     */
    private static final int AUTO_SUCTION_DELAY_MS = 5000;

    private static final float SUCTION_ALPHA = 0.8f;

    /**
     * 15 × 60 × 1000 = 900000 ms, which fits easily in an int.
     */
    private static final int SUCTION_PERIOD_MS = 15 * 60 * 1000;

    private static final int MSG_AUTO_SUCTION = 100;
    private static final String CROSS_DIVERSION_IMPL_CLASS = "com.ss.union.game.sdk.core.diversion.impl.CrossDiversionV2Impl";

    /**
     * Resolved once, at class load, through the chain getInstance().getDiversionConfig(). Every
     * instance shares it, and bindViews reads its icon URLs.
     */
    private static final LGCrossDiversionV2ResultInfo diversionConfig = Reflector.onClass(CROSS_DIVERSION_IMPL_CLASS).call("getInstance").call("getDiversionConfig").get();

    /**
     * Static, so the position and edge survive from one instance to the next. saveState writes it
     * and restoreState reads it.
     */
    private static SavedPosition savedPosition = new SavedPosition();
    private LGScreenOrientationFrameLayout rootLayout;
    private ImageView bigFloatIcon;
    private ImageView smallFloatIcon;
    private ImageView smallFloatIcon2;
    private ImageView bubbleIcon;
    private ImageView bubbleIcon2;
    /**
     * Timer tasks run on the timer's own background thread, so scheduleAutoSuction only sends
     * messages and leaves view work to the handler.
     */
    private Timer refreshTimer = new Timer();
    private boolean landscape;
    private EdgeState edgeState = EdgeState.NORMAL;
    private Margins landscapeMargins = new Margins();
    private Margins portraitMargins = new Margins();

    /**
     * Bound to the main looper, so the view changes below run on the UI thread. The delayed
     * re-snap is posted on rootView, not on this handler, and in the NORMAL state it does nothing.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_AUTO_SUCTION) {
                updateSuctionViews();

                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (edgeState == EdgeState.SUCTION_EDGE_LEFT) {
                            snapToLeftEdge();
                        } else if (edgeState == EdgeState.SUCTION_EDGE_RIGHT) {
                            snapToRightEdge();
                        }
                    }
                }, AUTO_SUCTION_DELAY_MS);
            }
        }
    };

    /**
     * Shorter and longer screen sides, captured in inflateContent. onConfigurationChanged maps
     * them onto screenWidth and screenHeight by orientation.
     */
    int shortSide;
    int longSide;


    /**
     * Starts at (-1, -1) with NORMAL, which restoreState treats as nothing saved.
     */
    private static class SavedPosition implements FloatPositionHolder {
        int x = -1;
        int y = -1;
        EdgeState state = EdgeState.NORMAL;

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public void setY(int y) {
            this.y = y;
        }

        @Override
        public void setX(int x) {
            this.x = x;
        }

        public EdgeState getState() {
            return state;
        }

        public void setState(EdgeState state) {
            this.state = state;
        }
    }

    private void saveState() {
        if (savedPosition != null) {
            savedPosition.setX(layoutParams.x);
            savedPosition.setY(layoutParams.y);
            savedPosition.setState(edgeState);
        }
    }

    private void restoreState() {
        // Only positive coordinates are restored. The initial -1 values, and a saved x or y of 0,
        // keep refreshLayout's defaults and the current edge state.
        if (savedPosition != null && savedPosition.getX() > 0 && savedPosition.getY() > 0) {
            layoutParams.x = savedPosition.getX();
            layoutParams.y = savedPosition.getY();
            edgeState = savedPosition.getState();
        }
    }

    private void refreshLayout() {
        rootView.measure(0, 0);
        layoutParams.x = screenWidth - rootView.getMeasuredWidth();
        // The division happens first. For example, a screenHeight of 2340 gives 468 × 2 = 936,
        // about two fifths of the way down.
        layoutParams.y = screenHeight / 5 * 2;
        // A position saved earlier, by this view or one before it, replaces the defaults above.
        // The branch below then lays the view out on the restored edge and saves it again.
        restoreState();
        if (edgeState == EdgeState.NORMAL) {
            showNormal();
        }
        if (edgeState == EdgeState.SUCTION_EDGE_RIGHT) {
            snapToRightEdge();
        }
        if (edgeState == EdgeState.SUCTION_EDGE_LEFT) {
            snapToLeftEdge();
        }

    }

    /**
     * Looks up the children by resource name and starts loading all five image URLs. Both small
     * icons use the same smallIcon URL. It then registers this view for orientation callbacks.
     */
    private void bindViews() {
        rootLayout = findViewByName("lg_dv_float_layout_root");
        bigFloatIcon = findViewByName("lg_dv_big_float_image");
        smallFloatIcon = findViewByName("lg_dv_small_float_image");
        smallFloatIcon2 = findViewByName("lg_dv_small_float_image2");
        bubbleIcon = findViewByName("lg_dv_bubble_image");
        bubbleIcon2 = findViewByName("lg_dv_bubble_image2");
        loadImage(bubbleIcon, diversionConfig.bubbleIcon);
        loadImage(bubbleIcon2, diversionConfig.bubbleIcon2);

        loadImage(smallFloatIcon2, diversionConfig.smallIcon);
        loadImage(smallFloatIcon, diversionConfig.smallIcon);
        loadImage(bigFloatIcon, diversionConfig.bigIcon);
        rootLayout.setScreenOrientationListener(this);
        rootLayout.setOnClickListener(new ClickListenerWrapper(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Reflector.onClass(CROSS_DIVERSION_IMPL_CLASS).call("getInstance").call("showWebViewWithMainPageUrl");
                CrossDiversionV2EventReporter.reportEntryButtonClick();
            }
        }));
    }

    /**
     * 获取左边距
     */
    private int getLeftMargin() {
        if (landscape) {
            return landscapeMargins.left;
        } else {
            return portraitMargins.left;
        }
    }

    /**
     * Puts the large icon at full opacity flush with the right side, with x = screenWidth −
     * measured width. measure(0, 0) supplies that width without a real layout pass.
     */
    private void showNormal() {
        edgeState = EdgeState.NORMAL;
        rootView.measure(0, 0);
        rootLayout.setAlpha(1.0f);
        snapTo(screenWidth - rootView.getMeasuredWidth());
        bubbleIcon.setVisibility(View.GONE);
        bubbleIcon2.setVisibility(View.GONE);
        smallFloatIcon.setVisibility(View.GONE);
        smallFloatIcon2.setVisibility(View.GONE);
        bigFloatIcon.setVisibility(View.VISIBLE);
        saveState();

    }

    /**
     * Shows the second small icon at 0.8 opacity at the left margin: 44dp in landscape on a
     * notched screen, otherwise 0.
     */
    private void snapToLeftEdge() {
        edgeState = EdgeState.SUCTION_EDGE_LEFT;
        rootLayout.setAlpha(SUCTION_ALPHA);
        bubbleIcon.setVisibility(View.GONE);
        bubbleIcon2.setVisibility(View.GONE);
        smallFloatIcon.setVisibility(View.GONE);
        smallFloatIcon2.setVisibility(View.VISIBLE);
        bigFloatIcon.setVisibility(View.GONE);
        rootView.measure(0, 0);
        snapTo(getLeftMargin());
        saveState();
    }

    /**
     * Places the view so that only 30dp of it lies inside the right side of the screen. For
     * example, if screenWidth is 1080 and 30dp converts to 90px, x is 990.
     */
    private void snapToRightEdge() {
        edgeState = EdgeState.SUCTION_EDGE_RIGHT;
        rootLayout.setAlpha(SUCTION_ALPHA);
        bubbleIcon.setVisibility(View.GONE);
        bubbleIcon2.setVisibility(View.GONE);
        smallFloatIcon.setVisibility(View.VISIBLE);
        smallFloatIcon2.setVisibility(View.GONE);
        bigFloatIcon.setVisibility(View.GONE);
        rootView.measure(0, 0);
        LogUtils.e("DiversionFloatView", "screenWidth = " + screenWidth + " (screenWidth - rootView.getMeasuredWidth())=   " + (screenWidth - rootView.getMeasuredWidth()) + "rootView.getMeasuredWidth()= " + (rootView.getMeasuredWidth()));
        snapTo(screenWidth - dpToPx(30));
        saveState();
    }

    /**
     * The 500 ms animation from 1.0 to 0.8 only changes drawing. snapToRightEdge sets the 0.8
     * alpha that remains once the animation ends.
     */
    private void fadeToSuction() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, SUCTION_ALPHA);
        alphaAnimation.setDuration(500);
        rootLayout.startAnimation(alphaAnimation);
        snapToRightEdge();
    }

    /**
     * The bubble phase. For the current edge it shows the bubble with its small icon and
     * re-measures the wider content. On the right, x = screenWidth − measured width, so the whole
     * group fits on screen; on the left, x is the margin.
     */
    private void updateSuctionViews() {
        bigFloatIcon.setVisibility(View.GONE);
        if (edgeState == EdgeState.SUCTION_EDGE_RIGHT) {
            bubbleIcon.setVisibility(View.VISIBLE);
            bubbleIcon2.setVisibility(View.GONE);
            smallFloatIcon.setVisibility(View.VISIBLE);
            smallFloatIcon2.setVisibility(View.GONE);
            rootView.measure(0, 0);
            snapTo(screenWidth - rootView.getMeasuredWidth());
        } else if (edgeState == EdgeState.SUCTION_EDGE_LEFT) {
            bubbleIcon2.setVisibility(View.VISIBLE);
            bubbleIcon.setVisibility(View.GONE);
            smallFloatIcon2.setVisibility(View.VISIBLE);
            smallFloatIcon.setVisibility(View.GONE);
            rootView.measure(0, 0);
            snapTo(getLeftMargin());
        }

    }

    /**
     * Removes only queued messages. The timer keeps firing, and a re-snap already posted on
     * rootView still runs.
     */
    private void cancelAutoSuction() {
        handler.removeMessages(MSG_AUTO_SUCTION);
    }


    private <T extends View> T findViewByName(String name) {
        return rootView.findViewById(ResourceUtils.getId(name));
    }

    /**
     * First run is immediate (delay 0), then every 15 minutes. Each call adds another task to the
     * same timer.
     */
    private void scheduleAutoSuction() {
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = MSG_AUTO_SUCTION;
                handler.sendMessage(message);
            }
        }, 0, SUCTION_PERIOD_MS);
    }

    @Override
    protected void onInit() {
        super.onInit();
        // Drops the fullscreen flag and lays the window out against the whole screen, so the x/y
        // coordinates ignore screen decorations.
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;


        // The landscape left margin keeps a snapped view clear of a notch.
        landscapeMargins.left = NotchUtils.hasNotch(context) ? DensityUtils.dp2px(44) : 0;
        landscapeMargins.top = DensityUtils.dp2px(31);
        landscapeMargins.right = 0;
        landscapeMargins.bottom = DensityUtils.dp2px(32);

        portraitMargins.left = 0;
        portraitMargins.top = DensityUtils.dp2px(44);
        portraitMargins.right = 0;
        portraitMargins.bottom = DensityUtils.dp2px(34);
        // Deferred to rootView's message queue, so refreshLayout runs after onInit has returned.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout();
            }
        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On a 1080 × 2340 screen, landscape gives a screenWidth of 2340 and a screenHeight of
        // 1080. Portrait gives the reverse.
        landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            screenWidth = longSide;
            screenHeight = shortSide;
        } else {
            screenWidth = shortSide;
            screenHeight = longSide;
        }
        refreshLayout();
    }

    @Override
    public void onDestroyed() {
        super.onDestroyed();
        refreshTimer.cancel();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Moves by the drag deltas and then clamps y between the top and bottom margins. x is clamped
     * only in landscape, and only on the left. edgeState stays as it is during the drag. Saving on
     * each move lets a new instance resume where the drag stopped.
     */
    @Override
    public void onMove(int lastX, int lastY, int dx, int dy) {
        layoutParams.x += dx;
        layoutParams.y += dy;
        if (landscape) {
            layoutParams.x = Math.max(landscapeMargins.left, layoutParams.x);
            layoutParams.y = Math.max(landscapeMargins.top, layoutParams.y);
            // For example, with a 1080 screen height, a 96px bottom margin and a 150px view, y can
            // be at most 834.
            layoutParams.y = Math.min(BaseFloatView.getScreenHeight(context) - landscapeMargins.bottom - rootLayout.getMeasuredHeight(), layoutParams.y);
        } else {
            layoutParams.y = Math.max(portraitMargins.top, layoutParams.y);
            layoutParams.y = Math.min(BaseFloatView.getScreenHeight(context) - portraitMargins.bottom - rootLayout.getMeasuredHeight(), layoutParams.y);
        }
        cancelAutoSuction();
        updateLayout();
        saveState();
    }

    @Override
    public void onResumed() {
        super.onResumed();
        if (edgeState == EdgeState.NORMAL) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A drag in the meantime has already put the view on the edge the user chose.
                    if (edgeState == EdgeState.NORMAL) {
                        fadeToSuction();
                    }
                    scheduleAutoSuction();
                    updateSuctionViews();
                }
            }, AUTO_SUCTION_DELAY_MS);
        }

    }

    /**
     * Chooses the edge from the view's left x against half the width. On a 1080-wide screen, x =
     * 541 snaps right and x = 540 snaps left.
     */
    @Override
    public void onUp(int x, int y) {
        super.onUp(x, y);
        if (layoutParams.x > screenWidth / 2) {
            snapToRightEdge();
        } else {
            snapToLeftEdge();
        }
    }

    enum EdgeState {
        SUCTION_EDGE_RIGHT,
        SUCTION_EDGE_LEFT,
        NORMAL
    }

    static class Margins {
        int left;
        int top;
        int right;
        int bottom;
    }

    @Nullable
    @Override
    protected FloatPositionHolder createFloatListener() {
        return null;
    }

    /**
     * Records both sides before inflating, because later orientation changes reuse them instead of
     * querying the screen again.
     */
    @Override
    protected void inflateContent() {
        int width = getScreenWidth(context);
        int height = getScreenHeight(context);
        shortSide = Math.min(width, height);
        longSide = Math.max(width, height);
        View root = LayoutInflater.from(context).inflate(ResourceUtils.getLayout("lg_dv_float_view"), rootView, false);
        rootView.addView(root);
        bindViews();
    }

    /**
     * dontAnimate makes each image appear without Glide's transition.
     */
    private void loadImage(final ImageView imageView, String url) {
        Glide.with(imageView.getContext()).load(url).dontAnimate().into(imageView);
    }
}
