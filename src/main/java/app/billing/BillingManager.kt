/*
 * Connects to the Play Billing client, queries and verifies in-app purchases, and records the
 * remove_ads purchase through UserDao. Construction builds the client with this object as purchase
 * listener and starts a connection. Once setup returns OK, the listener's
 * onBillingClientSetupFinished runs and existing purchases are queried. Every request goes through
 * executeServiceRequest, which runs it at once when connected or reconnects first. Purchases from
 * a query or a purchase flow pass through onPurchasesUpdated, which keeps the signature-verified
 * ones in the shared purchases list and hands that list to the BillingUpdatesListener.
 */
package app.billing

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import app.data.UserDao
import app.media.ErrorLogger
import com.selrivio.puzzle.unblockit.model.UserPurchase
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import remoteconfig.RemoteConfigHelper
import java.io.IOException
import java.util.HashSet

class BillingManager(mActivity: Activity, mBillingUpdatesListener: BillingUpdatesListener) :
    PurchasesUpdatedListener {

    private val activity: Activity = mActivity

    private val updatesListener = mBillingUpdatesListener

    /**
     * Set true only by an OK setup response and false on disconnect; executeServiceRequest reads
     * it to decide whether to reconnect.
     */
    var connected = false

    /**
     * Assigned once in init and never reassigned, which the !! uses below depend on.
     */
    var mBillingClient: BillingClient?
        private set

    val tag = "BillingManager"

    /**
     * Accumulates verified purchases. It is cleared only in processQueryResult, so updates from a
     * purchase flow are appended to the result of the last query.
     */
    private val purchases: MutableList<Purchase> = mutableListOf()

    /** Listener to the updates that happen when the purchases list was updated or a purchase was acknowledged. */
    interface BillingUpdatesListener {
        fun onPurchasesUpdated(purchases: List<Purchase>)

        fun onConsumeFinished(billingResult: BillingResult)

        fun onBillingClientSetupFinished()
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, _purchases: List<Purchase>?) {
        // A non-OK response, such as a cancelled flow, or a null list leaves purchases untouched
        // and does not notify the listener.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && _purchases != null) {
            for (purchase in _purchases) {
                // addPurchaseIfValid appends the purchase only if its signature verifies; the next
                // check repeats the verification to gate the UserDao write.
                addPurchaseIfValid(purchase)

                if (!verifyPurchase(purchase.originalJson, purchase.signature)) {
                    continue
                }

                // Only the first sku of a purchase is compared, so a purchase is stored only when
                // remove_ads is its first product id.
                if (purchase.skus[0] == "remove_ads") {
                    // Looking up by order id keeps productUnit and upSyncPending from an earlier
                    // stored copy, so a repeated delivery of the same order keeps the stored
                    // productUnit instead of taking the current remote-config bonus; a new order
                    // gets that bonus and upSyncPending false.
                    val previousPurchase = UserDao.getPurchaseByOrderId(purchase.orderId)
                    val userPurchase = if (previousPurchase != null) {
                        UserPurchase(
                            purchase.skus[0],
                            purchase.orderId,
                            null,
                            purchase.purchaseToken,
                            purchase.purchaseTime,
                            purchase.purchaseState,
                            purchase.isAcknowledged,
                            purchase.isAutoRenewing,
                            previousPurchase.productUnit,
                            previousPurchase.upSyncPending
                        )
                    } else {
                        UserPurchase(
                            purchase.skus[0],
                            purchase.orderId,
                            null,
                            purchase.purchaseToken,
                            purchase.purchaseTime,
                            purchase.purchaseState,
                            purchase.isAcknowledged,
                            purchase.isAutoRenewing,
                            RemoteConfigHelper.getRemoveAdsPurchaseBonusHints(),
                            false
                        )
                    }
                    UserDao.insertPurchase(null, userPurchase)
                }
            }
            // The listener receives the accumulated member list, not only the batch just
            // delivered.
            updatesListener.onPurchasesUpdated(purchases)
        }
    }

    /**
     * Holds the last setup response code, or -1 until setup first reports; it is written whether
     * or not setup succeeded.
     */
    var responseCode = UNSET_RESPONSE_CODE

    /**
     * Start a purchase flow
     */
    fun launchPurchaseFlow(skuDetails: SkuDetails?, liveData: MutableLiveData<Boolean>) {
        // skuDetails must be non-null or the !! throws inside the runnable. liveData gets true
        // once launchBillingFlow returns, whatever its result; the purchase outcome arrives later
        // through onPurchasesUpdated.
        executeServiceRequest(object : Runnable {
            override fun run() {
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails!!)
                    .build()
                mBillingClient!!.launchBillingFlow(activity, billingFlowParams)
                liveData.postValue(true)
            }
        })
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener
     */
    fun queryPurchases() {
        executeServiceRequest(object : Runnable {
            override fun run() {
                // Uses the synchronous query for in-app products only, so subscriptions are not
                // queried here.
                val purchasesResult = mBillingClient!!.queryPurchases(BillingClient.SkuType.INAPP)
                processQueryResult(purchasesResult)
            }
        })
    }

    fun processQueryResult(result: Purchase.PurchasesResult) {
        // On a non-OK result nothing changes. On OK the list is cleared first so it mirrors the
        // query, then a synthetic OK result routes the purchases through onPurchasesUpdated.
        if (mBillingClient != null && result.responseCode == BillingClient.BillingResponseCode.OK) {
            purchases.clear()
            val billingResult = BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK)
                .setDebugMessage("")
                .build()
            this.onPurchasesUpdated(billingResult, result.purchasesList)
        }
    }

    fun addPurchaseIfValid(purchase: Purchase) {
        val canonicalizedData = purchase.originalJson
        val dataSignature = purchase.signature

        if (!verifyPurchase(canonicalizedData, dataSignature)) {
            return
        }
        // Duplicates are not filtered, so the same purchase delivered twice appears twice.
        purchases.add(purchase)

    }

    /**
     * Base64 public key passed to Security.verify to check purchase signatures.
     */
    private val publicKey =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAojVpAq3cj6PXJs0vgxz68X+6RcZc/IXM8sLN7vfouzPWNp8N8j3DtzRsCoydL51GnVTnxbFIKT3UAgshOASBP7tahF+E98N1U04NKDPzXZd0eaUOYNfoSSIp8HAFZrsF2f1xlQL2RN1OQwRRgDvQfoofzcwBHy8hxqpTLS53lZGaa3oaSY1+2Mn/+ceiZv0tjpnyG/AbtgpmjjNZ3f7nqJX/dwUf81FVcu9ayLCh13D0n4EiiL9TF1h5kC6pd2kAYDlu2zLLVzoqAgRLy9JHO/051ve0vjLtutE0WI7MPGhWPFr6x59vLUY77l0WZVqmJCovkwFeNrMjQyGaRP6s+QIDAQAB"

    /**
     * Runs after the property initializers above it, so purchases and publicKey already exist
     * before any setup callback can verify a purchase.
     */
    init {
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build()
        startServiceConnection(object : Runnable {
            override fun run() {
                updatesListener.onBillingClientSetupFinished()
                queryPurchases()
            }
        })
    }

    /**
     * Checks the purchase signature against the app's public key.
     */
    fun verifyPurchase(signedData: String, signature: String): Boolean {
        // This check runs on every call, before verification, and throws instead of returning
        // false when the key text contains CONSTRUCT_YOUR.
        if (publicKey.contains("CONSTRUCT_YOUR")) {
            throw RuntimeException("Please update your app's public key at: BASE_64_ENCODED_PUBLIC_KEY")
        }

        var isValidPurchase = false
        try {
            // Only an IOException is caught and counted as invalid; other exceptions from
            // Security.verify propagate to the caller.
            isValidPurchase = Security.verify(publicKey, signedData, signature)
        } catch (e: IOException) {
            ErrorLogger.log(tag, "Got an exception trying to validate a purchase: $e")
        }

        return isValidPurchase
    }

    /**
     * Execute the specified runnable immediately if connected, or queue it if not connected.
     */
    fun executeServiceRequest(runnable: Runnable) {
        // When not connected, the runnable runs only if the new connection reports OK; otherwise
        // it is dropped and not retried here.
        if (connected) {
            runnable.run()
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable)
        }
    }

    private var tokensBeingConsumed: MutableSet<String>? = null

    fun consumePurchase(purchaseToken: String) {
        // The set is created on the first call. Afterwards a token already in it is skipped, and
        // since tokens are never removed, each token is sent for acknowledgement at most once per
        // manager.
        if (tokensBeingConsumed == null) {
            tokensBeingConsumed = HashSet()
        } else if (tokensBeingConsumed!!.contains(purchaseToken)) {
            ErrorLogger.log(tag, "Token was already scheduled to be consumed - skipping...")
            return
        }
        tokensBeingConsumed!!.add(purchaseToken)

        // The request built here acknowledges the purchase, so the product stays owned; the result
        // is forwarded to onConsumeFinished.
        val consumeResponseListener: AcknowledgePurchaseResponseListener = object : AcknowledgePurchaseResponseListener {
            override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                updatesListener.onConsumeFinished(billingResult)
            }
        }

        val consumeParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken).build()

        executeServiceRequest(object : Runnable {
            override fun run() {
                mBillingClient!!.acknowledgePurchase(consumeParams, consumeResponseListener)
            }
        })
    }

    /**
     * skuType and skuList must be non-null when the runnable runs; the response, including a null
     * details list, is passed unchanged to the caller's listener.
     */
    fun querySkuDetails(skuType: String?, skuList: List<String>?, listener: SkuDetailsResponseListener) {
        executeServiceRequest(object : Runnable {
            override fun run() {
                val params = SkuDetailsParams
                    .newBuilder()
                    .setSkusList(skuList!!)
                    .setType(skuType!!).build()
                mBillingClient!!.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
                    override fun onSkuDetailsResponse(
                        billingResult: BillingResult,
                        skuDetailsList: List<SkuDetails>?
                    ) {
                        listener.onSkuDetailsResponse(billingResult, skuDetailsList)
                    }
                })
            }
        })
    }

    /**
     * Connects to the billing service and runs the given task once setup succeeds.
     */
    fun startServiceConnection(onSetupFinished: Runnable?) {
        // Each call starts a new connection attempt on the same client.
        mBillingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                ErrorLogger.log(tag, "Setup finished. Response code: $responseCode")

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    connected = true
                    onSetupFinished?.run()
                }
                this@BillingManager.responseCode = responseCode
            }

            // Only clears the flag; reconnection happens on the next executeServiceRequest.
            override fun onBillingServiceDisconnected() {
                connected = false
            }
        })
    }

    companion object {
        private val UNSET_RESPONSE_CODE = -1
        /**
         * Lets callers compare responseCode against the unset value -1.
         */
        fun getUnsetResponseCode() = UNSET_RESPONSE_CODE
    }
}
