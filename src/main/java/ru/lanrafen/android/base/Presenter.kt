package ru.lanrafen.android.base

/**
 * Marker for a presenter bound to a view of type V; it declares no members.
 */
interface Presenter<V>
