/*
 * Supplies the third walkthrough page's header, body text and illustration, read from resources
 * when PlaceholderBaseFragment fills the view.
 */
package ru.lanrafen.android.ui.walkthrough

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.hitechrush.jaxarush.R

class ThirdPageFragment: PlaceholderBaseFragment() {
    companion object {
        fun newInstance(): Fragment = ThirdPageFragment()
    }

    /**
     * getString needs the fragment attached, which holds because the base class calls this from
     * onViewCreated.
     */
    override fun getHeaderText(): String = getString(R.string.get_started_third_fragment_header)

    override fun getIllustration(): Drawable? = ContextCompat.getDrawable(requireContext(), R.drawable.get_started_3)

    override fun getBodyText(): String = getString(R.string.get_started_third_fragment_text)
}
