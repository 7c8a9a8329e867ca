// Stand-in for Flurry Analytics (its server is not reachable): logs, under the tag "Flurry",
// each call that it would send; build starts a session and calls the listener.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "Flurry";

    public static void setUserId(String userId) {
        Log.i(TAG, "userId " + userId);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventName + " " + parameters);
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.i(TAG, "error " + errorId + " " + message + " " + errorClass);
    }

    public static class Builder {
        private FlurryAgentListener listener;

        /**
         * These settings are ignored in this stub, which only returns the builder; the real Flurry
         * builder applies each one to the session it starts.
         */
        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withLogLevel(int level) {
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.i(TAG, "session started for " + apiKey);
            if (listener != null) {
                listener.onSessionStarted();
            }
        }
    }
}
