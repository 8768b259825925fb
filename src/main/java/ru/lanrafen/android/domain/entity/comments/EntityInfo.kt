/*
 * Parcelable holder for one type string, mapped from the JSON key type.
 */
package ru.lanrafen.android.domain.entity.comments

import android.os.Parcelable

import com.squareup.moshi.Json

import kotlinx.android.parcel.Parcelize

@Parcelize
data class EntityInfo(@Json(name = "type") var type: String = "") : Parcelable
