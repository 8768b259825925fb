/*
 * A dialog for editing one field, chosen by an edit-type string that arrives in the arguments and
 * is kept across recreation through restoreState and saveState under one key. When the view is
 * created it wires the buttons first and then fills the titles, replacing the input area with a
 * three-field layout for the password type. Confirm sends the entered text to the listener given
 * through setListener and then closes the dialog, while cancel only closes it.
 */
package ru.lanrafen.android.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.getStringExt

class EditDialog : ViewStateDialog() {

    companion object {
        /**
         * The type goes under "key.EDIT_TYPE", the same key that restoreState reads and saveState
         * writes.
         */
        fun newInstance(value: String) = EditDialog().apply {
            arguments = Bundle().apply { putString("key.EDIT_TYPE", value) }
        }
    }

    /**
     * A value that matches none of the known types leaves the inflated layout as it is, and
     * confirm then reports through onFieldChanged.
     */
    private var editType = ""
    /**
     * Kept only in this field and never put in the saved bundle, so after recreation it stays null
     * until setListener runs again, and confirm then just dismisses.
     */
    private var listener: EditListener? = null

    /**
     * The frame is cleared before the password layout is added, so it holds only that layout and
     * the enterText prompt is hidden.
     */
    private fun setupPasswordLayout() = with(requireView()) {
        findViewById<TextView>(ViewIds.rename).setText(getString(R.string.change_password))
        findViewById<TextView>(ViewIds.enterText).gone()
        val view =
            LayoutInflater.from(requireContext()).inflate(R.layout.layout_confirm_password, null, false)
        findViewById<FrameLayout>(ViewIds.flInflater).removeAllViews()
        findViewById<FrameLayout>(ViewIds.flInflater).addView(view)
    }

    private fun initListeners() = with(requireView()) {
        findViewById<TextView>(ViewIds.cancelEditButton).setOnClickListener { dismiss() }
        findViewById<TextView>(ViewIds.confirmEditButton).setOnClickListener {
            // The three password fields exist only after setupPasswordLayout has put its layout in
            // the frame; their lookups run at click time, so this works even though
            // configureTitles runs after this listener is attached.
            if (editType == "FIELD_EDIT_PASSWORD") {
                listener?.onPasswordChanged(
                    oldPassword = findViewById<AppCompatEditText>(ViewIds.oldPasswordEditText).text.toString(),
                    newPassword = findViewById<AppCompatEditText>(ViewIds.newPasswordEditText).text.toString(),
                    confirmPassword = findViewById<AppCompatEditText>(ViewIds.confirmPasswordEditText).text.toString()
                )
            } else {
                listener?.onFieldChanged(
                    editType = editType,
                    newText = findViewById<AppCompatEditText>(ViewIds.changedText).text.toString()
                )
            }
            // Closes whether or not a listener is set, and with no check on the entered text.
            dismiss()
        }
    }

    private fun configureTitles() = with(requireView()) {
        // City hides the title and sets only the prompt, email and name set both texts, and
        // password swaps the input layout.
        when (editType) {
            "FIELD_EDIT_CITY" -> {
                findViewById<TextView>(ViewIds.enterText).setText(getString(R.string.type_your_city))
                findViewById<TextView>(ViewIds.rename).gone()
            }
            "FIELD_EDIT_EMAIL" -> {
                findViewById<TextView>(ViewIds.enterText).setText(getString(R.string.type_new_emai))
                findViewById<TextView>(ViewIds.rename).setText(getString(R.string.change_email))
            }
            "FIELD_EDIT_NAME" -> {
                findViewById<TextView>(ViewIds.enterText).setText(getString(R.string.type_new_name))
                findViewById<TextView>(ViewIds.rename).setText(getString(R.string.rename))
            }
            "FIELD_EDIT_PASSWORD" -> {
                setupPasswordLayout()
            }
            else -> {
            }
        }
    }

    /**
     * On first creation the type comes from the arguments, and when a saved state exists it comes
     * from that bundle.
     */
    override fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            arguments?.apply {
                editType = getStringExt("key.EDIT_TYPE")
            }
        } else {
            editType = savedInstanceState.getStringExt("key.EDIT_TYPE")
        }
    }

    override fun saveState() = Bundle().apply {
        putString("key.EDIT_TYPE", editType)
    }

    fun setListener(listener: EditListener) {
        this.listener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_settings_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both steps call requireView, so they are safe here because the view already exists.
        initListeners()
        configureTitles()
    }

    interface EditListener {
        fun onPasswordChanged(oldPassword: String, newPassword: String, confirmPassword: String)
        fun onFieldChanged(editType: String, newText: String)
    }
}
