/*
 * Holds a currency's code, name and symbol in mutable fields.
 */
package ru.lanrafen.android.ui.billing

data class Currency(var code: String, var name: String, var symbol: String)
