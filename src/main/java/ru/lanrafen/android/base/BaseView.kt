/*
 * Screen callbacks that presenters call to show progress, refresh and error states.
 */
package ru.lanrafen.android.base

interface BaseView {

    fun showTimeoutError()

    fun showNetworkError()

    fun cancelRequests()

    fun hideRefresh()

    fun redirectToSplash()

    fun showContent()

    fun showErrorCode(code: Int)

    fun showRequestLimitError()

    fun showError(errorCode: String)

    fun showUnknownError()

    fun showEmpty()
}
