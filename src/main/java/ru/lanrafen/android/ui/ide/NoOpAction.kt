/*
 * Singleton no-argument function that does nothing, usable as a default callback.
 */
package ru.lanrafen.android.ui.ide

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
