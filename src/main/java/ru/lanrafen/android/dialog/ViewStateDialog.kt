/*
 * Base dialog that lets subclasses keep view state through an injected BundleCache. onCreate asks
 * it for the bundle under one key and passes the result to restoreState. onSaveInstanceState
 * stores whatever saveState returns under the same key. onDestroyView calls onClearView after the
 * view is torn down.
 */
package ru.lanrafen.android.dialog

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import org.koin.android.ext.android.inject
import ru.lanrafen.android.cache.BundleCache

open class ViewStateDialog
    : DialogFragment() {

    private val viewState : BundleCache by inject()
    private fun getViewStateStore(): BundleCache = viewState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        restoreState(
            getViewStateStore()
                .restoreBundle("bundle.BUNDLE_VIEW_STATE", savedInstanceState)
        )
    }

    open fun restoreState(savedInstanceState: Bundle?) {

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null from saveState stores nothing.
        saveState()?.let { state ->
            getViewStateStore().saveBundle("bundle.BUNDLE_VIEW_STATE", state, outState)
        }
    }

    open fun saveState()
            : Bundle? = null

    override fun onDestroyView() {

        // Free up view resources

        super.onDestroyView()
        onClearView()
    }

    open fun onClearView() {

    }
}
