/*
 * An AbstractEditText for the "thin.ttf" asset font. The one- and two-argument constructors chain
 * through this class's three-argument one with the default editTextStyle attribute, and that one
 * sets the thin face through the inherited setType after the superclass constructor has run.
 */
package co.torveza.nineloop.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import co.torveza.nineloop.R;

public class ThinEditText extends AbstractEditText {
    private String fontName = "thin.ttf";

    public ThinEditText(Context context) {
        this(context, null);

    }

    public ThinEditText(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, R.attr.editTextStyle);
    }

    public ThinEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        super.setType(context, "thin.ttf");
    }
}
