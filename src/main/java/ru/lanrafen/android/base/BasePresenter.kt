/*
 * Runs a screen's loads as coroutines in one injected scope and routes each failure to the
 * BaseView method that matches its type. launchDataLoad takes the view from getView, wraps the
 * block in progress and refresh calls, and passes any non-cancellation exception to handleError.
 * cancelJobs stops the running children but keeps the scope usable. onDestroy cancels the scope
 * itself, after which no new load runs.
 */
package ru.lanrafen.android.base

import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.lanrafen.android.core.ErrorMessages
import ru.lanrafen.android.data.remote.AuthException
import ru.lanrafen.android.data.remote.NoNetworkException
import ru.lanrafen.android.data.remote.RequestLimitException
import ru.lanrafen.android.domain.entity.profile.Profile

/**
 * Abstract base presenter.
 */
abstract class BasePresenter<T>(
    private val scope: CoroutineScope
) : QuestionAddPresenter<T> {

    /**
     * Base action for every descendant dispose itself
     */
    open fun onDestroy() {
        // The check skips a second cancel when the scope is already inactive.
        if (scope.isActive) {
            scope.cancel()
        }
    }

    /**
     * Cancels the running loads and keeps the scope for later ones.
     */
    fun cancelJobs() = scope.coroutineContext.cancelChildren()

    /**
     * Handle encountered error
     */
    fun handleError(view: BaseView, exception: Exception) {
        // Branch order matters: SocketTimeoutException is an IOException, so it must come before
        // the IOException branch to get the timeout message. An HttpException with no response
        // shows nothing.
        when (exception) {
            is AuthException -> view.redirectToSplash()
            is NoNetworkException -> view.showEmpty()
            is RequestLimitException -> view.showRequestLimitError()
            is SocketTimeoutException -> view.showTimeoutError()
            is IOException -> view.showNetworkError()
            is HttpException -> {
                exception.response()?.let { response ->
                    val code = response.code()
                    // A missing body becomes an empty string, so parseErrorCode always gets text.
                    val errorBody = response.errorBody()?.string() ?: ""
                    val errorCode = ErrorMessages.parseErrorCode(errorBody)

                    // For example, a 500 whose body yields no code ends in showErrorCode(500).
                    if (errorCode.isNotEmpty()) {
                        view.showError(errorCode)
                    } else {
                        view.showErrorCode(code)
                    }
                }
            }
            else -> view.showUnknownError()
        }
    }

    /**
     * Helper to check if profile id is even number.
     */
    fun isEvenId(profile: Profile) = profile.id % 2 == 0

    /**
     * Helper to launch coroutine data load action.
     */
    fun launchDataLoad(
        showProgress: Boolean = true,
        showRefresh: Boolean = false,
        block: suspend () -> Unit
    ): Job =
        scope.launch {
            // With no view, or a view that is not a BaseView, the coroutine ends before the block
            // runs and nothing is shown.
            val baseView = getView() as? BaseView ?: return@launch

            try {
                if (showProgress) baseView.showContent()
                block()
            } catch (ex: CancellationException) {
                // Rethrown so that cancellation from cancelJobs or onDestroy ends the coroutine
                // instead of being reported as an unknown error.
                throw ex
            } catch (ex: Exception) {
                ex.printStackTrace()
                handleError(baseView, ex)
            } finally {
                // Finally also runs on cancellation, so the progress and refresh indicators are
                // cleared even when a load is stopped.
                if (showProgress) baseView.cancelRequests()
                if (showRefresh) baseView.hideRefresh()
            }
        }
}
