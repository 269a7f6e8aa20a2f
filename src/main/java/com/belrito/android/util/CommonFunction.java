package com.belrito.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import org.belrito.android.calling.R;

public class CommonFunction {

    /**
     * @return the library's message sound (raw/message), the same one the call notification channel plays
     */
    public static Uri getMessageRingtoneUri(Context ctx) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + ctx.getPackageName() + "/" + R.raw.message);
    }
}
