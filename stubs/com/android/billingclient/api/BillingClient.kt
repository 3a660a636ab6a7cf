// Stand-in for Play Billing, a billing service that is not rebuilt here. It answers unpaid: a
// purchase flow ends without a purchase unless a test's own call (PlayStoreStandIn) says the
// purchase went through, and products with their prices exist only where a test adds them.
// Its listeners are called on the main thread, as Play Billing calls them. README names it.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult internal constructor(private val responseCode: Int, private val debugMessage: String = "") {
    fun getResponseCode() = responseCode
    fun getDebugMessage() = debugMessage
}

class SkuDetails internal constructor(private val sku: String, private val priceAmountMicros: Long, private val priceCurrencyCode: String) {
    fun getSku() = sku
    fun getPriceAmountMicros() = priceAmountMicros
    fun getPriceCurrencyCode() = priceCurrencyCode
}

class Purchase internal constructor(private val orderId: String, private val purchaseToken: String, internal var acknowledged: Boolean = false) {
    fun getOrderId() = orderId
    fun getPurchaseToken() = purchaseToken
    /**
     * Every purchase reads as purchased here, while Play Billing also reports pending and
     * unspecified states.
     */
    fun getPurchaseState() = PurchaseState.PURCHASED
    fun isAcknowledged() = acknowledged

    object PurchaseState {
        const val PURCHASED = 1
    }
}

class SkuDetailsParams private constructor(internal val skus: List<String>, internal val type: String?) {
    class Builder internal constructor() {
        private var skus: List<String> = emptyList()
        private var type: String? = null
        fun setSkusList(skusList: List<String>) = apply { skus = ArrayList(skusList) }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(internal val skuDetails: SkuDetails?) {
    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(internal val purchaseToken: String?) {
    class Builder internal constructor() {
        private var token: String? = null
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

/** The store's side: only a test's own call adds a product or lets a purchase go through. */
object PlayStoreStandIn {
    internal val products = LinkedHashMap<String, SkuDetails>()
    internal var approvedPurchase: Purchase? = null
    internal val purchases = LinkedHashMap<String, Purchase>()

    @JvmStatic
    fun addProduct(sku: String, priceAmountMicros: Long, currencyCode: String) {
        products[sku] = SkuDetails(sku, priceAmountMicros, currencyCode)
    }

    /** The next purchase flow ends with this purchase. */
    @JvmStatic
    fun approveNextPurchase(orderId: String, purchaseToken: String) {
        approvedPurchase = Purchase(orderId, purchaseToken)
    }

    @JvmStatic
    fun isAcknowledged(purchaseToken: String) = purchases[purchaseToken]?.isAcknowledged() == true

    @JvmStatic
    fun reset() {
        products.clear()
        purchases.clear()
        approvedPurchase = null
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    private val main = Handler(Looper.getMainLooper())
    private var connected = false

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_DISCONNECTED = -1
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
    }

    /**
     * The connection succeeds at once with OK, and onBillingServiceDisconnected is never called,
     * while Play Billing connects to the store service and can fail or later drop the connection.
     */
    fun startConnection(listener: BillingClientStateListener) {
        connected = true
        main.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val found = params.skus.mapNotNull { PlayStoreStandIn.products[it] }
        val result = when {
            !connected -> BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
            found.isEmpty() -> BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "No such product")
            else -> BillingResult(BillingResponseCode.OK)
        }
        main.post { listener.onSkuDetailsResponse(result, found.ifEmpty { null }) }
    }

    /**
     * The activity is ignored and no purchase screen opens, whereas Play Billing shows its flow
     * over that activity.
     */
    fun launchBillingFlow(activity: Activity?, params: BillingFlowParams): BillingResult {
        if (!connected || params.skuDetails == null) return BillingResult(BillingResponseCode.DEVELOPER_ERROR)
        val purchase = PlayStoreStandIn.approvedPurchase
        PlayStoreStandIn.approvedPurchase = null
        main.post {
            if (purchase == null) {
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            } else {
                PlayStoreStandIn.purchases[purchase.getPurchaseToken()] = purchase
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * The connection is not checked here, while Play Billing answers SERVICE_DISCONNECTED when the
     * client is not ready.
     */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = PlayStoreStandIn.purchases[params.purchaseToken]
        purchase?.acknowledged = true
        main.post {
            listener.onAcknowledgePurchaseResponse(BillingResult(if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_UNAVAILABLE))
        }
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Does nothing here, and build() accepts a missing listener. Play Billing's build() throws
         * unless pending purchases are enabled and a listener is set.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    companion object {
        /**
         * The context is ignored.
         */
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
