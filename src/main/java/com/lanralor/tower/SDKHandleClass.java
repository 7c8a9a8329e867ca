/*
 * Bridges Unity to Android analytics and the Play Store. init stores the activity and context in
 * static fields, resolves the device id, starts Flurry, and creates the Facebook and Firebase
 * loggers, so it must run before FlurryLogEvent, OpenComment or getDeviceId. Parameters arrive as
 * JSON object strings and are turned into maps or bundles. Messages back to Unity go to the object
 * named by sdkName, which SDKHandleClassCallInit sets; until then, sends are retried every second.
 */
package com.lanralor.tower;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKHandleClass {
    public static String androidId = null;
    public static Activity activity = null;
    public static Context context = null;
    public static String sdkName = "";

    /**
     * The context must be assigned before getDeviceId runs, since getDeviceId reads its content
     * resolver.
     */
    public static void init(Activity activity, Context context) {
        SDKHandleClass.context = context;
        SDKHandleClass.activity = activity;
        // The id is cached in androidId, so the later setUserId call gets the same value without a
        // second lookup.
        getDeviceId();

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10000L)
                .withLogLevel(Log.WARN)
                .withListener(new FlurryAgentListener() {

                    @Override
                    public void onSessionStarted() {
                        System.out.println("fl set over");
                    }
                })
                .build(activity, activity.getString(R.string.flurry_app_id));

        FlurryAgent.setUserId(getDeviceId());
        logger = AppEventsLogger.newLogger(activity);
        FirebaseApp.initializeApp(context);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    public static void SDKHandleClassCallInit(String _sdkName) {
        sdkName = _sdkName;
    }

    /**
     * The id is read from Settings.Secure only when nothing is cached yet. If that yields null, a
     * random fallback such as "DeviceIdRandom0.73" is stored instead. It lasts only as long as the
     * static field does, so a new process may get a different value.
     */
    public static String getDeviceId() {
        if (androidId == null) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (androidId == null) {
            androidId = "DeviceIdRandom" + new Random().nextDouble();
        }
        return androidId;
    }

    /**
     * Values keep their JSON types, for example String, Integer, a nested JSONObject or
     * JSONObject.NULL. Input that is not a valid JSON object makes the constructor throw, and an
     * empty map is returned.
     */
    public static Map<String, Object> getAttachParamDic(String param) {
        Map<String, Object> dic = new HashMap<String, Object>();
        try {
            JSONObject json = new JSONObject(param);
            Iterator<String> keys = json.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                Object value = json.get(key);

                dic.put(key, value);
            }
        } catch (JSONException e) {

        }
        return dic;
    }

    public static String getAttachParamString(Map<String, Object> param) {
        return new JSONObject(param).toString();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the thread must have one. Retries
     * repeat every 1000 ms with no limit until sdkName is non-empty.
     */
    public static void UnitySendMessage(final String handlename, final String msg) {
        // Retry later until the receiving object name has been set
        if (sdkName == null || sdkName.isEmpty()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    UnitySendMessage(handlename, msg);
                }
            }, 1000);
            return;
        }
        UnityPlayer.UnitySendMessage(sdkName, handlename, msg);
    }

    /**
     * The parameter is ignored; the signature only fits the caller's one-argument convention.
     */
    public static String GetDeviceId(String param) {
        return getDeviceId();
    }

    /**
     * First targets the Play Store app's activity with a market URI. If that activity is missing,
     * it opens the web store page instead. If neither can be started, nothing happens. NEW_TASK is
     * needed because the start goes through a Context rather than an Activity.
     */
    public static void OpenComment() {
        final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.setClassName("com.android.vending",
                "com.android.vending.AssetBrowserActivity");
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            try {
                Intent browserIntent = new Intent(
                        Intent.ACTION_VIEW,
                        uri);
                // setData replaces the market URI given to the constructor, so the browser
                // receives the https address.
                browserIntent.setData(Uri
                        .parse("https://play.google.com/store/apps/details?id="
                                + context.getPackageName()));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(browserIntent);
            } catch (ActivityNotFoundException e2) {
            }
        }
    }

    public static void LaunchMarket() {
        OpenComment();
    }

    static AppEventsLogger logger = null;
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The same event goes to Flurry, Facebook and Firebase. Every value is read with getString, so
     * {"level":3} is sent as "3". Invalid JSON still logs the event, but with no parameters. It
     * needs init first, or logger and mFirebaseAnalytics are null.
     */
    public static void FlurryLogEvent(String eventName, String param) {
        Map<String, String> data = new HashMap<String, String>();
        Bundle bundle = new Bundle();
        try {
            JSONObject json = new JSONObject(param);
            Iterator<String> keys = json.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                String value = json.getString(key);

                data.put(key, value);
                bundle.putString(key, value);
            }
        } catch (JSONException e) {

        }
        FlurryAgent.logEvent(eventName, data);
        logger.logEvent(eventName, bundle);
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * The third argument, which is the error class, is always passed empty.
     */
    public static void FlurryLogError(String name, String message) {
        FlurryAgent.onError(name, message, "");
    }

    public static String GetVersion() {
        return "1.5";
    }
}
