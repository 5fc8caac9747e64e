// Stand-in for the Play Store's billing service (not present here): a store where nothing has been
// bought and nothing can be bought. getPurchases lists no purchase, getSkuDetails gives the prices this
// store was given, getBuyIntent answers BILLING_UNAVAILABLE (3). Only a test's own call to
// recordPurchaseForTest adds a purchase; no code in src/main calls it.
// It is not in the manifest: under Robolectric, BillingHelper's bindService reaches it only when a test
// (or the start launcher) registers it with ShadowApplication.setComponentNameAndServiceForBindServiceForIntent
// for the intent "com.android.vending.billing.InAppBillingService.BIND" with package "com.android.vending".
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StandInBillingStore extends IInAppBillingService.Stub {
    private final Map<String, String> prices;
    private final ArrayList<String> ownedSkus = new ArrayList<>();
    private final ArrayList<String> purchaseData = new ArrayList<>();

    /** @param prices the price shown for each sku, keyed by sku */
    public StandInBillingStore(Map<String, String> prices) {
        this.prices = new HashMap<>(prices);
    }

    public synchronized void recordPurchaseForTest(String sku, String purchaseJson) {
        ownedSkus.add(sku);
        purchaseData.add(purchaseJson);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        // Sends no INAPP_DATA_SIGNATURE_LIST and no continuation token, unlike the Play Store, and
        // ignores type and continuationToken.
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData));
        return bundle;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                // A sku the store has no price for is not on sale, so it gets no entry.
                if (!prices.containsKey(sku)) {
                    continue;
                }
                try {
                    details.add(new JSONObject().put("productId", sku).put("price", prices.get(sku)).toString());
                }
                catch (JSONException e) {
                    Log.d("StandInBillingStore", "JSONException: " + e.getMessage());
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Log.d("StandInBillingStore", "getBuyIntent " + sku + ": billing unavailable");
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 3);
        return bundle;
    }
}
