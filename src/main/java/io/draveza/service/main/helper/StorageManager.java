package io.draveza.service.main.helper;

import android.content.Context;

import java.io.File;

/**
 * Where the SDK keeps its files: a folder in the app's private files.
 */
public class StorageManager {
    private static final StorageManager INSTANCE = new StorageManager();
    private Config config = new Config(new File(System.getProperty("java.io.tmpdir"), "draveza"));

    public static StorageManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        config = new Config(new File(context.getFilesDir(), "draveza"));
    }

    public Config getConfig() {
        return config;
    }

    public static class Config {
        private final File directory;

        Config(File directory) {
            this.directory = directory;
            directory.mkdirs();
        }

        public File getDirectory() {
            return directory;
        }

        /** The names of the registered scroll views, in registration order. */
        public File getScrollFile() {
            return new File(directory, "scroll.dat");
        }
    }
}
