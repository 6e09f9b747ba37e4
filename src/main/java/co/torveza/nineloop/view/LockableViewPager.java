/*
 * Adds nothing to ViewPager beyond its two constructors, so it pages and swipes as a plain
 * ViewPager does.
 */
package co.torveza.nineloop.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The main screen's pager.
 */
public class LockableViewPager extends ViewPager {
    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
