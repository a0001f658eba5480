package com.ss.union.game.sdk.common.download;

/**
 * A download known to the system download service.
 */
public class GameDownloadInfo {

    /**
     * The system download's status code (android.app.DownloadManager.STATUS_*, 4 = paused).
     */
    public int status;
}
