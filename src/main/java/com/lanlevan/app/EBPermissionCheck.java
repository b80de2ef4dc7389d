/*
 * Runs PermissionsUtils' check on the given activity and only logs the outcome. Neither
 * passPermissons nor forbitPermissons holds up the page, so it carries on whether or not
 * permissions were granted.
 */
package com.lanlevan.app;

import android.app.Activity;
import android.util.Log;

import com.lanlevan.PermissionsUtils;

/**
 * Asks for the app's permissions (PermissionsUtils' default list) when a page opens.
 */
public class EBPermissionCheck {
    private static final String TAG = "EBPermissionCheck";

    public static void checkPermissions(Activity activity) {
        PermissionsUtils.getInstance().checkPermissions(activity, new PermissionsUtils.IPermissionCheckResult() {
            @Override
            public void passPermissons() {
                Log.d(TAG, "all permissions granted");
            }

            @Override
            public void forbitPermissons() {
                Log.w(TAG, "some permissions refused");
            }
        });
    }
}
