/*
 * Shows a full-screen, non-cancelable congratulations dialog with a random Lottie image, the
 * title, an optional attempts and average block and a reward count, revealed step by step on a
 * timer. newInstance puts the four values into the fragment arguments under string keys.
 * restoreState reads them back under the same keys, and saveState writes them out. onViewCreated
 * fills the views, picks the image and positions the arrow. The first onResume starts the timed
 * reveal. Pressing continue calls the optional continue listener and then dismisses the dialog.
 */
package ru.lanrafen.android.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.hitechrush.jaxarush.R
import kotlin.random.Random
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.visible

class CongratulationsDialog : ViewStateDialog() {

    companion object {

        /**
         * Passing -1 for both yourAttempts and averageAttempts makes onViewCreated hide the
         * attempts and average containers.
         */
        fun newInstance(
            yourAttempts: Int,
            averageAttempts: Double,
            rewardDarkMatter: Int,
            title: String
        ) =
            CongratulationsDialog().apply {
                val intent = Bundle().apply {
                    putInt("extra.YOUR_ATTEMPTS", yourAttempts)
                    putDouble("extra.AVERAGE_ATTEMPTS", averageAttempts)
                    putInt("extra.REWARD_DARK_MATTER", rewardDarkMatter)
                    putString("extra.CONGRATULATION_TITLE", title)
                }
                arguments = intent
            }
    }

    /**
     * Set by the owner through setOnContinueListener and not kept in the saved bundle, so a
     * recreated dialog has none until it is set again.
     */
    private var onContinueListener: (() -> Unit)? = null

    private var yourAttempts = 0
    private var averageAttempts = 0.0
    private var rewardDarkMatter = 0

    private var title = ""

    /**
     * Lets startAnimations run only on the first onResume of this instance, so returning from the
     * background does not replay the reveal; the flag is not saved, so a recreated instance plays
     * it again.
     */
    private var pendingAnimation = true

    private fun playCongratsAnimation() {
        val view = requireView().findViewById<LottieAnimationView>(ViewIds.dialogCongratsImage)
        view.setImageAssetsFolder("images/")
        val images = resources.getStringArray(R.array.image_congratulations)
        // Random.nextInt(3) yields 0, 1 or 2, so only the first three names of the array are ever
        // chosen, and the array must hold at least three.
        val imageName = images[Random.nextInt(3)]
        view.setAnimation(imageName)
    }

    /**
     * Staggers the reveal through postDelayed: the title slides down at once, the image plays at
     * 334 ms, attempts at 1000 ms, average at 1656 ms, and the reward at 1000 ms, or at 2312 ms
     * when the attempts rows are shown.
     */
    private fun startAnimations(withNumberOfAttempts: Boolean) {
        val conTv = requireView().findViewById<TextView>(ViewIds.dialogCongratsTitle)
        conTv.visible()
        conTv.startAnimation(
            AnimationUtils.loadAnimation(
                requireContext(),
                R.anim.translate_down
            )
        )
        var delay = 1000L
        val lottieAnimView = requireView().findViewById<LottieAnimationView>(ViewIds.dialogCongratsImage)
        lottieAnimView.postDelayed({
            val activityWeakReference = activity
            // A delayed callback can fire after the activity is gone; the null-or-destroyed check
            // skips the work in that case.
            if (activityWeakReference?.isDestroyed == false) {
                requireView().findViewById<LottieAnimationView>(ViewIds.dialogCongratsImage).playAnimation()
            }
        }, 334)
        if (withNumberOfAttempts) {
            val yourAttemptsLayout = requireView().findViewById<LinearLayout>(ViewIds.numberAttemptsContainer)
            yourAttemptsLayout.postDelayed({
                val activityWeakReference = activity
                if (activityWeakReference?.isDestroyed == false) {
                    val translateUp =
                        AnimationUtils.loadAnimation(requireContext(), R.anim.translate_up)
                    requireView().findViewById<TextView>(ViewIds.dialogCongratsNumberTitle).visible()
                    requireView().findViewById<TextView>(ViewIds.dialogCongratsNumberAttempts).visible()
                    requireView().findViewById<LottieAnimationView>(ViewIds.targetLottie).playAnimation()
                    requireView().findViewById<LottieAnimationView>(ViewIds.arrowLottie).playAnimation()
                    requireView().findViewById<TextView>(ViewIds.dialogCongratsNumberTitle)?.startAnimation(
                        translateUp
                    )
                    requireView().findViewById<TextView>(ViewIds.dialogCongratsNumberAttempts)
                        ?.startAnimation(translateUp)
                }
            }, 1000)
            val averageAttemptsLayout = requireView().findViewById<LinearLayout>(ViewIds.averageAttemptsContainer)
            averageAttemptsLayout.postDelayed({
                val activityWeakReference = activity
                if (activityWeakReference?.isDestroyed == false) {
                    val translateUp =
                        AnimationUtils.loadAnimation(requireContext(), R.anim.translate_up)

                    requireView().findViewById<TextView>(ViewIds.dialogCongratsAverageTitle).visible()
                    requireView().findViewById<TextView>(ViewIds.dialogCongratsAverageAttempts).visible()
                    requireView().findViewById<LottieAnimationView>(ViewIds.averageAttemptsLottie).playAnimation()
                    requireView().findViewById<TextView>(ViewIds.dialogCongratsAverageTitle)?.startAnimation(
                        translateUp
                    )
                    requireView().findViewById<TextView>(ViewIds.dialogCongratsAverageAttempts)
                        ?.startAnimation(translateUp)
                }
            }, 1656)
            // Pushes the reward reveal to 2312 ms so it follows the average block, which starts at
            // 1656 ms, instead of overlapping it.
            delay = 2312L
        }
        val darkMatter = requireView().findViewById<LinearLayout>(ViewIds.rewardDarkMatterContainer)
        darkMatter.postDelayed({
            val activityWeakReference = activity
            if (activityWeakReference?.isDestroyed == false) {
                val translateUp =
                    AnimationUtils.loadAnimation(requireContext(), R.anim.translate_up)
                requireView().findViewById<TextView>(ViewIds.dialogCongratsRewardDarkMatterTitle).visible()
                requireView().findViewById<TextView>(ViewIds.dialogCongratsRewardDarkMatter).visible()
                requireView().findViewById<LottieAnimationView>(ViewIds.rewardDarkMatterLottie).playAnimation()
                requireView().findViewById<TextView>(ViewIds.dialogCongratsRewardDarkMatter)
                    ?.startAnimation(
                        translateUp
                    )
                requireView().findViewById<TextView>(ViewIds.dialogCongratsRewardDarkMatterTitle).startAnimation(translateUp)
            }
        }, delay)
    }

    override fun restoreState(arguments: Bundle?) {
        if (arguments == null) {
            this.arguments?.also { intent ->
                yourAttempts = intent.getInt("extra.YOUR_ATTEMPTS")
                averageAttempts = intent.getDouble("extra.AVERAGE_ATTEMPTS")
                // A missing reward key gives -1, while a missing attempts key gives 0 and a
                // missing title keeps the current value.
                rewardDarkMatter = intent.getInt("extra.REWARD_DARK_MATTER", -1)
                title = intent.getString("extra.CONGRATULATION_TITLE", title)
            }
        } else {
            yourAttempts = arguments.getInt("extra.YOUR_ATTEMPTS")
            averageAttempts = arguments.getDouble("extra.AVERAGE_ATTEMPTS")
            rewardDarkMatter = arguments.getInt("extra.REWARD_DARK_MATTER", -1)
            title = arguments.getString("extra.CONGRATULATION_TITLE", title)
        }
    }

    override fun saveState(): Bundle {
        return Bundle().apply {
            putInt("extra.YOUR_ATTEMPTS", yourAttempts)
            putDouble("extra.AVERAGE_ATTEMPTS", averageAttempts)
            putInt("extra.REWARD_DARK_MATTER", rewardDarkMatter)
            putString("extra.CONGRATULATION_TITLE", title)
        }
    }

    fun setOnContinueListener(l: () -> Unit) {
        onContinueListener = l
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.FragmentDialogStyle)
        // The dialog ignores back and outside taps, so the continue button is the only way it
        // closes.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates with a null root and returns null when the fragment has no activity.
        return activity?.run {
            layoutInflater.inflate(R.layout.dialog_congratulations, null)
        }
    }

    override fun onResume() {
        super.onResume()
        if (pendingAnimation) {
            pendingAnimation = false
            // Here the attempts rows are animated only if neither value is -1, e.g. 5 and 3.5; the
            // hiding in onViewCreated needs both to be -1.
            startAnimations(yourAttempts != -1 && averageAttempts != -1.0)
        }
    }

    override fun onStart() {
        super.onStart()
        this.dialog?.apply {
            window?.apply {
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                // Stretches the dialog window to fill the screen in both directions.
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        if (yourAttempts == -1 && averageAttempts == -1.0) {
            requireView().findViewById<LinearLayout>(ViewIds.numberAttemptsContainer).gone()
            requireView().findViewById<LinearLayout>(ViewIds.averageAttemptsContainer).gone()
        } else {
            requireView().findViewById<TextView>(ViewIds.dialogCongratsNumberAttempts).apply {
                text = yourAttempts.toString()
            }
            requireView().findViewById<TextView>(ViewIds.dialogCongratsAverageAttempts).apply {
                // Double.toString shows 4.0 as "4.0" and 3.5 as "3.5".
                text = averageAttempts.toString()
            }
        }


        playCongratsAnimation()
        requireView().findViewById<TextView>(ViewIds.dialogCongratsTitle).apply {
            text = title
        }

        requireView().findViewById<TextView>(ViewIds.dialogCongratsRewardDarkMatter).apply {
            text = rewardDarkMatter.toString()
        }

        requireView().findViewById<TextView>(ViewIds.dialogCongratsContinue).setOnClickListener {
            onContinueListener?.invoke()
            dismiss()

        }

        // Places the arrow so that it points at the target inside the attempts block
        with(requireView().findViewById<LottieAnimationView>(ViewIds.targetLottie)) {
            // Runs after every layout pass, so the arrow follows the target whenever sizes change.
            // Both coordinates add up parent-relative offsets. For y, with statistics.y 400,
            // container.y 50, arrow height 120 and target height 80, y = 400 + 50 - 40 = 410. The
            // arrow's bottom then lines up with the bottom of a target placed at the top of the
            // container.
            viewTreeObserver.addOnGlobalLayoutListener {
                requireView().findViewById<LottieAnimationView>(ViewIds.arrowLottie).y =
                    requireView().findViewById<LinearLayout>(ViewIds.dialogCongratsStatistics).y +
                            requireView().findViewById<LinearLayout>(ViewIds.numberAttemptsContainer).y -
                            (requireView().findViewById<LottieAnimationView>(ViewIds.arrowLottie).height - requireView().findViewById<LottieAnimationView>(
                                ViewIds.targetLottie
                            ).height)
                requireView().findViewById<LottieAnimationView>(ViewIds.arrowLottie).x =
                    requireView().findViewById<LinearLayout>(ViewIds.dialogCongratsStatistics).x +
                            requireView().findViewById<LinearLayout>(ViewIds.numberAttemptsContainer).x +
                            requireView().findViewById<LottieAnimationView>(ViewIds.targetLottie).x
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
