/*
 * Runs one getPurchases call for one product type and one page. The page is chosen by the
 * continuation token given at construction, which is null for the first page. RequestPurchaseInfo
 * must run before the getters: it keeps the response only if it passes the RESPONSE_CODE check.
 * The getters then read the item, data and signature lists and the next-page token from that kept
 * bundle. A caller reads further pages by making a new instance with the returned token.
 */
package com.galvarex;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class PurchaseInformationQuery {
    private static final String TAG = "PurchaseInformationQuery";

    public static final String RESPONSE_CODE_KEY = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private boolean logEnabled = false;
    private String productType = "";
    IInAppBillingService service = null;
    private Activity unityActivity = null;
    /**
     * Null until RequestPurchaseInfo succeeds, and set back to null whenever it fails.
     */
    private Bundle purchasedItems = null;
    private String continuationTokenForThis = null;

    PurchaseInformationQuery(String type, IInAppBillingService serv, boolean logging, String continuationToken) {
        logEnabled = logging;
        productType = type;
        service = serv;
        unityActivity = UnityPlayer.currentActivity;
        continuationTokenForThis = continuationToken;
    }

    /**
     * Accepts only a non-null bundle whose RESPONSE_CODE is present and equal to 0.
     */
    private boolean CheckPurchaseInfoValid(Bundle purchasedItems) {
        LogBundle(purchasedItems);

        if (purchasedItems == null) {
            Log("Null product info bundle");
            return false;
        }
        if (!purchasedItems.containsKey(RESPONSE_CODE_KEY)) {
            Log("No response code in bundle");
            return false;
        }

        int resultCode = purchasedItems.getInt(RESPONSE_CODE_KEY);
        if (resultCode != 0) {
            Log("Product info request response returned code " + resultCode);
            return false;
        }
        return true;
    }

    /**
     * The three list getters rely on purchasedItems having been set by a successful
     * RequestPurchaseInfo.
     */
    private ArrayList<String> GetStringArrayListFromBundle(Bundle dataBundle, String key) {
        return dataBundle.getStringArrayList(key);
    }

    private void Log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }

    private void LogBundle(Bundle purchasedItems) {
        if (!logEnabled) {
            return;
        }

        Log("Bundle contents: ");
        if (purchasedItems == null) {
            Log("Null bundle");
            return;
        }
        for (String key : purchasedItems.keySet()) {
            Log(key + " => " + purchasedItems.get(key));
        }
    }

    private Bundle Query(String productType) {
        try {
            // continuationTokenForThis picks the page; a caught exception returns null with the
            // exception text logged, and a rejected bundle returns null with a shorter log line.
            Bundle purchasedItems = service.getPurchases(3, unityActivity.getPackageName(), productType, continuationTokenForThis);

            if (CheckPurchaseInfoValid(purchasedItems)) {
                return purchasedItems;
            }
        } catch (NullPointerException | RemoteException ex) {
            Log("Query owned products of type " + productType + " failed " + ex.toString());
            return null;
        }

        Log("Query owned products of type " + productType + " failed ");
        return null;
    }

    public ArrayList<String> GetDataSignatureArray() {
        return GetStringArrayListFromBundle(purchasedItems, INAPP_DATA_SIGNATURE_LIST);
    }

    public ArrayList<String> GetPurchasedDataArray() {
        return GetStringArrayListFromBundle(purchasedItems, INAPP_PURCHASE_DATA_LIST);
    }

    public ArrayList<String> GetPurchasedItemsArray() {
        return GetStringArrayListFromBundle(purchasedItems, INAPP_PURCHASE_ITEM_LIST);
    }

    /**
     * Null when no bundle is kept or the response carries no token; PurchaseQuery takes this as
     * the last page.
     */
    public String GetReturnedContinuationToken() {
        String continuationToken = null;
        if (purchasedItems != null) {
            if (purchasedItems.containsKey(INAPP_CONTINUATION_TOKEN)) {
                continuationToken = purchasedItems.getString(INAPP_CONTINUATION_TOKEN);
            }
        }
        return continuationToken;
    }

    public boolean RequestPurchaseInfo() {
        Log("Requesting " + productType + " owned items");
        // Overwrites any earlier result, so a failed repeat call drops the previous bundle.
        purchasedItems = Query(productType);

        return purchasedItems != null;
    }
}
