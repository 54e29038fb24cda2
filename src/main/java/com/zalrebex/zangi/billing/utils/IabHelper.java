/*
 * Drives the store's billing service in a fixed order: startSetup binds it and must report success
 * before anything else, then inventory queries, purchases and consumption each go through
 * startAsync, which marks one named operation as running and refuses another until it ends.
 * Queries and consumption talk to the bound IBinder through call, one Bundle in and one Bundle
 * out, and report to their listener before returning. A purchase instead stays running until
 * handleActivityResult receives the buy page's result. dispose unbinds and makes later setup and
 * operation calls throw.
 */
package com.zalrebex.zangi.billing.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play in-app billing client (the store itself is not rebuilt here). Setup binds
 * the store's billing service; where none is found, setup ends with "billing unavailable". The
 * service is asked with Bundles for product details, owned purchases and consumption; a purchase
 * is the store's buy page, started for a result that carries the purchase data. The store's
 * signature of a purchase is not checked here (the build has no key): the app's back end verifies
 * every purchase. The calls need a finished setup and refuse a second async operation.
 */
public class IabHelper {
    /**
     * Code 0 is the only success for IabResult; the other codes also label results this class
     * builds itself, such as 3 when no service is found and 6 for caught exceptions.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /**
     * Every intent is given this package, so only that package's service and buy page can resolve
     * it.
     */
    public static final String STORE_PACKAGE = "com.android.vending";
    public static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /** The store's buy page; its result holds RESPONSE_CODE and INAPP_PURCHASE_DATA. */
    public static final String BUY_ACTION = "com.android.vending.billing.PURCHASE";
    /** The billing service's calls; each takes and answers one Bundle. */
    public static final int GET_SKU_DETAILS = IBinder.FIRST_CALL_TRANSACTION;
    public static final int GET_PURCHASES = IBinder.FIRST_CALL_TRANSACTION + 1;
    public static final int CONSUME_PURCHASE = IBinder.FIRST_CALL_TRANSACTION + 2;

    /**
     * The application context, so the binding made in startSetup and undone in dispose is not tied
     * to the caller's activity.
     */
    private final Context context;
    private boolean setupDone = false;
    private boolean disposed = false;
    /**
     * Name of the running operation, or null when idle; startAsync sets it, and the end of each
     * operation, or handleActivityResult for a purchase, clears it.
     */
    private String asyncOperation = null;
    private IBinder service;
    private ServiceConnection connection;
    /**
     * Kept by launchPurchaseFlow so that handleActivityResult can tell its own result apart; the
     * listener is cleared once it is used, so a repeated result is refused.
     */
    private int purchaseRequestCode;
    private OnPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone) throw new IllegalStateException("IAB helper is already set up.");
        Intent serviceIntent = new Intent(BILLING_SERVICE_ACTION);
        serviceIntent.setPackage(STORE_PACKAGE);
        // When nothing answers the bind action in the store's package, setup ends at once with
        // code 3 and no binding is made, so setupDone stays false and every operation throws
        // IllegalStateException.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services == null || services.isEmpty()) {
            if (listener != null) listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored: no listener fires and the
                // helper stays unusable.
                if (disposed) return;
                service = binder;
                // A null binder counts as failed setup and is reported with code 3.
                setupDone = binder != null;
                if (listener != null) listener.onSetupFinished(setupDone
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                        : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the binder is dropped; setupDone stays true, so later operations pass
                // startAsync and then fail inside call, ending in an error result.
                service = null;
            }
        };
        // Setup finishes only in onServiceConnected; until then setupDone is false and every
        // operation throws.
        context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    OnQueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // The work runs on the calling thread, and the listener is called before this returns, so
        // each binder call blocks that thread until the service replies.
        startAsync("refresh inventory");
        IabResult result;
        Inventory inventory = new Inventory();
        try {
            Bundle owned = call(GET_PURCHASES, new Bundle());
            // Owned purchases are keyed by product id, so two entries with the same id leave only
            // the later one. A missing list, a missing binder or bad JSON throws here and becomes
            // code 6 below.
            for (String data : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) inventory.addPurchase(purchase(data));
            if (querySkuDetails && moreItemSkus != null) {
                Bundle skus = new Bundle();
                skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(moreItemSkus));
                // Details are requested only when querySkuDetails is true and the id list is not
                // null.
                for (String details : call(GET_SKU_DETAILS, skus).getStringArrayList("DETAILS_LIST")) {
                    JSONObject json = new JSONObject(details);
                    // price_amount_micros counts millionths of the currency unit: 4990000 gives
                    // 4.99, and a missing field gives 0.
                    inventory.addProduct(new CreditProduct(json.getString("productId"), json.optString("title"), json.optString("price"),
                            json.optLong("price_amount_micros") / 1_000_000.0, json.optString("price_currency_code")));
                }
            }
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        } catch (Exception e) {
            result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e.getMessage());
        } finally {
            // Cleared in finally, so a failed query does not leave an operation marked as running.
            asyncOperation = null;
        }
        // The listener must not be null. It runs after the running flag is cleared, so it may
        // start the next operation itself.
        listener.onQueryInventoryFinished(result, inventory);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final InventoryListener listener) throws IabAsyncInProgressException {
        // Runs the same query, wrapping the InventoryListener in an
        // OnQueryInventoryFinishedListener.
        queryInventoryAsync(querySkuDetails, moreItemSkus, moreSubsSkus, new OnQueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                listener.onQueryFinished(result, inventory);
            }
        });
    }

    /** Starts the store's buy page for [sku]; handleActivityResult reports its result to [listener]. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // The operation stays marked as running until handleActivityResult gets the result, so no
        // other operation can start in the meantime.
        startAsync("launchPurchaseFlow");
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        Intent buy = new Intent(BUY_ACTION);
        buy.setPackage(STORE_PACKAGE);
        buy.putExtra("productId", sku);
        buy.putExtra("developerPayload", extraData);
        try {
            activity.startActivityForResult(buy, requestCode);
        } catch (RuntimeException e) {
            // If the buy page cannot be started, the flow ends at once as if it were cancelled:
            // with no data, the listener gets code 1.
            handleActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        startAsync("consume");
        IabResult result;
        try {
            Bundle token = new Bundle();
            token.putString("purchaseToken", purchase.getToken());
            // A reply without RESPONSE_CODE counts as error 6; any other code is passed to the
            // listener unchanged.
            int response = call(CONSUME_PURCHASE, token).getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR);
            result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
        } catch (Exception e) {
            result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error consuming sku " + purchase.getSku());
        } finally {
            asyncOperation = null;
        }
        // Unlike the inventory query, consumption allows a null listener.
        if (listener != null) listener.onConsumeFinished(purchase, result);
    }

    /**
     * A purchase flow result; false when it does not belong to a flow this helper started.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no flow waiting, changes nothing and returns false, so the
        // caller can pass every activity result here.
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        OnPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        asyncOperation = null;
        // No data counts as cancelled. Data without RESPONSE_CODE counts as 0, which leaves the
        // outcome to resultCode and the purchase data.
        int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        Purchase purchase = null;
        try {
            // A purchase exists only when resultCode, the response and the data all agree;
            // unreadable purchase JSON turns the response into 6.
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) purchase = purchase(purchaseData);
        } catch (Exception e) {
            response = BILLING_RESPONSE_RESULT_ERROR;
        }
        if (purchase != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else {
            // A failure is never reported as 0. For example, RESULT_CANCELED with response 0
            // becomes 1, and so does RESULT_OK with response 0 but no purchase data, while a
            // response of 6 stays 6.
            listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_USER_CANCELED : response, "Purchase not completed"), null);
        }
        return true;
    }

    public void dispose() throws IabAsyncInProgressException {
        // Disposing during an operation throws, and that includes a purchase still waiting for its
        // result.
        if (asyncOperation != null) throw new IabAsyncInProgressException("Can't dispose because an async operation (" + asyncOperation + ") is in progress.");
        // Unbinds only when the service is connected at this moment.
        if (connection != null && service != null) context.unbindService(connection);
        service = null;
        connection = null;
        setupDone = false;
        // From here on, startSetup and every operation throw IllegalStateException.
        disposed = true;
    }

    /**
     * Sends args as one transaction with flags 0, which waits for the reply, then rewinds the
     * reply to its start and reads it back as a Bundle with this class's loader. Both parcels
     * return to the pool in finally, even when transact throws.
     */
    private Bundle call(int code, Bundle args) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeBundle(args);
            service.transact(code, data, reply, 0);
            reply.setDataPosition(0);
            return reply.readBundle(getClass().getClassLoader());
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Reads productId and purchaseToken from the store's purchase JSON. getString throws
     * JSONException when either is missing, and each caller turns that into an error result.
     */
    private static Purchase purchase(String data) throws Exception {
        JSONObject json = new JSONObject(data);
        return new Purchase(json.getString("productId"), json.getString("purchaseToken"));
    }

    /**
     * The checks run in order: disposed, then set up, then idle. The operation is marked as
     * running only after all three pass, so a refused call leaves the state as it was.
     */
    private void startAsync(String operation) throws IabAsyncInProgressException {
        checkNotDisposed();
        if (!setupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    /**
     * A checked exception, so every caller of an operation or of dispose must handle a busy
     * helper.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    /** The same callback, under the name the home screen uses. */
    public interface SetupListener extends OnSetupFinishedListener {
    }

    public interface OnQueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * The same data as OnQueryInventoryFinishedListener under another method name; the second
     * queryInventoryAsync adapts it.
     */
    public interface InventoryListener {
        void onQueryFinished(IabResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** The same callback, under the name the home screen uses. */
    public interface ConsumeListener extends OnConsumeFinishedListener {
    }
}
