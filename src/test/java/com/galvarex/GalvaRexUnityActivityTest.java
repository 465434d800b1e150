/*
 * Tests GalvaRexUnityActivity under Robolectric: the layout and notification channel created on
 * start, deep links forwarded to the named Unity object, permission results, how activity results
 * fan out to listeners, and how long the network receiver stays registered. Messages sent to Unity
 * are read through UnityMessages.
 */
package com.galvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GalvaRexUnityActivityTest {
    private static final String LINK = "galvarex://open/level?id=7";

    /**
     * After setup, the "default" notification channel exists and is named "Notifications".
     */
    @Test
    public void startOpensRootLayoutAndCreatesChannels() {
        GalvaRexUnityActivity activity = Robolectric.setupActivity(GalvaRexUnityActivity.class);

        assertNotNull(activity.findViewById(R.id.rootLayout));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Notifications", manager.getNotificationChannel("default").getName());
    }

    @Test
    public void deepLinkIsHeldUntilSetUnityObjectThenSentOnNewIntent() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
        ActivityController<GalvaRexUnityActivity> controller = Robolectric.buildActivity(GalvaRexUnityActivity.class, link);
        GalvaRexUnityActivity activity = controller.setup().get();
        // resolveActivity confirms that a galvarex link routes to this activity.
        assertEquals(GalvaRexUnityActivity.class.getName(),
                activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Before SetUnityObject, the launch link is held and nothing is sent.
        assertTrue(UnityMessages.received().isEmpty());

        activity.SetUnityObject("Game");
        // Pausing and resuming adds no message, so the held link is sent only once.
        controller.pause().resume();
        // Once an object is named, a new intent's link is sent right away.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("galvarex://shop")));

        assertEquals(Arrays.asList("Game.OnOpenURL(\"" + LINK + "\")", "Game.OnOpenURL(\"galvarex://shop\")"),
                UnityMessages.received());
    }

    /**
     * With no launch link, naming the object still sends OnOpenURL, with empty text.
     */
    @Test
    public void setUnityObjectWithoutLinkSendsEmptyUrl() {
        Robolectric.setupActivity(GalvaRexUnityActivity.class).SetUnityObject("Game");

        assertEquals(Collections.singletonList("Game.OnOpenURL(\"\")"), UnityMessages.received());
    }

    /**
     * The four results are all granted (true), one denied (false), empty arrays (false), and
     * another request code, which sends nothing; that is why only three messages appear.
     */
    @Test
    public void permissionsResultIsTrueOnlyWhenEveryResultIsGranted() {
        GalvaRexUnityActivity activity = Robolectric.setupActivity(GalvaRexUnityActivity.class);
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        activity.SetPermissionsListener("Perms");
        activity.RequestPermissions(permissions);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        int granted = PackageManager.PERMISSION_GRANTED;

        activity.onRequestPermissionsResult(code, permissions, new int[] {granted, granted});
        activity.onRequestPermissionsResult(code, permissions, new int[] {granted, PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(code, new String[0], new int[0]);
        activity.onRequestPermissionsResult(code + 1, permissions, new int[] {granted, granted});

        assertEquals(Arrays.asList("Perms.OnPermissionsRequestReturned(\"true\")",
                "Perms.OnPermissionsRequestReturned(\"false\")", "Perms.OnPermissionsRequestReturned(\"false\")"),
                UnityMessages.received());
    }

    /**
     * Both checks are false by default and follow the shadow's granted permission and rationale
     * flag once those are set.
     */
    @Test
    public void permissionChecksAskAndroid() {
        GalvaRexUnityActivity activity = Robolectric.setupActivity(GalvaRexUnityActivity.class);
        assertFalse(activity.IsPermissionAllowed(Manifest.permission.CAMERA));
        assertFalse(activity.ShouldShowRequestPermissionRationale(Manifest.permission.CAMERA));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);

        assertTrue(activity.IsPermissionAllowed(Manifest.permission.CAMERA));
        assertTrue(activity.ShouldShowRequestPermissionRationale(Manifest.permission.CAMERA));
    }

    /**
     * Listeners are called in the order they were added, and the null intent is passed through as
     * it is.
     */
    @Test
    public void everyListenerReceivesEveryActivityResult() {
        GalvaRexUnityActivity activity = Robolectric.setupActivity(GalvaRexUnityActivity.class);
        List<String> results = new ArrayList<String>();
        activity.AddActivityResultListener((requestCode, resultCode, data) -> results.add("first " + requestCode));
        activity.AddActivityResultListener((requestCode, resultCode, data) -> results.add("second " + requestCode));

        activity.onActivityResult(7, Activity.RESULT_OK, null);

        assertEquals(Arrays.asList("first 7", "second 7"), results);
    }

    /**
     * A null active network logs "not connected". After destroy, no NetworkStateReceiver is left
     * among the registered receivers.
     */
    @Test
    public void networkStateReceiverTakesChangesUntilDestroyed() {
        ActivityController<GalvaRexUnityActivity> controller = Robolectric.buildActivity(GalvaRexUnityActivity.class).setup();
        Context context = controller.get().getApplicationContext();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Network connected: false", ShadowLog.getLogsForTag("NetworkStateReceiver").get(0).msg);

        controller.destroy();
        for (ShadowApplication.Wrapper wrapper : shadowOf(controller.get().getApplication()).getRegisteredReceivers()) {
            assertFalse(wrapper.broadcastReceiver instanceof NetworkStateReceiver);
        }
    }
}
