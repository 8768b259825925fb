/*
 * Collects a file name and a type from a spinner, then passes the name with a .java suffix and the
 * uppercased type to a validator supplied by the caller. A true result closes the dialog; a false
 * result or a missing validator leaves it open with an already-exists error on the name field.
 * setupSpinner sets the adapter before bindButtons, so the add button has a selected item to read.
 */
package ru.lanrafen.android.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.DialogFragment
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.adapter.FileTypeSpinnerAdapter

class AddFileDialog : DialogFragment() {

    /**
     * Receives the name and type in that order and returns true to accept them.
     */
    private var pairValidator: ((String, String) -> Boolean)? = null

    private fun bindButtons() {
        requireView().findViewById<TextView>(R.id.closeBtn).setOnClickListener { dismiss() }
        requireView().findViewById<TextView>(R.id.addFileBtn).setOnClickListener {
            val nameInput = requireView().findViewById<AppCompatEditText>(R.id.fileNameEditText)
            val fileName = nameInput.text.toString()
            val spinner = requireView().findViewById<AppCompatSpinner>(R.id.spinner)
            val fileType = spinner.selectedItem.toString()

            // Both fields must be non-empty; otherwise the click does nothing.
            if (fileName.isNotEmpty() && fileType.isNotEmpty()) {
                val type = fileType.toUpperCase()
                // Input "Main" with type "class" becomes the pair ("Main.java", "CLASS"); a name
                // typed with its own extension gets a second one, so "Main.java" becomes
                // "Main.java.java".
                val name = fileName.plus(".java")

                if (pairValidator?.invoke(name, type) == true) {
                    dismiss()
                } else {
                    requireView().findViewById<AppCompatEditText>(R.id.fileNameEditText).error =
                        getString(R.string.error_file_already_exist)
                }
            }
        }
    }

    private fun setupSpinner() {
        // Skipped when the fragment has no context, which leaves the spinner without an adapter.
        context?.run {
            val spinner = requireView().findViewById<AppCompatSpinner>(R.id.spinner)
            spinner.adapter = FileTypeSpinnerAdapter(this)
        }
    }

    fun setPairValidator(action: (String, String) -> Boolean) {
        this.pairValidator = action
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FragmentDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return activity?.layoutInflater?.inflate(R.layout.dialog_add_file, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupSpinner()
        bindButtons()
    }

    companion object Factory {

        fun create() = AddFileDialog()

    }

}
