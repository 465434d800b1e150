/*
 * Collects every owned purchase, across in-app and subscription types, into three lists of item
 * ids, purchase data and signatures. BeginQuery requests the first page of each supported type,
 * then follows continuation tokens page by page, appending each page's lists. In-app entries come
 * before subscription entries. The getters return those lists directly, and
 * GetPurchaseDataForProduct parses the data strings as JSON to find one product id.
 */
package com.galvarex;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseQuery {
    /**
     * Set by BeginQuery to whether the first page of that type was fetched; stays false for an
     * unsupported type.
     */
    private boolean gotIap = false;
    private boolean gotSubs = false;
    private boolean iapSupported = false;
    private boolean subsSupported = false;
    private boolean logEnabled = false;
    private IInAppBillingService service = null;

    ArrayList<String> purchasedItems = new ArrayList<String>();
    ArrayList<String> purchasedData = new ArrayList<String>();
    ArrayList<String> purchasedSignature = new ArrayList<String>();

    public PurchaseQuery(IInAppBillingService serv, boolean billingSupported, boolean subsBillingSupported, boolean logging) {
        service = serv;
        gotIap = false;
        gotSubs = false;
        iapSupported = billingSupported;
        subsSupported = subsBillingSupported;
        logEnabled = logging;
    }

    public void BeginQuery() {
        // New lists on each call, so repeated queries do not pile up, while lists handed out by
        // earlier getter calls keep their old contents.
        purchasedItems = new ArrayList<String>();
        purchasedData = new ArrayList<String>();
        purchasedSignature = new ArrayList<String>();

        // A null token asks for the first page.
        PurchaseInformationQuery iapQuery = new PurchaseInformationQuery("inapp", service, logEnabled, null);
        PurchaseInformationQuery subsQuery = new PurchaseInformationQuery("subs", service, logEnabled, null);

        if (iapSupported) {
            gotIap = iapQuery.RequestPurchaseInfo();
        }

        if (subsSupported) {
            gotSubs = subsQuery.RequestPurchaseInfo();
        }

        if (gotIap) {
            // Keep following continuation tokens until all pages are read
            while (true) {
                purchasedItems.addAll(iapQuery.GetPurchasedItemsArray());
                purchasedData.addAll(iapQuery.GetPurchasedDataArray());
                purchasedSignature.addAll(iapQuery.GetDataSignatureArray());

                String continuationToken = iapQuery.GetReturnedContinuationToken();
                if (continuationToken != null) {
                    iapQuery = new PurchaseInformationQuery("inapp", service, logEnabled, continuationToken);
                }

                // A failed later page ends the loop, but the pages already appended are kept.
                if (continuationToken == null || !iapQuery.RequestPurchaseInfo()) {
                    break;
                }
            }
        }

        if (gotSubs) {
            while (true) {
                purchasedItems.addAll(subsQuery.GetPurchasedItemsArray());
                purchasedData.addAll(subsQuery.GetPurchasedDataArray());
                purchasedSignature.addAll(subsQuery.GetDataSignatureArray());

                String continuationToken = subsQuery.GetReturnedContinuationToken();
                if (continuationToken != null) {
                    subsQuery = new PurchaseInformationQuery("subs", service, logEnabled, continuationToken);
                }

                if (continuationToken == null || !subsQuery.RequestPurchaseInfo()) {
                    break;
                }
            }
        }
    }

    /**
     * Returns the first stored data string whose JSON productId equals productId, or an empty
     * string when none matches.
     */
    public String GetPurchaseDataForProduct(String productId)
    {
        for (String data : purchasedData)
        {
            JSONObject dataJson = null;
            try
            {
                dataJson = new JSONObject(data);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                // One unparsable entry ends the whole search with an empty string, even if a later
                // entry would match.
                return "";
            }

            // With the empty default, an entry without a productId never matches a non-empty id.
            if (dataJson.optString("productId", "").equals(productId))
            {
                return data;
            }
        }

        return "";
    }

    public ArrayList<String> GetPurchasedData() {
        return purchasedData;
    }

    public ArrayList<String> GetPurchasedItems() {
        return purchasedItems;
    }

    public ArrayList<String> GetPurchasedSignatures() {
        return purchasedSignature;
    }

    public boolean GotIap() {
        return gotIap;
    }

    public boolean GotSubs() {
        return gotSubs;
    }
}
