/*
 * Robolectric tests that place and tap the flash widget through the shadow home screen, then check
 * its broadcasts, the stored beastmodeOn flag, the CameraManager torch and the legacy Camera.
 * setUp clears the widget's static isLightOn and camera fields, which outlive a single test, and
 * restoreSdk puts the real SDK level back. Lowering SDK_INT to LOLLIPOP_MR1 selects the legacy
 * path, which opens and holds a Camera.
 */
package com.example.mohammad.led_flash_ksa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.preference.PreferenceManager;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The home screen places the widget and taps it; Robolectric's CameraManager and Camera hold the torch. */
@RunWith(RobolectricTestRunner.class)
public class Flash_widgetTest {
    /**
     * Read before any test rewrites SDK_INT, so restoreSdk has the runner's level.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private Application app;
    private SharedPreferences prefs;
    private ShadowAppWidgetManager home;
    private CameraManager cameras;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        home = shadowOf(AppWidgetManager.getInstance(app));
        cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Reset so that a lit state or a Camera left by one test is not seen by the next.
        ReflectionHelpers.setStaticField(Flash_widget.class, "isLightOn", false);
        ReflectionHelpers.setStaticField(Flash_widget.class, "camera", null);
    }

    @After
    public void restoreSdk() {
        setSdk(sdk);
    }

    private void setSdk(int level) {
        // Reflection overwrites the static SDK_INT for the whole process, which is why restoreSdk
        // runs after every test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
    }

    private int[] place() {
        // Creates two instances, so tests can tap or remove each id and show that the state is
        // shared.
        return home.createWidgets(Flash_widget.class, R.layout.flash_widget, 2);
    }

    private void tap(int id) {
        home.getViewFor(id).performClick();
        // Idling the main looper lets the broadcast sent by the click be handled before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static boolean lightOn() {
        return ReflectionHelpers.getStaticField(Flash_widget.class, "isLightOn");
    }

    private static Camera camera() {
        return ReflectionHelpers.getStaticField(Flash_widget.class, "camera");
    }

    @Test
    public void placingResetsStoredStateAndTapReachesProvider() {
        // Storing true first, with true as the read default, means a false read can only come from
        // the widget clearing the flag on placement.
        prefs.edit().putBoolean("beastmodeOn", true).commit();
        int[] ids = place();
        assertFalse(prefs.getBoolean("beastmodeOn", true));

        tap(ids[1]);
        Intent tap = lastBroadcast();
        assertEquals("ActionRecieverWidget", tap.getAction());
        assertEquals(new ComponentName(app, Flash_widget.class), tap.getComponent());
    }

    @Test
    public void legacyPlacingSendsIdsToLegacyReceiver() {
        // At API 22, clicks are expected to go to the nested FlashlightWidgetReceiver and carry
        // every placed id.
        setSdk(Build.VERSION_CODES.LOLLIPOP_MR1);
        int[] ids = place();
        tap(ids[0]);
        Intent tap = lastBroadcast();
        assertEquals("COM_FLASHLIGHT", tap.getAction());
        assertEquals(new ComponentName(app, Flash_widget.FlashlightWidgetReceiver.class), tap.getComponent());
        assertArrayEquals(ids, tap.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }

    @Test
    public void tapTogglesTorchOfFirstCamera() {
        // With two cameras listed, the asserts show that the torch being set is on "0", the first
        // id.
        shadowOf(cameras).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        int[] ids = place();

        tap(ids[0]);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertTrue(prefs.getBoolean("beastmodeOn", false));

        // Tapping the other instance turns the torch off, so the on/off state is shared between
        // instances.
        tap(ids[1]);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertFalse(prefs.getBoolean("beastmodeOn", true));
    }

    @Test
    public void legacyTapWithPermissionHoldsCameraInTorchMode() {
        // Granted first, so the legacy tap opens the camera rather than starting Main2Activity.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        setSdk(Build.VERSION_CODES.LOLLIPOP_MR1);
        int[] ids = place();

        tap(ids[0]);
        Camera lit = camera();
        assertTrue(lightOn());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, lit.getParameters().getFlashMode());
        assertTrue(shadowOf(lit).isPreviewing());

        // The second tap must stop the preview and release the same Camera object.
        tap(ids[0]);
        assertFalse(lightOn());
        assertNull(camera());
        assertFalse(shadowOf(lit).isPreviewing());
        assertTrue(shadowOf(lit).isReleased());
    }

    /** A back camera that refuses the torch parameters, as one without a flash does. */
    @Implements(Camera.class)
    public static class CameraWithoutFlash extends ShadowCamera {
        /**
         * Keeps the shadow that threw, because camera() is already null when the test checks its
         * release.
         */
        static CameraWithoutFlash refused;

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            refused = this;
            // Failing on every call makes the legacy path fail at the point where it applies the
            // torch parameters.
            throw new RuntimeException("setParameters failed");
        }
    }

    @Test
    @Config(shadows = CameraWithoutFlash.class)
    public void legacyTapWithoutFlashSaysSoAndReleasesCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        setSdk(Build.VERSION_CODES.LOLLIPOP_MR1);
        tap(place()[0]);
        assertEquals(app.getString(R.string.no_flash), ShadowToast.getTextOfLatestToast());
        assertFalse(lightOn());
        assertNull(camera());
        assertTrue(CameraWithoutFlash.refused.isReleased());
    }

    @Test
    public void legacyTapWithoutPermissionOpensActivityThatAsksForIt() {
        setSdk(Build.VERSION_CODES.LOLLIPOP_MR1);
        tap(place()[0]);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, Main2Activity.class), started.getComponent());
        // Because the activity is started from a non-activity context, the intent needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(camera());

        // Restored before building, so ActivityCompat takes the runtime-permission route that the
        // shadow records.
        setSdk(sdk);
        Main2Activity activity = Robolectric.buildActivity(Main2Activity.class, started).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
    }

    private void remove(int id) {
        // Delivers the deletion broadcast for one id straight to the provider, then idles the
        // looper so it is handled before asserting.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(app, Flash_widget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void removingClearsStoredStateOrReleasesLegacyCamera() {
        int[] ids = place();
        // Set after placing, because placing already clears it, so the false read then comes from
        // removal.
        prefs.edit().putBoolean("beastmodeOn", true).commit();
        remove(ids[0]);
        assertFalse(prefs.getBoolean("beastmodeOn", true));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        setSdk(Build.VERSION_CODES.LOLLIPOP_MR1);
        tap(place()[0]);
        Camera lit = camera();
        // Removing an id from the earlier placement still releases the held camera, since the
        // camera is static rather than per instance.
        remove(ids[1]);
        assertTrue(shadowOf(lit).isReleased());
        assertNull(camera());
        assertFalse(lightOn());
    }
}
