/*
 * Supplies the fourth and last walkthrough page's header, body text and illustration from
 * resources, which PlaceholderBaseFragment binds into its shared layout.
 */
package ru.lanrafen.android.ui.walkthrough

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.hitechrush.jaxarush.R

class FourthPageFragment: PlaceholderBaseFragment() {
    companion object {
        fun newInstance(): Fragment = FourthPageFragment()
    }

    override fun getHeaderText(): String = getString(R.string.get_started_fourth_fragment_header)

    /**
     * The nullable drawable goes straight to setImageDrawable, which accepts null and then shows
     * no image.
     */
    override fun getIllustration(): Drawable? = ContextCompat.getDrawable(requireContext(), R.drawable.get_started_4)

    override fun getBodyText(): String = getString(R.string.get_started_fourth_fragment_text)
}
