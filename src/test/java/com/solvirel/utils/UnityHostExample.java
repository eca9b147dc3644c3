/*
 * Runs the verifier from start to finish the way a host game would and prints each answer to
 * standard output. Robolectric's log is streamed there too, so the messages sent to the game
 * appear among the prints. The run goes from the queries, to the permission request and two
 * replayed answers, to both dialogs.
 */
package com.solvirel.utils;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The start: plays the Unity game's part and prints what it sees. See README. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void run()
    {
        // Set before anything logs, so every message the verifier sends is printed in order with
        // the println output.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OBBVerifier verifier = new OBBVerifier(activity, "OBBLoader");

        // Read from the "obb" system property, so the run checks whatever file the caller names.
        String obb = System.getProperty("obb");
        System.out.println("tryReadOBBFile(" + obb + "): " + verifier.tryReadOBBFile(obb));
        System.out.println("checkReadStoragePermission: " + verifier.checkReadStoragePermission());
        System.out.println("didReadStoragePermissionDeniedBefore: " + verifier.didReadStoragePermissionDeniedBefore());

        verifier.requestReadStoragePermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("requested: code " + request.requestCode + " " + String.join(" ", request.requestedPermissions));
        // Replays the request's own code and permission list, so the verifier treats these as
        // answers to its request. First all are granted, then all denied, so both the Allowed and
        // the Denied message print.
        verifier.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        verifier.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});

        verifier.showRequiresStoragePermissionAlert("Storage", "The game needs its data file.");
        press(AlertDialog.BUTTON_POSITIVE);
        verifier.showCantProceedAlert("Storage", "Allow storage to play.", "Settings", "Quit");
        press(AlertDialog.BUTTON_POSITIVE);
        // Read right after the Settings press. started is dereferenced, so the run expects that
        // press to have started an activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + started + " " + started.getData());
        verifier.showCantProceedAlert("Storage", "Allow storage to play.", "Settings", "Quit");
        press(AlertDialog.BUTTON_NEGATIVE);
    }

    /**
     * Clicks a button on the latest dialog and idles the main looper so that the click's message
     * prints before the next step.
     */
    private static void press(int button)
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
