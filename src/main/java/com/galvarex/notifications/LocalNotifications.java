/*
 * Schedules local notifications as one-shot alarms that broadcast to NotificationReceiver, and
 * cancels them again. Initialise must run first: it loads the ids of scheduled alarms from shared
 * preferences and fetches the alarm and notification services, and every other method does nothing
 * while either service is null. Each alarm's PendingIntent is told apart only by a data Uri built
 * from its notification id, so scheduling and cancelling rebuild that same Uri to find it. The id
 * set is written back to preferences after every change, so cancelling still works after the
 * process restarts.
 */
package com.galvarex.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashSet;
import java.util.Iterator;

public class LocalNotifications
{
  private static final String TAG = "UnityLocalNotifications";

  // we need a unique Uri to allow extras data to be uniquely associated with an alarms pending Intent
  private static final String NOTIFICATION_DATA_URI = "galvarex://notify?notificationId=";
  private static final String CHANNEL_NAME_STRING = "channel_name_";
  private static final String CHANNEL_DESC_STRING = "channel_desc_";
  // Scheduled ids are kept here too, so that they can still be cancelled after the process restarts
  private static final String PENDING_NOTIFICATIONS_KEY = "pending_notifications";

  // Notification Manager.
  private AlarmManager alarmManager;
  private NotificationManager notificationManager;

  /**
   * Ids that have been scheduled; only the two cancel methods remove entries.
   */
  private HashSet<Integer> pendingNotifications;
  private SharedPreferences preferences;

  /**
   * Stores the ids as strings because shared preferences only hold string sets; apply writes
   * asynchronously.
   */
  private void SavePendingNotifications()
  {
    HashSet<String> ids = new HashSet<String>();
    for ( Integer id : pendingNotifications )
    {
      ids.add(id.toString());
    }
    preferences.edit().putStringSet(PENDING_NOTIFICATIONS_KEY, ids).apply();
  }
   
  public void CancelAllNotifications()
  {
	if ( alarmManager != null && notificationManager != null )
	{
      Context context = UnityPlayer.currentActivity.getApplicationContext();
      Intent alarmIntent = new Intent(context, NotificationReceiver.class);

	  // Also clears the group summary, which NotificationReceiver always posts under the "push"
	  // tag and this id.
	  notificationManager.cancel( "push", NotificationReceiver.SUMMARY_NOTIFICATION_ID );

	  int cancelCount = 0;
	  Iterator<Integer> notificationIterator = pendingNotifications.iterator();
	  while ( notificationIterator.hasNext() )
	  {
        int notificationId = notificationIterator.next();
        alarmIntent.setData( Uri.parse(NOTIFICATION_DATA_URI + notificationId) );
        // FLAG_NO_CREATE returns null instead of creating an intent when no alarm with this Uri
        // exists, so the count covers only alarms still registered.
        PendingIntent firePendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        if ( firePendingIntent != null )
        {
          alarmManager.cancel(firePendingIntent);
          cancelCount++;
        }

        // Clears a notification already shown under the local tag; it matches only if the
        // payload's notification_id equalled the scheduled id, because NotificationReceiver takes
        // the shown id from the payload.
        notificationManager.cancel( NotificationReceiver.LOCAL_NOTIFICATION_EXTRA, notificationId );
	  }

      // The set is not changed during the loop; it is emptied afterwards and the empty set is
      // saved.
      pendingNotifications.clear();
      SavePendingNotifications();

	  Log.d(TAG,"Canceled " + cancelCount + " Notifications" );	
	}
  }

  public void CancelNotification( int notificationId )
  {

	if ( alarmManager != null && notificationManager != null )
	{
	  Context context = UnityPlayer.currentActivity.getApplicationContext();
	  Intent alarmIntent = new Intent(context, NotificationReceiver.class);

	  // The id is dropped and saved before the alarm lookup, so it leaves the set even when no
	  // alarm exists for it.
	  pendingNotifications.remove(notificationId);
	  SavePendingNotifications();

      alarmIntent.setData( Uri.parse(NOTIFICATION_DATA_URI + notificationId) );
      PendingIntent firePendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
      if ( firePendingIntent != null )
	  {
        alarmManager.cancel(firePendingIntent);
        Log.d(TAG,"Canceled Nofitification " + notificationId );	
	  }

	  notificationManager.cancel( NotificationReceiver.LOCAL_NOTIFICATION_EXTRA, notificationId );
	}
  }

  public boolean Initialise()
  {
	pendingNotifications = new HashSet<Integer>();
	preferences = UnityPlayer.currentActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
	for ( String id : preferences.getStringSet(PENDING_NOTIFICATIONS_KEY, new HashSet<String>()) )
	{
	  // Values come from SavePendingNotifications, which stores Integer strings, so every value
	  // this class wrote parses.
	  pendingNotifications.add(Integer.valueOf(id));
	}

    alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
	notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);

	// False tells the caller that later scheduling and cancelling calls will be skipped.
	return (alarmManager != null && notificationManager != null);
  }

  public void ScheduleNotification(int notificationId, int parentActivityID, long fireTime, String message )
  {
	if ( alarmManager != null && notificationManager != null )
	{
      if ( notificationId < 0 )
      {
        // A negative id falls back to parentActivityID; for example, (-1, 42, ...) schedules and
        // records id 42.
        notificationId = parentActivityID;
      }

      Context context = UnityPlayer.currentActivity.getApplicationContext();
      Intent alarmIntent = new Intent(context, NotificationReceiver.class);

      // we need a unique Uri to allow extras data to be uniquely associated with an alarms pending Intent
      alarmIntent.setData( Uri.parse(NOTIFICATION_DATA_URI + notificationId) );
      // This flag makes NotificationReceiver treat the broadcast as local rather than as a push
      // message.
      alarmIntent.putExtra(NotificationReceiver.LOCAL_NOTIFICATION_EXTRA, true);
      // message must be a JSON object string, which NotificationReceiver parses for the title, the
      // text and notification_id.
      alarmIntent.putExtra(NotificationReceiver.NOTIFICATION_PAYLOAD_EXTRA, message );
      // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same Uri, so
      // rescheduling an id updates its payload instead of adding a second alarm.
      PendingIntent firePendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      pendingNotifications.add(notificationId);
      SavePendingNotifications();
	
      // fireTime is in wall-clock milliseconds; RTC does not wake the device, so delivery waits
      // until it is awake. Setting the same PendingIntent again replaces the earlier alarm.
      alarmManager.set(AlarmManager.RTC, fireTime, firePendingIntent);
      
      Log.d(TAG,"Scheduled Notification " + notificationId );
	}
  }
}
