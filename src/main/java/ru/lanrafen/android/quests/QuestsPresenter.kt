/*
 * Loads quests with their levels and decides whether the discount banner appears, pushing results
 * to an optional QuestsView. Loads and banner checks run through the base class's launchDataLoad,
 * and a list update from the fragment triggers the banner check. The last banner time is stored
 * through the preferences manager.
 */
package ru.lanrafen.android.quests

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.additional.QuestWithLevels
import ru.lanrafen.android.achievements.PreferencesManager

class QuestsPresenter(
    private val repository: Repository,
    private val preferencesManager: PreferencesManager,
    scope: CoroutineScope
) : AbstractQuestsPresenter(scope) {

    private var view: QuestsView? = null

    override fun getView(): QuestsView? = view

    fun setView(view: QuestsView?) {
        this.view = view
    }

    private fun loadQuestsWithLevels(recreate: Boolean, setToolbarTitle: Boolean) =
        launchDataLoad(recreate, setToolbarTitle) {
            // Levels are fetched with one repository call per quest, in list order.
            val content = repository
                .getQuests()
                .map { quest ->
                    QuestWithLevels(quest, repository.getQuestLevels(quest.key))
                }
            // If no view is attached, the loaded list is dropped.
            view?.showQuests(content)
        }

    fun loadQuestsCached() = loadQuestsWithLevels(recreate = false, setToolbarTitle = true)

    // Records the time the banner is shown; the banner may be shown again only after 24 hours.
    private fun showBannerOrNot(): Boolean {
        val privateShowTime = preferencesManager.getDiscountBannerShowTime()
        val currentShowTime = System.currentTimeMillis()

        // Zero means no time was stored, so the first check stores now and shows the banner.
        if (privateShowTime == 0L) {
            preferencesManager.setDiscountBannerShowTime(currentShowTime)
            return true
        }

        // Integer division floors: 23 h 59 min gives 23, so no banner and no timestamp update.
        val hours = (currentShowTime - privateShowTime) / (60 * 60 * 1000)
        if (hours >= 24) {
            preferencesManager.setDiscountBannerShowTime(currentShowTime)
        }
        return hours >= 24
    }

    fun checkBanner() = launchDataLoad(false, false) {
        // Logged-out users get neither showBanner nor hideBanner.
        if (!repository.isUserLogin()) {
            return@launchDataLoad
        }

        if (repository.isBannerActive() && showBannerOrNot()) {
            view?.showBanner()
        } else {
            view?.hideBanner()
        }
    }

    fun refreshQuests() = loadQuestsWithLevels(recreate = true, setToolbarTitle = false)

}
