/*
 * Receives Firebase Cloud Messaging intents and logs every extra. When a title, body and image URL
 * are all present, it hands them to the injected notification helper to show an image
 * notification, then asks the event manager to report delivery. Both collaborators come lazily
 * from Koin on first use.
 */
package ru.lanrafen.android.utils.services

import android.annotation.SuppressLint
import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import org.koin.android.ext.android.inject
import ru.lanrafen.android.achievements.NotificationHelper

@SuppressLint("MissingFirebaseInstanceTokenRefresh")
class AppMessagingService : FirebaseMessagingService() {

    private val notificationPresenter: NotificationHelper by inject()
    private val eventManager: NotificationEventManager by inject()

    // Handles every incoming message intent: logs its extras and shows an image notification.
    override fun handleIntent(intent: Intent) {
        if (intent != null) {
            intent.extras?.let { extras ->
                for (key in extras.keySet()) {
                    Log.e("messaging", "$key : ${if (extras.get(key) != null) extras.get(key) else "NULL"}")
                }
            }
            val title = intent.getStringExtra("gcm.notification.title")
            val messageId = intent.getStringExtra("google.message_id")
            val body = intent.getStringExtra("gcm.notification.body")
            val imageUrl = intent.getStringExtra("gcm.notification.image")
            val click_url = intent.getStringExtra("click_url")
            val notificationType = intent.getStringExtra("type")

            // If any of these three is missing, nothing is shown and no delivered event is sent,
            // while the click URL, message id and type may still be null.
            if (title != null &&
                body != null &&
                imageUrl != null
            ) {

                notificationPresenter.showImageNotification(title, body, imageUrl, click_url, messageId,
                    notificationType)

                // Runs only after the notification is shown; the manager decides for itself
                // whether this type is reported.
                eventManager.sendDeliveredEvent(notificationType, messageId)
            }
        }
    }
}
