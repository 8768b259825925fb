/*
 * Adds a DiscountBanner to the attached container and uses a flag to track whether one is showing;
 * attach must run first, or showBanner does nothing.
 */
package ru.lanrafen.android.achievements

import android.content.Context
import android.view.ViewGroup
import ru.lanrafen.android.banner.DiscountBanner

class BannerController {

    private var container: ViewGroup? = null
    private var context: Context? = null

    private var shown: Boolean = false

    fun attach(context: Context?, container: ViewGroup?) {
        this.context = context
        this.container = container
    }

    fun canShow(): Boolean {
        return !shown
    }

    fun showBanner(close: () -> Unit) {
        context?.let { ctx ->
            shown = true
            val banner = DiscountBanner(ctx)
            // Closing the banner clears the flag before the caller's callback runs, so canShow
            // already returns true inside that callback.
            banner.setOnBannerCloseListener {
                shown = false
                close()
            }
            container?.addView(banner)
        }
    }
}
