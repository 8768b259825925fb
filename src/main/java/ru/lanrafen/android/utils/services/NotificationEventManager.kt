/*
 * Reports when a push message is delivered or opened. Each report is sent to the repository in a
 * coroutine launched on the injected scope, so callers do not wait for it. Both paths read the
 * stored FCM token and skip the report when the message id is null or the token is empty or
 * whitespace. They stamp the event with the current time in epoch milliseconds.
 */
package ru.lanrafen.android.utils.services

import com.google.android.gms.common.util.Strings
import java.util.Date
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.Repository

class NotificationEventManager(
    private val repository: Repository,
    private val preferencesManager: PreferencesManager,
    private val scope: CoroutineScope
) {

    fun sendDeliveredEvent(notificationType: String?, messageId: String?) {
        // Null or any other type returns before a coroutine starts, so only backend notifications
        // are reported as delivered.
        if (notificationType != "backend_notification") {
            return
        }

        // Keyed by CoroutineExceptionHandler, so this element serves as the launched coroutine's
        // exception handler.
        scope.launch(NotificationExceptionHandler(CoroutineExceptionHandler)) {
            val token = preferencesManager.getFcmToken()
            if (messageId != null && !Strings.isEmptyOrWhitespace(token)) {
                val deliveredTime: Long = Date().getTime()
                repository.sendFcmEvent(
                    token,
                    messageId,
                    1,
                    deliveredTime
                )
            }
        }
    }

    /**
     * Unlike delivery, opening is reported without any type check.
     */
    fun sendOpenedEvent(messageId: String?) {
        scope.launch(EventExceptionHandler(CoroutineExceptionHandler)) {
            val token = preferencesManager.getFcmToken()
            if (messageId != null && !Strings.isEmptyOrWhitespace(token)) {
                val openedTime: Long = Date().getTime()
                repository.sendFcmEvent2(
                    token,
                    messageId,
                    1,
                    openedTime
                )
            }
        }
    }
}
