package com.garvivo.isharelite.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garvivo.isharelite.R;

import java.io.File;

import timber.log.Timber;

/**
 * Provides selective access to the {@link Intent} API.
 */
public class IntentUtils {

    /**
     * Every intent is started from this context. The intents add FLAG_ACTIVITY_NEW_TASK, which
     * Android requires when the context is not an Activity.
     */
    private Context context;

    /**
     * @param context the application's current context.
     */
    public IntentUtils(Context context) {
        this.context = context;
    }

    /**
     * Opens an image/video/audio file in the default media player.
     *
     * @param file the media file.
     */
    public void openMedia(File file) {
        String mimeType = FileUtils.getMimeType(file, context);
        Timber.d("Opening file with MIME type: %s", mimeType);
        if (mimeType != null) {
            // Only image, video and audio files open, and only when the media-link preference is
            // on, which defaults to off. A null MIME type does nothing.
            if (mimeType.startsWith("image") || mimeType.startsWith("video") || mimeType.startsWith("audio")) {

                CustomPreferences preferences = PreferencesUtils.getInstance(false, context);

                boolean autoOpenMedia = preferences.getBoolean(context.getResources().getString(R.string.media_link_permission_key), false);
                Timber.d("autoOpenMedia: %b", autoOpenMedia);

                if (autoOpenMedia) {

                    Uri uri = Uri.fromFile(file);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, mimeType);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Overloaded.
     *
     * @param filePath the file path of the media file.
     */
    public void openMedia(String filePath) {
        // A missing file is ignored silently.
        File file = new File(filePath);
        if (file.exists()) {
            openMedia(file);
        }
    }

    /**
     * Launches the default browser with the given link.
     *
     * @param fileUrl the file URL.
     */
    public void openBrowserLink(String fileUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fileUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
