/*
 * Remembers download urls registered through addDownloadUrl and, when the download manager reports
 * one of them complete, opens the system package installer on the finished file if auto-install is
 * on.
 */
package com.ss.union.game.sdk.core.download.listener;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ss.union.game.sdk.common.download.DownloadManager;
import com.ss.union.game.sdk.common.download.GameDownloadManager;
import com.ss.union.game.sdk.support.util.AppContextHolder;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Starts the package installer when one of its urls finishes downloading and auto-install is on.
 */
public class DownloadCompletedListener implements DownloadManager.DownloadCompletedListener {

    /**
     * Each url is acted on once: completion removes it, and adding the same url twice stores it
     * once.
     */
    private final Set<String> urls = new HashSet<>();

    public void addDownloadUrl(String url) {
        urls.add(url);
    }

    @Override
    public void onDownloadCompleted(String url, File file) {
        // remove runs first, so a registered url is dropped even when auto-install is off;
        // unregistered urls are ignored.
        if (!urls.remove(url) || !GameDownloadManager.isAutoInstall()) {
            return;
        }
        Context context = AppContextHolder.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // NEW_TASK is needed because the installer is started from the application context rather
        // than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
