/*
 * Robolectric tests that drive an OBBVerifier bound to a freshly built Activity and check what it
 * reports for file reads, permission checks, the permission request, permission results and two
 * alert dialogs. What the verifier sends to the game is read back from log entries tagged "Unity"
 * through unityMessages, in the form "Loader.Method()". The dialog tests click buttons through
 * press, which also runs pending main-looper work so that the effects of a click can be asserted
 * right away.
 */
package com.solvirel.utils;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OBBVerifierTest
{
    /**
     * Built with setup() so the activity is created, started and resumed. JUnit makes a new
     * test-class instance for each test method, so every test gets its own activity and verifier.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * "Loader" comes back as the prefix of every expected message, for example
     * "Loader.OnChooseQuit()".
     */
    private final OBBVerifier verifier = new OBBVerifier(activity, "Loader");

    /**
     * Returns the message text of each "Unity"-tagged log entry, in the order the entries were
     * logged, so tests can compare the whole sequence at once.
     */
    private static List<String> unityMessages()
    {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    /**
     * Clicks a button on the most recently shown dialog, then idles the main looper so that
     * dismissal, logging and any started activity can be seen. It returns the dialog so callers
     * can check whether it is still showing.
     */
    private static AlertDialog press(int button)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void tryReadOBBFile() throws Exception
    {
        // A five-byte file must read as true. After it is deleted, the same path must give false
        // rather than throw.
        File obb = File.createTempFile("main", ".obb");
        Files.write(obb.toPath(), new byte[] {1, 2, 3, 4, 5});
        assertTrue(verifier.tryReadOBBFile(obb.getPath()));
        obb.delete();
        assertFalse(verifier.tryReadOBBFile(obb.getPath()));
    }

    @Test
    public void checkReadStoragePermission()
    {
        // Granting only the write permission must still give false, because the check depends on
        // READ_EXTERNAL_STORAGE. Granting that permission afterwards turns the result true.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        assertFalse(verifier.checkReadStoragePermission());
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        assertTrue(verifier.checkReadStoragePermission());
    }

    @Test
    public void requestReadStoragePermission()
    {
        verifier.requestReadStoragePermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Code 23 is the only code that onRequestPermissionsResult answers, and both permissions
        // are asked for in this order.
        assertEquals(23, request.requestCode);
        assertEquals(asList(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), asList(request.requestedPermissions));
    }

    @Test
    public void didReadStoragePermissionDeniedBefore()
    {
        // False while no rationale flag is set. It becomes true once the flag is set for
        // READ_EXTERNAL_STORAGE.
        assertFalse(verifier.didReadStoragePermissionDeniedBefore());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        assertTrue(verifier.didReadStoragePermissionDeniedBefore());
    }

    @Test
    public void onRequestPermissionsResultAnswersCode23Only()
    {
        String[] asked = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
        // Four calls must yield three messages. Granted first entry gives Allowed. Denied first
        // entry gives Denied even though the second entry is granted. An empty result array gives
        // Denied. Code 24 gives nothing.
        verifier.onRequestPermissionsResult(23, asked, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
        verifier.onRequestPermissionsResult(23, asked, new int[] {PERMISSION_DENIED, PERMISSION_GRANTED});
        verifier.onRequestPermissionsResult(23, asked, new int[0]);
        verifier.onRequestPermissionsResult(24, asked, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(asList("Loader.OnStoragePermissionAllowed()", "Loader.OnStoragePermissionDenied()",
                "Loader.OnStoragePermissionDenied()"), unityMessages());
    }

    @Test
    public void showRequiresStoragePermissionAlert()
    {
        // The dialog must not be cancelable, so only its button closes it. One press must dismiss
        // it and send exactly one message.
        verifier.showRequiresStoragePermissionAlert("Storage", "Needed");
        ShadowAlertDialog shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Storage", shown.getTitle().toString());
        assertEquals("Needed", shown.getMessage().toString());
        assertFalse(shown.isCancelable());
        assertFalse(press(AlertDialog.BUTTON_POSITIVE).isShowing());
        assertEquals(asList("Loader.OnRequiresStoragePermissionAlertDismissed()"), unityMessages());
    }

    @Test
    public void showCantProceedAlert()
    {
        // The positive button must open this app's details page in system settings, with only
        // FLAG_ACTIVITY_NEW_TASK set.
        verifier.showCantProceedAlert("Blocked", "Stopped", "Settings", "Quit");
        press(AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), intent.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());

        verifier.showCantProceedAlert("Blocked", "Stopped", "Settings", "Quit");
        press(AlertDialog.BUTTON_NEGATIVE);
        // getNextStartedActivity already consumed the Settings intent, so null here means Quit
        // started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(asList("Loader.OnChooseSettings()", "Loader.OnChooseQuit()"), unityMessages());
    }
}
