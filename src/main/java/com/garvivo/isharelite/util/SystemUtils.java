package com.garvivo.isharelite.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garvivo.isharelite.R;

import java.io.File;

import timber.log.Timber;

/**
 * Application-wide helpers: sharing the app, and the size and clearing of its cache folder.
 */
public class SystemUtils {

    /**
     * Opens the share sheet with a line naming the app and a link to its store page.
     */
    public static void shareApplication(Activity activity) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.app_name)
                + ": https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(shareIntent,
                activity.getResources().getString(R.string.share_app)));
    }

    /**
     * The size of everything in the cache folder, written as FileUtils.getPrettyFileSize writes
     * sizes elsewhere.
     */
    public static String getCacheSize(Context context) {
        return FileUtils.getPrettyFileSize(getFolderSize(context.getCacheDir()));
    }

    /**
     * Deletes the contents of the cache folder and keeps the folder itself. Returns whether
     * everything in it was deleted.
     */
    public static boolean clearCache(Context context) {
        boolean isCleared = true;
        File[] contents = context.getCacheDir().listFiles();
        if (contents != null) {
            for (File file : contents) {
                isCleared &= FileUtils.deleteFile(file);
            }
        }
        Timber.d("Cache cleared: %b", isCleared);
        return isCleared;
    }

    private static long getFolderSize(File folder) {
        long size = 0;
        File[] contents = folder.listFiles();
        if (contents != null) {
            for (File file : contents) {
                size += file.isDirectory() ? getFolderSize(file) : file.length();
            }
        }
        return size;
    }
}
