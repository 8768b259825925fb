/*
 * Supplies the first walkthrough page: header and body strings plus an illustration drawable, all
 * read from resources when PlaceholderBaseFragment binds its view.
 */
package ru.lanrafen.android.ui.walkthrough

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.hitechrush.jaxarush.R

class FirstPageFragment: PlaceholderBaseFragment() {
    companion object {
        fun newInstance(): Fragment = FirstPageFragment()
    }

    override fun getHeaderText(): String = getString(R.string.get_started_first_fragment_header)

    /**
     * Needs an attached context, since requireContext throws if this is called before attach or
     * after detach.
     */
    override fun getIllustration(): Drawable? = ContextCompat.getDrawable(requireContext(), R.drawable.get_started_1)

    override fun getBodyText(): String = getString(R.string.get_started_first_fragment_text)
}
