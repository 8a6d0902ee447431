/*
 * Shows a torch toggle and an arc with the battery percentage. onCreate finds the views and builds
 * the battery receiver, then either asks for camera permission or sets up the torch at once; the
 * permission callback later sets it up or closes the activity. mTorchManager stays null until
 * setup succeeds and a light exists, and every light action checks it first. Battery updates run
 * only between onStart and onStop, where the receiver is registered and unregistered.
 */
package com.dalsano.lightplus;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.ArcProgress;

public class MainActivity extends AppCompatActivity {

    private TorchManager mTorchManager;
    private ImageButton lightOnOffBtn;
    private ArcProgress mArcProgress;
    private BatteryChangedReceiver batteryChangedReceiver;
    private IntentFilter intentFilter;

    /**
     * Lets onRequestPermissionsResult tell this camera request apart from others.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 901;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        lightOnOffBtn = findViewById(R.id.main_activity_light_on_off_btn);
        mArcProgress = findViewById(R.id.arc_progress);
        mArcProgress.setMax(100);
        this.batteryChangedReceiver = new BatteryChangedReceiver();
        this.intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Runtime permission only exists from API 23; on older versions the install-time grant
        // suffices, so setup runs directly.
        if (isMarhmellowsOrAbove() && !isCameraPermissionAvailable()) {
            requestPermission();
        } else {
            initCameraSystem();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the last broadcast and the
        // arc shows a level at once instead of waiting for the next change.
        Intent batteryIntent = registerReceiver(this.batteryChangedReceiver, this.intentFilter);
        setBatteryLevel(batteryIntent);

        // Null here means permission is still pending or was refused, or the device offered no
        // usable light.
        if (mTorchManager == null) {
            if (isMarhmellowsOrAbove() && !isCameraPermissionAvailable()) {
                showToast("Allow app to access camera flasher");
            } else {
                showToast("This app needs camera flasher to work");
            }

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The light is turned off whenever the activity leaves the screen, and the button image is
        // updated to match.
        if (mTorchManager != null) {
            mTorchManager.offCameraLight();
            changeSwitchColor(mTorchManager.isLightOn());
        }
        // Pairs with the registration in onStart; each start registers the receiver again.
        unregisterReceiver(this.batteryChangedReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera is held from setup until here; releasing it frees it for other apps and for
        // the next instance after a rotation.
        if (mTorchManager != null) {
            mTorchManager.releaseCamera();
        }
    }

    public void onOffLight(View view) {
        // Does nothing while no torch is set up.
        if (mTorchManager != null) {
            mTorchManager.toggleLightOnOff();
            changeSwitchColor(mTorchManager.isLightOn());
        }
    }

    private void changeSwitchColor(boolean isOn) {
        if (mTorchManager == null) {
            showToast("This app needs camera flasher to work");
        } else if (isOn) {
            lightOnOffBtn.setImageResource(R.drawable.ic_torch_on);
        } else {
            lightOnOffBtn.setImageResource(R.drawable.ic_torch_off);
        }
    }

    private void setBatteryLevel(Intent batteryIntent) {
        if (batteryIntent != null) {
            // -1 marks a missing extra, which the check below rejects.
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            if (level > -1 && scale > -1) {
                // Float math keeps the fraction before rounding: level 45 of scale 50 gives 90,
                // and level 1 of scale 3 gives 33.3, rounded to 33.
                int percentage = Math.round(level * 100.0F / scale);
                if (mArcProgress != null) {
                    mArcProgress.setProgress(percentage);
                }
            }
        }
    }


    private void initCameraSystem() {
        mTorchManager = new TorchManager(this);
        if (!mTorchManager.isLightAvailable()) {
            // Null is how the rest of the activity learns there is no light; the constructor has
            // already released the camera when opening it failed.
            mTorchManager = null;
        }
        if (mTorchManager != null) {
            // The screen is kept on only once a usable light exists.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void showToast(String toastMsg) {
        Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
    }

    private class BatteryChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                setBatteryLevel(intent);
            }
        }
    }

    private boolean isCameraPermissionAvailable() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST: {
                // An empty result array means the request was interrupted, and it is handled like
                // a refusal, which closes the activity.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initCameraSystem();
                } else {
                    showToast("This application need permission to access camera for using flasher, grant permission to app");
                    finish();
                }
            }
        }
    }

    private boolean isMarhmellowsOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
