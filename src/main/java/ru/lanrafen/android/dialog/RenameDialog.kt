/*
 * A dialog that asks for a new name for an item given by its old name and full path, both passed
 * as arguments and kept through restoreState and saveState. When the view is created, ".java" is
 * taken out of the old name before it fills the edit field. Confirm passes the new name, old name
 * and path to the rename lambda, and only when the name is valid.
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
import ru.lanrafen.android.extensions2.getStringExt

class RenameDialog : ViewStateDialog() {

    companion object {
        fun newInstance(
            oldName: String,
            fullPath: String
        ): DialogFragment = RenameDialog().apply {
            arguments = Bundle().apply {
                putString("extra.OLD_NAME", oldName)
                putString("extra.FULL_PATH", fullPath)
            }
        }
    }

    /**
     * Not saved in the bundle, so after recreation it stays null until setOnRenameListener is
     * called again.
     */
    private var onRenameListener: ((newName: String, oldName: String, fullPath: String) -> Unit)? =
        null
    private var oldName = ""
    private var fullPath = ""

    private fun initListeners() = with(requireView()) {
        findViewById<TextView>(ViewIds.cancelRenameButton).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(ViewIds.confirmRenameButton).setOnClickListener {
            val newName = findViewById<AppCompatEditText>(ViewIds.newNameEditText).text.toString()
            // For example, with oldName "Main.java" the field shows "Main", and confirming "Main"
            // unchanged does nothing because oldName itself was overwritten to "Main".
            if (newName.isNotEmpty()
                && newName != oldName) {
                onRenameListener?.invoke(newName, oldName, fullPath)
                // Dismissal happens only inside this branch, so an empty or unchanged name leaves
                // the dialog open with no message.
                dismiss()
            }
        }
    }

    override fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            arguments?.apply {
                oldName = getStringExt("extra.OLD_NAME")
                fullPath = getStringExt("extra.FULL_PATH")
            }
        } else {
            oldName = savedInstanceState.getStringExt("extra.OLD_NAME")
            fullPath = savedInstanceState.getStringExt("extra.FULL_PATH")
        }
    }

    override fun saveState() = Bundle().apply {
        putString("extra.OLD_NAME", oldName)
        putString("extra.FULL_PATH", fullPath)
    }

    fun setOnRenameListener(listener: (newName: String, oldName: String, fullPath: String) -> Unit) {
        onRenameListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.FragmentDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Uses the activity's inflater with no parent, and returns null when no activity is
        // attached.
        return activity?.layoutInflater?.inflate(R.layout.dialog_rename, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The file extension is not shown in the editable name
        if (oldName.contains(".java")) oldName = oldName.replace(".java", "")
        // Because the field itself is overwritten, the listener and saveState both receive the
        // stripped name, and replace removes every ".java" it finds, not only a trailing one.
        requireView().findViewById<AppCompatEditText>(ViewIds.newNameEditText).setText(oldName)
        initListeners()
    }
}
