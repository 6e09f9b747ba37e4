/*
 * An AppCompatTextView drawn in the "normal.ttf" asset font. Each of its three constructors
 * applies the face after the superclass constructor, so it replaces any typeface set through XML
 * attributes or styles.
 */
package co.torveza.nineloop.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class NormalTextView extends AppCompatTextView {
    public NormalTextView(Context context) {
        super(context);
        setType(context);
    }
    public NormalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setType(context);
    }
    public NormalTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setType(context);
    }
    private void setType(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "normal.ttf"));
    }
}
