package io.draveza.service.main.data;

/**
 * A touch: 8192 a tap at one point, 8195 a swipe from the first point to the second. time is
 * milliseconds into the session.
 */
public class Event {
    private final int type;
    private final long time;
    private final int[] points;

    public Event(int type, long time, int x, int y) {
        this.type = type;
        this.time = time;
        this.points = new int[]{x, y};
    }

    public Event(int type, long time, int x1, int y1, int x2, int y2) {
        this.type = type;
        this.time = time;
        this.points = new int[]{x1, y1, x2, y2};
    }

    public int getType() {
        return type;
    }
}
