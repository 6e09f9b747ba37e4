/*
 * Holds what a tap landed on: the screen name, an id string, a type name, and the position and
 * size that TouchTracker fills from the view's screen location and its width and height in pixels.
 */
package io.draveza.service.main.model;

/**
 * The view or page element a tap landed on.
 */
public class ObjectInfo {
    private final String screenName;
    private final String id;
    private final String type;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public ObjectInfo(String screenName, String id, String type, int x, int y, int width, int height) {
        this.screenName = screenName;
        this.id = id;
        this.type = type;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
