/*
 * Empty view contract used as ForumBasePresenter's view type.
 */
package ru.lanrafen.android.ui.forum.main

interface PresenterView {

}
