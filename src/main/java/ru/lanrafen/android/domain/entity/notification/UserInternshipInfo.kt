/*
 * Carries one description string from the JSON key description, parcelable for passing between
 * components.
 */
package ru.lanrafen.android.domain.entity.notification

import android.os.Parcelable
import com.squareup.moshi.Json
import kotlinx.android.parcel.Parcelize

@Parcelize
data class UserInternshipInfo(

    @Json(name = "description")
    var description: String = ""

) : Parcelable
