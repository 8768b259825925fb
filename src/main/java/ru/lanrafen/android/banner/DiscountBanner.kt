/*
 * Inflates a discount banner into itself and picks its background and "more" button images from
 * the default locale's language. "en" gives the English set, "uk" the Ukrainian set, and any other
 * language, for example "de", the Russian set. The close button and the "more" button both end in
 * dismiss. dismiss first calls the listener from setOnBannerCloseListener, then posts the banner's
 * removal to its parent. Before that, the "more" button opens the address in the banner_url_ru
 * string through an implicit view intent, and every child lookup goes through findViewCached so
 * each id is searched once.
 */
package ru.lanrafen.android.banner

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.IdRes
import com.hitechrush.jaxarush.R
import java.util.Locale
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.extensions2.sendActionViewImplicitIntent

class DiscountBanner(context: Context) : FrameLayout(context) {

    private var onCloseListener: (() -> Unit)? = null

    /**
     * Found child views keyed by resource id, filled lazily by findViewCached and kept for the
     * banner's lifetime.
     */
    private val views = HashMap<Int, View>()

    init {
        // Inflation must come first, because the two calls below look up children of the inflated
        // layout.
        LayoutInflater.from(context).inflate(R.layout.layout_discount_banner_view, this, true)
        applyLocalizedBackground()
        setupClickListeners()
    }

    private fun findViewCached(@IdRes id: Int) = views.getOrPut(id) { findViewById(id) }

    fun setOnBannerCloseListener(listener: () -> Unit) {
        onCloseListener = listener
    }

    private fun dismiss() {
        onCloseListener?.invoke()
        // If the banner has no ViewGroup parent, the cast gives null and only the listener runs.
        val parent = parent as? ViewGroup
        // Removal is posted, so it happens after the current click dispatch has finished rather
        // than while the parent is still delivering it.
        parent?.post {
            parent.removeView(this)
            parent.postInvalidate()
        }
    }

    private fun applyEnglishBackground() {
        (findViewCached(ViewIds.bannerBackground) as RelativeLayout)
            .setBackgroundResource(R.drawable.banner_en)
        (findViewCached(ViewIds.bannerMore) as ImageView)
            .setBackgroundResource(R.drawable.banner_more_button_en)
    }

    private fun applyRussianBackground() {
        (findViewCached(ViewIds.bannerBackground) as RelativeLayout)
            .setBackgroundResource(R.drawable.banner_ru)
        (findViewCached(ViewIds.bannerMore) as ImageView)
            .setBackgroundResource(R.drawable.banner_more_button_ru)
    }

    private fun applyUkrainianBackground() {
        (findViewCached(ViewIds.bannerBackground) as RelativeLayout)
            .setBackgroundResource(R.drawable.banner_ua)
        (findViewCached(ViewIds.bannerMore) as ImageView)
            .setBackgroundResource(R.drawable.banner_more_button_ua)
    }

    private fun applyLocalizedBackground() {
        val code = Locale.getDefault().language
        when {
            code == Locale("en").language ->
                applyEnglishBackground()
            code == Locale("uk").language ->
                applyUkrainianBackground()
            else ->
                applyRussianBackground()
        }
    }

    private fun setupClickListeners() {
        (findViewCached(ViewIds.bannerClose) as ImageView)
            .setOnClickListener { dismiss() }
        (findViewCached(ViewIds.bannerMore) as ImageView)
            .setOnClickListener {
                // The intent is sent first; dismiss runs afterwards whether or not a context was
                // available.
                context?.let {
                    it.getString(R.string.banner_url_ru).let { url ->
                        it.sendActionViewImplicitIntent(url)
                    }
                }
                dismiss()
            }
    }
}
