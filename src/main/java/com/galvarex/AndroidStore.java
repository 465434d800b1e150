/*
 * Binds to the Play Store billing service and, once it connects, checks support for in-app and
 * subscription products and reports both through AndroidStoreInterface. If binding fails, the
 * check runs at once. Later requests for product details, owned purchases, buying and consuming
 * each use the bound service or a helper query, and report success or failure through the same
 * interface. A purchase finishes asynchronously: the buy intent is launched from the activity, and
 * its result comes back through OnActivityResult, because the constructor registers the store as
 * an activity-result listener. m_service is shared by every request and is null before the
 * connection and after a disconnection.
 */
package com.galvarex;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's Play Store in-app billing (version 3). The game creates it with its Unity game object
 * name and reads the results back through GetInterface. Each request runs on the calling thread.
 */
public class AndroidStore implements ActivityResultListener
{
    private static final String TAG = "AndroidStore";

    private static final int BILLING_API_VERSION = 3;
    /**
     * The request code the buy flow is launched with; OnActivityResult ignores every other code.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;
    private static final String BILLING_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";
    /**
     * This is the same key string ProductInformationQuery uses. It is read both from buy-intent
     * bundles and from purchase result intents.
     */
    private static final String RESPONSE_CODE_KEY = ProductInformationQuery.RESPONSE_CODE_KEY;

    private boolean m_logEnabled;
    private GalvaRexUnityActivity m_activity;
    private AndroidStoreInterface m_interface;
    /**
     * Every request reads this field when it is called, so a request made before
     * onServiceConnected, or after a disconnection, sees null.
     */
    private IInAppBillingService m_service = null;
    /**
     * Written only by CheckSupport and passed into each PurchaseQuery; both flags stay false until
     * the first check has run.
     */
    private boolean m_iapSupported = false;
    private boolean m_subsSupported = false;

    /**
     * onServiceConnected runs CheckSupport on every connection, reconnections included, so support
     * is reported again each time.
     */
    private ServiceConnection m_connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            m_service = IInAppBillingService.Stub.asInterface(binder);
            CheckSupport();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            m_service = null;
        }
    };

    public AndroidStore(String gameObject, boolean logging)
    {
        m_logEnabled = logging;
        m_interface = new AndroidStoreInterface(gameObject, this);

        // Utilities.GetActivity must already return the running activity; the store keeps it for
        // the package name, for binding and for launching the buy flow.
        m_activity = Utilities.GetActivity();
        m_activity.AddActivityResultListener(this);

        Intent bindIntent = new Intent(BILLING_BIND_ACTION);
        bindIntent.setPackage(STORE_PACKAGE);
        // When bindService returns false, onServiceConnected will not run, so CheckSupport is
        // called here and reports both types as unsupported. When it returns true, the check waits
        // for the connection callback instead.
        if (!m_activity.bindService(bindIntent, m_connection, Context.BIND_AUTO_CREATE))
        {
            Log("Could not bind the billing service");
            CheckSupport();
        }
    }

    public AndroidStoreInterface GetInterface()
    {
        return m_interface;
    }

    /**
     * With no service both types are reported as not supported.
     */
    private void CheckSupport()
    {
        m_iapSupported = IsSupported("inapp");
        m_subsSupported = IsSupported("subs");

        if (m_iapSupported)
        {
            m_interface.OnIAPSupported();
        }
        else
        {
            m_interface.OnIAPNotSupported();
        }

        if (m_subsSupported)
        {
            m_interface.OnSubsSupported();
        }
        else
        {
            m_interface.OnSubsNotSupported();
        }
    }

    /**
     * Returns true only when the service answers 0 for this type. Any other code, a
     * RemoteException, or a null m_service (which throws NullPointerException) gives false.
     */
    private boolean IsSupported(String productType)
    {
        try
        {
            return m_service.isBillingSupported(BILLING_API_VERSION, m_activity.getPackageName(), productType) == 0;
        }
        catch (NullPointerException | RemoteException ex)
        {
            Log("Billing support check for " + productType + " failed " + ex.toString());
            return false;
        }
    }

    /**
     * The request counts as received if either query returns true, and both arrays are passed on
     * even when one of the two queries failed.
     */
    public void RequestProductInfo(String[] iapIds, String[] subsIds)
    {
        ProductInformationQuery iapQuery = new ProductInformationQuery("inapp", m_service, iapIds, m_logEnabled);
        ProductInformationQuery subsQuery = new ProductInformationQuery("subs", m_service, subsIds, m_logEnabled);

        boolean gotIap = iapQuery.RequestProductInfo();
        boolean gotSubs = subsQuery.RequestProductInfo();

        if (gotIap || gotSubs)
        {
            m_interface.ProductInfoReceived(new ArrayHolder(iapQuery.GetProductInfoArray()), new ArrayHolder(subsQuery.GetProductInfoArray()));
        }
        else
        {
            m_interface.ProductInfoFailed("No product information received");
        }
    }

    public void RequestPurchases()
    {
        // A fresh query is made on each call, so the reply always reflects the owned list the
        // service returns now.
        PurchaseQuery query = new PurchaseQuery(m_service, m_iapSupported, m_subsSupported, m_logEnabled);
        query.BeginQuery();

        if (query.GotIap() || query.GotSubs())
        {
            m_interface.PurchaseInfoReceived(ToArrayHolder(query.GetPurchasedItems()), ToArrayHolder(query.GetPurchasedData()), ToArrayHolder(query.GetPurchasedSignatures()));
        }
        else
        {
            m_interface.PurchaseInfoFailed("No owned purchases information received");
        }
    }

    public void Purchase(String productId, String productType)
    {
        try
        {
            // The empty last argument is the developer payload sent with the buy intent.
            Bundle buyIntentBundle = m_service.getBuyIntent(BILLING_API_VERSION, m_activity.getPackageName(), productId, productType, "");
            int responseCode = buyIntentBundle.getInt(RESPONSE_CODE_KEY);
            // A non-zero code ends the attempt here; no activity is launched, so no result will
            // come back for it.
            if (responseCode != 0)
            {
                m_interface.PurchaseFailed("Buy intent for " + productId + " returned code " + responseCode);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The outcome does not come back from this call; it arrives later through the
            // activity's onActivityResult and then OnActivityResult below.
            m_activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
        }
        catch (NullPointerException | RemoteException | IntentSender.SendIntentException ex)
        {
            m_interface.PurchaseFailed("Purchase of " + productId + " failed " + ex.toString());
        }
    }

    /**
     * Only the purchase's own request code is handled; the activity hands every result to every
     * listener.
     */
    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != PURCHASE_REQUEST_CODE)
        {
            return;
        }

        // A null intent becomes code -1. For example, RESULT_OK (-1) with no data still fails and
        // is reported as "result -1 with code -1".
        int responseCode = (data == null) ? -1 : data.getIntExtra(RESPONSE_CODE_KEY, -1);
        if (resultCode == Activity.RESULT_OK && responseCode == 0)
        {
            m_interface.PurchaseSuccess(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        }
        else
        {
            m_interface.PurchaseFailed("Purchase returned result " + resultCode + " with code " + responseCode);
        }
    }

    public void Consume(String productId)
    {
        PurchaseQuery query = new PurchaseQuery(m_service, m_iapSupported, m_subsSupported, m_logEnabled);
        query.BeginQuery();

        // Owned items are queried again first. An empty string back means the product is not in
        // the owned list, and the consume fails without calling the service.
        String purchaseData = query.GetPurchaseDataForProduct(productId);
        if (purchaseData.isEmpty())
        {
            m_interface.ConsumeFailed("Product " + productId + " is not owned");
            return;
        }

        try
        {
            JSONObject purchaseJson = new JSONObject(purchaseData);
            // getString throws JSONException when purchaseToken is missing, which ends in
            // ConsumeFailed; orderId is optional and defaults to an empty string.
            String purchaseToken = purchaseJson.getString("purchaseToken");
            String orderId = purchaseJson.optString("orderId", "");

            int responseCode = m_service.consumePurchase(BILLING_API_VERSION, m_activity.getPackageName(), purchaseToken);
            if (responseCode == 0)
            {
                m_interface.ConsumeSuccess(purchaseToken, productId, orderId);
            }
            else
            {
                m_interface.ConsumeFailed("Consume of " + productId + " returned code " + responseCode);
            }
        }
        catch (JSONException | RemoteException ex)
        {
            m_interface.ConsumeFailed("Consume of " + productId + " failed " + ex.toString());
        }
    }

    /**
     * The list is copied into a new array of exactly its size, so the holder does not share
     * storage with the list.
     */
    private ArrayHolder ToArrayHolder(ArrayList<String> list)
    {
        return new ArrayHolder(list.toArray(new String[list.size()]));
    }

    /**
     * Writes to logcat under TAG, but only when the store was created with logging on.
     */
    public void Log(String message)
    {
        if (m_logEnabled)
        {
            Log.d(TAG, message);
        }
    }
}
