package io.draveza.service.main.model;

/**
 * Where a view (a WebView) sits on the screen, in pixels.
 */
public class ScreenPosition {
    private final int viewCode;
    private final String contextName;
    private int x;
    private int y;

    public ScreenPosition(int viewCode, String contextName) {
        this.viewCode = viewCode;
        this.contextName = contextName;
    }

    public void setLocation(int[] location) {
        x = location[0];
        y = location[1];
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
