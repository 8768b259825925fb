/*
 * Bundle getters that turn a missing value into a crash (!!) or into an empty string, for keys the
 * caller always writes.
 */
package ru.lanrafen.android.extensions2

import android.os.Bundle
import android.os.Parcelable

/**
 * For keys that are always written; a missing one throws.
 */
fun <T : Parcelable> Bundle.getParcelableNotNull(key: String): T = getParcelable<T>(key)!!

/**
 * Throws NullPointerException when the key is absent.
 */
fun <T : Parcelable> Bundle.getParcelableArrayListNotNull(key: String): ArrayList<T> = getParcelableArrayList<T>(key)!!

/**
 * An absent key gives an empty string.
 */
fun Bundle.getStringExt(key: String): String = getString(key) ?: ""
