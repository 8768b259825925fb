/*
 * Holds one tip read by Moshi from matching JSON names. Every property has a default, so a tip can
 * be built without arguments.
 */
package ru.lanrafen.android.domain.entity.tip

import com.squareup.moshi.Json

data class Tip(
        @Json(name = "type")
        var type: String = "",
        @Json(name = "priority")
        var priority: Int = 0,
        @Json(name = "key")
        var key: String = "",
        @Json(name = "name")
        var name: String = "",
        @Json(name = "code")
        var code: String = ""
)
