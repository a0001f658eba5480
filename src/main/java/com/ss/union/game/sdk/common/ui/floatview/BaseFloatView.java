/*
 * show() records the Activity and the screen size and wraps the subclass content in a drag-aware
 * FrameLayout. It adds that layout to the Activity's window manager as a non-focusable panel
 * anchored top-left, placed at a saved position if a holder is given. Subclasses fill rootView in
 * inflateContent, may set up in onInit, and move the window from onMove or onUp by changing
 * layoutParams and calling updateLayout or snapTo. An Application lifecycle callback forwards that
 * Activity's resume to onResumed and its destroy to onDestroyed. onDestroyed unregisters the
 * callback and removes the view.
 */
package com.ss.union.game.sdk.common.ui.floatview;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ss.union.game.sdk.shared.utils.ActivityUtils;

/**
 * A view floating over one Activity, in that Activity's window manager. Drags on it become
 * onMove/onUp; a tap goes through to the content's click listener. It follows the Activity's
 * resume and destroy, and goes away with the Activity.
 */
public abstract class BaseFloatView {

    protected Context context;
    protected ViewGroup rootView;
    protected WindowManager.LayoutParams layoutParams;
    /**
     * Real display size in pixels, including the system bar areas, read once in show.
     */
    protected int screenWidth;
    protected int screenHeight;

    private Activity activity;
    private FloatPositionHolder positionHolder;

    /**
     * Registered on the Application, so it hears every Activity; each callback acts only on the
     * Activity this view was shown on.
     */
    private final Application.ActivityLifecycleCallbacks lifecycle = new ActivityUtils.LifecycleAdapter() {
        @Override
        public void onActivityResumed(Activity a) {
            if (a == activity) {
                onResumed();
            }
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            if (a == activity) {
                onDestroyed();
            }
        }
    };

    public void show(Activity activity) {
        this.activity = activity;
        context = activity;
        screenWidth = getScreenWidth(activity);
        screenHeight = getScreenHeight(activity);
        rootView = new DragLayout(activity);
        // FLAG_NOT_FOCUSABLE leaves key input, including the back key, with the Activity
        // underneath.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With LEFT|TOP gravity, x and y are offsets from the top-left corner, in the same frame
        // as the raw touch coordinates used while dragging.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // The content is inflated and initialised before the window is added, so rootView already
        // holds it when addView runs.
        inflateContent();
        onInit();
        // Without a holder, x and y stay 0 and the view starts at the top-left corner.
        positionHolder = createFloatListener();
        if (positionHolder != null) {
            layoutParams.x = positionHolder.getX();
            layoutParams.y = positionHolder.getY();
        }
        activity.getWindowManager().addView(rootView, layoutParams);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
        // Shown on the Activity that is already in front: it will not be resumed again.
        if (ActivityUtils.getTopActivity() == activity) {
            onResumed();
        }
    }

    protected abstract void inflateContent();

    protected void onInit() {
    }

    protected FloatPositionHolder createFloatListener() {
        return null;
    }

    public void onResumed() {
    }

    public void onDestroyed() {
        activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
        // Checking for a parent first keeps a second destroy, or a destroy after removal, from
        // failing in removeViewImmediate.
        if (rootView.getParent() != null) {
            activity.getWindowManager().removeViewImmediate(rootView);
        }
    }

    public void onMove(int lastX, int lastY, int dx, int dy) {
    }

    public void onUp(int x, int y) {
    }

    /**
     * Only x changes; y keeps its current value.
     */
    protected void snapTo(int x) {
        layoutParams.x = x;
        updateLayout();
    }

    protected void updateLayout() {
        // Timers may still fire after the view was removed.
        if (rootView.getParent() != null) {
            activity.getWindowManager().updateViewLayout(rootView, layoutParams);
        }
    }

    protected int dpToPx(int dp) {
        // For example, 48 dp at density 2.75 gives round(132.0) = 132 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return realMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return realMetrics(context).heightPixels;
    }

    /**
     * getRealMetrics counts the status and navigation bar areas, unlike getMetrics.
     */
    private static DisplayMetrics realMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * Once a touch moves past the touch slop it is a drag: the content gets a cancel and the
     * moves go to onMove, the release to onUp. Shorter touches stay with the content.
     */
    private class DragLayout extends FrameLayout {

        private final int touchSlop;
        private int downX;
        private int downY;
        private int lastX;
        private int lastY;
        private boolean dragging;

        DragLayout(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Runs before the children see each event. Once track returns true, the rest of the
            // gesture is delivered to onTouchEvent instead.
            return track(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Reached after an interception, or when no child took the down event. Returning true
            // keeps the events coming, so a drag that starts on empty space still works.
            track(ev);
            return true;
        }

        private boolean track(MotionEvent ev) {
            int x = (int) ev.getRawX();
            int y = (int) ev.getRawY();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used because the window moves under the finger;
                    // view-relative coordinates would shift as it moves.
                    downX = lastX = x;
                    downY = lastY = y;
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The |= keeps dragging true once set. For example, with a slop of 24 px, a
                    // finger 30 px from the down point starts the drag. The first onMove then gets
                    // dx = 30, because lastX still equals downX.
                    dragging |= Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop;
                    if (dragging) {
                        // onMove is expected to change layoutParams; the holder then saves
                        // whatever position it set.
                        onMove(x, y, x - lastX, y - lastY);
                        lastX = x;
                        lastY = y;
                        if (positionHolder != null) {
                            positionHolder.setX(layoutParams.x);
                            positionHolder.setY(layoutParams.y);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        // A touch that never passed the slop gets no onUp; its up event goes to
                        // the child and becomes its click.
                        onUp(x, y);
                    }
                    break;
                default:
                    break;
            }
            // ACTION_CANCEL falls to default, and dragging keeps its value until the next down.
            return dragging;
        }
    }
}
