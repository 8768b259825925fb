/*
 * Lets a presenter reach its view of type T, or null.
 */
package ru.lanrafen.android.base

interface QuestionAddPresenter<T> {

    fun getView(): T?
}
