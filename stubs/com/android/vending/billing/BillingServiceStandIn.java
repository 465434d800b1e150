// Stand-in for the Play Store's in-app billing service, which cannot be had here. It answers from what
// it is given: both product types are supported, details are made for the ids asked for (at most 20 a
// request), nothing is owned, and every purchase comes back unpaid (cancelled). Only a test's own call
// to Own or Pay makes a product owned or a purchase paid.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    /** Owned purchases by product id, each as its purchase data. */
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private int orders = 0;
    private boolean paid = false;
    private String buyingId;
    private String buyingType;

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    /** A test's own call: makes the product owned, as if it had been bought. */
    public JSONObject Own(String productId, String type) {
        try {
            JSONObject purchase = new JSONObject().put("productId", productId).put("type", type)
                    .put("orderId", "order." + (++orders)).put("purchaseToken", "token." + productId);
            owned.put(productId, purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A test's own call: the purchases after it are paid. */
    public void Pay() {
        paid = true;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Both apiVersion and packageName are ignored here, whereas the Play service answers
        // BILLING_UNAVAILABLE for an API version it does not support.
        return "inapp".equals(type) || "subs".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids == null || ids.size() > 20) {
            return answer(DEVELOPER_ERROR);
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String id : ids) {
            try {
                // Each detail here carries only productId, type and a title equal to the id,
                // whereas the Play service also gives price and description.
                details.add(new JSONObject().put("productId", id).put("type", type).put("title", id).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject purchase : owned.values()) {
            if (type.equals(purchase.optString("type"))) {
                items.add(purchase.optString("productId"));
                data.add(purchase.toString());
                // Signatures are empty strings here, unlike the Play service, which gives a
                // signature for each purchase data string.
                signatures.add("");
            }
        }
        Bundle answer = answer(OK);
        // The continuationToken is ignored and no INAPP_CONTINUATION_TOKEN is put, so every owned
        // purchase comes in one answer, unlike the Play service, which may page them.
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (owned.containsKey(sku)) {
            return answer(ITEM_ALREADY_OWNED);
        }
        buyingId = sku;
        buyingType = type;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle answer = answer(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /** The result code the purchase screen of the last buy intent gives back. */
    public int PurchaseResultCode() {
        return paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    /** The data the purchase screen of the last buy intent gives back; a paid purchase is then owned. */
    public Intent PurchaseResult() {
        if (!paid) {
            return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
        }
        return new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", Own(buyingId, buyingType).toString())
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (JSONObject purchase : owned.values()) {
            if (purchaseToken.equals(purchase.optString("purchaseToken"))) {
                owned.remove(purchase.optString("productId"));
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }
}
