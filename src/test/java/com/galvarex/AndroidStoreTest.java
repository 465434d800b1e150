/*
 * Runs AndroidStore against BillingServiceStandIn, which is registered with Robolectric's shadow
 * application as the service behind the billing bind intent. Each test checks two things: the
 * messages sent to Unity, which carry empty text and are read from the log through UnityMessages,
 * and the data the store left in its AndroidStoreInterface, read back through GetInterface. setUp
 * creates the activity first because the store's constructor looks it up and registers on it.
 */
package com.galvarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidStoreTest {
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    private GalvaRexUnityActivity activity;
    private BillingServiceStandIn service;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(GalvaRexUnityActivity.class);
        service = new BillingServiceStandIn(activity);
    }

    /**
     * Makes the given binder the answer to the bind intent, builds the store, then idles the main
     * looper. That idle is what delivers onServiceConnected, so support has already been reported
     * when this returns.
     */
    private AndroidStore connect(BillingServiceStandIn binder) {
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND_ACTION).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), binder);
        AndroidStore store = new AndroidStore("Store", true);
        shadowOf(Looper.getMainLooper()).idle();
        return store;
    }

    /**
     * Throws IndexOutOfBoundsException if no message was received at all.
     */
    private static String lastMessage() {
        List<String> received = UnityMessages.received();
        return received.get(received.size() - 1);
    }

    /**
     * Builds "gem0" up to "gem(count-1)". For example, ids(45) gives gem0 to gem44, so gem20 is
     * the first id of the second batch of twenty.
     */
    private static String[] ids(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = "gem" + i;
        }
        return ids;
    }

    /**
     * Feeds the result the service prepared to the activity, which hands it to every listener, the
     * store among them.
     */
    private void answerPurchase(int requestCode) {
        activity.onActivityResult(requestCode, service.PurchaseResultCode(), service.PurchaseResult());
    }

    private static ArrayList<String> list(String... items) {
        return new ArrayList<String>(Arrays.asList(items));
    }

    @Test
    public void connectingReportsSupportForBothTypes() {
        connect(service);

        assertEquals(Arrays.asList("Store.RequestOnIAPSupported(\"\")", "Store.RequestOnSubsSupported(\"\")"),
                UnityMessages.received());
    }

    /**
     * Declaring the action unbindable makes bindService return false, so the constructor reports
     * both types unsupported. Every later request then meets a null service and ends in its
     * failure message.
     */
    @Test
    public void withoutServiceEveryRequestFails() {
        shadowOf(activity.getApplication()).declareActionUnbindable(BIND_ACTION);
        AndroidStore store = new AndroidStore("Store", false);

        store.RequestProductInfo(new String[] {"gem"}, new String[] {"vip"});
        store.RequestPurchases();
        store.Purchase("gem", "inapp");
        store.Consume("gem");

        assertEquals(Arrays.asList("Store.RequestOnIAPNotSupported(\"\")", "Store.RequestOnSubsNotSupported(\"\")",
                "Store.RequestProductInfoFailed(\"\")", "Store.RequestPurchaseInfoFailed(\"\")",
                "Store.RequestPurchaseFailed(\"\")", "Store.RequestConsumeFailed(\"\")"), UnityMessages.received());
    }

    /**
     * 45 ids take three batches (20, 20 and 5), and all 45 details still come back; the subs array
     * holds the JSON for "vip".
     */
    @Test
    public void productInfoIsAskedInBatchesOfTwenty() {
        AndroidStore store = connect(service);

        store.RequestProductInfo(ids(45), new String[] {"vip"});

        assertEquals("Store.RequestProductInfoReceived(\"\")", lastMessage());
        AndroidStoreInterface.ProductInfoHolder info = store.GetInterface().GetProductInfo();
        assertEquals(45, info.GetIap().GetArray().length);
        assertTrue(info.GetSubs().GetArray()[0].contains("\"productId\":\"vip\""));
    }

    /**
     * Code 6 is returned for any batch that contains gem20, which is the batch gem20 to gem39.
     * That drops 20 of the 45 and leaves 25. A null subs list is accepted.
     */
    @Test
    public void failedProductBatchesAreSkippedAndAllFailedIsReported() {
        AndroidStore store = connect(new BillingServiceStandIn(activity) {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                Bundle answer = super.getSkuDetails(apiVersion, packageName, type, skus);
                if (skus.getStringArrayList("ITEM_ID_LIST").contains("gem20")) {
                    answer.putInt("RESPONSE_CODE", 6);
                }
                return answer;
            }
        });

        store.RequestProductInfo(ids(45), null);
        assertEquals(25, store.GetInterface().GetProductInfo().GetIap().GetArray().length);

        // With the only inapp batch failing and an empty subs list, neither query succeeds, so the
        // failure message is sent.
        store.RequestProductInfo(new String[] {"gem20"}, new String[0]);
        assertEquals("Store.RequestProductInfoFailed(\"\")", lastMessage());
    }

    @Test
    public void ownedPurchasesAreReported() {
        // The product is owned before the store connects; the owned list is read on request, not
        // at connection.
        service.Own("gem", "inapp");
        AndroidStore store = connect(service);

        store.RequestPurchases();

        assertEquals("Store.RequestPurchaseInfoReceived(\"\")", lastMessage());
        assertArrayEquals(new String[] {"gem"}, store.GetInterface().GetPurchasesInfo().GetPurchaseItemList().GetArray());
    }

    /**
     * The first page (token null) returns type plus "1" along with a continuation token. The call
     * made with that token returns type plus "2" and no token, which ends the pages. The expected
     * order shows that all inapp pages come before the subs pages.
     */
    @Test
    public void purchasePagesAreFollowedInappBeforeSubs() {
        AndroidStore store = connect(new BillingServiceStandIn(activity) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle page = super.getPurchases(apiVersion, packageName, type, token);
                String item = type + (token == null ? "1" : "2");
                page.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", list(item));
                page.putStringArrayList("INAPP_PURCHASE_DATA_LIST", list("{}"));
                page.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", list("s"));
                if (token == null) {
                    page.putString("INAPP_CONTINUATION_TOKEN", "next");
                }
                return page;
            }
        });

        store.RequestPurchases();

        assertArrayEquals(new String[] {"inapp1", "inapp2", "subs1", "subs2"},
                store.GetInterface().GetPurchasesInfo().GetPurchaseItemList().GetArray());
    }

    /**
     * First the unpaid result fails. After Pay, a result with a different request code is ignored,
     * so the last message is still a failure; the store's own code then succeeds. Buying gem again
     * gets code 7 from the buy intent. The failure texts are read back oldest first, one per call.
     */
    @Test
    public void purchaseIsUnpaidUnlessPaidAndOnlyItsRequestCodeCounts() {
        AndroidStore store = connect(service);

        store.Purchase("gem", "inapp");
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        answerPurchase(requestCode);
        assertEquals("Store.RequestPurchaseFailed(\"\")", lastMessage());

        service.Pay();
        store.Purchase("gem", "inapp");
        answerPurchase(requestCode + 1);
        assertEquals("Store.RequestPurchaseFailed(\"\")", lastMessage());
        answerPurchase(requestCode);
        assertEquals("Store.RequestPurchaseSuccess(\"\")", lastMessage());
        assertTrue(store.GetInterface().GetSinglePurchaseData().GetPurchaseData().contains("\"productId\":\"gem\""));

        store.Purchase("gem", "inapp");
        assertEquals("Store.RequestPurchaseFailed(\"\")", lastMessage());
        assertEquals("Purchase returned result 0 with code 1", store.GetInterface().GetPurchaseFailedMessage());
        assertEquals("Buy intent for gem returned code 7", store.GetInterface().GetPurchaseFailedMessage());
    }

    /**
     * Token, product and order come from the owned purchase data. After consuming, the next query
     * no longer lists gem, so the second call reports it as not owned.
     */
    @Test
    public void consumeUsesTheOwnedPurchaseAndFailsWhenNotOwned() {
        service.Own("gem", "inapp");
        AndroidStore store = connect(service);

        store.Consume("gem");
        assertEquals("Store.RequestConsumeSuccess(\"\")", lastMessage());
        AndroidStoreInterface.ConsumeHolder consumed = store.GetInterface().GetConsumeData();
        assertEquals(Arrays.asList("token.gem", "gem", "order.1"),
                Arrays.asList(consumed.GetPurchaseToken(), consumed.GetProductId(), consumed.GetTransactionId()));

        store.Consume("gem");
        assertEquals("Product gem is not owned", store.GetInterface().GetConsumeFailedMessage());
    }
}
