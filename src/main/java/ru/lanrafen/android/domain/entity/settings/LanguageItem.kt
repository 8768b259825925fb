/*
 * Groups a language key, a country, an integer flag and a Locale.
 */
package ru.lanrafen.android.domain.entity.settings

import java.util.Locale

class LanguageItem(
    var key: String  = "",
    var country: String = "",
    var flag: Int,
    var locale: Locale
)
