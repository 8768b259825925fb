/*
 * Shows the in-app review flow when the stored preference allows it, and clears that preference
 * once a launched flow completes.
 */
package ru.lanrafen.android.achievements

import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.review.ReviewManager

class ReviewPrompter(
    private val preferencesManager: PreferencesManager,
    private val reviewManager: ReviewManager
) {

    private fun requestReview(activity: AppCompatActivity) {
        reviewManager.requestReviewFlow()
            .addOnCompleteListener { request ->
                if (request.isSuccessful) {
                    // If the request fails, the preference stays set, so a later promptReview
                    // tries again. The completion listener runs whatever the outcome of the
                    // launch.
                    reviewManager.launchReviewFlow(activity, request.result)
                        .addOnCompleteListener {
                            preferencesManager.setShowAppReview(false)
                        }
                }
            }
    }

    fun promptReview(activity: AppCompatActivity) {
        if (preferencesManager.isShowAppReview()) {
            requestReview(activity)
        }
    }

}
