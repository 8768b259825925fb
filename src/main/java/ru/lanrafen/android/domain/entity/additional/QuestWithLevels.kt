/*
 * Bundles a quest with the list of its levels.
 */
package ru.lanrafen.android.domain.entity.additional

import ru.lanrafen.android.domain.entity.quests.Quest
import ru.lanrafen.android.domain.entity.quests.QuestLevel

data class QuestWithLevels(
    val quest: Quest,
    val levels: List<QuestLevel>
)
