package io.draveza.service.main;

import android.content.Context;
import android.util.Log;

import io.draveza.service.main.capture.ErrorReporter;
import io.draveza.service.main.helper.ConfigHelper;

import java.util.UUID;

/**
 * The session: its id, start time and the device's screen height, the debug switches, and the
 * latest records shown in the debug panel.
 */
public class Tracker {
    public static final String SCROLL_EVENT = "스크롤 등록";
    public static final String SCROLL_FORMAT = "스크롤 [%s]";
    private static final Tracker INSTANCE = new Tracker();

    public int screenHeight;
    private long sessionStart;
    private boolean debugEnabled;
    private boolean debugMode;
    private String lastRecord = "";

    public static Tracker getInstance() {
        return INSTANCE;
    }

    public void startSession(Context context, boolean debug) {
        debugEnabled = debug;
        sessionStart = getCurrentTime();
        ErrorReporter.resetErrorCodes();
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        ConfigHelper.getInstance().setSessionId(UUID.randomUUID().toString());
        recordEvent("세션 시작", ConfigHelper.getInstance().getSessionId());
    }

    public long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /** Milliseconds since the session began. */
    public long getSessionTime() {
        return getCurrentTime() - sessionStart;
    }

    public void recordEvent(String name, String content) {
        lastRecord = name + " : " + content;
        debugLog("RECORD", lastRecord);
    }

    public String getLastRecord() {
        return lastRecord;
    }

    public void logError(String tag, String message) {
        ErrorReporter.reportError(tag, new Exception(message));
    }

    public void debugLog(String tag, String message) {
        if (debugEnabled) {
            Log.d("Draveza", tag + " : " + message);
        }
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /** The overlay is up: screens and scrolls now refresh it. */
    public void startDebugMode() {
        debugMode = true;
    }

    /** Screens are collected on request only in a debug build. */
    public boolean isScreenCollectionEnabled() {
        return debugEnabled;
    }
}
