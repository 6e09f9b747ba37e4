/*
 * An AppCompatTextView drawn in the "thin.ttf" asset font. Each of its three constructors applies
 * the face after the superclass constructor, so it replaces any typeface set through XML
 * attributes or styles.
 */
package co.torveza.nineloop.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class ThinTextView extends AppCompatTextView {
    public ThinTextView(Context context) {
        super(context);
        setType(context);
    }
    public ThinTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setType(context);
    }
    public ThinTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setType(context);
    }
    private void setType(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "thin.ttf"));
    }
}
