package io.draveza.service.main.model;

/**
 * The screen shown now: its id, name and the text the debug panel shows for it.
 */
public class ScreenInfo {
    private final int screenId;
    private final String name;
    private final String text;

    public ScreenInfo(int screenId, String name, String text) {
        this.screenId = screenId;
        this.name = name;
        this.text = text;
    }

    public int getScreenId() {
        return screenId;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
