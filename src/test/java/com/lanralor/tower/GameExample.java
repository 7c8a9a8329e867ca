/*
 * Runs the game's side of the plug-in once and prints what happens instead of asserting it. It
 * fills the stub store listing, builds and starts MainActivity, and names the Unity receiver. It
 * then calls the device, rating, analytics, sharing and payment entry points in turn, and finally
 * tears the activity down. Work that is queued on the main looper runs only when the shadow looper
 * is idled, so held messages and the store's purchase answer show up only after those idles.
 */
package com.lanralor.tower;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's part, for the README's start command: starts the plug-in under Robolectric and
 * makes each of the game's calls once. What the game receives is logged as "I/Unity: ...".
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void play() throws Exception {
        // Sends every android.util.Log line to the console, including the Unity-tagged lines that
        // show what the game receives.
        ShadowLog.stream = System.out;
        // The stub client answers product queries only from this static list, so it is filled here
        // with one in-app product and one subscription, ahead of callGetOnlineList.
        BillingClient.listing.add(new SkuDetails("{\"productId\":\"gem\",\"type\":\"inapp\",\"price\":\"$0.99\"}"));
        BillingClient.listing.add(new SkuDetails("{\"productId\":\"vip\",\"type\":\"subs\",\"price\":\"$4.99\"}"));
        // setup() runs create, start and resume, so by the next line MainActivity.onCreate has
        // already started the SDKs, sharing and billing.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        System.out.println("billing response code: " + PaymentClass.instance.getBillingClientResponseCode());

        // No receiver is named yet, so this message is held. It is delivered after
        // SDKHandleClassCallInit names GameManager and the looper is idled.
        SDKHandleClass.UnitySendMessage("OnReady", "sent before the receiver was named");
        SDKHandleClass.SDKHandleClassCallInit("GameManager");
        // Runs the main-looper work that is due within one second, which includes delivering the
        // held message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("GetDeviceId: " + SDKHandleClass.GetDeviceId(""));
        System.out.println("GetVersion: " + SDKHandleClass.GetVersion());
        SDKHandleClass.OpenComment();
        // The rating intent is started on the application, so it is read from the application's
        // shadow rather than the activity's.
        System.out.println("OpenComment started: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        SDKHandleClass.FlurryLogEvent("level_up", "{\"level\":3,\"hard\":true}");
        SDKHandleClass.FlurryLogError("crash", "boom");

        ShareClass.SendTextToShareClass("Beat my score!");
        printShare(activity);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a blank 750 by 1334 bitmap as a PNG; SendImageToShareClass takes these bytes
        // together with their count.
        Bitmap.createBitmap(750, 1334, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ShareClass.SendImageToShareClass(png.toByteArray(), png.size());
        printShare(activity);
        ShareClass.SendURLToShareClass("https://example.org/tower", "My tower", "Come and play: ", null, 0);
        printShare(activity);

        PaymentClass.callGetOnlineList("[\"gem\"]", "[\"vip\"]");
        PaymentClass.callPay("gem");
        // The store's answer to the purchase flow is posted to the main looper, so nothing about
        // the purchase is reported until this idle runs it.
        shadowOf(Looper.getMainLooper()).idle();
        PaymentClass.callReorder();
        PaymentClass.callProductPayOver();
        PaymentClass.callRestore();
        PaymentClass.getSubscription();
        System.out.println("areSubscriptionsSupported: " + PaymentClass.instance.areSubscriptionsSupported());
        // Destroying the activity runs MainActivity.onDestroy, which ends the billing connection.
        controller.pause().stop().destroy();
    }

    /**
     * Takes the next activity started for result, which is the chooser, and prints the share
     * intent wrapped in its EXTRA_INTENT together with that intent's extras; if nothing was
     * started, it fails with a NullPointerException.
     */
    private static void printShare(MainActivity activity) {
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("share (request " + chooser.requestCode + "): " + share + " " + share.getExtras());
    }
}
