/*
 * Process-wide listener hub. GameDownloadManager calls the package-private notifyDownloadCompleted
 * for each successful system download, and every registered listener receives the url and the
 * local file.
 */
package com.ss.union.game.sdk.common.download;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Passes each completed download (url, file) to the registered listeners, on the main thread.
 */
public class DownloadManager {

    public interface DownloadCompletedListener {
        void onDownloadCompleted(String url, File file);
    }

    private static final DownloadManager instance = new DownloadManager();

    private final List<DownloadCompletedListener> listeners = new ArrayList<>();

    public static DownloadManager getInstance() {
        return instance;
    }

    public void registerDownloadCompletedListener(DownloadCompletedListener listener) {
        listeners.add(listener);
    }

    public void unRegisterDownloadCompletedListener(DownloadCompletedListener listener) {
        listeners.remove(listener);
    }

    void notifyDownloadCompleted(String url, File file) {
        // Iterating over a copy lets a listener unregister itself, or register another, inside its
        // callback without a ConcurrentModificationException.
        for (DownloadCompletedListener listener : new ArrayList<>(listeners)) {
            listener.onDownloadCompleted(url, file);
        }
    }
}
