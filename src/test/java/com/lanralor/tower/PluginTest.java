/*
 * Checks each job of the plug-in under Robolectric against the library stubs and reads the game's
 * side back from the log. Before every test, start() resets static state held by SDKHandleClass,
 * PaymentClass and the stub BillingClient. It then lists three products, launches MainActivity and
 * names the receiver "Game". Each message to the game is a "Unity" log line of the form
 * "Game.<handler> <payload>", which received and only pick out and parse. purchase, hold and buy
 * set what the stub store holds and how it answers. Any test that goes through a posted store
 * answer or a held message has to idle the main looper before it reads the results.
 */
package com.lanralor.tower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Starts the plug-in as the game does (MainActivity) and reads what the game receives. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * The Robolectric application; the rating tests read the intents that SDKHandleClass starts
     * from its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Clears the cached device id, so that the first GetDeviceId call in a test reads it
        // afresh.
        SDKHandleClass.androidId = null;
        SDKHandleClass.sdkName = "";
        // These collections are static, so anything a previous test left in them is cleared here.
        PaymentClass.skudetails.clear();
        BillingClient.purchases.clear();
        BillingClient.listing.clear();
        // Two in-app products and one subscription; the second in-app product, gold, lets the
        // restore and pending tests use a different sku from gem.
        BillingClient.listing.add(new SkuDetails("{\"productId\":\"gem\",\"type\":\"inapp\",\"price\":\"$0.99\"}"));
        BillingClient.listing.add(new SkuDetails("{\"productId\":\"vip\",\"type\":\"subs\",\"price\":\"$4.99\"}"));
        BillingClient.listing.add(new SkuDetails("{\"productId\":\"gold\",\"type\":\"inapp\",\"price\":\"$1.99\"}"));
        // Runs onCreate, which starts billing; the stub connects at once, so billing is ready when
        // the test body starts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Names the receiver, so messages are logged as "Game.<handler> ...".
        SDKHandleClass.SDKHandleClassCallInit("Game");
    }

    /** The messages that the game's object "Game" received for this handler. */
    private List<String> received(String handler) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // The trailing space stops a handler from matching a longer one that it is a prefix
            // of, such as OnPay against OnPaySuccess.
            if (item.msg.startsWith("Game." + handler + " ")) {
                // Skips "Game." (5 characters), the handler and one space; for "Game.OnHello hi"
                // that is 5 + 7 + 1 = 13, which leaves "hi".
                messages.add(item.msg.substring(handler.length() + 6));
            }
        }
        return messages;
    }

    private JSONObject only(String handler) throws Exception {
        List<String> messages = received(handler);
        // Requires exactly one message; on failure, the assertion text shows the handler and
        // everything that was received.
        assertEquals(handler + " " + messages, 1, messages.size());
        return new JSONObject(messages.get(0));
    }

    /**
     * Joins every line of the tag with newlines, so a test can check for a fragment with contains.
     */
    private String logged(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    /**
     * The token is "token-" plus the order and the signature is "sig-" plus the order, so order o1
     * gives token-o1 and sig-o1, the values that OnPaySuccess is checked against.
     */
    private static Purchase purchase(String sku, String order, int state) throws Exception {
        return new Purchase("{\"productId\":\"" + sku + "\",\"orderId\":\"" + order
                + "\",\"purchaseToken\":\"token-" + order + "\",\"purchaseState\":" + state + "}", "sig-" + order);
    }

    private static void hold(String skuType, Purchase purchase) {
        // Puts the purchase where the stub's queryPurchases finds it for that sku type and where
        // consumeAsync removes it by token.
        BillingClient.purchases.computeIfAbsent(skuType, type -> new ArrayList<>()).add(purchase);
    }

    /** The game buys sku; Play's answer is the given purchase (only tests can hand in a paid one). */
    private void buy(String sku, Purchase answer) {
        // Asks for the product list first, as the game does before it pays.
        PaymentClass.callGetOnlineList("[\"gem\",\"gold\"]", "[\"vip\"]");
        PaymentClass.callPay(sku);
        // Called directly with the given answer, ahead of the cancelled answer that
        // launchBillingFlow posted; the idle below runs that posted answer, and the tests expect
        // it to add no second payment message.
        PaymentClass.instance.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
                Collections.singletonList(answer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent sharedIntent() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Every share goes through a chooser that is started for result with request code 12221.
        assertEquals(12221, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        return started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // Job 1
    @Test
    public void startStartsTheSdksAndBillingAndDestroyEndsBilling() {
        String flurry = logged("Flurry");
        assertTrue(flurry, flurry.contains("session started for FLURRY_API_KEY"));
        // Flurry's user id is the same value that getDeviceId returns.
        assertTrue(flurry, flurry.contains("userId " + SDKHandleClass.getDeviceId()));
        assertEquals(BillingClient.BillingResponseCode.OK, PaymentClass.instance.getBillingClientResponseCode());
        // Destruction runs onDestroy, and the stub logs "connection ended" under the Billing tag
        // when the connection ends.
        controller.pause().stop().destroy();
        assertTrue(logged("Billing").contains("connection ended"));
    }

    // Job 2
    @Test
    public void messageSentBeforeTheReceiverIsNamedArrivesOnceItIsNamed() {
        // An empty name leaves no receiver, so the message is held and not logged even after three
        // seconds of looper time.
        SDKHandleClass.SDKHandleClassCallInit("");
        SDKHandleClass.UnitySendMessage("OnHello", "hi");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
        SDKHandleClass.SDKHandleClassCallInit("Game");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Collections.singletonList("hi"), received("OnHello"));
    }

    // Job 3
    @Test
    public void deviceIdIsTheAndroidIdOrARandomIdKeptForTheProcess() {
        // With no ANDROID_ID to read, a random id that starts with DeviceIdRandom is created and
        // returned again on the next call.
        String random = SDKHandleClass.GetDeviceId("");
        assertTrue(random, random.startsWith("DeviceIdRandom"));
        assertEquals(random, SDKHandleClass.GetDeviceId(""));

        // Dropping the cached id makes the next call read the ANDROID_ID stored just below.
        SDKHandleClass.androidId = null;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", SDKHandleClass.GetDeviceId(""));
    }

    // Job 4
    @Test
    public void rateOpensThePlayStorePage() {
        SDKHandleClass.LaunchMarket();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.lanralor.tower"), market.getData());
        // The market intent is aimed at the Play Store package, not at any app that handles market
        // URIs.
        assertEquals("com.android.vending", market.getComponent().getPackageName());
    }

    @Test
    public void rateFallsBackToTheBrowserWithoutAPlayStore() {
        Uri page = Uri.parse("https://play.google.com/store/apps/details?id=com.lanralor.tower");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);
        // With checkActivities on, starting an intent that nothing resolves throws. Here only the
        // browser resolves the https page, so the market intent fails and OpenComment falls back
        // to the web page, with no component set.
        shadowOf(app).checkActivities(true);
        SDKHandleClass.OpenComment();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(page, opened.getData());
        assertNull(opened.getComponent());
    }

    // Job 5
    @Test
    public void eventsGoToFlurryFacebookAndFirebaseWithStringValues() {
        // The Flurry map turns every value into a string: the number becomes "3" and the nested
        // object becomes its JSON text {"hp":9}.
        SDKHandleClass.FlurryLogEvent("level_up", "{\"level\":3,\"boss\":{\"hp\":9}}");
        SDKHandleClass.FlurryLogError("crash", "boom");
        String flurry = logged("Flurry");
        assertTrue(flurry, flurry.contains("event level_up {"));
        assertTrue(flurry, flurry.contains("boss={\"hp\":9}"));
        assertTrue(flurry, flurry.contains("error crash boom"));
        assertTrue(logged("Facebook").contains("level=3"));
        assertTrue(logged("Firebase").contains("boss={\"hp\":9}"));
    }

    @Test
    public void eventWithUnreadableParamsIsLoggedWithout() {
        // Unreadable params do not stop the event; it still reaches all three SDKs, with an empty
        // map or Bundle.
        SDKHandleClass.FlurryLogEvent("opened", "not json");
        assertTrue(logged("Flurry").contains("event opened {}"));
        assertTrue(logged("Facebook").contains("event opened Bundle[{}]"));
        assertTrue(logged("Firebase").contains("event opened Bundle[{}]"));
    }

    // Job 6
    @Test
    public void versionIsGiven() {
        assertEquals("1.5", SDKHandleClass.GetVersion());
    }

    // Job 7
    @Test
    public void shareTextOpensAChooser() {
        ShareClass.SendTextToShareClass("Beat my score");
        Intent share = sharedIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Tower", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The subject is always "Tower"; only the text comes from the game.
        assertEquals("Beat my score", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Job 8
    @Test
    public void shareImageScalesItTo1136HighInTheCache() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 100 by 200 image is scaled to a height of 1136 with its aspect kept, so its width is
        // 100 × 1136 / 200 = 568. It is saved as flickbirdscreenshot.png in the external cache,
        // and the shared stream points at that file.
        ShareClass.SendImageToShareClass(png.toByteArray(), png.size());
        File file = new File(activity.getExternalCacheDir(), "flickbirdscreenshot.png");
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(1136, saved.getHeight());
        assertEquals(568, saved.getWidth());
        assertEquals(Uri.fromFile(file), sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // Job 9
    @Test
    public void shareLinkPutsTheUrlAfterTheBody() {
        ShareClass.SendURLToShareClass("https://example.org/t", "My tower", "Look: ", null, 0);
        Intent share = sharedIntent();
        assertEquals("My tower", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body comes first and the URL is appended to it: "Look: " plus the URL.
        assertEquals("Look: https://example.org/t", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Job 10
    @Test
    public void productListGivesThePricesOfTheListedProducts() throws Exception {
        // Only the ids that were asked for are priced; gold is in the listing but not requested,
        // so the object holds two entries.
        PaymentClass.callGetOnlineList("[\"gem\"]", "[\"vip\"]");
        JSONObject prices = only("GetOnlineListOk");
        assertEquals(2, prices.length());
        assertEquals("$0.99", prices.getString("gem"));
        assertEquals("$4.99", prices.getString("vip"));
    }

    @Test
    public void unreadableProductListAnswersEmpty() throws Exception {
        // An unreadable in-app list leaves the whole answer empty, so even the subscription vip is
        // not priced.
        PaymentClass.callGetOnlineList("not json", "[\"vip\"]");
        assertEquals(0, only("GetOnlineListOk").length());
    }

    // Job 11
    @Test
    public void cancelledPurchaseFailsWithUserInput() throws Exception {
        // The stub answers the flow with USER_CANCELED and no purchase; PaymentClass reports this
        // as code USER_INPUT once the idle delivers the answer.
        PaymentClass.callGetOnlineList("[\"gem\"]", "[]");
        PaymentClass.callPay("gem");
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject failed = only("OnPayFailed");
        assertEquals("USER_INPUT", failed.getString("code"));
        assertEquals("gem", failed.getString("productId"));
    }

    @Test
    public void paidInAppPurchaseSucceedsAndIsConsumed() throws Exception {
        Purchase paid = purchase("gem", "o1", Purchase.PurchaseState.PURCHASED);
        hold(BillingClient.SkuType.INAPP, paid);
        buy("gem", paid);
        JSONObject success = only("OnPaySuccess");
        assertEquals("o1", success.getString("OrderId"));
        assertEquals("token-o1", success.getString("Token"));
        assertEquals("sig-o1", success.getString("DataSignature"));
        assertEquals(paid.getOriginalJson(), success.getString("PurchaseData"));
        assertTrue(received("OnPayFailed").isEmpty());
        // The purchase was consumed: its token, token-o1, matched the held purchase, so the stub
        // removed it.
        assertTrue(BillingClient.purchases.get(BillingClient.SkuType.INAPP).isEmpty());
    }

    @Test
    public void paidSubscriptionIsNotConsumed() throws Exception {
        Purchase paid = purchase("vip", "o2", Purchase.PurchaseState.PURCHASED);
        hold(BillingClient.SkuType.SUBS, paid);
        buy("vip", paid);
        assertEquals("vip", only("OnPaySuccess").getString("productId"));
        // The subscription is still held, so paying for it does not consume it.
        assertEquals(1, BillingClient.purchases.get(BillingClient.SkuType.SUBS).size());
    }

    // Job 12
    @Test
    public void reorderSendsTheKeptPurchaseUntilPayOver() throws Exception {
        // Before any purchase there is nothing to send again.
        PaymentClass.callReorder();
        assertTrue(received("OnReorderSuccess").isEmpty());
        buy("gem", purchase("gem", "o3", Purchase.PurchaseState.PURCHASED));
        PaymentClass.callReorder();
        JSONObject reorder = only("OnReorderSuccess");
        assertEquals("gem", reorder.getString("productId"));
        assertEquals("o3", reorder.getString("OrderId"));
        assertEquals("token-o3", reorder.getString("Token"));
        // After ProductPayOver, a reorder adds nothing, so the count stays at 1.
        PaymentClass.callProductPayOver();
        PaymentClass.callReorder();
        assertEquals(1, received("OnReorderSuccess").size());
    }

    // Job 13
    @Test
    public void restoreConsumesOwnedPurchases() throws Exception {
        hold(BillingClient.SkuType.INAPP, purchase("gem", "o4", Purchase.PurchaseState.PURCHASED));
        hold(BillingClient.SkuType.INAPP, purchase("gold", "o5", Purchase.PurchaseState.PURCHASED));
        PaymentClass.callRestore();
        // Both held in-app purchases are consumed, yet the report lists no pids, because neither
        // was first seen pending.
        assertEquals(0, only("OnRestoreSuccess").getJSONArray("pids").length());
        assertTrue(BillingClient.purchases.get(BillingClient.SkuType.INAPP).isEmpty());
    }

    @Test
    public void pendingPurchaseIsReportedByRestoreOnceWhenPurchased() throws Exception {
        Purchase pending = purchase("gold", "o6", Purchase.PurchaseState.PENDING);
        buy("gold", pending);
        assertEquals("PENDING", only("OnPayFailed").getString("code"));

        // While the purchase is still pending, restore leaves it held (size 1) and reports no
        // pids.
        hold(BillingClient.SkuType.INAPP, pending);
        PaymentClass.callRestore();
        assertEquals(1, BillingClient.purchases.get(BillingClient.SkuType.INAPP).size());

        BillingClient.purchases.clear();
        // Once the same order o6 is purchased, restore consumes it and reports it. Order o7 was
        // never pending, so the third restore reports nothing. That gives three reports with 0, 1
        // and 0 pids.
        hold(BillingClient.SkuType.INAPP, purchase("gold", "o6", Purchase.PurchaseState.PURCHASED));
        PaymentClass.callRestore();
        hold(BillingClient.SkuType.INAPP, purchase("gold", "o7", Purchase.PurchaseState.PURCHASED));
        PaymentClass.callRestore();

        List<String> restores = received("OnRestoreSuccess");
        assertEquals(3, restores.size());
        assertEquals(0, new JSONObject(restores.get(0)).getJSONArray("pids").length());
        JSONArray done = new JSONObject(restores.get(1)).getJSONArray("pids");
        assertEquals(1, done.length());
        assertEquals("o6", done.getJSONObject(0).getString("OrderId"));
        assertEquals(0, new JSONObject(restores.get(2)).getJSONArray("pids").length());
    }

    // Job 14
    @Test
    public void subscriptionsListTheActiveSkus() throws Exception {
        hold(BillingClient.SkuType.SUBS, purchase("vip", "o8", Purchase.PurchaseState.PURCHASED));
        // The stub reports every feature as supported.
        assertTrue(PaymentClass.instance.areSubscriptionsSupported());
        PaymentClass.getSubscription();
        // pids lists the skus of the held subscriptions, here only vip.
        assertEquals("[\"vip\"]", only("OnGetSubscriptionSuccess").getJSONArray("pids").toString());
    }
}
