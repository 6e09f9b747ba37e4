/*
 * Holds one shared collector that forwards SDK messages to EventDispatcher and serves collection
 * requests. Type 22 hands off to ScreenShot. Type 21 draws the root view stored by
 * ConfigHelper.setCurrentScreen into a JPEG in the storage directory, marks that screen as
 * collected and queues a payload with its size. Any exception from either path goes to
 * ErrorReporter, and the debug status is refreshed after every request, whether it failed or not.
 * The static running flag is set only by start and read by isRunning.
 */
package io.draveza.service.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;

import io.draveza.service.main.capture.ErrorReporter;
import io.draveza.service.main.capture.ScreenShot;
import io.draveza.service.main.helper.ConfigHelper;
import io.draveza.service.main.helper.DebugManager;
import io.draveza.service.main.helper.StorageManager;
import io.draveza.service.main.model.ErrorMessage;
import io.draveza.service.main.model.EventTask;
import io.draveza.service.main.model.ScreenInfo;
import io.draveza.service.main.model.payload.Payload;
import io.draveza.service.main.service.dispatch.EventDispatcher;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Sends the SDK's messages and collects screens on request: 21 the current screen as one picture,
 * 22 the current list page by page (ScreenShot).
 */
public class ScreenCollector {
    public static final int COLLECT_SCREEN = 21;
    public static final int COLLECT_SCROLL = 22;
    private static final ScreenCollector INSTANCE = new ScreenCollector();
    /**
     * Volatile, so a thread reading isRunning sees the write made by start on another thread.
     */
    private static volatile boolean running;

    public static ScreenCollector getInstance() {
        return INSTANCE;
    }

    public static boolean isRunning() {
        return running;
    }

    public void start() {
        running = true;
    }

    public void sendMessage(int type, ErrorMessage message) {
        EventDispatcher.getInstance().dispatch(new EventTask(type, message));
    }

    /**
     * Any type other than 21 or 22 does nothing except refresh the debug status.
     */
    public void requestCollection(int type) {
        try {
            if (type == COLLECT_SCROLL) {
                ScreenShot.getInstance().startCapture();
            } else if (type == COLLECT_SCREEN) {
                collectScreen();
            }
        } catch (Exception e) {
            ErrorReporter.reportError("requestCollection", e);
        }
        // This sits outside the try, so it runs even when collection threw.
        DebugManager.getInstance().updateDebugStatus();
    }

    /** Draws the current screen into a JPEG file and reports it with the screen's size. */
    private void collectScreen() throws Exception {
        ScreenInfo screen = ConfigHelper.getInstance().getCurrentScreen();
        ViewGroup root = ConfigHelper.getInstance().getSettings().getRootView();
        // A zero width or height would make Bitmap.createBitmap throw. So a root that is not laid
        // out yet, or no current screen, ends the request with no file and no event.
        if (screen == null || root == null || root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file name comes from the screen id, which is the hash of the page name, so
        // collecting the same screen again overwrites its file.
        File file = new File(StorageManager.getInstance().getConfig().getDirectory(), "screen" + screen.getScreenId() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The screen is marked only after the file is written, so a failed write leaves it
        // unmarked.
        ConfigHelper.getInstance().setScreenCollected(screen.getScreenId());
        EventDispatcher.getInstance().dispatch(new EventTask(COLLECT_SCREEN, new Payload(screen.getName(), COLLECT_SCREEN, root.getWidth(), root.getHeight())));
    }
}
