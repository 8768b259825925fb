/*
 * Wraps the Play Billing client for three in-app products. initialize builds the client and
 * connects, and each successful setup fetches product details for productsCallback along with
 * owned purchases. Purchase updates arrive through the listener set in initialize and pass through
 * handlePurchases. Purchased items reach purchaseCallback, and their tokens can then be consumed
 * with consumePurchase, while failures go through handleErrorResult. The client and activity are
 * set only by initialize, so the other public methods do nothing before it runs.
 */
package ru.lanrafen.android.achievements

import android.app.Activity
import android.content.Intent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import ru.lanrafen.android.domain.entity.billing.Product
import ru.lanrafen.android.domain.entity.billing.PurchaseInfo
import ru.lanrafen.android.ui.billing.ProductImpl

class BillingManager {

    /**
     * These default callbacks do nothing, so events raised before a callback property is assigned
     * are dropped.
     */
    private object NoOpProductsConsumer : (List<Product>) -> Unit {
        override fun invoke(p1: List<Product>) {
            //do nothing
        }
    }

    private object NoOpStringConsumer : (String) -> Unit {
        override fun invoke(p1: String) {
            //do nothing
        }
    }

    private object NoOpSuccessAction : () -> Unit {
        override fun invoke() {
            //do nothing
        }
    }

    private object NoOpPendingAction : () -> Unit {
        override fun invoke() {
            //do nothing
        }
    }

    private object NoOpCancelAction : () -> Unit {
        override fun invoke() {
            //do nothing
        }
    }

    private object NoOpErrorAction : () -> Unit {
        override fun invoke() {
            //do nothing
        }
    }

    private object NoOpPurchaseConsumer : (PurchaseInfo) -> Unit {
        override fun invoke(p1: PurchaseInfo) {
            //do nothing
        }
    }

    private var hostActivity: Activity? = null
    private var billingClient: BillingClient? = null

    var productsCallback: (List<Product>) -> Unit = NoOpProductsConsumer
    var errorCallback: (String) -> Unit = NoOpStringConsumer
    var successCallback: () -> Unit = NoOpSuccessAction
    var pendingCallback: () -> Unit = NoOpPendingAction
    var cancelCallback: () -> Unit = NoOpCancelAction
    var unavailableCallback: () -> Unit = NoOpErrorAction
    var purchaseCallback: (PurchaseInfo) -> Unit = NoOpPurchaseConsumer

    /**
     * The checks run in order: a disconnected service reconnects, and unavailable billing calls
     * unavailableCallback. Any other result, including the launch result whatever its code,
     * reaches errorCallback only if it has a non-empty debug message. A null result does nothing.
     */
    private fun handleErrorResult(billingResult: BillingResult?) {
        when {
            billingResult?.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> startConnection()
            billingResult?.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> unavailableCallback()
            billingResult?.debugMessage?.isNotEmpty() == true -> errorCallback(billingResult.debugMessage)
        }
    }

    /**
     * Every slot starts with the first entry as a placeholder, so the list must not be empty
     * (querySkuDetails checks this). Entries then overwrite slots by id: month goes to 0, year to
     * 1 with both flags true, and three-month to 2, while unknown ids are ignored. For example, if
     * only the year entry returns, slot 1 is Annual and slots 0 and 2 hold the year details
     * labelled 1 MONTH.
     */
    private fun buildProductItems(list: List<SkuDetails>): List<ProductImpl> {
        val result = arrayOf(
            ProductImpl(list[0], "1 MONTH", false, false),
            ProductImpl(list[0], "1 MONTH", false, false),
            ProductImpl(list[0], "1 MONTH", false, false)
        )

        list.forEach { details ->
            when (details.sku) {
                "android_month_product" -> result[0] =
                    ProductImpl(details, "1 MONTH", false, false)
                "android_year_product" -> result[1] =
                    ProductImpl(details, "Annual", true, true)
                "android_month_3_product" -> result[2] =
                    ProductImpl(details, "3 MONTH", false, false)
                else -> {
                    //unknown
                }
            }
        }

        return result.toList()
    }

    /**
     * Starts the billing client connection
     */
    private fun startConnection() {
        // A failed setup goes to handleErrorResult, which reconnects again on
        // SERVICE_DISCONNECTED. A dropped service reconnects at once, with no limit on retries.
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    handleErrorResult(billingResult)
                } else {
                    querySkuDetails()
                    queryPurchases()
                }
            }

            override fun onBillingServiceDisconnected() {
                //Start the billing one more time
                startConnection()
            }
        })
    }

    private fun handlePurchases(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK ->
                if (purchases?.isNotEmpty() == true)
                    processPurchases(purchases)
            BillingClient.BillingResponseCode.USER_CANCELED ->
                cancelCallback()
            // Owned purchases are queried again so that an item already owned is reported once
            // more through the purchase callbacks.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                queryPurchases()
            else -> handleErrorResult(billingResult)
        }
    }

    private fun processPurchases(purchases: List<Purchase>) {
        purchases.forEach { purchase ->
            when (purchase.purchaseState) {
                // Only the first id of each purchase is reported, tagged GOOGLE_IAP along with its
                // token. Each pending purchase calls pendingCallback once, and other states are
                // ignored.
                Purchase.PurchaseState.PURCHASED ->
                    purchaseCallback(
                        PurchaseInfo(
                            "GOOGLE_IAP",
                            purchase.skus[0],
                            purchase.purchaseToken
                        )
                    )

                Purchase.PurchaseState.PENDING ->
                    pendingCallback()

                else -> Unit
            }
        }
    }

    private fun queryPurchases() {
        // Owned in-app purchases are read synchronously; a null client or a null list does
        // nothing.
        billingClient?.queryPurchases(BillingClient.SkuType.INAPP)?.purchasesList?.apply {
            if (isNotEmpty()) {
                processPurchases(this)
            }
        }
    }

    private fun querySkuDetails() {
        val skuList = ArrayList<String>()
        // These ids must match the ones buildProductItems assigns to slots.
        skuList.add("android_month_product")
        skuList.add("android_year_product")
        skuList.add("android_month_3_product")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient?.querySkuDetailsAsync(
            params.build()
        ) { billingResult, skuDetailsList ->

            // Process the result.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // A non-OK result or an empty list is dropped here without calling any callback.
                if (skuDetailsList?.isNotEmpty() == true) {
                    productsCallback(buildProductItems(skuDetailsList))
                }
            }
        }
    }

    /**
     * Finalize billing activities
     */
    fun endConnection() {
        if (billingClient != null) {
            billingClient?.endConnection()
        }
    }

    /**
     * Consumes the purchase with the given token
     */
    fun consumePurchase(purchaseToken: String) {
        // Consume purchase token
        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()

        // Consuming lets the item be bought again. An OK result calls successCallback, and any
        // other result goes through handleErrorResult.
        billingClient?.consumeAsync(
            consumeParams
        ) { result, _ -> // Callback called on consuming purchase
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                handleErrorResult(result)
            } else {
                successCallback()
            }
        }
    }

    /**
     * Start purchase billing, prepare listeners etc
     */
    fun initialize(activity: Activity) {
        // The listener hands every purchase update to handlePurchases, and enablePendingPurchases
        // lets pending purchases reach the PENDING branch.
        hostActivity = activity

        // Establish connection to billing client
        // register a purchase listener
        billingClient = BillingClient.newBuilder(hostActivity!!)
            .setListener { billingResult, purchases ->
                //handle the purchase result
                handlePurchases(billingResult, purchases)
            }.enablePendingPurchases()
            .build()

        //Start the connection after initializing the billing client
        startConnection()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    fun launchPurchaseFlow(product: Product) {
        hostActivity?.let {
            // details must be a SkuDetails, or the cast throws. The launch result goes to
            // handleErrorResult at once, while the purchase outcome arrives later through the
            // listener set in initialize.
            val billingFlowParams: BillingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(product.details as SkuDetails)
                .build()
            handleErrorResult(billingClient?.launchBillingFlow(it, billingFlowParams))
        }
    }

}
