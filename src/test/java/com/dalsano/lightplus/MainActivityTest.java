/*
 * Robolectric tests that build MainActivity, drive it through its lifecycle, and check the torch
 * icon, the camera flash mode, the battery arc, the keep-screen-on flag and the camera permission
 * flow. The start helper sets the camera feature and permission on the shadow device and posts a
 * sticky battery broadcast before the activity is set up. Later broadcasts go through broadcast,
 * which idles the main looper so receivers have run before any assertion. The other helpers read
 * state back from the activity's views, window flags and camera.
 */
package com.dalsano.lightplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One application is shared by every helper, so start, broadcast and the permission grants all
     * act on the same device.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    /** Sets the device up, sends the sticky battery broadcast, and starts the screen. */
    private ActivityController<MainActivity> start(boolean camera, boolean permission) {
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
        if (permission) {
            shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        }
        // The sticky intent is posted before setup so it is already pending when the screen
        // starts; the tests expect 45 of 50 to show as 90 on the arc.
        application.sendStickyBroadcast(battery(45, 50));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static Intent battery(int level, int scale) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale);
    }

    private void broadcast(Intent intent) {
        application.sendBroadcast(intent);
        // Without idling the main looper, the broadcast would still be queued when the assertion
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ImageButton button(MainActivity activity) {
        return activity.findViewById(R.id.main_activity_light_on_off_btn);
    }

    private static int arc(MainActivity activity) {
        return ((ArcProgress) activity.findViewById(R.id.arc_progress)).getProgress();
    }

    private static int icon(MainActivity activity) {
        // Compares the drawable by the resource id it was created from, because Drawable instances
        // cannot be compared directly.
        return shadowOf(button(activity).getDrawable()).getCreatedFromResId();
    }

    private static boolean keptOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static String flashMode() {
        // Relies on a freshly opened Robolectric camera reporting the flash mode that the activity
        // last set.
        return Camera.open().getParameters().getFlashMode();
    }

    @Test
    public void opensTheApp() {
        MainActivity activity = start(true, true).get();

        assertEquals(100, ((ArcProgress) activity.findViewById(R.id.arc_progress)).getMax());
        assertEquals(R.drawable.ic_torch_off, icon(activity));
        assertTrue(keptOn(activity));
    }

    @Test
    public void asksForCameraAndSetsTheTorchUpOnGrant() {
        MainActivity activity = start(true, false).get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertEquals("Allow app to access camera flasher", ShadowToast.getTextOfLatestToast());
        // Until permission is granted, the screen is not kept on; the grant below is what sets the
        // flag.
        assertFalse(keptOn(activity));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(keptOn(activity));
    }

    @Test
    public void denialOrEmptyResultFinishes() {
        MainActivity denied = start(true, false).get();
        int code = shadowOf(denied).getLastRequestedPermission().requestCode;
        String[] camera = {Manifest.permission.CAMERA};

        // An answer to another request is not this one.
        denied.onRequestPermissionsResult(code + 1, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(denied.isFinishing());

        denied.onRequestPermissionsResult(code, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This application need permission"));

        // This instance reuses the first activity's request code, so the test assumes every
        // instance asks with the same code. Empty arrays model a request that was interrupted.
        MainActivity interrupted = Robolectric.buildActivity(MainActivity.class).setup().get();
        interrupted.onRequestPermissionsResult(code, new String[0], new int[0]);
        assertTrue(interrupted.isFinishing());
    }

    @Test
    public void tapTogglesTheTorch() {
        MainActivity activity = start(true, true).get();

        button(activity).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals(R.drawable.ic_torch_on, icon(activity));

        button(activity).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertEquals(R.drawable.ic_torch_off, icon(activity));
    }

    @Test
    public void batteryFillsTheArc() {
        MainActivity activity = start(true, true).get();
        // The arc max is 100, so 45 of 50 scales to 45 * 100 / 50 = 90.
        assertEquals(90, arc(activity));

        broadcast(battery(7, 10));
        // 7 of 10 scales to 70.
        assertEquals(70, arc(activity));

        // Without the extras the arc keeps its value.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        assertEquals(70, arc(activity));
    }

    @Test
    public void leavingSwitchesOffAndStopsUpdates() {
        ActivityController<MainActivity> controller = start(true, true);
        MainActivity activity = controller.get();
        // Reads the camera through two private fields, so renaming mTorchManager or mCamera breaks
        // this test. The camera is kept here so it can still be checked after destroy.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mTorchManager"), "mCamera");
        button(activity).performClick();

        controller.pause().stop();
        // Stopping the screen must turn the torch off even though it was switched on just before.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertEquals(R.drawable.ic_torch_off, icon(activity));

        broadcast(battery(1, 10));
        // A level of 1 of 10 would show as 10, so an arc still at 90 proves the receiver stopped
        // reacting once the screen was stopped.
        assertEquals(90, arc(activity));

        // Once the screen is gone, other apps and its next instance can open the camera.
        controller.destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    /** A back camera that another app already holds. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera {
        @Implementation
        protected static Camera open() {
            // Replaces Camera.open so that every open attempt in the annotated test fails, as
            // happens when another app holds the camera.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void noCameraMeansNoTorch() {
        // The device reports no camera feature, so the torch must stay unavailable even though
        // permission is granted.
        MainActivity activity = start(false, true).get();

        assertEquals("This app needs camera flasher to work", ShadowToast.getTextOfLatestToast());
        button(activity).performClick();
        assertEquals(R.drawable.ic_torch_off, icon(activity));
        // The screen is only kept on when a torch was set up, so it stays off here.
        assertFalse(keptOn(activity));

        // A camera that another app holds is no torch either.
        MainActivity busy = start(true, true).get();
        assertEquals("This app needs camera flasher to work", ShadowToast.getTextOfLatestToast());
        assertFalse(keptOn(busy));
    }
}
