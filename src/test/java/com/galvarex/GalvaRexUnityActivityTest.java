package com.galvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalvaRexUnityActivityTest {
    @Test
    public void startOpensRootLayoutAndCreatesChannels() {
        GalvaRexUnityActivity activity = Robolectric.setupActivity(GalvaRexUnityActivity.class);

        assertNotNull(activity.findViewById(R.id.rootLayout));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Notifications", manager.getNotificationChannel("default").getName());
    }
}
