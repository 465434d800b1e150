/*
 * Fetches store product details for one product type through the in-app billing service.
 * RequestProductInfo splits the id list into batches of at most twenty and builds an ITEM_ID_LIST
 * bundle for each batch. It calls getSkuDetails for each batch and keeps only responses whose
 * RESPONSE_CODE is 0. GetProductInfoArray then flattens the DETAILS_LIST strings of all kept
 * responses into one array. A failed batch is logged and dropped while the others are kept, so
 * results can be partial.
 */
package com.galvarex;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class ProductInformationQuery {
    private static final String TAG = "ProductInformationQuery";

    public static final String RESPONSE_CODE_KEY = "RESPONSE_CODE";
    public static final String DETAILS_LIST_KEY = "DETAILS_LIST";
    private static final int MAX_ITEMS_PER_REQUEST = 20;


    /**
     * Gates every Log call, including the per-key bundle dump in LogSKUBundle.
     */
    private boolean logEnabled = false;
    private String productType = "";
    IInAppBillingService service = null;
    private Activity unityActivity = null;
    private String[] productIds = null;

    /**
     * One accepted response bundle per batch; cleared at the start of each RequestProductInfo that
     * has ids to send.
     */
    private ArrayList<Bundle> skuInfoList;

    ProductInformationQuery(String type, IInAppBillingService serv, String[] productsToRequest, boolean logging) {
        logEnabled = logging;
        productType = type;
        service = serv;
        unityActivity = UnityPlayer.currentActivity;
        productIds = productsToRequest;
        skuInfoList = new ArrayList<Bundle>();
    }

    /**
     * A bundle passes only when it is non-null and holds a RESPONSE_CODE of 0; it is logged first,
     * so rejected responses also show up in the log.
     */
    private boolean CheckProductInfoValid(Bundle skuDetails) {
        LogSKUBundle(skuDetails);

        if (skuDetails == null) {
            Log("Null product info bundle");
            return false;
        }
        if (!skuDetails.containsKey(RESPONSE_CODE_KEY)) {
            Log("No response code in bundle");
            return false;
        }

        int resultCode = skuDetails.getInt(RESPONSE_CODE_KEY);
        if (resultCode != 0) {
            Log("Product info request response returned code " + resultCode);
            return false;
        }
        return true;
    }

    private String[] StringListToArray(ArrayList<String> list) {
        String[] result = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    private void Log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }

    private void LogSKUBundle(Bundle skuDetails) {
        if (!logEnabled) {
            return;
        }

        Log("Bundle contents: ");
        if (skuDetails == null) {
            Log("Null bundle");
            return;
        }
        for (String key : skuDetails.keySet()) {
            Log(key + " => " + skuDetails.get(key));
        }
    }

    /**
     * Returns null for null ids, which Query treats as nothing to send.
     */
    private Bundle MakeSKUBundle(String[] itemIds) {
        ArrayList<String> skuList = new ArrayList<String>();
        Bundle querySkus = null;

        if (itemIds != null) {
            for (String id : itemIds) {
                Log("Item: " + id);
                skuList.add(id);
            }

            querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        }
        return querySkus;
    }

    private Bundle Query(String productType, Bundle querySkus) {
        if (querySkus != null) {
            Bundle skuDetails = null;
            try {
                // The first argument, 3, is passed as the billing API version; a null service or
                // activity is caught below as a NullPointerException, so the call yields null.
                skuDetails = service.getSkuDetails(3, unityActivity.getPackageName(), productType, querySkus);
                if (CheckProductInfoValid(skuDetails)) {
                    return skuDetails;
                }
            } catch (NullPointerException | RemoteException ex) {
                Log("Query products of type " + productType + " failed " + ex.toString());
            }
        }
        // Rejected responses, caught exceptions and a null query bundle all end here with null.
        return null;
    }

    public String[] GetProductInfoArray() {
        // An empty array, never null, is returned when nothing was kept.
        String[] result = new String[0];
        if (skuInfoList == null || skuInfoList.size() == 0) {
            return result;
        }

        ArrayList<String> responseList = new ArrayList<String>();

        for (int j = 0; j < skuInfoList.size(); j++) {
            responseList.addAll(skuInfoList.get(j).getStringArrayList(DETAILS_LIST_KEY));
        }

        if (responseList.size() > 0) {
            result = new String[responseList.size()];
            for (int i = 0; i < responseList.size(); i++) {
                result[i] = responseList.get(i);
            }
        }

        return result;
    }

    /**
     * Null or empty ids return false before skuInfoList is cleared, so results from an earlier
     * call stay readable.
     */
    public boolean RequestProductInfo() {
        if (productIds == null) {
            return false;
        } else if (productIds.length < 1) {
            return false;
        }

        Log("Requesting " + productType + " info for " + productIds.length + " items");

        skuInfoList.clear();

        ArrayList<String> buffer = new ArrayList<String>();
        Bundle skuQuery = null;
        Bundle response = null;

        // Split the ids into batches of at most MAX_ITEMS_PER_REQUEST
        for (int i = 0; i < productIds.length; i++) {
            buffer.add(productIds[i]);

            // A batch is sent when it reaches twenty ids or at the last id; for example, 45 ids go
            // out as 20, 20 and 5.
            if (buffer.size() >= MAX_ITEMS_PER_REQUEST || i >= productIds.length - 1) {
                if (buffer.size() > 0) {
                    skuQuery = MakeSKUBundle(StringListToArray(buffer));
                    response = Query(productType, skuQuery);

                    if (response != null) {
                        skuInfoList.add(response);
                    }

                    buffer.clear();
                }
            }
        }

        // Counts only accepted batches, not batches sent.
        Log("Request split into " + skuInfoList.size() + " requests" );

        // True if at least one batch succeeded, even if others failed.
        return skuInfoList.size() >= 1;
    }
}
