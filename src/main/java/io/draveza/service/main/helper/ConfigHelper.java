/*
 * One process-wide instance keeps the session id, the current context, the current page name with
 * its root view, and the ids of screens already collected. setCurrentScreen fills the nested
 * Settings, which other classes read only through its getters. getCurrentScreen builds a fresh
 * ScreenInfo from the page name on each call, using the name's hash as the id and the debug panel
 * text as its text.
 */
package io.draveza.service.main.helper;

import android.content.Context;
import android.view.ViewGroup;

import io.draveza.service.main.Tracker;
import io.draveza.service.main.model.ScreenInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * What the SDK knows of the moment: the session, the current context and screen, and which screens
 * were collected.
 */
public class ConfigHelper {
    private static final ConfigHelper INSTANCE = new ConfigHelper();
    private final Settings settings = new Settings();
    /**
     * Filled by setScreenCollected. Because it is a set, marking the same screen twice keeps one
     * entry.
     */
    private final Set<Integer> collectedScreens = new HashSet<>();
    private String sessionId;
    private Context currentContext;

    public static ConfigHelper getInstance() {
        return INSTANCE;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Context getCurrentContext() {
        return currentContext;
    }

    public void setCurrentContext(Context currentContext) {
        this.currentContext = currentContext;
    }

    public Settings getSettings() {
        return settings;
    }

    /** The screen shown now becomes name, drawn under rootView. */
    public void setCurrentScreen(String name, ViewGroup rootView) {
        settings.pageName = name;
        settings.rootView = rootView;
    }

    public ScreenInfo getCurrentScreen() {
        String name = settings.pageName;
        // With no page set yet this returns null. Equal names always give the same id, since the
        // id is name.hashCode().
        return name == null ? null : new ScreenInfo(name.hashCode(), name, getScreenText());
    }

    public String getCurrentScreenName() {
        return settings.pageName;
    }

    /** The debug panel's text. */
    public String getScreenText() {
        // A page name or session id that is not set yet shows as the word null, because string
        // concatenation turns null into that text.
        return "화면 : " + settings.pageName + "\n세션 : " + sessionId + "\n" + Tracker.getInstance().getLastRecord();
    }

    public boolean isScreenCollected(int screenId) {
        return collectedScreens.contains(screenId);
    }

    public void setScreenCollected(int screenId) {
        collectedScreens.add(screenId);
    }

    /**
     * The fields are private but are written by setCurrentScreen, which can reach them because it
     * belongs to the enclosing class.
     */
    public static class Settings {
        private String pageName;
        private ViewGroup rootView;

        public String getPageName() {
            return pageName;
        }

        public ViewGroup getRootView() {
            return rootView;
        }
    }
}
