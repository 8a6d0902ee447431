package com.dalsano.lightplus;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

/**
 * Drives the flash through the legacy Camera API. isLightOn records the last mode this class set
 * successfully.
 */
public class TorchManager {
    private Camera mCamera;
    private Camera.Parameters mCamParameters;
    private boolean isLightOn;
    private boolean isLightAvailable;


    /**
     * The camera is opened once here and held until releaseCamera.
     */
    public TorchManager(Context context) {
        // Check whether the device has a camera
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // This device have a camera
            this.isLightAvailable = true;
            try {
                // Get Access to devices back camera
                mCamera = Camera.open();
                // The parameters are read once and reused, so each mode change keeps the other camera
                // settings.
                mCamParameters = mCamera.getParameters();
            } catch (RuntimeException e) {
                // Another app holds the camera or it can't be reached, so there is no light. A
                // camera that opened but gave no parameters is let go again.
                this.isLightAvailable = false;
                releaseCamera();
                mCamera = null;
            }
        } else {
            // Without the camera feature, light should not be on.
            this.isLightAvailable = false;
            mCamera = null;
        }
        // Initially, flash/light is off.
        this.isLightOn = false;
    }

    public void onCameraLight() {
        // Without a camera this is a no-op and isLightOn stays false.
        if (mCamera != null && mCamParameters != null) {
            // Set torch flash mode
            mCamParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            // Set new Flash Params
            mCamera.setParameters(mCamParameters);
            // Preview is started after the new flash mode is applied.
            mCamera.startPreview();
            // Light is now turned on
            this.isLightOn = true;
        }
    }

    public void offCameraLight() {
        if (mCamera != null && mCamParameters != null) {
            // Set flash mode off
            mCamParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            // Set new Flash Params
            mCamera.setParameters(mCamParameters);
            mCamera.startPreview();
            // Light is now turned off
            this.isLightOn = false;
        }
    }

    /**
     * The choice is based on the recorded state, not on what the hardware currently reports.
     */
    public void toggleLightOnOff() {
        if (this.isLightOn) {
            offCameraLight();
        } else {
            onCameraLight();
        }
    }

    public void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();
        }
    }

    public boolean isLightAvailable() {
        return this.isLightAvailable;
    }

    public boolean isLightOn() {
        return this.isLightOn;
    }
}
