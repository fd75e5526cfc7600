/*
 * Asks for CAMERA once the activity is created and closes on the reply; onCreate starts the
 * request and onRequestPermissionsResult ends it.
 */
package com.example.mohammad.led_flash_ksa;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

/**
 * The app's activity: the widget opens it when the CAMERA permission is missing. It asks the user
 * for that permission, so that the next tap lights the torch, and closes once the user has answered.
 */
public class Main2Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Finishes whether the permission was granted or denied, and requestCode 0 is never
        // checked.
        finish();
    }
}
