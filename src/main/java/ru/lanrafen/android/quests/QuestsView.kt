/*
 * Callbacks the presenter uses to push the list and banner decision.
 */
package ru.lanrafen.android.quests

import ru.lanrafen.android.domain.entity.additional.QuestWithLevels

interface QuestsView {

    fun showQuests(questWithLevels: List<QuestWithLevels>)
    fun showBanner()
    fun hideBanner()
}
