/*
 * Stand-in for the Play store's in-app billing service (test scope; the store can't be had): the
 * products a test lists there and the purchases the account owns. Installed, it is the service
 * that the app's billing client (IabHelper) binds. It answers unpaid: nothing is owned until a
 * test's own buy(...) stands for the user paying on the store's buy page, and the app's back end
 * still verifies each purchase.
 */
package com.zalrebex.zangi.host.billing;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import com.zalrebex.zangi.billing.utils.IabHelper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public final class PlayStoreStandIn extends Binder {

    private static final Map<String, JSONObject> products = new LinkedHashMap<>();
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();

    /** Makes the store's billing service present on this device, with no products and nothing owned. */
    public static synchronized void install() {
        products.clear();
        owned.clear();
        Intent bind = new Intent(IabHelper.BILLING_SERVICE_ACTION).setPackage(IabHelper.STORE_PACKAGE);
        ComponentName name = new ComponentName(IabHelper.STORE_PACKAGE, "BillingService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = name.getPackageName();
        info.serviceInfo.name = name.getClassName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, name, new PlayStoreStandIn());
    }

    /** A product the store sells, at [price] in [currency]. */
    public static synchronized void addProduct(String sku, String title, double price, String currency) throws Exception {
        products.put(sku, new JSONObject().put("productId", sku).put("title", title)
                .put("price", String.format("%.2f %s", price, currency))
                .put("price_amount_micros", Math.round(price * 1_000_000)).put("price_currency_code", currency));
    }

    /**
     * The user pays on the buy page that the app started ([buyPage]): the product is owned from now
     * on, and the page's result data carries the purchase, as the store hands it back.
     */
    public static synchronized Intent buy(Intent buyPage) throws Exception {
        String sku = buyPage.getStringExtra("productId");
        if (!products.containsKey(sku)) throw new IllegalArgumentException("The store sells no " + sku);
        JSONObject purchase = new JSONObject().put("productId", sku).put("purchaseToken", UUID.randomUUID().toString())
                .put("developerPayload", buyPage.getStringExtra("developerPayload"));
        owned.put(sku, purchase);
        return new Intent().putExtra("RESPONSE_CODE", IabHelper.BILLING_RESPONSE_RESULT_OK).putExtra("INAPP_PURCHASE_DATA", purchase.toString());
    }

    /** The token of the owned purchase of [sku], or null once it is consumed. */
    public static synchronized String token(String sku) {
        JSONObject purchase = owned.get(sku);
        return purchase == null ? null : purchase.optString("purchaseToken");
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        Bundle in = data.readBundle(getClass().getClassLoader());
        Bundle out = new Bundle();
        synchronized (PlayStoreStandIn.class) {
            if (code == IabHelper.GET_SKU_DETAILS) {
                ArrayList<String> details = new ArrayList<>();
                for (String sku : in.getStringArrayList("ITEM_ID_LIST")) if (products.containsKey(sku)) details.add(products.get(sku).toString());
                out.putStringArrayList("DETAILS_LIST", details);
            } else if (code == IabHelper.GET_PURCHASES) {
                ArrayList<String> list = new ArrayList<>();
                for (JSONObject purchase : owned.values()) list.add(purchase.toString());
                out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", list);
            } else if (code == IabHelper.CONSUME_PURCHASE) {
                String token = in.getString("purchaseToken");
                boolean found = owned.values().removeIf(p -> p.optString("purchaseToken").equals(token));
                out.putInt("RESPONSE_CODE", found ? IabHelper.BILLING_RESPONSE_RESULT_OK : 8);
            } else {
                return false;
            }
            out.putInt("RESPONSE_CODE", out.getInt("RESPONSE_CODE", IabHelper.BILLING_RESPONSE_RESULT_OK));
        }
        reply.writeBundle(out);
        return true;
    }
}
