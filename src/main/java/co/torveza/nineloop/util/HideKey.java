/*
 * initialize walks the activity's content view tree recursively and gives each view that isn't an
 * EditText a touch listener. Call it after setContentView, because views added later get no
 * listener.
 */
package co.torveza.nineloop.util;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * A touch outside the edit texts hides the keyboard and takes the focus off the edited field.
 */
public class HideKey {
    public static void initialize(final Activity activity) {
        setupUI(activity, activity.findViewById(android.R.id.content));
    }

    private static void setupUI(final Activity activity, View view) {
        if (!(view instanceof EditText)) {
            // setOnTouchListener replaces any listener the view already had.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    View focused = activity.getCurrentFocus();
                    // Only ACTION_DOWN acts, so a gesture hides the keyboard once and not on every
                    // move.
                    if (event.getAction() == MotionEvent.ACTION_DOWN && focused instanceof EditText) {
                        KeyboardUtil.hideKeyboard((EditText) focused);
                        focused.clearFocus();
                    }
                    // Returning false passes the touch on to the view's own handling, so clicks
                    // and scrolling still work.
                    return false;
                }
            });
        }
        // Recursing into children gives nested layouts listeners too.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setupUI(activity, ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
