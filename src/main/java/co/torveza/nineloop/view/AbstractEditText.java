/*
 * An AppCompatEditText that draws its text in the "thin.ttf" asset font and can switch between an
 * editable field and display-only text. All three constructors chain to the three-argument one,
 * which sets the font and then stores the context the focus listener reads later. setEditMode
 * turns the click, cursor, selection, focus and long-click flags on or off together and, when isBg
 * is true, swaps the background between the first one seen and a transparent color.
 */
package co.torveza.nineloop.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import co.torveza.nineloop.R;

public class AbstractEditText extends AppCompatEditText {
    Drawable originalDrawable;

    View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    View.OnFocusChangeListener onFocus = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // The context is read when focus arrives, not when this listener is built, so it
                // gets the value stored at the end of the constructor instead of the null the
                // field holds while initializers run.
                InputMethodManager imm = (InputMethodManager) AbstractEditText.this.mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(v, 0);
            }
        }
    };

    public AbstractEditText(Context context) {
        this(context, null);
    }

    public AbstractEditText(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, R.attr.editTextStyle);
    }

    private Context mContext;

    public AbstractEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setType(context, "thin.ttf");
        mContext = context;
    }

    public void setType(Context context, String fontNm) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), fontNm));
    }

    public void setEditMode(boolean isEdit) {
        setEditMode(isEdit, true);
    }

    public void setEditMode(boolean isEdit, boolean isBg) {
        if (isEdit) {
            Log.d("[AbstractEditText]", "Deprecated setEditMode(true)!!");
        }
        if (isBg) {
            // Captured once, on the first call with isBg true, so later calls restore that first
            // background even after it was cleared to transparent.
            if (originalDrawable == null) {
                originalDrawable = this.getBackground();
            }
            if (isEdit) {
                setBackground(originalDrawable);
            } else {
                setBackground(null);
                setBackgroundResource(android.R.color.transparent);
            }
        }
        setClickable(isEdit);
        setCursorVisible(isEdit);
        setTextIsSelectable(isEdit);
        setFocusable(isEdit);
        setFocusableInTouchMode(isEdit);
        setLongClickable(isEdit);
    }
}
