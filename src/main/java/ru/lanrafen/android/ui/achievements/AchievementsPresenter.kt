/*
 * Loads achievements and the profile from the repository inside launchDataLoad and pushes them to
 * the attached view. The two public methods differ only in the flags they pass to launchDataLoad.
 * Both use one suspend helper that shows the results and then sets the empty state.
 */
package ru.lanrafen.android.ui.achievements

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.achievements.Achievement
import ru.lanrafen.android.domain.entity.profile.Profile

class AchievementsPresenter(private val repository: Repository, scope: CoroutineScope) : AchievementsBasePresenter(scope) {

    private var view: AchievementsView? = null

    fun attachView(view: AchievementsView) {
        this.view = view
    }

    override fun getView(): AchievementsView? = view

    /**
     * The first load shows progress and no refresh indicator; refresh uses the opposite settings.
     */
    fun getAchievementsWithProfile() {
        launchDataLoad(true, false) {
            getAchievementsWithProfile { achievements, profile ->
                view?.showAchievements(achievements, profile)
            }
        }
    }

    fun refreshAchievements() {
        launchDataLoad(false, true) {
            getAchievementsWithProfile { achievements, profile ->
                view?.showAchievements(achievements, profile)
            }
        }
    }

    /**
     * The profile is requested only after achievements return, and an exception from either
     * request skips showResult and the empty-state call.
     */
    private suspend fun getAchievementsWithProfile(showResult: (achievements: List<Achievement>, profile: Profile) -> Unit) {
        val achievements = repository.getAchievements()
        val profile = repository.getProfile()

        showResult(achievements, profile)

        // With zero achievements, the view first gets showAchievements with an empty list and then
        // showEmpty.
        if (achievements.isEmpty()) {
            view?.showEmpty()
        } else {
            view?.hideEmpty()
        }
    }
}
