/*
 * attach installs a TouchTracker as an activity window's callback, and skips a window whose
 * callback already is one, so the wrapping never stacks. For each gesture the tracker keeps the
 * raw point of the down. On the up, record compares the distance moved with 10 dp to choose tap or
 * swipe and queues an Event with EventDispatcher. For a tap it searches the decor view for the
 * deepest listened view under the down point; if one is found, it adds an ObjectInfo with the
 * screen, resource name, class and bounds. Every touch then goes on to the wrapped callback.
 */
package io.draveza.service.main.helper;

import android.app.Activity;
import android.support.v7.view.WindowCallbackWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import io.draveza.service.main.Tracker;
import io.draveza.service.main.capture.ErrorReporter;
import io.draveza.service.main.capture.ListenerReflector;
import io.draveza.service.main.capture.StringUtil;
import io.draveza.service.main.data.Event;
import io.draveza.service.main.model.EventTask;
import io.draveza.service.main.model.ObjectInfo;
import io.draveza.service.main.service.dispatch.EventDispatcher;

/**
 * Sits in an activity's window callback and turns touches into events before the app handles
 * them: a tap is 8192 (with the touched view when ListenerReflector finds a listener on it), a
 * swipe 8195. A touch inside the current WebView is left to its page script.
 */
public class TouchTracker extends WindowCallbackWrapper {
    public static final int TAP = 8192;
    public static final int SWIPE = 8195;
    private final Activity activity;
    /**
     * Raw screen coordinates of the last ACTION_DOWN. The up is measured against them, so they
     * carry over between the events of one gesture.
     */
    private float downX, downY;

    public TouchTracker(Window.Callback wrapped, Activity activity) {
        super(wrapped);
        this.activity = activity;
    }

    public static void attach(Activity activity) {
        Window window = activity.getWindow();
        if (!(window.getCallback() instanceof TouchTracker)) {
            window.setCallback(new TouchTracker(window.getCallback(), activity));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getRawX();
                downY = event.getRawY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                record(event.getRawX(), event.getRawY());
            }
        } catch (Exception e) {
            ErrorReporter.reportError("dispatchTouchEvent", e);
        }
        // This is outside the try, so the app still gets every touch even when recording fails.
        return super.dispatchTouchEvent(event);
    }

    private void record(float upX, float upY) {
        // A gesture that starts inside the WebView's area is dropped whole, whether it is a tap or
        // a swipe.
        if (WebViewManager.getInstance().checkInPosition(downX, downY)) {
            return;
        }
        long time = Tracker.getInstance().getSessionTime();
        // Example: on a density-2 screen the limit is 20 px. An up 12 px right and 16 px down from
        // the down point (a distance of 20) is a swipe, while any distance under 20 is a tap.
        if (Math.hypot(upX - downX, upY - downY) < StringUtil.dpToPx(10)) {
            // A tap keeps only the down point, cut to int. The up point is not stored.
            Event event = new Event(TAP, time, (int) downX, (int) downY);
            View target = findListenedView(activity.getWindow().getDecorView());
            if (target == null) {
                EventDispatcher.getInstance().dispatch(new EventTask(event));
            } else {
                int[] location = new int[2];
                target.getLocationOnScreen(location);
                ObjectInfo objectInfo = new ObjectInfo(ConfigHelper.getInstance().getCurrentScreenName(), name(target),
                        target.getClass().getSimpleName(), location[0], location[1], target.getWidth(), target.getHeight());
                EventDispatcher.getInstance().dispatch(new EventTask(objectInfo, event));
            }
        } else {
            EventDispatcher.getInstance().dispatch(new EventTask(new Event(SWIPE, time, (int) downX, (int) downY, (int) upX, (int) upY)));
        }
    }

    /** The topmost, deepest shown view under the finger that has a listener. */
    private View findListenedView(View view) {
        // A hidden view, or one not under the down point, ends its branch, so none of its children
        // are searched.
        if (!view.isShown() || !StringUtil.isInView(downX, downY, view)) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tried from last to first, which is the order they are drawn on top. So
            // the front view wins where views overlap.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findListenedView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // Reached only when no child matched. A group is returned only if it has a listener
        // itself.
        return ListenerReflector.hasAnyListener(view) ? view : null;
    }

    private static String name(View view) {
        try {
            // A view with no id, or an id that names no resource, makes this throw, and the class
            // name is used instead.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return view.getClass().getSimpleName();
        }
    }
}
