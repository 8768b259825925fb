/*
 * Shows one achievement in a full-screen, non-cancelable dialog with its title, description,
 * rating, a read-only progress bar, an icon, and three share buttons that open a profile link in
 * another app. The achievement and profile id travel in a bundle under two keys that newInstance,
 * saveState and restoreState share, so renaming a key in one place means renaming it in all three.
 * restoreState must fill the lateinit achievement before onViewCreated runs, because the share
 * buttons and bindAchievement both read it. The OK button is the only way to close the dialog: it
 * runs the confirm callback and then dismisses.
 */
package ru.lanrafen.android.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.domain.entity.achievements.Achievement
import ru.lanrafen.android.extensions2.getParcelableNotNull
import ru.lanrafen.android.extensions2.shareViaExplicitIntent
import java.util.Locale

class AchievementDialog : ViewStateDialog() {

    /**
     * Lateinit, so any read before restoreState has set it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var achievement: Achievement
    /**
     * Stays 0 when the arguments are null or lack the key, since getInt falls back to 0.
     */
    private var profileId: Int = 0
    /**
     * Kept only in this field and never written to the saved bundle; set through
     * setConfirmListener.
     */
    private var confirmListener: (() -> Unit)? = null

    // Link to the profile page with the new achievement, the profile id also serves as referral
    private fun buildShareUrl(): String {
        val sb = StringBuilder("https://codelearn.example/")
        sb.append("users/")
        // For profile 42 and key first_run, the path built here reads
        // users/42?new_achievement=first_run&jr_ref=42.
        sb.append(profileId)
        sb.append("?new_achievement=")
        sb.append(achievement.key)
        sb.append("&jr_ref=")
        sb.append(profileId)

        return sb.toString()
    }

    private fun bindAchievement() {
        view!!.findViewById<TextView>(R.id.achievementTitle).text = achievement.title
        view!!.findViewById<TextView>(R.id.achievementDesc).text = achievement.description
        // A rating of 15 shows as "+15", and 3 of 5 points show as "3/5".
        view!!.findViewById<TextView>(R.id.achievementRating).text = String.format(Locale.getDefault(), "+%d", achievement.rating)
        view!!.findViewById<TextView>(R.id.achievementPoints).text =
            String.format(Locale.getDefault(), "%d/%d", achievement.completedPoints, achievement.totalPoints)

        val seek = view!!.findViewById<AppCompatSeekBar>(R.id.achievementProgressSlider)
        // Max is set before progress so the new progress is not clamped to the bar's previous max.
        seek.max = achievement.totalPoints
        seek.progress = achievement.completedPoints
        // Disabled so the bar only displays progress and cannot be dragged.
        seek.isEnabled = false

        // The thumb is only visible once the achievement is fully completed
        if (achievement.completedPoints == achievement.totalPoints) {
            // mutate() gives this bar its own drawable state, so the alpha change does not reach
            // other views that share the thumb; 0xff is opaque and 0x00 is invisible, so 5 of 5
            // shows the thumb and 3 of 5 hides it.
            seek.thumb.mutate().alpha = 0xff
        } else {
            seek.thumb.mutate().alpha = 0x00
        }

        // DiskCacheStrategy.ALL caches both the original and the transformed icon on disk.
        Glide.with(requireContext()).load(achievement.iconUrl).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
            .into(view!!.findViewById<ImageView>(R.id.achievementIcon))
    }

    private fun setupShareButtons() {
        // Each button passes a package name, a share endpoint and the URL to
        // shareViaExplicitIntent, and the URL is rebuilt on every click.
        view!!.findViewById<AppCompatImageButton>(R.id.vkShareBtn).setOnClickListener {
            activity?.shareViaExplicitIntent("com.vkontakte.android", "https://vk.com/share.php?url=", buildShareUrl())
        }

        view!!.findViewById<AppCompatImageButton>(R.id.fbShareBtn).setOnClickListener {
            activity?.shareViaExplicitIntent("com.facebook.katana", "https://www.facebook.com/sharer/sharer.php?u=", buildShareUrl())
        }
        view!!.findViewById<AppCompatImageButton>(R.id.twitterShareBtn).setOnClickListener {
            activity?.shareViaExplicitIntent("com.twitter.android", "https://twitter.com/intent/tweet/complete?text=", buildShareUrl())
        }
    }

    override fun restoreState(bundle: Bundle?) {
        // With no saved bundle the values come from the arguments that newInstance set; if the
        // arguments are also null, achievement stays unset.
        if (bundle == null) {
            arguments?.run {
                achievement = getParcelableNotNull("extra.EXTRA_ACHIEVEMENT")
                profileId = getInt("extra.PROFILE_ID")
            }
        } else {
            achievement = bundle.getParcelableNotNull("extra.EXTRA_ACHIEVEMENT")
            profileId = bundle.getInt("extra.PROFILE_ID")
        }
    }

    /**
     * Writes the same two keys that restoreState reads back.
     */
    override fun saveState() = Bundle().apply {
        putParcelable("extra.EXTRA_ACHIEVEMENT", achievement)
        putInt("extra.PROFILE_ID", profileId)
    }

    fun setConfirmListener(action: () -> Unit) {
        this.confirmListener = action
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FragmentDialogStyle)
        // Back presses and outside taps do not close the dialog, which leaves the OK button as the
        // only way out.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates with no parent and ignores the inflater passed in; returns null when the
        // fragment has no activity.
        return activity?.layoutInflater?.inflate(R.layout.dialog_achievement, null)
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog window exists by then; clearing the translucent
        // status flag and using match-parent sizes makes the dialog fill the screen.
        dialog?.window?.run {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupShareButtons()
        bindAchievement()

        view!!.findViewById<TextView>(R.id.achievementOkBtn).setOnClickListener {
            // The callback runs before dismiss, while the dialog is still attached.
            confirmListener?.invoke()
            dismiss()
        }
    }

    companion object {

        /**
         * Puts both values into the arguments so restoreState can read them on first creation.
         */
        fun newInstance(achievement: Achievement, profileId: Int): AchievementDialog {
            val dialog = AchievementDialog()
            val args = Bundle()
            args.putParcelable("extra.EXTRA_ACHIEVEMENT", achievement)
            args.putInt("extra.PROFILE_ID", profileId)
            dialog.arguments = args
            return dialog
        }
    }

}
