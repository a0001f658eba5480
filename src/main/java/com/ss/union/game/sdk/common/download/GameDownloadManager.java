/*
 * Runs a two-step download keyed by an id. bind stores the url for the id. download looks the url
 * up, enqueues an APK request with the system service into the app's external Downloads folder,
 * and registers one completion receiver on first use. When the system broadcasts a finished
 * download, the receiver queries that row and, if it succeeded, passes its url and local path to
 * the SDK's listener hub. The id map, the auto-install flag and the receiver are static, so every
 * caller in the process shares them.
 */
package com.ss.union.game.sdk.common.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.URLUtil;

import com.ss.union.game.sdk.support.util.AppContextHolder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Game downloads over android.app.DownloadManager (imported here under its simple name). A finished
 * download is handed to common.download.DownloadManager as (url, file).
 */
public class GameDownloadManager {

    private static final String DOWNLOAD_PROVIDER = "com.android.providers.downloads";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Written by bind and read by download. Entries are never removed here, so a bound id can be
     * downloaded again.
     */
    private static final Map<Long, String> boundUrls = new HashMap<>();
    private static boolean autoInstall;
    private static BroadcastReceiver completeReceiver;

    /**
     * True when the system download provider is installed and enabled.
     */
    public static boolean hasDownloadComponent() {
        try {
            // getApplicationEnabledSetting throws IllegalArgumentException when the package is not
            // installed, and the catch turns that into false. A disabled provider returns a
            // DISABLED state, which also gives false.
            int state = AppContextHolder.getContext().getPackageManager()
                    .getApplicationEnabledSetting(DOWNLOAD_PROVIDER);
            return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The latest system download of this url, or null.
     */
    public static GameDownloadInfo getDownloadInfo(String url) {
        GameDownloadInfo info = null;
        // The query has no filter, so every download row the service returns is scanned.
        Cursor cursor = systemManager(AppContextHolder.getContext()).query(new DownloadManager.Query());
        if (cursor == null) {
            return null;
        }
        while (cursor.moveToNext()) {
            // The loop keeps going after a match, so a later row with the same url replaces info:
            // the last matching row in cursor order wins.
            if (url.equals(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)))) {
                info = new GameDownloadInfo();
                info.status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        }
        cursor.close();
        return info;
    }

    /**
     * Remembers the url to download under this id (the other arguments are not used).
     */
    public static void bind(Context context, long id, String url, String packageName,
                            String unused1, String unused2, Object unused3) {
        boundUrls.put(id, url);
    }

    public static void setAutoInstall(Context context, boolean enabled) {
        autoInstall = enabled;
    }

    public static boolean isAutoInstall() {
        return autoInstall;
    }

    /**
     * Enqueues the url bound to this id (the middle arguments are not used).
     */
    public static void download(Context context, long id, long unused1, long unused2, long unused3,
                                String unused4, String packageName) {
        String url = boundUrls.get(id);
        // An id that was never bound is ignored, and nothing is enqueued.
        if (url == null) {
            return;
        }
        // The receiver is registered before the request is enqueued, so it is already listening
        // when the completion broadcast arrives.
        registerCompleteReceiver();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(APK_MIME_TYPE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // For example, a url ending in "/game.apk" gives the file name "game.apk" under the app's
        // external Download directory.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, null, APK_MIME_TYPE));
        systemManager(context).enqueue(request);
    }

    private static DownloadManager systemManager(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private static void registerCompleteReceiver() {
        // Only one receiver is made, on the application context, no matter how many downloads are
        // started.
        if (completeReceiver != null) {
            return;
        }
        completeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without an id extra is passed on as -1.
                onDownloadComplete(context, intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
            }
        };
        Context context = AppContextHolder.getContext();
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The three-argument registerReceiver with RECEIVER_EXPORTED exists from API 33; older
        // releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            // The broadcast comes from the download provider, another app.
            context.registerReceiver(completeReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(completeReceiver, filter);
        }
    }

    private static void onDownloadComplete(Context context, long downloadId) {
        Cursor cursor = systemManager(context).query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor == null) {
            return;
        }
        // Rows that failed, are still running or are missing fall through; only a successful
        // download reaches the listeners.
        if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                == DownloadManager.STATUS_SUCCESSFUL) {
            String url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
            String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            com.ss.union.game.sdk.common.download.DownloadManager.getInstance().notifyDownloadCompleted(
                    url, new File(Uri.parse(localUri).getPath()));
        }
        // Reached whether or not a listener was notified, so the cursor is closed on both paths.
        cursor.close();
    }
}
