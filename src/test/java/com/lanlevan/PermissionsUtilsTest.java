/*
 * Runs PermissionsUtils and UniPermissionsUtils under Robolectric and records each pass or forbit
 * callback, in order, in one list. The tests cover four cases: an all-granted check that requests
 * nothing, a denial that shows the settings dialog and reports only after cancel, and a
 * single-permission request whose action runs on grant. The last is an interrupted request, whose
 * dialog, closed with back, must be built again for a later activity.
 */
package com.lanlevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
    /**
     * Compared through toString, so "[pass]" means exactly one pass callback and nothing else.
     */
    private final List<String> results = new ArrayList<>();
    /** One recorder answers both helpers' callback types. */
    private class Recorder implements PermissionsUtils.IPermissionCheckResult, UniPermissionsUtils.IPermissionCheckResult {
        @Override
        public void passPermissons() {
            results.add("pass");
        }

        @Override
        public void forbitPermissons() {
            results.add("forbit");
        }
    }

    private final Recorder callback = new Recorder();

    @Test
    public void allGrantedPasses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granting every permission first lets the check pass at once, without any system request.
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

        // A new int array is all zeros, which is PERMISSION_GRANTED, so only the first permission
        // is denied; one denial is enough to bring up the dialog.
        int[] grants = new int[PermissionsUtils.permissions.length];
        grants[0] = PackageManager.PERMISSION_DENIED;
        utils.onRequestPermissionsResult(activity, 100, PermissionsUtils.permissions, grants);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No callback yet: the result waits for the user's choice in the dialog.
        assertTrue(results.isEmpty());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs whatever the click posted to the main looper before the dialog and the
        // results are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("[forbit]", results.toString());
    }

    @Test
    public void checkPermissionCallbackRunsItsActionOnceTheSystemDialogGrants() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] perms = {Manifest.permission.CAMERA};
        // False means the camera permission is not held and a request with code 100 was made, so
        // the action has not run yet.
        assertFalse(PermissionsUtils.checkPermissionCallback(activity, perms, 100, () -> results.add("run")));

        // The action runs on a granted result carrying the same request code.
        PermissionsUtils.getInstance().onRequestPermissionsResult(activity, 100, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("[run]", results.toString());
    }

    @Test
    public void anInterruptedRequestIsNoPassAndABackClosedDialogIsBuiltAgainForTheNextPage() {
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionsUtils.getInstance().checkPermissions(first, callback);
        // Empty permission and grant arrays, as the system gives for an interrupted request, must
        // produce no callback from either helper.
        PermissionsUtils.getInstance().onRequestPermissionsResult(first, 100, new String[0], new int[0]);
        UniPermissionsUtils.getInstance().checkPermissions(first, callback);
        UniPermissionsUtils.getInstance().onRequestPermissionsResult(first, 100, new String[0], new int[0]);
        assertTrue(results.isEmpty());

        List<AlertDialog> stale = new ArrayList<>();
        // The dialogs shown so far are closed with cancel, as the back key does, and kept for
        // comparison.
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            stale.add((AlertDialog) dialog);
            dialog.cancel(); // back key
        }
        shadowOf(Looper.getMainLooper()).idle();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        int[] denied = {PackageManager.PERMISSION_DENIED};
        PermissionsUtils.getInstance().onRequestPermissionsResult(second, 100, PermissionsUtils.permissions, denied);
        UniPermissionsUtils.getInstance().onRequestPermissionsResult(second, 100, UniPermissionsUtils.permissions, denied);
        // The third and fourth shown dialogs belong to the second activity; neither may be one of
        // the closed ones, and declining each one reports forbit.
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs().subList(2, 4)) {
            assertFalse(stale.contains(dialog));
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[forbit, forbit]", results.toString());
    }
}
