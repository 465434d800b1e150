/*
 * Turns an incoming broadcast, either a local alarm from LocalNotifications or a GCM push message,
 * into a posted notification plus a group summary. onReceive picks the source from the local flag
 * extra. sendNotification then parses the JSON payload in the msg extra and layers its settings
 * over built-in defaults and over this receiver's manifest meta-data. It resolves the text,
 * possibly from a localised string resource, and builds the tap intent. The notification is built
 * with the platform builder from Oreo on and with the compat builder before that. Children are
 * posted under a tag for each source, and one shared summary under a fixed tag and id, so each new
 * notification replaces the summary instead of adding another.
 */
package com.galvarex.notifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver
{
  private static final String TAG = "NotificationReceiver";

  // Summary notification ID.
  static final int SUMMARY_NOTIFICATION_ID = 10000;
  // Group ID.
  static final String GROUP_ID = "main_group";

  // Local notification flag.
  static final String LOCAL_NOTIFICATION_EXTRA = "local_notification";
  // Notification payload data.
  static final String NOTIFICATION_PAYLOAD_EXTRA = "msg";
  // Message key.
  static final String MESSAGE_KEY = "message";
  // Title key.
  static final String TITLE_KEY = "title";
  // Small icon key.
  static final String SMALL_ICON_KEY = "small_icon";
  // Badge number key.
  static final String BADGE_NUMBER_KEY = "badge_number";
  // Deep link key.
  static final String DEEP_LINK_KEY = "deep_link";
  // Channel ID key.
  static final String CHANNEL_ID_KEY = "channel_id";
  // Notification ID key.
  static final String NOTIFICATION_ID_KEY = "notification_id";

  // When this receiver is called, a broadcast has been received and we handle the msg. The msg contains serialised 
  // Json data describing the notification to display

  /**
   * {@inheritDoc}
   */
  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Get the payload data from the intent
    Bundle extras = intent.getExtras();

    // An intent with empty extras is acknowledged without posting anything.
    if (!extras.isEmpty())
    {
      // If a local notification, we set the extra in LocalNotifications.
      if (extras.getBoolean(LOCAL_NOTIFICATION_EXTRA, false))
      {
        Log.d(TAG,"Received Local Msg: " + extras.toString());
        // Local alarms skip the GCM message-type check entirely.
        sendNotification(context, intent);
      }
      else
      {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // A push that is not a plain message, including one of unknown or null type, is only
        // logged or ignored.
        String messageType = gcm.getMessageType(intent);

        if ( GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
        {
          Log.d(TAG,"Received Msg: " + extras.toString());
          sendNotification(context, intent);
        }
        else if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
        {
          Log.d(TAG,"Received Send Error: " + extras.toString());
        }
        else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
        {
          Log.d(TAG,"Received Msg Deleted: " + extras.toString());
        }
      }
    }
    // The broadcast is marked handled whichever branch ran.
    setResultCode(Activity.RESULT_OK);
  }

  /**
   * Handle the payload of the intent received from GCM or a local alarm
   * @param context the application's Context
   * @param intent the Intent, whose main payload we use for the notification
   */
  @SuppressLint("NewApi")
  private void sendNotification(Context context, Intent intent)
  {
    try
    {
      NotificationManagerCompat manager = NotificationManagerCompat.from(context);

      // Retrieve a PackageManager instance and use it to get Application metadata stored in the AndroidManifest.xml
      PackageManager packageManager = context.getPackageManager();
      ComponentName componentName = new ComponentName( context, NotificationReceiver.class.getCanonicalName());
      // Throws NameNotFoundException if this receiver is not declared in the manifest; the outer
      // catch then logs it and nothing is posted.
      ActivityInfo receiverInfo = packageManager.getReceiverInfo(componentName, PackageManager.GET_META_DATA);
      Bundle meta = receiverInfo.metaData;

      // Initialise the defaults
      String activityName = "com.galvarex.GalvaRexUnityActivity";
      // These defaults apply when neither the manifest meta-data nor the payload gives a value.
      String smallIcon = null;
      String largeIcon = null;
      String channel = "default";

      // Read the meta data from AndroidManifest.xml if it exists
      if (meta != null)
      {
        activityName = meta.containsKey("activity") ? meta.getString("activity") : activityName;
        smallIcon = meta.containsKey("icon") ? meta.getString("icon") : smallIcon;
        // "icon" sets both icons, and the more specific small_icon and large_icon keys read next
        // take priority over it.
        largeIcon = meta.containsKey("icon") ? meta.getString("icon") : largeIcon;
        smallIcon = meta.containsKey("small_icon") ? meta.getString("small_icon") : smallIcon;
        largeIcon = meta.containsKey("large_icon") ? meta.getString("large_icon") : largeIcon;
        channel = meta.containsKey("channel") ? meta.getString("channel") : channel;
      }

      // Get the payload bundle of the intent
      String bundleContent = intent.getExtras().getString(NOTIFICATION_PAYLOAD_EXTRA) ;

      // Parse the data from JSON
      JSONObject json = new JSONObject(bundleContent);

      // Grab the params from the data in the notification payload whilst defaulting them if they're not specified
      activityName = json.has("activity") ? json.getString("activity") : activityName;
      // The payload overrides the manifest in the same order, so a payload "icon" replaces even a
      // manifest large_icon: meta large_icon=b plus payload icon=c gives large icon c.
      smallIcon = json.has("icon") ? json.getString("icon") : smallIcon;
      largeIcon = json.has("icon") ? json.getString("icon") : largeIcon;
      smallIcon = json.has(SMALL_ICON_KEY) ? json.getString(SMALL_ICON_KEY) : smallIcon;
      largeIcon = json.has("large_icon") ? json.getString("large_icon") : largeIcon;
      // Only the pre-Oreo builders apply defaults; from Oreo on, the channel controls sound,
      // vibration and lights.
      final int defaults = json.has("defaults") ? json.getInt("defaults") : Notification.DEFAULT_LIGHTS;
      final boolean autoCancel = json.has("auto_clear") ? json.getBoolean("auto_clear") : true;
      // Without notification_id every notification uses id 1, so a new one with the same tag
      // replaces the previous one.
      final int notificationId = json.has(NOTIFICATION_ID_KEY) ? json.getInt(NOTIFICATION_ID_KEY) : 1;
      // Shown only before Oreo, as content info.
      String badgeNumber = json.has(BADGE_NUMBER_KEY) ? json.getString(BADGE_NUMBER_KEY) : "";
      String deepLink = json.has(DEEP_LINK_KEY) ? json.getString(DEEP_LINK_KEY) : null;
      // From Oreo on, the channel named here has to be one the app has created, for example
      // through LocalisationReceiver.
      channel = json.has(CHANNEL_ID_KEY) ? json.getString(CHANNEL_ID_KEY) : channel;

      // Get the resources reference from the context and then also retrieve the application package name
      Resources res = context.getResources();
      String packageName = context.getPackageName();

      // Extract the title from the json payload
      String title = json.getString(TITLE_KEY);

      // Extract the message from the json payload
      String message = "";
      // The title read above is required: a payload without one throws JSONException and nothing
      // is posted. The message comes from "message", otherwise from "loc", and stays empty if
      // neither key is present.
      if (json.has(MESSAGE_KEY))
      {
        // Message is a raw string
        message = json.getString(MESSAGE_KEY);
      }
      else if (json.has("loc"))
      {
        // Message is a loc string, look it up in the resources to
        // allow localisation, falling back to the raw key
        String loc = json.getString("loc");
        message = loc;
        // A loc name with no matching string resource leaves the raw key as the message.
        int resourceId = res.getIdentifier(loc, "string", packageName);
        if (resourceId != 0)
        {
          if (json.has("loc_args"))
          {
            JSONArray sourceArray = json.getJSONArray("loc_args");
            String[] args = new String[sourceArray.length()];
            for (int index = 0; index < sourceArray.length(); ++index)
            {
              args[index] = sourceArray.getString(index);
            }
            // loc_args fill the resource's format specifiers in order; a resource "%1$s won %2$s"
            // with ["Red","3"] gives "Red won 3".
            message = res.getString(resourceId, (Object[])args);
          }
          else
          {
            message = res.getString(resourceId);
          }
        }
      }

      // Intent for the activity to open when the notification is tapped
      Intent appIntent = null;

      // If our current activity exists, fetch out an Intent form that, and use it
      try
      {
        // activityName must be a fully qualified class name; if it cannot be found, the package's
        // launch intent is used.
        appIntent = new Intent(context, Class.forName(activityName));
      }
      catch (ClassNotFoundException e)
      {
        Log.d(TAG,"Failed to find class for activity: " + activityName + ", using launch intent instead");
        appIntent = packageManager.getLaunchIntentForPackage(packageName);
      }

      // If we have a deep link then add it to the intent
      if (deepLink != null && !deepLink.isEmpty())
      {
        // An empty deep link counts as none.
        Log.d(TAG,"Received notification with deep link: " + deepLink);
        appIntent.setData(Uri.parse(deepLink));
        // The opened activity receives the deep link as its data with ACTION_VIEW. Because the
        // PendingIntent below uses request code 0, notifications with the same activity and deep
        // link share one PendingIntent.
        appIntent.setAction(Intent.ACTION_VIEW);
      }

      // Create a PendingIntent from this Intent, as it will be used in the next step
      PendingIntent pIntent = PendingIntent.getActivity(context, 0, appIntent, 0);

      // Create and build the notification to be displayed.
      Notification notification = null;
      Notification summary = null;

      // From Oreo on the platform builder takes the channel id, and defaults, the badge and the
      // sound are not applied on this path.
      if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
      {
        // Create and build the notification with the classes specific to Android Oreo
        Notification.Builder builder =
          new Notification.Builder(context, channel)
            .setAutoCancel(autoCancel)
                .setContentTitle(title)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentText(message)
                .setContentIntent(pIntent)
                .setGroup(GROUP_ID);

        // Only set small icon if one has been specified
        if (smallIcon != null && !smallIcon.isEmpty())
          builder.setSmallIcon( res.getIdentifier(smallIcon, "drawable", packageName) );
        else
          Log.d(TAG,"A small icon must be specified in the AndroidManifest.xml or the notification will not be sent!!!");

        // Only set large icon if one has been specified
        if (largeIcon != null && !largeIcon.isEmpty()) 
        {
          // getIdentifier gives 0 for an unknown drawable, so the large icon is skipped instead of
          // decoding a missing resource.
          final int iconId = res.getIdentifier(largeIcon, "drawable", packageName);
          if (iconId != 0)
          {
            Bitmap LargeIconBmp = BitmapFactory.decodeResource(res, iconId);
            builder.setLargeIcon(LargeIconBmp);
          }
        }

        notification = builder.build();
        // The summary is rebuilt for every notification with the same icons, channel and group, so
        // it follows the latest payload's settings.
        summary = CreateGroupSummaryNotification(context,
                                                 intent,
                                                 autoCancel,
                                                 defaults,
                                                 badgeNumber,
                                                 deepLink,
                                                 activityName,
                                                 smallIcon,
                                                 largeIcon,
                                                 channel,
                                                 GROUP_ID);
      }
      else
      {
        // Create and build the notification with the compat classes used on older API levels.
        NotificationCompat.Builder builder =
          new NotificationCompat.Builder(context)
            .setAutoCancel(autoCancel)
            .setDefaults(defaults)
            .setContentTitle(title)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setContentText(message)
            .setContentInfo(badgeNumber)
            .setContentIntent(pIntent)
            .setGroup(GROUP_ID);

        // Only set small icon if one has been specified
        if (smallIcon != null && !smallIcon.isEmpty())
          builder.setSmallIcon( res.getIdentifier(smallIcon, "drawable", packageName) );
        else
          Log.d(TAG,"A small icon must be specified in the AndroidManifest.xml or the notification will not be sent!!!");

        // Only set large icon if one has been specified
        if (largeIcon != null && !largeIcon.isEmpty()) 
        {
          final int iconId = res.getIdentifier(largeIcon, "drawable", packageName);
          if (iconId != 0)
          {
            Bitmap LargeIconBmp = BitmapFactory.decodeResource(res, iconId);
            builder.setLargeIcon(LargeIconBmp);
          }
        }

        // If a sound has been specified, set the notification sound
        if (json.has("sound"))
        {
          // The payload's sound is a Uri string and is only used before Oreo.
          builder.setSound(Uri.parse(json.getString("sound")));
        }
        notification = builder.build();

        summary = CreateGroupSummaryNotification(context,
                                                 intent,
                                                 autoCancel,
                                                 defaults,
                                                 badgeNumber,
                                                 deepLink,
                                                 activityName,
                                                 smallIcon,
                                                 largeIcon,
                                                 channel,
                                                 GROUP_ID);
      }

      // We set notification id's for local notifications so we can distinguish them and always send as the same type.
      final boolean isLocalNotification = intent.getBooleanExtra(LOCAL_NOTIFICATION_EXTRA, false);
      // Separate tags let a local and a push notification share an id without replacing each
      // other; LocalNotifications cancels shown local notifications using this same tag.
      String notificationType = isLocalNotification ? LOCAL_NOTIFICATION_EXTRA : "push";

      // Notification children.
      manager.notify(notificationType, notificationId, notification);
      // Group summary.
      manager.notify("push", SUMMARY_NOTIFICATION_ID, summary);
    }
    catch (Exception e)
    {
      // Any failure, from missing meta-data to bad JSON, ends up here; it is logged and nothing is
      // posted.
      Log.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Creates and returns a group summary notification.
   * This is grouping notifications into a stack.
   * @param context The Application Context.
   * @param intent The Intent received.
   * @param autoCancel Whether to auto cancel the notification.
   * @param defaults Default values.
   * @param badgeNumber The notification badge number.
   * @param deepLink Deep link Activation path.
   * @param activityName The activity to be used when clicking the notification.
   * @param smallIcon The small icon drawable name.
   * @param largeIcon The large icon drawable name.
   * @param notificationChannel Notification channel.
   * @param group Notification group.
   * @return The created group summary notification.
   */
  @SuppressLint("NewApi")
  private Notification CreateGroupSummaryNotification(Context context, Intent intent, boolean autoCancel, int defaults, String badgeNumber, String
    deepLink, String activityName, String smallIcon, String largeIcon, String notificationChannel, String group)
  {

    Resources res = context.getResources();
    String packageName = context.getPackageName();
    Notification summary = null;

    // The summary carries only auto-cancel, the group, the summary flag and the icons; it has no
    // title, text or tap intent of its own.
    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
    {
      // Create and build the notification with the classes specific to Android Oreo
      Notification.Builder builder =
          new Notification.Builder(context, notificationChannel);

      // Mark this notification as the summary of the group
      builder.setAutoCancel(autoCancel).setGroup(group).setGroupSummary(true);

      // Only set small icon if one has been specified
      if (smallIcon != null && !smallIcon.isEmpty())
        builder.setSmallIcon(res.getIdentifier(smallIcon, "drawable", packageName));
      else
        Log.d(TAG,"A small icon must be specified in the AndroidManifest.xml or the notification will not be sent!!!");

      // Only set large icon if one has been specified
      if (largeIcon != null && !largeIcon.isEmpty())
      {
        final int iconId = res.getIdentifier(largeIcon, "drawable", packageName);
        if (iconId != 0)
        {
          Bitmap LargeIconBmp = BitmapFactory.decodeResource(res, iconId);
          builder.setLargeIcon(LargeIconBmp);
        }
      }

      summary = builder.build();
    }
    else
    {
      // Create and build the notification with the compat classes used on older API levels.
      NotificationCompat.Builder builder =
        new NotificationCompat.Builder(context)
          .setAutoCancel(autoCancel)
          .setDefaults(defaults);

      // Mark this notification as the summary of the group
      builder.setGroup(group).setGroupSummary(true);

      // Only set small icon if one has been specified
      if (smallIcon != null && !smallIcon.isEmpty())
        builder.setSmallIcon(res.getIdentifier(smallIcon, "drawable", packageName));
      else
        Log.d(TAG,"A small icon must be specified in the AndroidManifest.xml or the notification will not be sent!!!");

      // Only set large icon if one has been specified
      if (largeIcon != null && !largeIcon.isEmpty())
      {
        final int iconId = res.getIdentifier(largeIcon, "drawable", packageName);
        if (iconId != 0)
        {
          Bitmap LargeIconBmp = BitmapFactory.decodeResource(res, iconId);
          builder.setLargeIcon(LargeIconBmp);
        }
      }
      // Before Oreo the summary also gets the same defaults as the child.
      summary = builder.build();
    }

    return summary;
  }
}
