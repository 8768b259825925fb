/*
 * Asks the repository for the best subscription and records completed purchases, reporting the
 * results to an attached BillingView. Each action runs its work as a block passed to
 * launchDataLoad from the base presenter, which was given the coroutine scope. The view is held as
 * a nullable field set through setView. While it is null, repository calls still run, but nothing
 * is shown and no purchase is consumed.
 */
package ru.lanrafen.android.ui.billing

import kotlinx.coroutines.CoroutineScope

import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.billing.PurchaseInfo

class BillingPresenter(
    private val repository: Repository,
    private val preferencesManager: PreferencesManager,
    scope: CoroutineScope
) : BillingBasePresenter(
    scope
) {

    private var view: BillingView? = null

    fun setView(view: BillingView?) {
        this.view = view
    }

    override fun getView(): BillingView? = view

    fun getBestSubscription() {
        launchDataLoad(true, false) {
            val bestSubscription = repository.getBestSubscription()
            // An id of -1 means there is no subscription, so the base view is shown instead.
            if (bestSubscription.id != -1) {
                view?.showSubscription(bestSubscription)
            } else {
                view?.showBaseView()
            }
        }
    }

    fun purchaseProduct(purchaseInfo: PurchaseInfo) {
        launchDataLoad(true, false) {
            // A type other than these two strings calls neither repository method, yet still goes
            // on to consumePurchase.
            when (purchaseInfo.type) {
                "HUAWEI_IAP" -> repository.purchaseProductHuawei(
                    purchaseInfo.productId,
                    purchaseInfo.subscriptionId,
                    purchaseInfo.purchaseToken
                )
                "GOOGLE_IAP" -> repository.purchaseProduct(
                    purchaseInfo.productId,
                    purchaseInfo.purchaseToken
                )
            }
            // Runs only after the repository call returns; if that call throws, the rest of the
            // block is skipped.
            view?.consumePurchase(purchaseInfo.purchaseToken)
        }
    }

    fun setUserHasSubscription() {
        // Only writes the local flag; the repository is not contacted.
        launchDataLoad(false, false) { preferencesManager.setUserHasSubscription(true) }
    }
}
