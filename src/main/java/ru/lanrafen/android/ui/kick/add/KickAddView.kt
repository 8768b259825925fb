package ru.lanrafen.android.ui.kick.add

/**
 * Callbacks a kick add or edit screen gives its presenter: dependency setup and finishing with a
 * result.
 */
interface KickAddView {
    fun injectDependencies()
    fun finishWithResult()
}
