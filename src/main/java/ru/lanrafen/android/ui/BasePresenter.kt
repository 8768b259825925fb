/*
 * The contract for presenters that keep a nullable view reference and clear it in detach.
 */
package ru.lanrafen.android.ui

/**
 * A presenter that holds its view while attached and lets it go on detach.
 */
interface BasePresenter<V> {
    var view: V?

    fun detach()
}
