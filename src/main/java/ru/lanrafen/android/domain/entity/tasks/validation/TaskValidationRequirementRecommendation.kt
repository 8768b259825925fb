/*
 * Holds the optional recommendation attached to a validation requirement (a description, a
 * teacher, and premiumRequired kept as a string), mapped from JSON by Moshi and made parcelable
 * with @Parcelize.
 */
package ru.lanrafen.android.domain.entity.tasks.validation

import android.os.Parcelable

import com.squareup.moshi.Json

import kotlinx.android.parcel.Parcelize

@Parcelize
data class TaskValidationRequirementRecommendation(
        @Json(name = "description") var description: String = "",
        @Json(name = "teacher") var teacher: String = "",
        @Json(name = "premiumRequired") var premiumRequired: String = ""
) : Parcelable
