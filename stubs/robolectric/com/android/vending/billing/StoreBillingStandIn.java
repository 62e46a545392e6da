/*
 * Stand-in for the store's billing service, which is not rebuilt. It answers unpaid: it lists no
 * product and owns nothing until a test's own call adds one. The buy screen is not rebuilt
 * either: BUY_INTENT opens ACTION_BUY, whose result the caller delivers.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBillingStandIn extends IInAppBillingService.Stub {
    public static final String ACTION_BUY = "com.android.vending.billing.BUY";
    private static final int OK = 0, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7;

    private final Context mContext;
    /** type + ":" + product id to its details JSON, and to its purchase data JSON once owned. */
    private final Map<String, String> mListed = new LinkedHashMap<>();
    private final Map<String, String> mOwned = new LinkedHashMap<>();

    public StoreBillingStandIn(Context context) {
        mContext = context;
    }

    /** Lists a product; details hold productId, price_amount_micros and price_currency_code. */
    public void addProduct(String type, JSONObject details) throws JSONException {
        mListed.put(type + ":" + details.getString("productId"), details.toString());
    }

    public void addPurchase(String type, String productId, String purchaseToken) throws JSONException {
        // Purchase data holds only productId and purchaseToken; the store's also carries fields
        // such as orderId, purchaseTime and purchaseState.
        mOwned.put(type + ":" + productId, new JSONObject().put("productId", productId).put("purchaseToken", purchaseToken).toString());
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // apiVersion and packageName go unchecked here, while the store's service rejects an
        // unsupported version.
        String key = type + ":" + sku;
        Bundle answer = new Bundle();
        if (mOwned.containsKey(key)) {
            answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
        } else if (!mListed.containsKey(key)) {
            answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
        } else {
            Intent buy = new Intent(ACTION_BUY).putExtra("productId", sku).putExtra("type", type)
                    .putExtra("developerPayload", developerPayload);
            answer.putInt("RESPONSE_CODE", OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String listed = mListed.get(type + ":" + sku);
            if (listed != null)
                details.add(listed);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>(), data = new ArrayList<>();
        for (Map.Entry<String, String> owned : mOwned.entrySet()) {
            if (owned.getKey().startsWith(type + ":")) {
                items.add(owned.getKey().substring(type.length() + 1));
                data.add(owned.getValue());
            }
        }
        // No INAPP_DATA_SIGNATURE_LIST or INAPP_CONTINUATION_TOKEN comes back, unlike the store's,
        // so signatures read as null.
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return answer;
    }
}
