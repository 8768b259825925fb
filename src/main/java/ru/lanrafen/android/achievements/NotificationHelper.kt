/*
 * Creates the notification channel once per helper, then builds notifications that open an
 * activity through a PendingIntent. Reminders all share the fixed id KICK_ID, so a new one
 * replaces the one on screen. Picture pushes each get a time-based id and go out only from Glide's
 * bitmap callback. Every notification is built by builder, which sets the shared icon, text,
 * auto-cancel and the tap intent.
 */
package ru.lanrafen.android.achievements

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.extensions2.fetchGlideBitmapByURL
import ru.lanrafen.android.ui.main.MainActivity
import ru.lanrafen.android.ui.splash.SplashActivity

/**
 * Posts the app's notifications on one channel: study reminders, which open the app, and pushes
 * with a picture, which open the main screen with the push's link and ids.
 */
class NotificationHelper(private val context: Context) {

    init {
        // Channels exist only from Android O on. Creating a channel that already exists with the
        // same id adds no second one, so building many helpers is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    /**
     * requestCode tells the PendingIntents apart. With FLAG_UPDATE_CURRENT, a new notification
     * with the same code replaces the extras of the earlier pending intent. The immutability flag
     * is required on recent Android versions.
     */
    private fun builder(text: String, intent: Intent, requestCode: Int) =
        NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

    /**
     * A new reminder replaces the one still shown.
     */
    fun showSimpleNotification(text: String) {
        val intent = Intent(context, SplashActivity::class.java)
        // KICK_ID is both the request code and the notification id, so the new reminder and its
        // intent replace the old ones.
        val notification = builder(text, intent, KICK_ID)
            .setContentTitle(context.getString(R.string.app_name))
            .build()
        NotificationManagerCompat.from(context).notify(KICK_ID, notification)
    }

    /**
     * Nothing is shown until the picture has loaded, and nothing if it fails to.
     */
    fun showImageNotification(
        title: String,
        body: String,
        imageUrl: String,
        clickUrl: String?,
        messageId: String?,
        type: String?
    ) {
        // The millisecond clock is cut to an Int and may turn negative, which is still a valid id.
        // Two pushes in the same millisecond share an id, and the later one replaces the earlier.
        val id = System.currentTimeMillis().toInt()
        val intent = Intent(context, MainActivity::class.java).apply {
            // The link, when present, becomes the intent's data URI, which MainActivity reads.
            clickUrl?.let { data = Uri.parse(it) }
            putExtra("extra.EXTRA_NOTIFICATION_FCM_ID", messageId)
            putExtra("extra.EXTRA_NOTIFICATION_PUSH_TYPE", type)
        }
        // Runs asynchronously. The intent and id are fixed before the load, so a late picture
        // still opens the push it belongs to.
        context.fetchGlideBitmapByURL(imageUrl) { bitmap ->
            val notification = builder(body, intent, id)
                .setContentTitle(title)
                .setLargeIcon(bitmap)
                .setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                .build()
            NotificationManagerCompat.from(context).notify(id, notification)
        }
    }

    companion object {
        private const val CHANNEL_ID = "default"
        private const val KICK_ID = 1
    }
}
