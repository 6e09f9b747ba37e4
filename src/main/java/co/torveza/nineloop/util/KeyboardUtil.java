package co.torveza.nineloop.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Shows and hides the soft keyboard and reports its toggles. The keyboard counts as shown while the
 * visible part of the window is more than 150dp shorter than the window.
 */
public class KeyboardUtil {
    public interface SoftKeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isVisible);
    }

    private static final int KEYBOARD_MIN_DP = 150;

    public static void showKeyboard(EditText editText) {
        showKeyboard(editText, true);
    }

    /**
     * With delayed, the keyboard is asked for after the view had time to attach; otherwise at once.
     */
    public static void showKeyboard(final EditText editText, boolean delayed) {
        editText.requestFocus();
        Runnable show = new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        };
        if (delayed) {
            editText.postDelayed(show, 200);
        } else {
            show.run();
        }
    }

    public static void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * The listener hears the state at the first layout and then each change.
     */
    public static void addKeyboardToggleListener(Activity activity, final SoftKeyboardToggleListener listener) {
        final View root = activity.findViewById(android.R.id.content).getRootView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            Boolean previous;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                float density = root.getResources().getDisplayMetrics().density;
                boolean isVisible = root.getHeight() - visible.height() > KEYBOARD_MIN_DP * density;
                if (previous == null || previous != isVisible) {
                    previous = isVisible;
                    listener.onToggleSoftKeyboard(isVisible);
                }
            }
        });
    }

    /**
     * Done (or Enter) ends the edit: focus leaves the field, so its focus listener saves, and the
     * keyboard closes.
     */
    public static TextView.OnEditorActionListener getOnEditorActionListener() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    v.clearFocus();
                    if (v instanceof EditText) {
                        hideKeyboard((EditText) v);
                    }
                    return true;
                }
                return false;
            }
        };
    }
}
