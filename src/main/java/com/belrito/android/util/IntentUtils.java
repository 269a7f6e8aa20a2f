package com.belrito.android.util;

import android.content.Context;
import android.content.Intent;

public class IntentUtils {

    /**
     * An intent for the activity that reuses it when it is already on top of its task.
     */
    public static Intent createSingleTopActivityIntent(Context ctx, Class<?> activity) {
        Intent intent = new Intent(ctx, activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }
}
