/*
 * Opens GalvaRexUnityActivity under Robolectric from a galvarex deep link, names the Unity object,
 * then prints every message logged under the "Unity" tag, which is where calls to Unity end up
 * here.
 */
package com.galvarex;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android (Robolectric) opens the game's activity from a deep link, then a game script
 * names its Unity object, and every message the Unity stand-in receives is printed.
 * Run it with: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("galvarex://open/level?id=7"));
        // setup() runs the whole launch, but the link is only held at this point; nothing reaches
        // Unity before the object is named.
        GalvaRexUnityActivity activity = Robolectric.buildActivity(GalvaRexUnityActivity.class, link).setup().get();
        // Naming the object sends the held link to GameController as OnOpenURL.
        activity.SetUnityObject("GameController");

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity received: " + item.msg);
        }
    }
}
