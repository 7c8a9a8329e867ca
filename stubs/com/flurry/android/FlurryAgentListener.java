// Stand-in for Flurry Analytics' session listener.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
