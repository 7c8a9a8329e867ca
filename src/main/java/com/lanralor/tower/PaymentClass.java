/*
 * Connects the game to Google Play Billing through one instance that init stores in the static
 * field instance, which every static entry point (list query, pay, restore, reorder, subscription
 * check) then uses. Each billing request is wrapped in a Runnable and passed to
 * executeServiceRequest, which runs it on the UI thread when connected or reconnects first.
 * Product details from list queries are cached in the static skudetails map, and both starting a
 * purchase and deciding whether to consume it read that cache, so a list query for a sku must
 * finish before that sku is paid for. callPay registers a one-shot listener that
 * onPurchasesUpdated matches by sku, and every outcome is sent as a JSON string through
 * SDKHandleClass.UnitySendMessage under a named event. The last completed purchase and the skus
 * left pending are kept in the activity's private preferences for callReorder and callRestore.
 */
package com.lanralor.tower;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentClass implements PurchasesUpdatedListener{
    // Tag for logcat
    private static final String TAG = "TowerPurchase";

    /**
     * Sentinel held in mBillingClientResponseCode until the first setup callback stores a real
     * code, so getBillingClientResponseCode returns -1 before then.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED  = -1;
    /**
     * Maps a sku id to its details; filled by querySkuDetailsAsync and callGetOnlineList. It is
     * static so the static entry points can read it, and a sku missing here has no details for
     * initiatePurchaseFlow or for the consume step in callPay.
     */
    static Map<String, SkuDetails> skudetails = new HashMap<>();

    // instance of myself
    public static PaymentClass instance;
    /**
     * Holds at most one purchase callback: callPay replaces it and onPurchasesUpdated clears it
     * after one delivery, so a second callPay before the first purchase ends replaces the first
     * listener.
     */
    private static SkuPurchaseFinishListener _skuPurchaseFinishListener = null;

    // MARK:- Member

    // Unity Activity

    private Activity mActivity;

    // The helper object for sending purchases to the Play Store.
    private BillingClient mBillingClient;
    /**
     * Set true only by a setup callback with OK and set false on disconnect; executeServiceRequest
     * reads it to choose between running a request now and reconnecting first.
     */
    private boolean mIsServiceConnected;
    /**
     * Updated on every setup callback, whether it succeeded or not.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    // Tokens of items that should be consumed.
    private Set<String> mTokensToBeConsumed;

    // MARK:- Functions

    static void complain(String message) {
        Log.e(TAG, "**** Pay Error: " + message);
    }

    /**
     * Returns the activity passed to init, or null if init has not run.
     */
    public Context getContext() {
        return this.mActivity;
    }

    /**
     * Must run before any static entry point, since each one dereferences instance and its billing
     * client.
     */
    public void init(Activity activity) {

        // Every static method reaches this object through instance; a later init replaces it.
        instance = this;

        Log.d(TAG, "Creating Billing client.");
        mActivity = activity;
        // enablePendingPurchases lets purchases in the PENDING state reach onPurchasesUpdated,
        // where callPay's listener records them for callRestore.
        mBillingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(this).build();

        Log.d(TAG, "Starting setup.");
        // The success action only logs; a request made before setup finishes still works because
        // mIsServiceConnected is false and executeServiceRequest reconnects with the request as
        // its success action.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Setup successful.");
            }
        });
    }

    public void onDestroy() {
        Log.d(TAG, "Destroying the manager.");

        // The connection is ended and the client nulled only when the client reports ready; once
        // it is null, executeServiceRequest returns without running anything.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Starts an asynchronous connection; executeOnSuccess is posted only when setup answers OK, so
     * on any other code the given request is dropped without a callback.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "Setup finished. Response code: " + responseCode);
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        // Posted to the UI thread so a request runs on the same thread whether it
                        // arrives through this reconnect or directly from executeServiceRequest.
                        mActivity.runOnUiThread(executeOnSuccess);
                    }
                }
                // Stored after the success action is posted; the response code is kept even when
                // setup failed.
                mBillingClientResponseCode = responseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After this, the next executeServiceRequest reconnects instead of running its
                // request directly.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Runs a billing request once: on the UI thread if connected, otherwise after a new connection
     * succeeds. If that reconnect fails, the request is never run and its caller gets no event.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mBillingClient == null) {
            return;
        }
        if (mIsServiceConnected) {
            mActivity.runOnUiThread(runnable);
        } else {
            // If billing service was disconnected, try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    /**
     * Synchronous feature check on the current client; any non-OK code is logged and reported as
     * false.
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult =
                mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: "
                    + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    //购买列表
    public static SkuDetails getSkuDetails(String skuid){
        // Returns null for any sku that no details query has returned yet.
        return skudetails.get(skuid);
    }

    /**
     * Runs two chained queries, in-app then subscriptions, and calls the listener once with both
     * result lists joined. The BillingResult handed on is the subscription query's, so with in-app
     * [a, b] and subs [s] all found the listener gets [a, b, s], but a failed in-app query still
     * yields the subscription result and a list of just [s].
     */
    public void querySkuDetailsAsync(final List<String> inappSkuList, final List<String> subSkuList, final SkuDetailsResponseListener listener) {
        final Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // Query in-app sku details first, then subscription sku details
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

                // In-app products are queried first; the subscription query starts only from
                // inside this callback.
                params.setSkusList(inappSkuList).setType(BillingClient.SkuType.INAPP);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {



                                // Collects both result lists; it is captured by the nested
                                // subscription callback and filled across both responses.
                                List<SkuDetails> alllist = new ArrayList<SkuDetails>();
                                // A null list is treated as empty so addAll and the caching loop
                                // below still run when a query fails.
                                if(skuDetailsList == null){
                                    skuDetailsList = new ArrayList<>();
                                }
                                alllist.addAll(skuDetailsList);


                                // Cached here so initiatePurchaseFlow can find in-app details even
                                // before the caller's listener runs.
                                for(SkuDetails detail: skuDetailsList){
                                    skudetails.put(detail.getSku(),detail);
                                }

                                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                // Started from inside the in-app callback, so the two queries
                                // never overlap and alllist always holds in-app results before
                                // subscription results.
                                params.setSkusList(subSkuList).setType(BillingClient.SkuType.SUBS);
                                mBillingClient.querySkuDetailsAsync(params.build(),
                                        new SkuDetailsResponseListener() {
                                            @Override
                                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                                             List<SkuDetails> skuDetailsList) {

                                                if(skuDetailsList == null){
                                                    skuDetailsList = new ArrayList<>();
                                                }
                                                alllist.addAll(skuDetailsList);

                                                for(SkuDetails detail: skuDetailsList){
                                                    skudetails.put(detail.getSku(),detail);
                                                }


                                                // The listener is told only the subscription query's
                                                // BillingResult; an in-app failure shows up only as
                                                // missing entries in alllist.
                                                listener.onSkuDetailsResponse(billingResult, alllist);

                                            }
                                        });


                            }
                        });
            }
        };

        // The whole chain runs through executeServiceRequest, so it waits for a reconnect if the
        // service is down.
        executeServiceRequest(queryRequest);
    }



    // / MARK:- PurchaseEvent

    static class SkuPurchaseFinishListener {
        /**
         * Compared with each purchase's sku in onPurchasesUpdated; callPay sets it before the
         * billing flow starts.
         */
        String sku = "";
        /**
         * Does nothing by default; callPay supplies an override that reports the outcome.
         */
        void onPurchasesUpdated(BillingResult billingResult, Purchase purchase) {
        }
    }



    /**
     * Delivers purchase results from the billing client to the listener set by callPay. On OK it
     * passes the first purchase whose sku equals the listener's sku, and if none matches the
     * listener is cleared without being called, so no pay event is sent. On any other code it
     * passes a null purchase. In both cases the listener is cleared, so updates with no pending
     * callPay are ignored.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        int responseCode = billingResult.getResponseCode();


        if (responseCode == BillingClient.BillingResponseCode.OK ){

            if(_skuPurchaseFinishListener != null ){
                for (Purchase purchase : purchases) {
                    // Compares with String.equals, so only an exact sku match is delivered.
                    if(purchase.getSku().equals(_skuPurchaseFinishListener.sku) ){
                        _skuPurchaseFinishListener.onPurchasesUpdated(billingResult, purchase);
                        break;
                    }
                }
                // Cleared after the loop whether or not a purchase matched.
                _skuPurchaseFinishListener = null;

            }

        } else {

            if(_skuPurchaseFinishListener != null ){
                // The null purchase reaches callPay's listener, which reads the purchase only when
                // the code is OK.
                _skuPurchaseFinishListener.onPurchasesUpdated(billingResult, null);
                _skuPurchaseFinishListener = null;
            }

        }


    }



    /**
     * Builds the flow from cached details, so callGetOnlineList must have returned this sku first.
     * The result of launchBillingFlow is not read; the outcome arrives later through
     * onPurchasesUpdated.
     */
    public void initiatePurchaseFlow(final String skuId) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow" + skuId);

                // getSkuDetails returns null for a sku that was never queried.
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(getSkuDetails(skuId)).build();
                mBillingClient.launchBillingFlow(mActivity, purchaseParams);
            }
        });
    }

    /**
     * Takes two JSON arrays of sku strings (in-app and subscription), queries their details and
     * sends a map of sku to price string as GetOnlineListOk. A failed query also sends
     * GetOnlineListOk, with an empty map.
     */
    public static void callGetOnlineList(final String inappjson, final String subjson){

        JSONArray inapparray = new JSONArray();
        JSONArray subarray = new JSONArray();

        // Both arrays start out empty; if inappjson does not parse, subjson is not parsed either,
        // both stay empty, and the early exit below reports an empty list. If only subjson fails,
        // the in-app skus are still queried.
        try {
            inapparray = new JSONArray(inappjson);
            subarray = new JSONArray(subjson);
        } catch (JSONException e) {

        }

        // Skips the billing service entirely when there is nothing to ask for.
        if(inapparray.length() <= 0 && subarray.length() <= 0){
            // Nothing to query: report an empty list
            Map<String, Object> param = new HashMap<>();
            String finalDataJson = SDKHandleClass.getAttachParamString(param);
            SDKHandleClass.UnitySendMessage("GetOnlineListOk", finalDataJson);
            return;
        }


        final List<String> inappSkuList = new ArrayList<>();

        // Copies the parsed skus into plain lists for querySkuDetailsAsync.
        try{
            for(int i = 0;i < inapparray.length();i++){
                String product_id = (String) inapparray.get(i);
                inappSkuList.add(product_id);
            }
        } catch (JSONException e) {

        }

        final List<String> subSkuList = new ArrayList<>();

        try {
            for(int i = 0;i < subarray.length();i++){
                String product_id = (String) subarray.get(i);
                subSkuList.add(product_id);
            }
        } catch(JSONException e){

        }

        // Uses the instance set by init; the listener below runs once after both queries finish.
        instance.querySkuDetailsAsync(inappSkuList, subSkuList, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                Log.d(TAG, "GetList: Query inventory finished." + skuDetailsList.size());

                // This is the subscription query's code, since querySkuDetailsAsync passes on only
                // that result.
                int response = billingResult.getResponseCode();

                // Is it a failure?
                if (response != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "GetOnlineList fail" + billingResult.getDebugMessage());

                    // A failure is reported under the same event as success, with an empty map, so
                    // the game tells the two apart by whether the map is empty.
                    Map<String, Object> param = new HashMap<>();
                    String finalDataJson = SDKHandleClass.getAttachParamString(param);
                    SDKHandleClass.UnitySendMessage("GetOnlineListOk", finalDataJson);
                    return;
                }

                Map<String, Object> value = new HashMap<>();
                // Each returned sku is cached again and mapped to getPrice, the price formatted
                // with its currency; for example one in-app sku priced 0.99 dollars gives {sku:
                // "$0.99"}.
                for(SkuDetails detail: skuDetailsList){
                    skudetails.put(detail.getSku(),detail);

                    Log.d(TAG, "GetList: Query inventory. sku" + detail.getSku());
                    value.put(detail.getSku(), detail.getPrice());
                }

                String finalDataJson = SDKHandleClass.getAttachParamString(value);
                SDKHandleClass.UnitySendMessage("GetOnlineListOk", finalDataJson);

                Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            }
        });

    }

    /**
     * Starts a purchase and reports it through one of two events: OnPaySuccess when the purchase
     * is PURCHASED, and OnPayFailed for a billing error, a PENDING purchase or any other state.
     * Each event carries productId, success, code and msg.
     */
    public static void callPay(final String product_id) {


        // productId is put into the map first, so every event from this purchase carries the
        // requested sku.
        final Map<String, Object> paramDic = SDKHandleClass.getAttachParamDic("{}");
        paramDic.put("productId",product_id);

        // Registered before the flow starts, so it is in place when onPurchasesUpdated runs.
        _skuPurchaseFinishListener = new SkuPurchaseFinishListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, @Nullable Purchase purchase) {
                Log.d(TAG, "Purchase finished: " + billingResult.getResponseCode());



                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    complain("Error purchasing: " + billingResult.getDebugMessage());

                    if (paramDic != null) {

                        paramDic.put("success",false);


                        // The code is sent as a string on this path; USER_CANCELED is then
                        // replaced by "USER_INPUT", so a cancellation can be told apart from other
                        // billing errors.
                        paramDic.put("code", String.valueOf(billingResult.getResponseCode()));
                        paramDic.put("msg", billingResult.getDebugMessage());

                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
                            paramDic.put("code","USER_INPUT");
                        }

                        String finalDataJson = SDKHandleClass.getAttachParamString(paramDic);
                        SDKHandleClass.UnitySendMessage("OnPayFailed", finalDataJson);
                    }
                    return;
                }


                Log.d(TAG, "Purchase successful.");

                // Reached only on OK, where onPurchasesUpdated passes a non-null purchase.
                String sku = purchase.getSku();

                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Successful purchase
                    String orderId = purchase.getOrderId();
                    String purchaseData = purchase.getOriginalJson();
                    String dataSignature = purchase.getSignature();
                    String token = purchase.getPurchaseToken();

                    Activity mActivity = instance.mActivity;

                    // 保存偏好设置
                    SharedPreferences userDetails =
                            mActivity.getPreferences(Context.MODE_PRIVATE);
                    // Saves the completed purchase so callReorder can send it again until
                    // callProductPayOver clears it; commit writes synchronously, so the data is
                    // stored before OnPaySuccess is sent.
                    SharedPreferences.Editor edit = userDetails.edit();
                    edit.putString("PayMentLastProductId", sku);
                    edit.putString("PayMentLastOrderId", orderId);
                    edit.putString("PayMentLastPurchaseData", purchaseData);
                    edit.putString("PayMentLastDataSignature", dataSignature);
                    edit.putString("PayMentLastToken", token);
                    edit.commit();

                    // Consume in-app products so they can be bought again
                    String tempskutype = getSkuDetails(sku).getType();


                    // Only in-app products are consumed; subscriptions are left as they are. The
                    // sku type comes from the details cache filled by the list query.
                    if(tempskutype.equals(BillingClient.SkuType.INAPP)) {
                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(token)
                                        .build();

                        // The consume result is only logged; OnPaySuccess is sent without waiting
                        // for it.
                        instance.mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String outToken) {

                                if(billingResult != null) {
                                    Log.d(TAG, "Consumption finished. Purchase: ConsumeResponseListener" + billingResult.getResponseCode());
                                }

                            }
                        });
                    }

                    if(paramDic != null) {

                        paramDic.put("success",true);
                        paramDic.put("productId",purchase.getSku());
                        paramDic.put("OrderId",orderId);
                        paramDic.put("PurchaseData",purchaseData);
                        paramDic.put("DataSignature",dataSignature);

                        paramDic.put("Token",token);

                        // On the success path code is sent as the integer response code, unlike
                        // the string code on the error path.
                        paramDic.put("code",billingResult.getResponseCode());
                        paramDic.put("msg",billingResult.getDebugMessage());

                        String finalDataJson = SDKHandleClass.getAttachParamString(paramDic);
                        SDKHandleClass.UnitySendMessage("OnPaySuccess",finalDataJson);
                    }


                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    // Here you can confirm to the user that they've started the pending
                    // purchase, and to complete it, they should follow instructions that
                    // are given to them. You can also choose to remind the user in the
                    // future to complete the purchase if they don't complete it now.
                    if (paramDic != null) {

                        // A pending purchase is reported through OnPayFailed with code "PENDING",
                        // and its sku is recorded so callRestore can report it once it completes.
                        paramDic.put("success",false);


                        paramDic.put("code","PENDING");
                        paramDic.put("msg","purchase pending");



                        Activity mActivity = instance.mActivity;
                        SharedPreferences userDetails =
                                mActivity.getPreferences(Context.MODE_PRIVATE);
                        // The stored set is copied before adding, since SharedPreferences does not
                        // allow changes to the set returned by getStringSet.
                        Set<String> pendingList = new HashSet<String>(userDetails.getStringSet("PayMentLastPending", new HashSet<String>()));

                        pendingList.add(sku);

                        // 保存偏好设置
                        SharedPreferences.Editor edit = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
                        // Written back as a whole set, so adding a sku that is already pending
                        // leaves it unchanged.
                        edit.putStringSet("PayMentLastPending", pendingList);
                        edit.commit();


                        String finalDataJson = SDKHandleClass.getAttachParamString(paramDic);
                        SDKHandleClass.UnitySendMessage("OnPayFailed", finalDataJson);
                    }

                } else {
                    complain("Error purchasing: purchase.getPurchaseState(): " + purchase.getPurchaseState());

                    if (paramDic != null) {

                        paramDic.put("success",false);


                        // Any other state is reported with its numeric purchase state as the code.
                        paramDic.put("code",purchase.getPurchaseState());
                        paramDic.put("msg","wrong pruchase state");
                        String finalDataJson = SDKHandleClass.getAttachParamString(paramDic);
                        SDKHandleClass.UnitySendMessage("OnPayFailed", finalDataJson);
                    }

                }


            }
        };

        // The sku is set after the listener object is built and before the flow starts, so
        // onPurchasesUpdated can match the purchase.
        _skuPurchaseFinishListener.sku = product_id;

        // Uses the instance set by init; the result comes back asynchronously through
        // onPurchasesUpdated.
        instance.initiatePurchaseFlow(product_id);
    }


    /**
     * Removes the saved last-purchase keys so callReorder sends nothing afterwards; runs
     * synchronously with no billing call.
     */
    public static void callProductPayOver() {

        Activity mActivity = instance.mActivity;
        SharedPreferences profileDetails =
                mActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = profileDetails.edit();
        edit.remove("PayMentLastProductId");
        edit.remove("PayMentLastOrderId");
        edit.remove("PayMentLastPurchaseData");
        edit.remove("PayMentLastDataSignature");
        edit.remove("PayMentLastToken");
        edit.remove("PayMentLastPurchasePrice");
        edit.remove("PayMentLastPruchaseCurrency");
        edit.commit();
    }


    /**
     * Sends the purchase saved by callPay again as OnReorderSuccess, read from preferences with no
     * billing call. If no product id is saved it returns without sending any event.
     */
    public static void callReorder() {

        Map<String, Object> paramDic = SDKHandleClass.getAttachParamDic("{}");

        Activity mActivity = instance.mActivity;
        SharedPreferences profileDetails =
                mActivity.getPreferences(Context.MODE_PRIVATE);
        String lastProductId = profileDetails.getString("PayMentLastProductId", "");


        String lastOrderId = profileDetails.getString("PayMentLastOrderId", "");
        String lastPurchaseData = profileDetails.getString("PayMentLastPurchaseData", "");
        String lastDataSignature = profileDetails.getString("PayMentLastDataSignature", "");

        String lastToken = profileDetails.getString("PayMentLastToken", "");

        // The empty-string default means no purchase was saved, or callProductPayOver has cleared
        // it.
        if(lastProductId == null || lastProductId.isEmpty()) {
            return ;
        }


        if (paramDic != null) {

            paramDic.put("success",true);
            paramDic.put("productId",lastProductId);

            paramDic.put("OrderId",lastOrderId);
            paramDic.put("PurchaseData",lastPurchaseData);
            paramDic.put("DataSignature",lastDataSignature);

            paramDic.put("Token",lastToken);

            // Fixed at 0, the OK response code, because only a purchase saved on the success path
            // is replayed here.
            paramDic.put("code",0);
            paramDic.put("msg","success");


            String finalDataJson = SDKHandleClass.getAttachParamString(paramDic);
            SDKHandleClass.UnitySendMessage("OnReorderSuccess", finalDataJson);
        }

    }


    /**
     * Queries the owned in-app purchases, reports those that were pending and are now PURCHASED,
     * consumes each owned purchase that is not still pending, and rewrites the pending set. Sends
     * OnRestoreFailed on a bad query code and OnRestoreSuccess otherwise.
     */
    public static void callRestore(){

        final Map<String, Object> paramDic = SDKHandleClass.getAttachParamDic("{}");

        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // queryPurchases is a synchronous call in this billing API; the elapsed time is
                // logged below.
                Purchase.PurchasesResult result = instance.mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

                Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                        + "ms");

                // On failure the stored pending set is left unchanged and nothing is consumed.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {

                    Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
                            + ") was bad - quitting");

                    paramDic.put("success",false);

                    paramDic.put("code",result.getResponseCode());
                    paramDic.put("msg",result.getBillingResult().getDebugMessage());


                    String finalDataJson = SDKHandleClass.getAttachParamString(paramDic);
                    SDKHandleClass.UnitySendMessage("OnRestoreFailed", finalDataJson);
                    return;
                }

                Log.d(TAG, "Query inventory was successful.");


                try{
                    Activity mActivity = instance.mActivity;
                    SharedPreferences userDetails =
                            mActivity.getPreferences(Context.MODE_PRIVATE);
                    Set<String> pendingList = new HashSet<String>(userDetails.getStringSet("PayMentLastPending", new HashSet<String>()));


                    // Becomes the new pending set; a sku stays only if it was pending and is still
                    // owned but not yet PURCHASED.
                    Set<String> stillPendingList = new HashSet<String>();

                    String tempskuname = "";
                    JSONArray outArray = new JSONArray();


                    // Example: pending {a, b}; owned a PURCHASED, b PENDING, c PURCHASED. Then b
                    // stays pending and is not consumed; a is reported in pids and consumed; c is
                    // consumed but not reported. The new pending set is {b}.
                    for (Purchase purchase : result.getPurchasesList()) {
                        tempskuname = purchase.getSku();

                        // Still-pending purchases are skipped before consuming, so they remain
                        // owned and can be checked again on a later restore.
                        if( pendingList.contains(tempskuname) && purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED ) {
                            stillPendingList.add(tempskuname);
                            continue;
                        }

                        // Only skus recorded as pending by callPay are reported; other owned
                        // purchases are consumed silently.
                        if( pendingList.contains(tempskuname) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ) {


                            JSONObject item = new JSONObject();
                            item.put("productId", purchase.getSku());
                            item.put("OrderId", purchase.getOrderId());
                            item.put("PurchaseData", purchase.getOriginalJson());
                            item.put("DataSignature", purchase.getSignature());
                            item.put("Token", purchase.getPurchaseToken());
                            item.put("code", 0);
                            item.put("msg", "Success");
                            outArray.put(item);
                        }

                        Log.d(TAG, "Consume pruchase" + tempskuname);



                        // Every owned purchase that reaches this point is consumed, whether or not
                        // it was in the pending list; the result is only logged.
                        String token = purchase.getPurchaseToken();

                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(token)
                                        .build();

                        instance.mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String outToken) {

                                if(billingResult != null){
                                    Log.d(TAG, "Consumption finished. Purchase: ConsumeResponseListener" + billingResult.getResponseCode());
                                }

                            }
                        });

                    }

                    // Overwriting with stillPendingList also drops any pending sku that the query
                    // no longer returned.
                    SharedPreferences.Editor edit = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
                    edit.putStringSet("PayMentLastPending", stillPendingList);
                    edit.commit();

                    // pids lists full purchase records (sku, order, data, signature, token) for
                    // the pending purchases that have just completed.
                    if (paramDic != null) {

                        paramDic.put("success",true);

                        // 反馈所有刚完成的订单ID
                        paramDic.put("pids", outArray);

                        paramDic.put("code",0);
                        paramDic.put("msg","success");


                        String finalDataJson = SDKHandleClass.getAttachParamString(paramDic);
                        SDKHandleClass.UnitySendMessage("OnRestoreSuccess", finalDataJson);
                    }

                } catch (Exception e){
                    // An exception here, for example a JSONException from building an item, is
                    // only logged, and no restore event is sent.
                    Log.d(TAG, "Consumption fail." + e.getMessage());
                }


            }
        };

        instance.executeServiceRequest(queryToExecute);
    }


    /**
     * Queries the owned subscriptions and sends their skus as pids in OnGetSubscriptionSuccess, or
     * OnGetSubscriptionFailed with the code; nothing is consumed or stored.
     */
    public static void getSubscription(){
        final Map<String, Object> paramDic = SDKHandleClass.getAttachParamDic("{}");

        final Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult result = instance.mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
                            + ") was bad - quitting");
                    paramDic.put("success",false);

                    paramDic.put("code",result.getResponseCode());
                    paramDic.put("msg",result.getBillingResult().getDebugMessage());

                    String finalDataJson = SDKHandleClass.getAttachParamString(paramDic);
                    SDKHandleClass.UnitySendMessage("OnGetSubscriptionFailed", finalDataJson);
                    return;
                }

                Log.d(TAG, "Query subs inventory was successful.");

                try{
                    JSONArray array = new JSONArray();
                    // Each owned subscription purchase contributes its sku, in the order the query
                    // returns them.
                    for (Purchase purchase : result.getPurchasesList()) {
                            array.put(purchase.getSku());
                    }

                    if (paramDic != null) {

                        paramDic.put("success",true);

                        // Skus of the active subscriptions
                        paramDic.put("pids", array);

                        paramDic.put("code",0);
                        paramDic.put("msg","success");


                        String finalDataJson = SDKHandleClass.getAttachParamString(paramDic);
                        SDKHandleClass.UnitySendMessage("OnGetSubscriptionSuccess", finalDataJson);
                    }

                } catch (Exception e){
                 }
            }
        };

        // Runs through executeServiceRequest, so it waits for a reconnect when the service is
        // disconnected.
        instance.executeServiceRequest(queryToExecute);
    }






}
