/*
 * An AbstractEditText shown in the "normal.ttf" asset font. Each constructor first runs the
 * superclass chain, which applies "thin.ttf", and then replaces it with the normal face, so the
 * last setTypeface call decides the font shown.
 */
package co.torveza.nineloop.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

public class NormalEditText extends AbstractEditText {
    public NormalEditText(Context context) {
        super(context);
        setType(context);
    }

    public NormalEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setType(context);
    }

    public NormalEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setType(context);
    }
    private void setType(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "normal.ttf"));
    }
}
