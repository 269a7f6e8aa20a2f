package org.belrito.livemeeting.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.belrito.android.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.belrito.livemeeting.common.meeting.Meeting;
import org.belrito.livemeeting.common.meeting.MeetingsManager;

/**
 * Loads participants' avatars off the main thread and hands each one to
 * MeetingsManager.updateAvatar, which stores it in the current meeting and tells the screens.
 */
public final class ImageLoader {

    private static final String TAG = Log.getTagClient(ImageLoader.class);
    private static final int TIMEOUT_MS = 15000;

    private static final ExecutorService loader = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            final Thread thread = new Thread(runnable, "avatar-loader");
            thread.setDaemon(true);
            return thread;
        }
    });
    /** URLs being loaded, so that one URL is fetched once at a time. */
    private static final Set<String> loading = Collections.synchronizedSet(new HashSet<String>());

    private ImageLoader() {
    }

    /**
     * Starts loading the avatar at url unless there is none, the current meeting has it already,
     * or it is being loaded. Returns at once.
     */
    public static void getAvatar(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final Meeting meeting = MeetingsManager.getInstance().getCurrentMeeting();
        if ((meeting != null && meeting.getAvatar(url) != null) || !loading.add(url)) {
            return;
        }
        loader.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap avatar = download(url);
                    if (avatar != null) {
                        MeetingsManager.getInstance().updateAvatar(url, avatar);
                    }
                } finally {
                    loading.remove(url);
                }
            }
        });
    }

    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    Log.e(TAG, "Not an image: " + url);
                }
                return bitmap;
            }
        } catch (IOException | ClassCastException e) {
            Log.e(TAG, "Cannot load avatar " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
