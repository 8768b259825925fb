/*
 * Shows the purchasable products in a horizontal list and, when the presenter reports one, the
 * user's current subscription. BillingManager pushes store events into the callbacks set in
 * bindBillingCallbacks. Product lists fill the adapter, purchases go to the presenter, and
 * pending, success and error states become dialogs. The presenter drives the subscription panel
 * through BillingView and requests consumption through consumePurchase. selectedProduct is shared
 * state: the adapter and product loading write it, and the purchase button and success callback
 * read it.
 */
package ru.lanrafen.android.ui.billing

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.hitechrush.jaxarush.R
import java.util.Locale
import org.koin.android.ext.android.inject
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.adapter.ProductAdapter
import ru.lanrafen.android.dialog.BillingErrorDialog
import ru.lanrafen.android.dialog.BillingPendingDialog
import ru.lanrafen.android.dialog.BillingSuccessDialog
import ru.lanrafen.android.achievements.BillingManager
import ru.lanrafen.android.extensions2.finishActivityForResultCanceled
import ru.lanrafen.android.extensions2.formatDate
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.domain.entity.billing.Product
import ru.lanrafen.android.domain.entity.billing.PurchaseInfo
import ru.lanrafen.android.domain.entity.subscription.Subscription
import ru.lanrafen.android.utils.glide.GlideOptions.getDiskCacheOptions

/**
 * This page contains all products that user can buy and the current subscription.
 */
class BillingActivity : BaseActivity(), BillingView {
    /**
     * One billing client per activity instance; its connection is ended in onDestroy.
     */
    private val billingHelper = BillingManager()
    private val presenter: BillingPresenter by inject()
    /**
     * Null until a product is tapped or a loaded list contains a recommended one; while it is null
     * the Go Premium button does nothing.
     */
    private var selectedProduct: Product? = null
    /**
     * Tapping a product only logs the event and remembers the product; buying waits for the Go
     * Premium button.
     */
    private val productAdapter = ProductAdapter { product: Product ->
        eventTracker.logAchievement(product.eventType)
        selectedProduct = product
    }

    /**
     * The layout must be set before setupViews looks up views, and callbacks are bound last, so
     * products delivered after initialize reach an adapter already attached to the list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.actiity_billing)
        setupViews()
        bindBillingCallbacks()
    }

    override fun getRootView(): View = findViewById<ScrollView>(R.id.svRoot)

    /**
     * Releases the presenter, then ends the billing connection opened by initialize.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
        billingHelper.endConnection()
    }

    /**
     * The view is re-attached on every resume; isReady is cleared before fetching, so the best
     * subscription is requested once each time the flag is set.
     */
    override fun onResume() {
        super.onResume()
        presenter.setView(this)
        if (isReady) {
            isReady = false
            presenter.getBestSubscription()
        }
    }

    /**
     * Reveals the premium panel and switches the title; showBaseView undoes both.
     */
    override fun showSubscription(subscription: Subscription) {
        findViewById<LinearLayout>(R.id.premiumContainer).visible()
        findViewById<TextView>(R.id.billingTitle).text = getText(R.string.billing_title_subscription)
        bindSubscriptionDetails(subscription)
    }

    override fun showBaseView() {
        findViewById<LinearLayout>(R.id.premiumContainer).gone()
        findViewById<TextView>(R.id.billingTitle).text = getText(R.string.billing_title)
    }

    private fun bindBillingCallbacks() {
        with(billingHelper) {
            // The pending dialog is dismissed first so the error dialog does not appear alongside
            // it.
            errorCallback = {
                closePendingDialog()
                showPurchaseErrorDialog(it)
            }
            productsCallback = { loadedProducts ->
                run {
                    updateProducts(loadedProducts)
                }
            }
            // Logs the purchase with the last selected product's price, if one is selected, and
            // marks the user as subscribed before swapping the pending dialog for the success
            // dialog.
            successCallback = {
                selectedProduct?.let {
                    eventTracker.logPurchase(it.priceInCoin, it.priceCurrencyCode)
                }
                presenter.setUserHasSubscription()
                closePendingDialog()
                showPurchaseSuccessDialog()
            }
            pendingCallback = {
                showPurchasePendingDialog()
            }
            unavailableCallback = {
                showPurchaseErrorDialog(getString(R.string.billing_error_service_unavailable))
            }
            cancelCallback = {
                closePendingDialog()
            }
            // Hands the purchase to the presenter, which may answer through consumePurchase.
            purchaseCallback = { purchase: PurchaseInfo ->
                presenter.purchaseProduct(purchase)
            }
            // Connects once every callback is set: without a store the client answers at once.
            initialize(this@BillingActivity)
        }
    }

    private fun setupViews() {
        findViewById<RecyclerView>(R.id.rvProductList).run {
            layoutManager =
                LinearLayoutManager(
                    this.context,
                    RecyclerView.HORIZONTAL,
                    false,
                )
            adapter = productAdapter
        }
        // The back arrow and the system back key both finish with a cancelled result.
        findViewById<ImageView>(R.id.iBack).setOnClickListener {
            eventTracker.logOnboardingComplete()
            this@BillingActivity.finishActivityForResultCanceled()
        }
        // Starts the store purchase flow for the selected product; with nothing selected the tap
        // is ignored.
        findViewById<TextView>(R.id.tvGoPremium).setOnClickListener {
            selectedProduct?.let { product ->
                eventTracker.logValueEvent(product.eventType)
                billingHelper.launchPurchaseFlow(product)
            }
        }
    }

    private fun updateProducts(loadedProducts: List<Product>) {
        // Preselects the first recommended product, or resets the choice to null if none is
        // recommended. For example, [A, B recommended, C recommended] selects B.
        selectedProduct = loadedProducts.firstOrNull { it.isRecommended }
        productAdapter.setProducts(loadedProducts)
    }

    private fun showPurchaseErrorDialog(errorMessage: String) {
        // launchWhenResumed suspends the block until the activity is resumed, so a callback
        // arriving in the background shows its dialog on return.
        lifecycleScope.launchWhenResumed {
            eventTracker.logShareEvent()
            BillingErrorDialog.create(errorMessage).run {
                show(
                    supportFragmentManager,
                    BillingErrorDialog::class.java.name,
                )
                // The retry action is attached after show and only logs an event.
                setRetryAction { eventTracker.logInviteSent() }
            }
        }
    }

    private fun showPurchasePendingDialog() {
        lifecycleScope.launchWhenResumed {
            // Shown under its class name as tag, which closePendingDialog uses to find it again.
            val purchasePendingDialog = BillingPendingDialog.create()
            purchasePendingDialog.show(
                supportFragmentManager,
                BillingPendingDialog::class.java.name,
            )
        }
    }

    private fun showPurchaseSuccessDialog() {
        lifecycleScope.launchWhenResumed {
            eventTracker.logSessionEnd()
            BillingSuccessDialog.create().run {
                show(
                    supportFragmentManager,
                    BillingSuccessDialog::class.java.name,
                )
                // Continuing reports RESULT_OK with an empty Intent and closes the screen.
                setContinueAction {
                    this@BillingActivity.run {
                        setResult(Activity.RESULT_OK, Intent())
                        finish()
                    }
                }
            }
        }
    }

    private fun bindSubscriptionDetails(subscription: Subscription) {
        Glide
            .with(this)
            .load(subscription.pictureUrl)
            .apply(getDiskCacheOptions())
            .into(findViewById<ImageView>(R.id.ivIcon))
        // Produces the end-date label text, one space, then the formatDate output of the end date.
        findViewById<TextView>(R.id.premiumDate).text = String.format(
            Locale.getDefault(),
            "%s %s",
            getString(R.string.premium_end_date),
            subscription.endDate.formatDate(),
        )
        findViewById<TextView>(R.id.premiumTitle).text = subscription.title
        // Each listed status string sets the badge text and a coloured background. A status not
        // listed leaves the badge unchanged, since this when has no else branch.
        when (subscription.status) {
            "PAUSED" -> {
                findViewById<TextView>(R.id.premiumStatus).text = getString(R.string.subscription_paused)
                findViewById<TextView>(R.id.premiumStatus).setBackgroundResource(R.drawable.orange_background)
            }

            "ACTIVATED_IN_CREDIT" -> {
                findViewById<TextView>(R.id.premiumStatus).text = getString(R.string.subscription_in_credit)
                findViewById<TextView>(R.id.premiumStatus).setBackgroundResource(R.drawable.blue_background)
            }

            "MODERATION" -> {
                findViewById<TextView>(R.id.premiumStatus).text = getString(R.string.subscription_moderation)
                findViewById<TextView>(R.id.premiumStatus).setBackgroundResource(R.drawable.blue_background)
            }

            "ACTIVATED" -> {
                findViewById<TextView>(R.id.premiumStatus).text = getString(R.string.subscription_activated)
                findViewById<TextView>(R.id.premiumStatus).setBackgroundResource(R.drawable.green_background)
            }

            "SUCCESS" -> {
                findViewById<TextView>(R.id.premiumStatus).text = getString(R.string.subscription_success)
                findViewById<TextView>(R.id.premiumStatus).setBackgroundResource(R.drawable.green_background)
            }

            "EXPIRED" -> {
                findViewById<TextView>(R.id.premiumStatus).text = getString(R.string.subscription_expired)
                findViewById<TextView>(R.id.premiumStatus).setBackgroundResource(R.drawable.grey_background_subscription)
            }

            "UNKNOWN" -> {
                findViewById<TextView>(R.id.premiumStatus).text = getString(R.string.subscription_unknown)
                findViewById<TextView>(R.id.premiumStatus).setBackgroundResource(R.drawable.red_background)
            }

            "DISABLED" -> {
                findViewById<TextView>(R.id.premiumStatus).text = getString(R.string.subscription_disabled)
                findViewById<TextView>(R.id.premiumStatus).setBackgroundResource(R.drawable.grey_background_subscription)
            }

            "ACTIVATED_LIMITED" -> {
                findViewById<TextView>(R.id.premiumStatus).text = getString(R.string.subscription_limited)
                findViewById<TextView>(R.id.premiumStatus).setBackgroundResource(R.drawable.green_background)
            }

            "CREATED" -> {
                findViewById<TextView>(R.id.premiumStatus).text = getString(R.string.subscription_created)
                findViewById<TextView>(R.id.premiumStatus).setBackgroundResource(R.drawable.blue_background)
            }
        }
    }

    /**
     * The billing client performs the consumption at the presenter's request.
     */
    override fun consumePurchase(purchaseToken: String) {
        billingHelper.consumePurchase(purchaseToken)
    }

    override fun onBackPressed() {
        finishActivityForResultCanceled()
    }

    /**
     * Finds the pending dialog by the tag it was shown with; if none is showing, nothing happens.
     */
    private fun closePendingDialog() = supportFragmentManager.findFragmentByTag(BillingPendingDialog::class.java.name)?.let {
        (it as DialogFragment).dismiss()
    }

    /**
     * Forwards every activity result to the billing client after the framework has handled it.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        billingHelper.onActivityResult(requestCode, resultCode, data)
    }
}
