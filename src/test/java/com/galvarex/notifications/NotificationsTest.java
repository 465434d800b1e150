/*
 * Tests LocalNotifications and NotificationReceiver against Robolectric's notification and alarm
 * shadows. They schedule alarms and fire them into shown notifications, cancel alarms and
 * notifications, handle push messages, refresh channels on a locale change, and check how each
 * JSON payload field shapes the notification. setUp starts the activity first, and Initialise must
 * succeed before any test schedules.
 */
package com.galvarex.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.galvarex.GalvaRexUnityActivity;
import com.galvarex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Context context;
    private ShadowNotificationManager shown;
    private ShadowAlarmManager alarms;
    private LocalNotifications notifications;

    @Before
    public void setUp() {
        context = Robolectric.setupActivity(GalvaRexUnityActivity.class).getApplicationContext();
        shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = new LocalNotifications();
        assertTrue(notifications.Initialise());
    }

    /**
     * The trigger time is 1000 ms times the id; for example, id 5 fires at 5000 ms, as the first
     * test asserts.
     */
    private void schedule(int id, String payload) {
        notifications.ScheduleNotification(id, 0, 1000L * id, payload);
    }

    /**
     * Fires the earliest alarm, then idles the main looper so the broadcast it sends reaches
     * NotificationReceiver.
     */
    private void fire() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends the local broadcast directly, without an alarm, and reads back the notification under
     * the local tag at id 1, where these payloads without notification_id are found.
     */
    private Notification showLocal(String payload) {
        Intent intent = new Intent(context, NotificationReceiver.class)
                .putExtra(NotificationReceiver.LOCAL_NOTIFICATION_EXTRA, true)
                .putExtra(NotificationReceiver.NOTIFICATION_PAYLOAD_EXTRA, payload);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shown.getNotification(NotificationReceiver.LOCAL_NOTIFICATION_EXTRA, 1);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * The notification is shown under the local tag with the payload's notification_id (5). It
     * uses the "default" channel and the ic_notification icon, and its tap opens
     * GalvaRexUnityActivity. A group summary is also posted under the tag "push".
     */
    @Test
    public void scheduledAlarmFiresAndShowsNotificationWithGroupSummary() throws Exception {
        schedule(5, "{\"title\":\"Energy\",\"message\":\"Full again\",\"notification_id\":5}");
        assertEquals(1000L * 5, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        fire();

        Notification notification = shown.getNotification(NotificationReceiver.LOCAL_NOTIFICATION_EXTRA, 5);
        assertEquals("Energy", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full again", text(notification));
        assertEquals("default", notification.getChannelId());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertEquals(GalvaRexUnityActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        Notification summary = shown.getNotification("push", NotificationReceiver.SUMMARY_NOTIFICATION_ID);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
    }

    /**
     * Notification 1 is fired and shown; 2 and 3 are still alarms. Cancelling 1 removes the shown
     * notification, and cancelling 2 removes its alarm, leaving one. Cancelling all then clears
     * the last alarm and every shown notification, the summary included.
     */
    @Test
    public void cancelRemovesAlarmsAndShownNotifications() throws Exception {
        schedule(1, "{\"title\":\"One\",\"message\":\"1\",\"notification_id\":1}");
        fire();
        schedule(2, "{\"title\":\"Two\",\"message\":\"2\",\"notification_id\":2}");
        schedule(3, "{\"title\":\"Three\",\"message\":\"3\",\"notification_id\":3}");

        notifications.CancelNotification(1);
        notifications.CancelNotification(2);
        assertNull(shown.getNotification(NotificationReceiver.LOCAL_NOTIFICATION_EXTRA, 1));
        assertEquals(1, alarms.getScheduledAlarms().size());

        notifications.CancelAllNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shown.size());
    }

    /**
     * The new instance cancels an alarm scheduled through the earlier one, so the scheduled ids
     * are known beyond the instance that made them.
     */
    @Test
    public void cancelAllAfterRestartStillCancelsEarlierAlarms() {
        schedule(4, "{\"title\":\"Four\",\"message\":\"4\"}");
        LocalNotifications restarted = new LocalNotifications();
        assertTrue(restarted.Initialise());

        restarted.CancelAllNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /**
     * A RECEIVE intent with no message_type is shown under the "push" tag at id 1. The send_error
     * and deleted_messages types only write their log lines under the receiver's tag.
     */
    @Test
    public void pushMessageIsShownAndOtherTypesAreOnlyLogged() {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra(NotificationReceiver.NOTIFICATION_PAYLOAD_EXTRA, "{\"title\":\"News\",\"message\":\"Event\"}");
        context.sendBroadcast(push);
        context.sendBroadcast(new Intent(push).putExtra("message_type", "send_error"));
        context.sendBroadcast(new Intent(push).putExtra("message_type", "deleted_messages"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Event", text(shown.getNotification("push", 1)));
        assertEquals(2, shown.size());
        String logs = ShadowLog.getLogsForTag("NotificationReceiver").toString();
        assertTrue(logs.contains("Received Send Error"));
        assertTrue(logs.contains("Received Msg Deleted"));
    }

    /**
     * Deleting the channel and then broadcasting a locale change makes the receiver create the
     * "default" channel again.
     */
    @Test
    public void localeChangeRefreshesChannels() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.deleteNotificationChannel("default");

        context.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Notifications", manager.getNotificationChannel("default").getName());
    }

    /**
     * "loc" names a string resource and "loc_args" fill in its format arguments. An unknown key is
     * shown as the key text itself.
     */
    @Test
    public void messageComesFromTextOrLocalisedString() {
        assertEquals("Get Google Play services",
                text(showLocal("{\"title\":\"T\",\"loc\":\"common_google_play_services_install_title\"}")));
        assertTrue(text(showLocal("{\"title\":\"T\",\"loc\":\"common_google_play_services_install_text\","
                + "\"loc_args\":[\"GalvaRex\"]}")).startsWith("GalvaRex won"));
        assertEquals("no_such_key", text(showLocal("{\"title\":\"T\",\"loc\":\"no_such_key\"}")));
    }

    /**
     * channel_id, small_icon (a drawable name) and deep_link take priority; the deep link becomes
     * the data of an ACTION_VIEW tap intent.
     */
    @Test
    public void payloadOverridesMetaDataAndCarriesDeepLink() {
        Notification notification = showLocal("{\"title\":\"T\",\"message\":\"M\",\"channel_id\":\"offers\","
                + "\"small_icon\":\"common_full_open_on_phone\",\"deep_link\":\"galvarex://reward\"}");

        assertEquals("offers", notification.getChannelId());
        assertEquals(com.google.android.gms.base.R.drawable.common_full_open_on_phone, notification.getSmallIcon().getResId());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("galvarex://reward", opened.getDataString());
    }

    /**
     * SDK_INT is set to 25 so the notification takes the pre-Android 8 path, where the payload's
     * sound is set on the notification itself. The finally block sets it back to 35 for later
     * tests.
     */
    @Test
    public void payloadSoundIsUsedBeforeAndroid8() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            String sound = "android.resource://com.galvarex/raw/chime";
            Notification notification = showLocal("{\"title\":\"T\",\"message\":\"M\",\"sound\":\"" + sound + "\"}");
            assertEquals(Uri.parse(sound), notification.sound);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    /**
     * A payload that is not JSON shows nothing, and the JSONException is logged under the
     * receiver's tag.
     */
    @Test
    public void payloadThatIsNotJsonIsLoggedAndShowsNothing() {
        assertNull(showLocal("not json"));
        assertEquals(0, shown.size());
        assertTrue(ShadowLog.getLogsForTag("NotificationReceiver").toString().contains("JSONException"));
    }
}
