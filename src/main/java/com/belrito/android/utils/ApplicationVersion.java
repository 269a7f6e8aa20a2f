/*
 * Reads the version name of the calling package from the package manager.
 */
package com.belrito.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class ApplicationVersion {

    /**
     * @return the application's version name, "" when it cannot be read
     */
    public static String getApplicationVersion(Context ctx) {
        try {
            String version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            // A package may declare no version name, and that null also becomes an empty string.
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
