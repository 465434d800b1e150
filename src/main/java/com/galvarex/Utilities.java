/*
 * Static helpers called from the Unity side of the app. Nearly all of them use
 * UnityPlayer.currentActivity, so they assume a current activity exists when they are called. Most
 * look up an app resource by name through getIdentifier in the activity's package and return its
 * value, its id or an inflated view. The rest build storage paths, put the window into immersive
 * fullscreen, and check for Google Play services, optionally showing the platform's resolution
 * dialog. No state is kept between calls, apart from the listener that HideSystemUI installs on
 * the given view.
 */
package com.galvarex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class Utilities
{
    private static final String TAG = "UnityUtilities";
    /**
     * Request code passed to getErrorDialog; the resolution activity reports its result back to
     * the activity under this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static GalvaRexUnityActivity GetActivity()
    {
        // Throws ClassCastException if the current Unity activity is not a GalvaRexUnityActivity.
        return (GalvaRexUnityActivity)UnityPlayer.currentActivity;
    }

    public static int GetColorResource(String name)
    {
        Resources res = UnityPlayer.currentActivity.getResources();
        // getIdentifier yields 0 for an unknown name, and getColor then throws
        // Resources.NotFoundException, so callers must pass the name of an existing color
        // resource; the drawable, integer and string getters below behave the same way.
        return res.getColor(res.getIdentifier(name, "color", UnityPlayer.currentActivity.getPackageName()));
    }

    public static Drawable GetDrawableResource(String name)
    {
        Resources res = UnityPlayer.currentActivity.getResources();
        return res.getDrawable(res.getIdentifier(name, "drawable", UnityPlayer.currentActivity.getPackageName()));
    }

    public static String GetExternalStoragePath( Activity activity )
    {
        // Stays empty when storage is neither mounted nor mounted read-only, so callers must treat
        // "" as meaning no external storage.
        String path = "";
        try
        {
            String state = Environment.getExternalStorageState();
            // A read-only mount is still accepted, so the returned path may not be writable.
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
                if (path.length() > 0) {
                    // For a storage root such as /storage/emulated/0 this gives
                    // /storage/emulated/0/Android/data/<package>/files/, built by hand and ending
                    // in a slash, unlike the internal path below.
                    path = path + "/Android/data/" + activity.getApplicationContext().getPackageName() +
                            "/files/";
                }
            }
        }
        catch (Error error)
        {
            // Only java.lang.Error is caught here, and the path returned is whatever had been
            // assigned before the failure.
            Log.i("GetExternalPath:", " Error");
        }
        return path;
    }

    public static int GetIntResource(String name)
    {
        Resources res = UnityPlayer.currentActivity.getResources();
        return res.getInteger(res.getIdentifier(name, "integer", UnityPlayer.currentActivity.getPackageName()));
    }

    public static String GetInternalStoragePath( Activity activity )
    {
        String path = "";
        try
        {
            // The app's private files directory, returned without a trailing slash.
            path = activity.getApplicationContext().getFilesDir().getAbsolutePath();
        }
        catch (Error error)
        {
            Log.i("GetLocalPath: ", " Error");
        }
        return path;
    }

    public static View GetLayoutResource(LayoutInflater inflater, ViewGroup container,
                                         String name)
    {
        Resources res = UnityPlayer.currentActivity.getResources();
        // attachToRoot is false, so container only supplies layout parameters and the caller must
        // add the returned view itself.
        return inflater.inflate(res.getIdentifier(name, "layout", UnityPlayer.currentActivity.getPackageName()), container, false);
    }

    public static int GetResourceId(String resource)
    {
        Resources res = UnityPlayer.currentActivity.getResources();
        // Returns 0 rather than throwing when no id resource has this name; GetXmlId below does
        // the same for xml resources.
        return res.getIdentifier(resource, "id", UnityPlayer.currentActivity.getPackageName());
    }

    public static String GetStringResource(String name)
    {
        Resources res = UnityPlayer.currentActivity.getResources();
        return res.getString(res.getIdentifier(name, "string", UnityPlayer.currentActivity.getPackageName()));
    }

    public static int GetXmlId(String name) {
        Resources res = UnityPlayer.currentActivity.getResources();
        return res.getIdentifier(name, "xml", UnityPlayer.currentActivity.getPackageName());
    }

    /**
     * Hides the system bars: sticky immersive mode from KitKat on, and only the older fullscreen
     * window flag before that.
     */
    public static void HideSystemUI( Window win, View view )
    {
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT )
        {
            // The LAYOUT_ flags let the content extend under the bars and keep its size stable
            // when the bars reappear, so the view does not jump.
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
                View.SYSTEM_UI_FLAG_FULLSCREEN;

            view.setSystemUiVisibility(flags);
            // The system clears some of these flags when the user brings the bars back, so this
            // listener reapplies the same flag set on every visibility change to keep the view
            // immersive.
            view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
            {
                View view;
                int uiVisibilityFlags;
                // Using an initialiser for the listener's callback code - as opposed to trying to use the constructor
                // since it is an anonymous declaration and hence you cannot create constructors from within it.
                public View.OnSystemUiVisibilityChangeListener init( View view, final int flags )
                {
                    // init stores the view and flags and returns the listener itself, so the
                    // anonymous class can be set up in the same expression that registers it.
                    this.view = view;
                    this.uiVisibilityFlags = flags;
                    return this;
                }

                @Override
                public void onSystemUiVisibilityChange(final int visibilityFlags)
                {
                    view.setSystemUiVisibility(uiVisibilityFlags);
                }
            }.init(view, flags));
        }
        else
        {
            // Before KitKat only the status bar is hidden; the navigation bar stays visible.
            win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static boolean DoesGooglePlayServicesExist()
    {
        // By default the resolution dialog may be shown.
        return DoesGooglePlayServicesExist(true);
    }

    /**
     * Returns true only when the availability check reports SUCCESS; a resolvable error returns
     * false even after the dialog is shown, so callers must check again later.
     */
    public static boolean DoesGooglePlayServicesExist(boolean canPrompt)
    {
        boolean exists = false;

        // Check that the device supports Google Play Services.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        Activity activity = UnityPlayer.currentActivity;
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result== com.google.android.gms.common.ConnectionResult.SUCCESS) {
            exists = true;
        } else if (googleAPI.isUserResolvableError(result) && canPrompt) {
            // The device receives a user-recoverable error, follow the standard practice
            // and show the user a warning dialog.
            Dialog errorDialog = googleAPI.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST);
            // getErrorDialog can return null, in which case nothing is shown and the result is
            // still false.
            if (errorDialog != null) {
                errorDialog.show();
            }
        } else {
            // Reached for errors the user cannot resolve, and also for resolvable ones when
            // canPrompt is false.
            Log.i(TAG, "This device does not support Google Play Services.");
        }

        return exists;
    }

    public static void SetStandardResolution( Window win )
    {
        WindowManager.LayoutParams params = win.getAttributes();
        Point size = new Point();
        WindowManager windowManager = win.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        display.getSize(size);
        int screenHeight = size.y;
        int screenWidth = size.x;
    }

    public static View GetChildView( View parentView, String name )
    {
        Activity activity = UnityPlayer.currentActivity;
        int resId = activity.getResources().getIdentifier(name, "id", activity.getPackageName() );
        // The id is resolved by name in the app package and searched for only inside parentView's
        // hierarchy.
        return parentView.findViewById( resId );
    }

    private static void ShareToFacebook(String iMsg, String iImgPath) {
        try {
            ArrayList<Intent> targetShareIntents = new ArrayList<Intent>();
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, iMsg);
            Uri bmpUri = Uri.parse("file://"+iImgPath);
            intent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            intent.setType("image/png");
            intent.setPackage("com.facebook.katana");
            targetShareIntents.add(intent);
            Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Share");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    targetShareIntents.toArray(new Parcelable[targetShareIntents.size()]));
            GetActivity().startActivity(chooserIntent);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    private static boolean IsFacebookInstalled(){
        return isAppInstalled("com.facebook.android") || isAppInstalled("com.facebook.katana");
    }

    private static boolean isAppInstalled(String uri) {
        try {
            Activity activity = GetActivity();
            activity.getApplicationContext().getPackageManager().getApplicationInfo(uri, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
