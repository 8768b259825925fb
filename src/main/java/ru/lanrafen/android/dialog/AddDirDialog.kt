/*
 * Asks for a directory name and hands it to a validator supplied by the caller. The dialog closes
 * only when the validator returns true; otherwise the input shows an already-exists error. Set the
 * validator through setNameValidator before the add button is pressed, because a missing validator
 * counts as a rejection.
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

class AddDirDialog : DialogFragment() {

    /**
     * Returns true to accept the name; while this is null, every non-empty name is rejected.
     */
    private var nameValidator: ((String) -> Boolean)? = null

    private fun bindButtons() {
        requireView().findViewById<TextView>(R.id.closeBtn).setOnClickListener { dismiss() }
        requireView().findViewById<TextView>(R.id.addDirBtn).setOnClickListener {
            val nameInput = requireView().findViewById<AppCompatEditText>(R.id.dirNameEditText)
            val dirName = nameInput.text.toString()

            // Empty input is ignored with no error, and the dialog stays open.
            if (dirName.isNotEmpty()) {
                // Comparing with true makes both a false result and a null validator count as
                // rejection.
                if (nameValidator?.invoke(dirName) == true) {
                    dismiss()
                } else {
                    requireView().findViewById<AppCompatEditText>(R.id.dirNameEditText).error =
                        getString(R.string.error_dir_already_exist)
                }
            }
        }
    }

    fun setNameValidator(action: (String) -> Boolean) {
        this.nameValidator = action
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FragmentDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return activity?.layoutInflater?.inflate(R.layout.dialog_add_dir, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are attached here because requireView() needs the view to exist.
        bindButtons()
    }

    companion object Factory {

        fun create() = AddDirDialog()

    }

}
