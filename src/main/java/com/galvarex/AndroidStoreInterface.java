/*
 * Bridges store callbacks to Unity. Each result callback stores its payload in the LockedQueue for
 * that event kind and then sends the event's name as a Unity message to the configured game
 * object. The matching Get method then lets the receiver of that message fetch the payload. The
 * nested holders bundle multi-value results so that one Put and one Get carry a whole event. The
 * Put always comes before the message, so the payload is already stored when the message is
 * handled.
 */
package com.galvarex;

import com.unity3d.player.UnityPlayer;

public class AndroidStoreInterface
{
    /**
     * Result of one successful consume, built only by ConsumeSuccess and read back through
     * GetConsumeData.
     */
    public class ConsumeHolder
    {
        private String m_purchaseToken;
        private String m_productId;
        private String m_transactionId;

        public ConsumeHolder(String token, String id, String transactionId)
        {
            m_purchaseToken = token;
            m_productId = id;
            m_transactionId = transactionId;
        }

        public String GetProductId()
        {
            return m_productId;
        }

        public String GetPurchaseToken()
        {
            return m_purchaseToken;
        }

        public String GetTransactionId()
        {
            return m_transactionId;
        }
    }

    /**
     * Pairs the in-app and subscription product results from one ProductInfoReceived call, each
     * kept exactly as passed.
     */
    public class ProductInfoHolder
    {
        private ArrayHolder m_iap;
        private ArrayHolder m_subs;

        public ProductInfoHolder(ArrayHolder iap, ArrayHolder subs)
        {
            m_iap = iap;
            m_subs = subs;
        }

        public ArrayHolder GetIap()
        {
            return m_iap;
        }

        public ArrayHolder GetSubs()
        {
            return m_subs;
        }
    }

    /**
     * Three lists from one PurchaseInfoReceived call, kept exactly as passed with no check on
     * their lengths.
     */
    public class PurchasesInfoHolder
    {
        private ArrayHolder m_purchaseItemList;
        private ArrayHolder m_purchaseDataList;
        private ArrayHolder m_purchaseSignatureList;

        public PurchasesInfoHolder(ArrayHolder itemList, ArrayHolder dataList, ArrayHolder signatureList)
        {
            m_purchaseItemList = itemList;
            m_purchaseDataList = dataList;
            m_purchaseSignatureList = signatureList;
        }

        public ArrayHolder GetPurchaseDataList()
        {
            return m_purchaseDataList;
        }

        public ArrayHolder GetPurchaseItemList()
        {
            return m_purchaseItemList;
        }

        public ArrayHolder GetPurchaseSignatureList()
        {
            return m_purchaseSignatureList;
        }
    }

    /**
     * Purchase data string and its signature from one PurchaseSuccess call.
     */
    public class SinglePurchaseDataHolder
    {
        private String m_purchaseData;
        private String m_dataSignature;

        public SinglePurchaseDataHolder(String purchaseData, String dataSignature)
        {
            m_purchaseData = purchaseData;
            m_dataSignature = dataSignature;
        }

        public String GetDataSignature()
        {
            return m_dataSignature;
        }

        public String GetPurchaseData()
        {
            return m_purchaseData;
        }
    }

    /**
     * Unity game object that receives every event message sent by SendRequest.
     */
    private String m_gameObjectName;
    private AndroidStore m_store;

    /**
     * One queue per event kind, so a pending payload of one kind is never returned by the Get
     * method of another.
     */
    private LockedQueue<PurchasesInfoHolder> m_purchasesInfo;
    private LockedQueue<ProductInfoHolder> m_productInfo;
    private LockedQueue<String> m_productInfoFailedMessages;
    private LockedQueue<String> m_purchaseFailedMessages;
    private LockedQueue<SinglePurchaseDataHolder> m_singlePurchases;
    private LockedQueue<String> m_purchaseInfoFailedMessages;
    private LockedQueue<String> m_consumeFailedMessages;
    private LockedQueue<ConsumeHolder> m_consumeData;

    public AndroidStoreInterface(String gameObject, AndroidStore store)
    {
        m_gameObjectName = gameObject;
        m_store = store;

        m_purchasesInfo = new LockedQueue<PurchasesInfoHolder>();
        m_productInfo = new LockedQueue<ProductInfoHolder>();
        m_productInfoFailedMessages = new LockedQueue<String>();
        m_purchaseFailedMessages = new LockedQueue<String>();
        m_singlePurchases = new LockedQueue<SinglePurchaseDataHolder>();
        m_purchaseInfoFailedMessages = new LockedQueue<String>();
        m_consumeFailedMessages = new LockedQueue<String>();
        m_consumeData = new LockedQueue<ConsumeHolder>();
    }

    /**
     * The event name becomes the method called on m_gameObjectName, and the argument is left empty
     * because the payload travels through the queues instead; the send is then logged through the
     * store.
     */
    private void SendRequest(String message)
    {
        UnityPlayer.UnitySendMessage(m_gameObjectName, message, "");
        m_store.Log("Sent Unity Message \"" + message + "\" to game object \"" + m_gameObjectName);
    }

    public void ConsumeFailed(String message)
    {
        // Queued before notifying, so the text can already be fetched with GetConsumeFailedMessage
        // when RequestConsumeFailed is handled.
        m_consumeFailedMessages.Put(message);
        SendRequest("RequestConsumeFailed");
    }

    public void ConsumeSuccess(String purchaseToken, String productId, String transactionId)
    {
        ConsumeHolder holder = new ConsumeHolder(purchaseToken, productId, transactionId);
        m_consumeData.Put(holder);
        SendRequest("RequestConsumeSuccess");
    }

    /**
     * Read side of RequestConsumeSuccess; each Get method below pairs with the Put in the callback
     * that sends the matching Request message.
     */
    public ConsumeHolder GetConsumeData()
    {
        return m_consumeData.Get();
    }

    public String GetConsumeFailedMessage()
    {
        return m_consumeFailedMessages.Get();
    }

    public ProductInfoHolder GetProductInfo()
    {
        return m_productInfo.Get();
    }

    public String GetProductInfoFailedMessage()
    {
        return m_productInfoFailedMessages.Get();
    }

    public String GetPurchaseFailedMessage()
    {
        return m_purchaseFailedMessages.Get();
    }

    public String GetPurchaseInfoFailedMessage()
    {
        return m_purchaseInfoFailedMessages.Get();
    }

    public PurchasesInfoHolder GetPurchasesInfo()
    {
        return m_purchasesInfo.Get();
    }

    public SinglePurchaseDataHolder GetSinglePurchaseData()
    {
        return m_singlePurchases.Get();
    }

    /**
     * The four support callbacks only send a message; nothing is queued, so there is no Get method
     * for them.
     */
    public void OnIAPNotSupported()
    {
        SendRequest("RequestOnIAPNotSupported");
    }

    public void OnIAPSupported()
    {
        SendRequest("RequestOnIAPSupported");
    }

    public void OnSubsNotSupported()
    {
        SendRequest("RequestOnSubsNotSupported");
    }

    public void OnSubsSupported()
    {
        SendRequest("RequestOnSubsSupported");
    }

    public void ProductInfoFailed(String message)
    {
        m_productInfoFailedMessages.Put(message);
        SendRequest("RequestProductInfoFailed");
    }

    /**
     * Both product types are wrapped in one holder so that a single message and a single
     * GetProductInfo deliver them together.
     */
    public void ProductInfoReceived(ArrayHolder iapData, ArrayHolder subsData)
    {
        ProductInfoHolder holder = new ProductInfoHolder(iapData, subsData);
        m_productInfo.Put(holder);

        SendRequest("RequestProductInfoReceived");
    }

    public void PurchaseFailed(String message)
    {
        m_purchaseFailedMessages.Put(message);
        SendRequest("RequestPurchaseFailed");
    }

    public void PurchaseInfoFailed(String message)
    {
        m_purchaseInfoFailedMessages.Put(message);
        SendRequest("RequestPurchaseInfoFailed");
    }

    /**
     * The three lists go in together, so GetPurchasesInfo returns them as they arrived in this
     * call.
     */
    public void PurchaseInfoReceived(ArrayHolder purchaseItemList, ArrayHolder purchaseDataList, ArrayHolder purchaseSignatureList)
    {
        PurchasesInfoHolder holder = new PurchasesInfoHolder(purchaseItemList, purchaseDataList, purchaseSignatureList);
        m_purchasesInfo.Put(holder);

        SendRequest("RequestPurchaseInfoReceived");
    }

    /**
     * Delivered to Unity as RequestPurchaseSuccess and read with GetSinglePurchaseData.
     */
    public void PurchaseSuccess(String purchaseData, String dataSignature)
    {
        SinglePurchaseDataHolder holder = new SinglePurchaseDataHolder(purchaseData, dataSignature);
        m_singlePurchases.Put(holder);

        SendRequest("RequestPurchaseSuccess");
    }
}
