package com.lanlevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsUtilsTest {
    private final List<String> results = new ArrayList<>();
    private final PermissionsUtils.IPermissionCheckResult callback = new PermissionsUtils.IPermissionCheckResult() {
        @Override
        public void passPermissons() {
            results.add("pass");
        }

        @Override
        public void forbitPermissons() {
            results.add("forbit");
        }
    };

    @Test
    public void allGrantedPasses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(PermissionsUtils.permissions);

        PermissionsUtils.getInstance().checkPermissions(activity, callback);

        assertEquals("[pass]", results.toString());
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aDenialShowsTheSettingsDialogAndCancelReportsForbit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionsUtils utils = PermissionsUtils.getInstance();
        utils.checkPermissions(activity, callback);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);

        int[] grants = new int[PermissionsUtils.permissions.length];
        grants[0] = PackageManager.PERMISSION_DENIED;
        utils.onRequestPermissionsResult(activity, 100, PermissionsUtils.permissions, grants);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(results.isEmpty());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("[forbit]", results.toString());
    }
}
