/*
 * Stand-in for BugSense's crash-reporting client, a service that is not rebuilt here: starting a
 * session only logs, and nothing is sent anywhere.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public final class BugSenseHandler {

    public static void initAndStartSession(Context context, String apiKey) {
        Log.d("A0A", "@BugSenseHandler @initAndStartSession (stand-in, reports nothing)");
    }
}
