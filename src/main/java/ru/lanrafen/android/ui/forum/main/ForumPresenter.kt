/*
 * Forum main-screen presenter that holds a Repository and passes its scope to ForumBasePresenter;
 * getView returns its own private view field.
 */
package ru.lanrafen.android.ui.forum.main

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository

class ForumPresenter(
        private val repository: Repository,
        scope: CoroutineScope
) : ForumBasePresenter(scope) {

    private var view: PresenterView? = null

    override fun getView() = view

}
