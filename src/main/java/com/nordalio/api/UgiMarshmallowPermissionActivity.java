package com.nordalio.api;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/// Activity used to request the record-audio permission on Android 6+. Needs to be declared
/// in the app's manifest.
public class UgiMarshmallowPermissionActivity extends Activity {
    /**
     * Only used to match this activity's own permission result.
     */
    private static final int REQUEST_CODE_RECORD_AUDIO = 4660;

    /**
     * requestPermissions needs API 23; this activity is meant to be started only on Android 6+.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requested as soon as the activity is created; the activity shows no UI of its own.
        requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_RECORD_AUDIO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        // Results for other request codes are ignored and do not finish the activity.
        if (REQUEST_CODE_RECORD_AUDIO == requestCode) {
            Ugi.log("onRequestPermissionsResult: grantResults.length = " + grantResults.length);

            // Close this activity first, then report the result on the main thread after a short delay.
            finish();
            Util.runOnMainThreadDelayed(100, new Runnable() {
                @Override
                public void run() {
                    // Only one permission was requested, so only the first result matters. An
                    // empty array, as from an interrupted request, counts as denied.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        UgiDefaultConfigurationUi.marshmallowPermissionsCallback(true);
                    } else {
                        UgiDefaultConfigurationUi.marshmallowPermissionsCallback(false);
                    }
                }
            });
        }
    }
}
