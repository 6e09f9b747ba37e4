package io.draveza.service.main.capture;

import android.content.res.Resources;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Small helpers for sizes, hit tests and list children.
 */
public class StringUtil {
    private static final int MAX_LENGTH = 4000;

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Whether the screen point lies on the view. */
    public static boolean isInView(float x, float y, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return x >= location[0] && x < location[0] + view.getWidth()
                && y >= location[1] && y < location[1] + view.getHeight();
    }

    /** Cuts text to what one message may carry. */
    public static String truncate(String text) {
        return text.length() > MAX_LENGTH ? text.substring(0, MAX_LENGTH) : text;
    }

    /** The shown child of a list for an adapter position, or null when it is not shown. */
    public static View getChildView(int position, View listView) {
        AbsListView list = (AbsListView) listView;
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The list's view for an adapter position, made by its adapter when it is not shown. */
    public static View getViewByPosition(int position, ListView listView) {
        int first = listView.getFirstVisiblePosition();
        if (position < first || position > listView.getLastVisiblePosition()) {
            return listView.getAdapter().getView(position, null, listView);
        }
        return listView.getChildAt(position - first);
    }
}
