/*
 * Robolectric tests that build MainActivity with different sets of runtime permissions already
 * granted and check what the activity does. Covered cases are the permission request, the
 * non-cancelable dialog shown after a denial, the trip to the app's settings page, loading the
 * launch page in Cordova's web view, passing plugin permission results back to the plugin, the
 * order of the two splash screens and starting in the background. The helpers assume the content
 * view holds the web view at child 0 and the splash containers after it. Grants are held by the
 * application, so they carry over when a test pauses and resumes the same activity.
 */
package com.elbetro.bamboomousestory;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.ImageView;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page every test expects once both permissions are held.
     */
    private static final String LAUNCH_PAGE = "file:///android_asset/www/index.html";

    /**
     * Call this before building the activity when the grant should count for its first permission
     * check, because building already runs onCreate and onResume.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The page that Cordova's web view loaded, or null while there is no web view. */
    private static String loadedUrl(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // An empty content view means the web view has not been created yet, so nothing was
        // loaded.
        return content.getChildCount() == 0 ? null : shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    /** Denies the latest permission request and returns the dialog that follows. */
    private static AlertDialog denyRequest(MainActivity activity) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The results array is sized to match the permissions that were requested, one entry each.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs the work the click posted, such as starting an activity or
        // finishing, before the test checks the result.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startLoadsLaunchPageWhenBothPermissionsAreGranted() {
        grant(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE);
        // setup() drives the activity through resume; with both permissions granted, the activity
        // makes no request and loads the page at once.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(LAUNCH_PAGE, loadedUrl(activity));
    }

    @Test
    public void missingPermissionIsRequestedThenGrantedFromSettings() {
        grant(READ_PHONE_STATE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        // Only the permission that is still missing is requested.
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertNull(loadedUrl(activity));

        AlertDialog dialog = denyRequest(activity);
        assertTrue(dialog.isShowing());
        assertEquals("权限申请", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.message_permission_detail), shadowOf(dialog).getMessage().toString());
        // Because the dialog is not cancelable, the back key cannot close it; the user has to pick
        // a button.
        assertFalse(shadowOf(dialog).isCancelable());

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The package URI opens this app's own details page in the system settings.
        assertEquals("package:com.elbetro.bamboomousestory", settings.getDataString());

        grant(WRITE_EXTERNAL_STORAGE);
        // Pausing and resuming stands for coming back from the settings screen; resume checks the
        // permissions again and loads the page now that both are held.
        controller.pause().resume();
        assertEquals(LAUNCH_PAGE, loadedUrl(activity));
    }

    @Test
    public void stillDeniedAfterSettingsShowsTheDialogAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With nothing granted, both permissions are asked for in this order.
        assertArrayEquals(new String[] {READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        click(denyRequest(activity), DialogInterface.BUTTON_POSITIVE);

        // Only part of what is needed is granted in settings, so the next resume asks again for
        // the rest.
        grant(READ_PHONE_STATE);
        controller.pause().resume();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        AlertDialog again = denyRequest(activity);
        assertTrue(again.isShowing());
        assertNull(loadedUrl(activity));

        // Without another trip to the settings, coming back does not ask again.
        controller.pause().resume();
        // The same dialog instance is still the latest one, so the second resume neither showed a
        // new dialog nor made a new request.
        assertEquals(again, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void pluginPermissionResultReachesThePlugin() {
        grant(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the anonymous plugin record the request code it receives.
        int[] answered = {0};
        CordovaPlugin plugin = new CordovaPlugin() {
            @Override
            public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                answered[0] = requestCode;
            }
        };
        SystemWebView webView = (SystemWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Registering the plugin sets its cordova field, which the next line uses to make the
        // request.
        webView.getCordovaWebView().getPluginManager().addService(new PluginEntry("Camera", plugin));
        // 7 is the plugin's own request code; the activity sends its own code to Android, and the
        // assertion checks that the result is routed back under 7.
        plugin.cordova.requestPermission(plugin, 7, android.Manifest.permission.CAMERA);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[1]);
        assertEquals(7, answered[0]);
    }

    @Test
    public void cancelLeavesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing granted, choosing the negative button finishes the activity instead of
        // opening settings.
        click(denyRequest(activity), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(loadedUrl(activity));
    }

    @Test
    public void twoSplashImagesShowOneAfterTheOther() {
        grant(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE);
        // After these steps the content view holds the web view at child 0 and the two splash
        // containers at children 1 and 2.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View first = content.getChildAt(1);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(R.mipmap.splash, splashImage(first));

        runOut(first);
        assertEquals(View.GONE, first.getVisibility());
        View second = content.getChildAt(2);
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals(R.mipmap.splash_sec, splashImage(second));

        runOut(second);
        assertEquals(View.GONE, second.getVisibility());
        // The splash views are hidden but not removed, so the child count stays at three.
        assertEquals(3, content.getChildCount());
    }

    private static int splashImage(View container) {
        ImageView image = (ImageView) ((ViewGroup) container).getChildAt(0);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Drives a splash's 1.5 s animation: not over at 1.4 s, over at 1.5 s. */
    private static void runOut(View splash) {
        Transformation t = new Transformation();
        // The first call at time 0 fixes the animation's start time, and the later times count
        // from it.
        splash.getAnimation().getTransformation(0, t);
        splash.getAnimation().getTransformation(1400, t);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // At 1500 ms the animation ends, and its end handling hides this splash.
        splash.getAnimation().getTransformation(1500, t);
    }

    @Test
    public void startInBackgroundMovesTaskBackAndStillLoads() {
        grant(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE);
        // Cordova reads this extra when deciding whether to move the task to the back after
        // starting.
        Intent intent = new Intent().putExtra("cdvStartInBackground", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(LAUNCH_PAGE, loadedUrl(activity));

        intent.putExtra("cdvStartInBackground", false);
        // With the extra set to false, the task stays in front.
        assertFalse(shadowOf(Robolectric.buildActivity(MainActivity.class, intent).setup().get()).isTaskMovedToBack());
    }
}
