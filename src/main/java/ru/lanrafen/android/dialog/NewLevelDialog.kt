/*
 * Shows a full-screen, transparent dialog announcing a new level, with a close button and three
 * share buttons. newInstance stores the level and profile id in the fragment arguments.
 * restoreState reads them from the given bundle, or from the arguments when that bundle is null,
 * and saveState writes them back. onViewCreated fills the texts and wires each button. Each share
 * button reports a network key to the optional share listener and then passes a package name, a
 * sharer prefix and the profile link to shareViaExplicitIntent.
 */
package ru.lanrafen.android.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.extensions2.isOrientationPortrait
import ru.lanrafen.android.extensions2.shareViaExplicitIntent

class NewLevelDialog : ViewStateDialog() {

    companion object {

        fun newInstance(questLevel: Int, profileId: Int) =
            NewLevelDialog().apply {
                val intent = Bundle().apply {
                    putInt("extra.QUEST_LEVEL", questLevel)
                    putInt("extra.PROFILE_ID", profileId)
                }
                arguments = intent
            }
    }

    private var onShareListener: ((String) -> Unit)? = null
    private var onCloseListener: (() -> Unit)? = null

    private var questLevel = 0
    private var profileId = 0

    /**
     * Puts the profile id into the path and into a query parameter, and the level into another
     * parameter; for profile 42 at level 7, both the path and the ref parameter carry 42.
     */
    private fun buildShareUrl() =
        "https://code-school.example/users/$profileId?new_level=$questLevel&jr_ref=$profileId"

    override fun restoreState(arguments: Bundle?) {
        // A null bundle falls back to the fragment arguments; a missing key reads as 0.
        if (arguments == null) {
            this.arguments?.also { intent ->
                questLevel = intent.getInt("extra.QUEST_LEVEL")
                profileId = intent.getInt("extra.PROFILE_ID")
            }
        } else {
            questLevel = arguments.getInt("extra.QUEST_LEVEL")
            profileId = arguments.getInt("extra.PROFILE_ID")
        }
    }

    override fun saveState(): Bundle {
        return Bundle().apply {
            putInt("extra.QUEST_LEVEL", questLevel)
            putInt("extra.PROFILE_ID", profileId)
        }
    }

    fun setOnCloseListener(l: () -> Unit) {
        onCloseListener = l
    }

    fun setOnShareListener(l: (String) -> Unit) {
        onShareListener = l
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cancelable stays at its default here, so a cancel that does not go through the close
        // button does not call onCloseListener.
        setStyle(STYLE_NO_TITLE, R.style.FragmentDialogTransparentStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return activity?.run {
            layoutInflater.inflate(R.layout.dialog_congratulations_new_level, null)
        }
    }

    override fun onStart() {
        super.onStart()
        this.dialog?.apply {
            window?.apply {
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setGravity(Gravity.CENTER_HORIZONTAL)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(ViewIds.levelTitle).apply {
            text = getString(R.string.new_level, questLevel)
        }

        requireView().findViewById<TextView>(ViewIds.newLevelClose).setOnClickListener {
            onCloseListener?.invoke()
            dismiss()
        }

        requireView().findViewById<AppCompatImageButton>(ViewIds.shareFacebook).setOnClickListener {
            // When the fragment is detached from its activity the tap does nothing, and the share
            // listener is not called either.
            activity?.also { context ->
                onShareListener?.invoke("facebook")

                context.shareViaExplicitIntent(
                    "com.facebook.katana",
                    "https://www.facebook.com/sharer/sharer.php?u=",
                    buildShareUrl()
                )
            }
        }

        requireView().findViewById<AppCompatImageButton>(ViewIds.shareVk).setOnClickListener {
            activity?.also { context ->
                onShareListener?.invoke("vkontakte")

                context.shareViaExplicitIntent(
                    "com.vkontakte.android",
                    "https://vk.com/share.php?url=",
                    buildShareUrl()
                )
            }
        }

        requireView().findViewById<AppCompatImageButton>(ViewIds.shareTwitter).setOnClickListener {
            activity?.also { context ->
                onShareListener?.invoke("twitter")

                context.shareViaExplicitIntent(
                    "com.twitter.android",
                    "https://twitter.com/intent/tweet/complete?text=",
                    buildShareUrl()
                )
            }
        }

        context?.apply {
            // The format argument is inserted into the title string: a line break in portrait and
            // nothing in landscape.
            if (isOrientationPortrait) {
                requireView().findViewById<TextView>(ViewIds.congratulationTitle).apply {
                    text = getString(R.string.congratulation_new_level_title, "\n")
                }
            } else {
                requireView().findViewById<TextView>(ViewIds.congratulationTitle).apply {
                    text = getString(R.string.congratulation_new_level_title, "")
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
