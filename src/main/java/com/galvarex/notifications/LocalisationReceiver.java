/*
 * Creates or refreshes the app's notification channels from a JSON array stored in the
 * notification_channels string resource. This runs when the receiver gets any broadcast or when
 * InitialiseNotificationChannels is called directly. Each array entry needs id and name, and may
 * also give description and importance. Nothing happens below Oreo, and missing or bad data is
 * only logged.
 */
package com.galvarex.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalisationReceiver extends BroadcastReceiver 
{
  private static final String TAG = "LocalisationReceiver";

  // JSON field keys.
  private static final String NOTIFICATION_CHANNEL_JSON = "notification_channels";
  private static final String CHANNEL_ID = "id";
  private static final String CHANNEL_NAME = "name";
  private static final String CHANNEL_DESCRIPTION = "description";
  private static final String CHANNEL_IMPORTANCE = "importance";

  // Refreshes the notification channels whenever this broadcast is received.
  @Override
  public void onReceive(Context context, Intent receivedIntent )
  {		
  	InitialiseNotificationChannels(context);
  }

  /**
   * Instantiates the notification channels based on application settings.
   * Outputs error information to logcat if setup fails.
   * @param context The Application Context.
   */
  public static void InitialiseNotificationChannels( Context context )
  {
    // Notification channels only work from Android Oreo (API version 26) and onwards
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
    {
      return;
    }

    try
    {
      NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      
      Resources res = context.getResources();
      // getIdentifier gives 0 for a missing resource, so getString throws
      // Resources.NotFoundException, which is caught below.
      String jsonStr = res.getString(res.getIdentifier(NOTIFICATION_CHANNEL_JSON, "string", context.getPackageName()));
      
      // Expected shape, for example [{"id":"news","name":"News","description":"Updates"}]; with no
      // importance key, that channel gets IMPORTANCE_DEFAULT.
      JSONArray json = new JSONArray(jsonStr);

      // For each channel, fetch out the details and create a channel to notificationManager
      for ( int i = 0; i < json.length(); ++i )
      {
        JSONObject channelDetails = json.getJSONObject(i);

        // Retrieve the specified values, falling back to defaults where optionals don't exist
        final String channelId = channelDetails.getString(CHANNEL_ID);
        final String channelName = channelDetails.getString(CHANNEL_NAME);
        // optString with a null fallback returns null when the key is absent, and the check below
        // then leaves the description unset.
        final String channelDescription = channelDetails.optString(CHANNEL_DESCRIPTION, null);
        final int channelImportance = channelDetails.optInt(CHANNEL_IMPORTANCE, NotificationManager.IMPORTANCE_DEFAULT);

        final NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelImportance);

        if (channelDescription != null)
        {
          notificationChannel.setDescription(channelDescription);
        }

        Log.d(TAG, "Refreshing " + channelId + "channel");
        // For an id that already exists, the system updates that channel instead of adding
        // another, so repeated refreshes create no duplicates.
        notificationManager.createNotificationChannel(notificationChannel);
      }
    }
    catch (Resources.NotFoundException | JSONException e)
    {
      // The try wraps the whole loop, so one bad entry, such as one with no id or name, stops the
      // loop and the channels after it are not created.
      Log.d(TAG, "Missing or Invalid Notification Channel Data.  Check " + NOTIFICATION_CHANNEL_JSON + " string resource value");
      Log.d(TAG, Log.getStackTraceString(e));
    }
    catch (Exception e)
    {
      Log.e(TAG, Log.getStackTraceString(e));
    }
  }
}
