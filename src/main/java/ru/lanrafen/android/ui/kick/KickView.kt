/*
 * Screen callbacks for pushing schedule groups, empty-state placement and time zone titles.
 */
package ru.lanrafen.android.ui.kick

import ru.lanrafen.android.domain.entity.additional.KickGroup

interface KickView {

    fun showKickGroups(kickGroups: List<KickGroup>)

    fun showEmptyView()

    fun onTimeZoneSelected(timeZoneTitle: String)

    fun positionEmptyView()
}
