/*
 * Short app description mapped from JSON, keyed by id and projectKey, with a title and several URL
 * strings.
 */
package ru.lanrafen.android.domain.entity.notification

import android.os.Parcelable
import com.squareup.moshi.Json
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcel read and write code for all eight fields, so no manual CREATOR is
 * needed.
 */
@Parcelize
data class AppShortInfo(
    @Json(name = "id") var id: Int = 0,
    @Json(name = "projectKey") var projectKey: String = "",
    @Json(name = "title") var title: String = "",
    @Json(name = "iconUrl") var iconUrl: String = "",
    @Json(name = "coverUrl") var coverUrl: String = "",
    @Json(name = "pictureUrl") var pictureUrl: String = "",
    @Json(name = "pageUrl") var pageUrl: String = "",
    @Json(name = "appUrl") var appUrl: String = ""
) : Parcelable
