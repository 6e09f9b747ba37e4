/*
 * Shows a dark panel with white text across the bottom of an overlay window. Both setters store
 * their part and rebuild the whole text, so the info line and the collection line always appear
 * together.
 */
package io.draveza.service.main.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * The debug info panel: the current screen's text and whether the screen can still be collected.
 */
public class TextSpaceView extends TextView {
    private final WindowManager.LayoutParams params;
    private String info = "";
    private boolean screenCollection = true;

    public TextSpaceView(Context context) {
        super(context);
        setBackgroundColor(Color.parseColor("#cc000000"));
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        // 8 dp of padding in pixels, for example 16 at density 2.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        params = DebugLayout.overlayParams();
        // Touches pass through the panel to whatever lies beneath it, and the panel spans the
        // screen's width pinned to the bottom.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
    }

    public WindowManager.LayoutParams getParams() {
        return params;
    }

    public void updateInfo(String info) {
        this.info = info;
        show();
    }

    public void setIsScreenCollection(boolean screenCollection) {
        this.screenCollection = screenCollection;
        show();
    }

    private void show() {
        setText(info + "\n화면 수집 : " + (screenCollection ? "가능" : "완료"));
    }
}
