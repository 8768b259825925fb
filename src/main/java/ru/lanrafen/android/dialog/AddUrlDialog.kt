/*
 * Collects a URL and an optional display name in a title-less dialog and hands both to a
 * caller-supplied callback. The caller gets the dialog from create(), sets the callback with
 * setListener, and shows the dialog. onViewCreated then wires the cancel and add buttons.
 */
package ru.lanrafen.android.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds

class AddUrlDialog : DialogFragment() {

    /**
     * Receives (url, name) in that order. While it is null, pressing add with a URL still closes
     * the dialog but reports nothing.
     */
    private var listener: ((String, String) -> Unit)? = null

    companion object Factory {

        fun create()
                : AddUrlDialog = AddUrlDialog()
    }

    fun setListener(l: (String, String) -> Unit) {
        listener = l
    }

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.FragmentDialogStyle)
    }

    /**
     * Inflates through the activity's inflater with no parent, so it returns null when the
     * fragment has no activity.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        activity?.layoutInflater?.inflate(R.layout.dialog_add_url, null)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindClicks()
    }

    private fun bindClicks() {
        requireView().findViewById<TextView>(ViewIds.cancelButton)
            .setOnClickListener { dismiss() }

        requireView().findViewById<TextView>(ViewIds.addButton)
            .setOnClickListener {
                val url = requireView().findViewById<AppCompatEditText>(ViewIds.urlEditText).text.toString()
                var name =
                    requireView().findViewById<AppCompatEditText>(ViewIds.nameEditText).text.toString()
                // With an empty URL the click does nothing and the dialog stays open.
                if (url.isNotEmpty()) {
                    // An empty name falls back to the URL itself
                    if (name.isEmpty()) name = url
                    listener?.invoke(url, name)
                    dismiss()
                }
            }
    }
}
