/*
 * An AbstractEditText shown in the "bold.ttf" asset font. Each constructor first runs the
 * superclass chain, which applies "thin.ttf", and then replaces it with the bold face, so the last
 * setTypeface call decides the font shown.
 */
package co.torveza.nineloop.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

public class BoldEditText extends AbstractEditText {
    public BoldEditText(Context context) {
        super(context);
        setType(context);
    }

    public BoldEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setType(context);
    }

    public BoldEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setType(context);
    }
    private void setType(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "bold.ttf"));
    }
}
