/*
 * Holds the WindowManager parameters for a floating overlay and turns touches on it into calls to
 * its listener. A down remembers the raw finger point and the window's position. Moves beyond the
 * touch slop start a drag, which shifts params.x and params.y by the finger's travel and asks the
 * listener to move the window. An up either ends a drag, asking for removal when it ends near the
 * bottom, or toggles the submenu. This class never calls WindowManager itself, so the owner adds
 * it with getParams and applies the params on onMoveLayout.
 */
package io.draveza.service.main.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * The floating debug icon's window. A tap opens or closes the menu, a drag moves the icon, and a
 * drop on the bottom edge of the screen removes it.
 */
public class DebugLayout extends LinearLayout {
    public interface DebugLayoutListener {
        void onShowSubItem();

        void onHideSubItem();

        void onMoveLayout();

        void onRemoveLayout();
    }

    private final DebugLayoutListener listener;
    private final WindowManager.LayoutParams params;
    /**
     * The system distance, in pixels, a finger may move before the touch counts as a drag.
     */
    private final int touchSlop;
    private boolean menuShown;
    private boolean dragging;
    private float downX, downY;
    private int startX, startY;

    public DebugLayout(Context context, DebugLayoutListener listener) {
        super(context);
        this.listener = listener;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        params = overlayParams();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Starts at x 0 and a third of the way down the screen. For a 2400 px tall display, that
        // is y 800.
        params.y = context.getResources().getDisplayMetrics().heightPixels / 3;
    }

    /** Window parameters for a small overlay window that takes no keys. */
    public static WindowManager.LayoutParams overlayParams() {
        // Android 8.0 and later need TYPE_APPLICATION_OVERLAY for app overlays, and earlier
        // versions use TYPE_PHONE. FLAG_NOT_FOCUSABLE lets key events go to the window behind.
        return new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
    }

    public WindowManager.LayoutParams getParams() {
        return params;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The icon comes back with the submenu hidden.
        menuShown = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                // The window's position at the down. Each move sets the position from here plus
                // the total travel, not from the last move, so rounding errors do not add up.
                startX = params.x;
                startY = params.y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once dragging has started, every move follows the finger, even inside the slop.
                // Example: with a slop of 24, a 30 px sideways move starts a drag.
                if (dragging || Math.abs(event.getRawX() - downX) > touchSlop || Math.abs(event.getRawY() - downY) > touchSlop) {
                    // The submenu is hidden only on the move that starts the drag.
                    if (!dragging && menuShown) {
                        menuShown = false;
                        listener.onHideSubItem();
                    }
                    dragging = true;
                    params.x = startX + (int) (event.getRawX() - downX);
                    params.y = startY + (int) (event.getRawY() - downY);
                    listener.onMoveLayout();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Example: on a 2000 px display the drop line is at 1900 px. A release at y
                    // 1950 asks for removal, while one at 1800 just leaves the icon there.
                    if (event.getRawY() > getResources().getDisplayMetrics().heightPixels * 0.95f) {
                        listener.onRemoveLayout();
                    }
                } else {
                    // Only a release with no drag toggles the menu, so ending a drag never reopens
                    // it.
                    menuShown = !menuShown;
                    if (menuShown) {
                        listener.onShowSubItem();
                    } else {
                        listener.onHideSubItem();
                    }
                }
                return true;
        }
        // Reached only for other actions, such as a cancel, which fall through to LinearLayout's
        // own handling.
        return super.onTouchEvent(event);
    }
}
