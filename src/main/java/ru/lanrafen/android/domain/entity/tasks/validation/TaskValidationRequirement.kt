/*
 * Holds one requirement reported by task validation, mapped from JSON by Moshi field names and
 * passed between Android components as a Parcelable.
 */
package ru.lanrafen.android.domain.entity.tasks.validation

import android.os.Parcelable

import com.squareup.moshi.Json

import kotlinx.android.parcel.Parcelize

@Parcelize
data class TaskValidationRequirement(
        @Json(name = "status") var status: String = "",
        @Json(name = "description") var description: String = "",
        @Json(name = "premiumRequired") var premiumRequired: String = "",
        @Json(name = "recommendation") var recommendation: TaskValidationRequirementRecommendation? = null
) : Parcelable
