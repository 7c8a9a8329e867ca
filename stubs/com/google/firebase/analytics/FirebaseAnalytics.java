// Stand-in for Firebase Analytics (its server is not reachable): logs, under the tag
// "Firebase", each event that it would send.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.i("Firebase", "event " + name + " " + params);
    }
}
