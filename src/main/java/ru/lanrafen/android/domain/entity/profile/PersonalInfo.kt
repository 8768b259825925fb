/*
 * Groups seven optional PersonalData fields; each defaults to null, so a missing field differs
 * from one holding empty data.
 */
package ru.lanrafen.android.domain.entity.profile

data class PersonalInfo(
    var city: PersonalData? = null,
    var country: PersonalData? = null,
    var job: PersonalData? = null,
    var name: PersonalData? = null,
    var picture: PersonalData? = null,
    var position: PersonalData? = null,
    var status: PersonalData? = null
)
