/*
 * Extends the Unity player activity with hooks that Unity code can call. It handles runtime
 * permission requests, whose combined result goes to a named listener object. It forwards opened
 * view URLs to another named object, provides a full-screen root layout for added views, and
 * passes activity results to registered listeners. URLs that arrive before SetUnityObject runs are
 * held in storedUrl and sent when it is called. onCreate also registers a network receiver, which
 * onDestroy unregisters, and sets up notification channels on API 26 and above.
 */
package com.galvarex;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galvarex.notifications.LocalisationReceiver;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

public class GalvaRexUnityActivity extends UnityPlayerActivity {
    private static final String TAG = "GalvaRexUnityActivity";

    /**
     * Last intent handled by onResume, so that the same launch intent is not forwarded again on
     * every resume.
     */
    private Intent previousIntent;

    /**
     * Tags the requests made by RequestPermissions so that onRequestPermissionsResult ignores
     * results for any other request.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 4563;
    private RelativeLayout rootLayout;
    private String permissionsListenerObject;
    private NetworkStateReceiver networkStateReceiver;

    @Override
    public void onWindowFocusChanged(boolean i_hasFocus) {
        super.onWindowFocusChanged(i_hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // Any denied entry breaks out with false, and an empty grantResults also leaves false,
            // so only a non-empty, fully granted result reports true; for example, [GRANTED,
            // DENIED] gives false.
            boolean allAccepted = false;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    allAccepted = true;
                } else {
                    allAccepted = false;
                    break;
                }
            }
            // Sent as the string "true" or "false" to the object named through
            // SetPermissionsListener.
            UnityPlayer.UnitySendMessage(permissionsListenerObject, "OnPermissionsRequestReturned", String.valueOf(allAccepted));
        }
    }

    public boolean IsPermissionAllowed(String permission) {
        return (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Listeners are never removed; each one gets every later onActivityResult call, in the order
     * it was added.
     */
    public void AddActivityResultListener(ActivityResultListener listener) {
        activityResultListeners.add(listener);
    }

    /**
     * Null until SetUnityObject runs; URL delivery checks it to choose between sending at once and
     * buffering in storedUrl.
     */
    private String unityObject = null;
    private ArrayList<ActivityResultListener> activityResultListeners = new ArrayList<ActivityResultListener>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        Utilities.HideSystemUI(window, window.getDecorView());

        rootLayout = new RelativeLayout(this);
        rootLayout.setId(Utilities.GetResourceId("rootLayout"));
        rootLayout.setFocusable(true);
        rootLayout.setFocusableInTouchMode(true);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Laid over the Unity content and filling the window; GetLayout returns it so other views
        // can be added.
        addContentView(rootLayout, lp);

        previousIntent = null;

        networkStateReceiver = new NetworkStateReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(networkStateReceiver, filter);

        // Notification channels exist only from Android 8.0 (API 26), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalisationReceiver.InitialiseNotificationChannels(getApplicationContext());
        }
    }

    public RelativeLayout GetLayout() {
        return rootLayout;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkStateReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");

        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Holds at most one URL, so a second URL that arrives before SetUnityObject overwrites the
     * first.
     */
    private String storedUrl = "";

    /**
     * Sends any URL buffered before Unity registered, once. storedUrl is "" if none is waiting.
     */
    public void SetUnityObject(String value) {
        unityObject = value;

        UnityPlayer.UnitySendMessage(unityObject, "OnOpenURL", storedUrl);
        storedUrl = "";
    }

    public void SetPermissionsListener(String value) {
        permissionsListenerObject = value;
    }

    public boolean ShouldShowRequestPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    public void RequestPermissions(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = this.getIntent();
        // getIntent keeps returning the launch intent because onNewIntent never replaces it, so
        // this reference comparison stops the launch URL from being resent each time the app
        // returns to the foreground.
        if (intent != previousIntent) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri data = intent.getData();

                if (unityObject != null) {
                    UnityPlayer.UnitySendMessage(unityObject, "OnOpenURL", data.toString());
                } else {
                    storedUrl = data.toString();
                }
            }
        }
        // Updated for every intent, VIEW or not, so each intent is checked only once.
        previousIntent = intent;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A URL opened while the activity is already running arrives here rather than through
        // onResume, and it is sent or buffered by the same rule.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (unityObject != null) {
                UnityPlayer.UnitySendMessage(unityObject, "OnOpenURL", data.toString());
            } else {
                storedUrl = data.toString();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every listener sees every result, whatever the requestCode, after the superclass has
        // handled it.
        for (ActivityResultListener l : activityResultListeners) {
            l.OnActivityResult(requestCode, resultCode, data);
        }
    }
}
