/*
 * Checks Utilities against a running GalvaRexUnityActivity: resources and views looked up by name,
 * the storage paths, the hidden system bars, and the Google Play Services check.
 */
package com.galvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * Resources are found by name and type. GetChildView searches the decor view for the view
     * named "rootLayout" and finds the same view GetLayout returns.
     */
    @Test
    public void lookUpsFindResourcesAndViewsByName() {
        GalvaRexUnityActivity activity = Robolectric.setupActivity(GalvaRexUnityActivity.class);

        assertEquals(R.id.rootLayout, Utilities.GetResourceId("rootLayout"));
        assertTrue(Utilities.GetStringResource("notification_channels").contains("\"default\""));
        assertEquals(12451000, Utilities.GetIntResource("google_play_services_version"));
        assertNotNull(Utilities.GetDrawableResource("ic_notification"));
        assertSame(activity.GetLayout(), Utilities.GetChildView(activity.getWindow().getDecorView(), "rootLayout"));
        assertSame(activity, Utilities.GetActivity());
    }

    @Test
    public void storagePathsAreUnderTheApp() {
        GalvaRexUnityActivity activity = Robolectric.setupActivity(GalvaRexUnityActivity.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        assertEquals(activity.getFilesDir().getAbsolutePath(), Utilities.GetInternalStoragePath(activity));
        assertTrue(Utilities.GetExternalStoragePath(activity).endsWith("/Android/data/com.galvarex/files/"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("", Utilities.GetExternalStoragePath(activity));
    }

    /**
     * After every flag is cleared and the change is dispatched, the hidden flags come back, so the
     * bars are re-hidden on each visibility change.
     */
    @Test
    public void hideSystemUIKeepsTheBarsHidden() {
        GalvaRexUnityActivity activity = Robolectric.setupActivity(GalvaRexUnityActivity.class);
        View decor = activity.getWindow().getDecorView();
        int hidden = decor.getSystemUiVisibility();
        assertNotEquals(0, hidden & View.SYSTEM_UI_FLAG_FULLSCREEN);

        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);

        assertEquals(hidden, decor.getSystemUiVisibility());
    }

    @Test
    public void playServicesCheckShowsTheErrorDialogOnlyWhenItMayPrompt() {
        Robolectric.setupActivity(GalvaRexUnityActivity.class);

        // Play Services is absent here, so the check is false. Without prompting, only a line
        // logged under UnityUtilities appears; with prompting, an error dialog is shown.
        assertFalse(Utilities.DoesGooglePlayServicesExist(false));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("This device does not support Google Play Services.",
                ShadowLog.getLogsForTag("UnityUtilities").get(0).msg);

        assertFalse(Utilities.DoesGooglePlayServicesExist(true));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
