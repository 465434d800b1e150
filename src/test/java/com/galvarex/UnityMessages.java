/*
 * Collects, in order, the text of every message logged under the "Unity" tag, which is how tests
 * see what was sent to Unity.
 */
package com.galvarex;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** The messages the Unity stand-in received, as "object.method(\"text\")". */
public class UnityMessages {
    public static List<String> received() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
