/*
 * Checks whether an expansion file on storage can be read and runs the Android read-storage
 * permission flow for a Unity game, reporting each outcome to a named Unity GameObject through
 * UnitySendMessage. The host activity must forward its permission result to
 * onRequestPermissionsResult here, which answers with OnStoragePermissionAllowed or
 * OnStoragePermissionDenied. The two alert methods build non-cancelable dialogs on the UI thread,
 * and each button press sends its own message name back to the same GameObject.
 */
package com.solvirel.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class OBBVerifier
{

    private Activity m_activityDispather;
    /**
     * Name of the Unity GameObject that receives every UnitySendMessage call made by this class.
     */
    private String m_goCallback;

    public OBBVerifier(Activity aActivity, String aGOCallback)
    {
        this.m_activityDispather = aActivity;
        this.m_goCallback        = aGOCallback;
    }

    /**
     * Returns true only if the file opens and four reads complete without an IOException; a
     * missing or unreadable file ends in the catch and returns false.
     */
    public boolean tryReadOBBFile(String aOBBFilePath)
    {
        boolean readResult = false;
        try
        {
            BufferedReader br = new BufferedReader(new FileReader(aOBBFilePath));
            //read 4 characters to check that the file is readable
            for(int i = 0; i<4; i++) br.read();
            br.close();
            readResult = true;
        }
        catch (IOException e) { /*means we cant read*/ }

        return readResult;
    }

    public boolean checkReadStoragePermission()
    {
        // Below Android M (API 23) storage permission is granted at install time, so the runtime
        // check is skipped and true is returned.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
               ContextCompat.checkSelfPermission(this.m_activityDispather, Manifest.permission.READ_EXTERNAL_STORAGE) ==
               PackageManager.PERMISSION_GRANTED;
    }

    public void requestReadStoragePermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks for both read and write access; the answer reaches the activity's callback
            // tagged with PERMISSION_REQUEST_STORAGE.
            ActivityCompat.requestPermissions(this.m_activityDispather,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_STORAGE);
        }
    }

    public boolean didReadStoragePermissionDeniedBefore()
    {
        // False below M; on M and later it is true when the user has denied the request before
        // without blocking further prompts.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.shouldShowRequestPermissionRationale(this.m_activityDispather, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Request code 23 ties the result back to requestReadStoragePermission; results with any other
     * code are ignored below.
     */
    static final int PERMISSION_REQUEST_STORAGE = 23;
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if(requestCode == PERMISSION_REQUEST_STORAGE)
        {
            // Only the first result is checked, which matches READ_EXTERNAL_STORAGE as the first
            // requested permission; an empty array, as when the prompt is interrupted, counts as
            // denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("OBB", "allowed");
                UnityPlayer.UnitySendMessage(this.m_goCallback, "OnStoragePermissionAllowed", "");
            } else {
                Log.d("OBB", "denied");
                UnityPlayer.UnitySendMessage(this.m_goCallback, "OnStoragePermissionDenied", "");
            }
        }
    }

    public void showRequiresStoragePermissionAlert(final String title, final String msg)
    {
        // Dialogs must be built and shown on the UI thread, so the work is posted there in case
        // the caller is on another thread.
        m_activityDispather.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(m_activityDispather);
                                            builder.setMessage(msg)
                                                    .setTitle(title);
                                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Log.d("OBB", "OK Pressed");
                                                    UnityPlayer.UnitySendMessage(m_goCallback, "OnRequiresStoragePermissionAlertDismissed", "");
                                                    dialog.dismiss();
                                                }
                                            });
                                            // With cancel disabled, the back key cannot close the
                                            // dialog, so the OK button is the only way out and the
                                            // dismissed message is always sent.
                                            builder.setCancelable(false);
                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                        }
                                    });
    }

    public void showCantProceedAlert(final String title, final String msg, final String settings,
                                            final String quit)
    {
        m_activityDispather.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(m_activityDispather);
                builder.setMessage(msg).setTitle(title);
                builder.setPositiveButton(settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        UnityPlayer.UnitySendMessage(m_goCallback, "OnChooseSettings", "");
                        // Opens this app's own details page in system settings, where the user can
                        // grant the permission by hand.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            , Uri.fromParts("package", m_activityDispather.getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        m_activityDispather.startActivity(intent);
                    }
                });
                // The quit button only sends OnChooseQuit; leaving the app is left to the receiver
                // of that message.
                builder.setNegativeButton(quit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UnityPlayer.UnitySendMessage(m_goCallback, "OnChooseQuit", "");
                    }
                });
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }
}
