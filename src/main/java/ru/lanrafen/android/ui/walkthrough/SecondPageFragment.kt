/*
 * Supplies the second walkthrough page's header, body text and illustration from resources to
 * PlaceholderBaseFragment, which binds them once the view exists.
 */
package ru.lanrafen.android.ui.walkthrough

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.hitechrush.jaxarush.R

class SecondPageFragment: PlaceholderBaseFragment() {
    companion object {
        /**
         * Its slot in WalkThroughActivity.createPages, second of four, fixes this page's pager
         * position and tab.
         */
        fun newInstance(): Fragment = SecondPageFragment()
    }

    override fun getHeaderText(): String = getString(R.string.get_started_second_fragment_header)

    override fun getIllustration(): Drawable? = ContextCompat.getDrawable(requireContext(), R.drawable.get_started_2)

    override fun getBodyText(): String = getString(R.string.get_started_second_fragment_text)
}
