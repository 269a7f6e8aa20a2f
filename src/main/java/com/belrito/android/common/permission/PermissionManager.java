package com.belrito.android.common.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.belrito.android.common.calls.controller.CallController;

/**
 * Whether the application holds the runtime permissions that calls need.
 */
public class PermissionManager {

    /**
     * A VoIP call needs the microphone.
     */
    public static boolean hasVoipCallPermissions() {
        return isGranted(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * A mobile (call-through) call needs to place phone calls.
     */
    public static boolean hasMobileCallPermissions() {
        return isGranted(Manifest.permission.CALL_PHONE);
    }

    private static boolean isGranted(String permission) {
        Context ctx = CallController.getInstance().getContext();
        return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
