/*
 * Covers three background flows: reminders, push messages and subscription purchases. Reminders
 * are seeded on server.services or made on the add screen, checked against the alarms in
 * AlarmManager, re-armed after boot, and turned into notifications when they fire. Push tests play
 * the FCM token callback and a received message, then check what the server was told. Purchase
 * tests reach the billing screen from the splash, with PlayStore installed or not, and check the
 * stored subscription. Every test uses the user signed in before it; alarms and notifications are
 * getters, so each read takes a fresh shadow of the system service.
 */
package ru.lanrafen.android

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import cn.carbswang.android.numberpickerview.library.NumberPickerView
import com.android.billingclient.api.ProxyBillingActivity
import com.hitechrush.jaxarush.R
import java.io.ByteArrayOutputStream
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.lanrafen.android.dialog.BillingErrorDialog
import ru.lanrafen.android.dialog.BillingSuccessDialog
import ru.lanrafen.android.domain.entity.schedule.Schedule
import ru.lanrafen.android.ui.billing.BillingActivity
import ru.lanrafen.android.ui.kick.KickActivity
import ru.lanrafen.android.ui.kick.add.KickAddEditActivity
import ru.lanrafen.android.ui.kick.timezone.KickTimeZoneActivity
import ru.lanrafen.android.ui.main.MainActivity
import ru.lanrafen.android.ui.main.MainPresenter2
import ru.lanrafen.android.utils.services.AppMessagingService
import ru.lanrafen.stub.Host
import ru.lanrafen.stub.HostRunner
import ru.lanrafen.stub.PlayStore
import ru.lanrafen.stub.User
import ru.lanrafen.stub.account
import ru.lanrafen.stub.services

/**
 * server, app, preferences and Host are used without being declared here, so they come from
 * StandInTest or the stub package.
 */
@RunWith(HostRunner::class)
class ServicesTest : StandInTest() {

    /**
     * Set again before every test, so each test works with its own freshly signed-in user.
     */
    private lateinit var user: User
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun signIn() {
        user = Host.signIn(server)
    }

    // --- reminders ---

    private fun schedules() = server.services.schedules[user].orEmpty().map { (it["time"] as Number).toInt() to it["dayOfWeek"] }

    /**
     * Each day becomes one schedule with a new id and a time in minutes after midnight, 540 (9:00)
     * by default; the user's list is created on first use. For example, ("MONDAY", "WEDNESDAY")
     * adds two entries at 540.
     */
    private fun givenSchedules(vararg days: String, time: Int = 9 * 60) =
        days.forEach { server.services.schedules.getOrPut(user) { mutableListOf() } += mutableMapOf("id" to ++server.services.lastScheduleId, "time" to time, "dayOfWeek" to it) }

    /** The reminders screen as the drawer opens it, once its list has loaded. */
    private fun kicks() = (Host.launch(Intent(app, KickActivity::class.java)) as KickActivity).also { Host.run(1000) }

    /**
     * Keeps only the laid-out children that carry a group time, so a row stands for all the days
     * that share one time.
     */
    private fun KickActivity.rows(): List<View> = findViewById<RecyclerView>(R.id.kickRecyclerView).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.findViewById<View?>(R.id.kickGroupTime) != null }
    }

    private fun KickActivity.times() = rows().map { it.findViewById<TextView>(R.id.kickGroupTime).text.toString() }

    /** The screen [activity] started for a result, launched; its request code must be [requestCode]. */
    private fun started(activity: Activity, requestCode: Int): Activity = shadowOf(activity).nextStartedActivityForResult.let {
        assertEquals(requestCode, it.requestCode)
        Host.launch(it.intent)
    }

    /** Hands the result [finished] set back to [caller], as Android does when it finishes. */
    private fun returnResult(caller: Activity, finished: Activity) =
        shadowOf(caller).receiveResult(finished.intent, shadowOf(finished).resultCode, shadowOf(finished).resultIntent)

    /**
     * The day buttons are read by index; index 0 is saved as MONDAY.
     */
    private fun Activity.day(index: Int) = findViewById<LinearLayout>(R.id.toggleButtonsContainer).getChildAt(index) as ToggleButton

    /**
     * Indices are taken relative to the raw values, so pick(7, 30) stands for 7:30, which is saved
     * as 7 * 60 + 30 = 450.
     */
    private fun KickAddEditActivity.pick(hours: Int, minutes: Int) {
        findViewById<NumberPickerView>(R.id.pickerHours).pickedIndexRelativeToRaw = hours
        findViewById<NumberPickerView>(R.id.pickerMinutes).pickedIndexRelativeToRaw = minutes
    }

    /**
     * Null when no snackbar is showing.
     */
    private fun Activity.snackbar(): String? = window.decorView.findViewById<TextView>(R.id.snackbarText)?.text?.toString()

    /** The weekday, hour and minute an alarm goes off at. */
    private fun whenOf(alarm: Long) = Calendar.getInstance().apply { timeInMillis = alarm }
        .let { Triple(it.get(Calendar.DAY_OF_WEEK), it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE)) }

    /**
     * Adding a reminder saves it on the server, shows it in the list and arms one alarm for its
     * weekday and time.
     */
    @Test
    fun anAddedReminderIsSavedListedAndArmsAWeeklyExactAlarm() {
        val kicks = kicks()
        kicks.findViewById<View>(R.id.addKickFab).performClick()
        // The add screen is started for request code 90.
        val add = started(kicks, 90) as KickAddEditActivity
        add.pick(7, 30)
        add.day(0).performClick()
        shadowOf(add).clickMenuItem(R.id.applyDays)
        Host.runUntil { add.isFinishing }
        // 7:30 on day 0 is stored as 450 minutes on MONDAY.
        assertEquals(listOf(450 to "MONDAY"), schedules())
        val alarm = alarms.scheduledAlarms.single()
        // RTC_WAKEUP wakes the device at the given wall-clock time.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(Triple(Calendar.MONDAY, 7, 30), whenOf(alarm.triggerAtTime))

        // The list reloads only after the add screen's result is handed back.
        returnResult(kicks, add)
        Host.runUntil { kicks.times() == listOf("7:30") }
    }

    /**
     * Two days at the same time form one row; tapping it edits both days, and the delete button
     * removes them along with their alarm.
     */
    @Test
    fun aReminderIsEditedAndDeletedFromTheList() {
        givenSchedules("MONDAY", "WEDNESDAY")
        val kicks = kicks()
        // A down and an up at the same spot count as a tap, not a swipe, on the sliding row.
        kicks.rows().single().findViewById<View>(R.id.slidingContainer).let { row ->
            val now = SystemClock.uptimeMillis()
            row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
            row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        }
        Host.run(500)
        val edit = started(kicks, 90) as KickAddEditActivity
        // Both days of the group, MONDAY and WEDNESDAY, arrive checked.
        assertTrue(edit.day(0).isChecked && edit.day(2).isChecked)
        edit.pick(10, 0)
        edit.day(2).performClick()
        shadowOf(edit).clickMenuItem(R.id.applyDays)
        Host.runUntil { edit.isFinishing }
        // 10:00 is 600 minutes; WEDNESDAY was unchecked, so only MONDAY remains.
        assertEquals(listOf(600 to "MONDAY"), schedules())
        assertEquals(Triple(Calendar.MONDAY, 10, 0), whenOf(alarms.scheduledAlarms.single().triggerAtTime))

        returnResult(kicks, edit)
        Host.runUntil { kicks.times() == listOf("10:00") }
        kicks.rows().single().findViewById<View>(R.id.kickGroupDelete).performClick()
        Host.runUntil { kicks.times().isEmpty() }
        // Deleting empties the server's list and cancels every armed alarm.
        assertEquals(listOf<Pair<Int, Any?>>(), schedules())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    /**
     * The zone picked on the time zone screen shows in the list header, is sent to the server and
     * is kept in preferences.
     */
    @Test
    fun thePickedTimeZoneIsShownAndSentToTheServer() {
        val kicks = kicks()
        kicks.findViewById<View>(R.id.timeZoneContainer).performClick()
        // The time zone screen is started for request code 91.
        val picker = started(kicks, 91) as KickTimeZoneActivity
        val list = picker.findViewById<RecyclerView>(R.id.timeZoneList)
        Host.runUntil { list.childCount > 0 }
        // The row's position comes from the same string array the picker shows.
        val index = app.resources.getStringArray(R.array.time_zone_array_key).indexOf("(UTC+03:00)")
        list.scrollToPosition(index)
        // Scrolling first makes that row laid out, so it has a view holder to click.
        Host.run(200)
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        returnResult(kicks, picker)
        // The server gets the offset in a short form, "+3".
        Host.runUntil { server.services.timeZones[user] == "+3" }
        assertEquals("(UTC+03:00)", kicks.findViewById<TextView>(R.id.timeZoneTitle).text.toString())
        assertEquals("(UTC+03:00)", runBlocking { preferences.getTimeZoneTitle() })
    }

    /** The slip: the screen kept the 20-reminder limit only until it was recreated, e.g. by a rotation. */
    @Test
    fun theTwentyReminderLimitHoldsAfterARotation() {
        // 7 + 7 + 5 = 19 reminders, one below the limit of 20.
        givenSchedules("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY")
        givenSchedules("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY", time = 10 * 60)
        givenSchedules("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", time = 11 * 60)
        val kicks = kicks()
        kicks.findViewById<View>(R.id.addKickFab).performClick()
        // recreate() rebuilds the add screen as a rotation would, before any day is chosen.
        val rotated = Robolectric.buildActivity(KickAddEditActivity::class.java, shadowOf(kicks).nextStartedActivityForResult.intent)
            .setup().recreate().get()
        // The first day makes 20 and is accepted; the second would make 21, so it stays unchecked
        // and the error snackbar shows.
        rotated.day(0).performClick()
        rotated.day(1).performClick()
        assertTrue(rotated.day(0).isChecked)
        assertFalse(rotated.day(1).isChecked)
        Host.runUntil { rotated.snackbar() == app.getString(R.string.schedule_add_error) }
    }

    @Test
    fun atTwentyRemindersTheListRefusesToAddMore() {
        givenSchedules("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY")
        givenSchedules("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY", time = 10 * 60)
        givenSchedules("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", time = 11 * 60)
        val kicks = kicks()
        kicks.findViewById<View>(R.id.addKickFab).performClick()
        assertNull(shadowOf(kicks).nextStartedActivityForResult)
        Host.runUntil { kicks.snackbar() == app.getString(R.string.schedule_add_error) }
    }

    @Test
    fun afterABootSavedRemindersAreArmedAndAFiredOneNotifiesAndArmsNextWeek() {
        // A Friday reminder at 480 minutes (8:00) is stored only in preferences, as it would be
        // before a reboot.
        runBlocking { preferences.addAlarmSchedules(listOf(Schedule(5, 8 * 60, "FRIDAY"))) }
        // The boot broadcast makes the app arm its saved reminders.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Host.run(200)
        val armed = alarms.scheduledAlarms.single()
        assertEquals(Triple(Calendar.FRIDAY, 8, 0), whenOf(armed.triggerAtTime))

        // The system delivers the alarm to the receiver its intent names.
        val fired = shadowOf(armed.operation).savedIntent
        (Class.forName(fired.component!!.className).newInstance() as BroadcastReceiver).onReceive(app, fired)
        val shown = notifications.allNotifications.single()
        // The text is one of the array's messages, so the test does not depend on which one is
        // picked.
        assertTrue(shadowOf(shown).contentText.toString() in app.resources.getStringArray(R.array.notification_kick_texts_array))
        assertEquals(R.drawable.ic_notification, shown.smallIcon.resId)
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel(shown.channelId) != null)
        // The tap opens an activity through an immutable PendingIntent.
        assertTrue(shadowOf(shown.contentIntent).isActivity && shadowOf(shown.contentIntent).flags and PendingIntent.FLAG_IMMUTABLE != 0)
        // Firing arms the same reminder 7 * 24 * 3600 * 1000 = 604,800,000 ms later, one week on.
        assertEquals(armed.triggerAtTime + 7 * 24 * 3600 * 1000L, alarms.scheduledAlarms.single().triggerAtTime)

        // One that goes off (and so leaves the system's list) while the app is open shows nothing, yet still arms the week after.
        val next = alarms.scheduledAlarms.single()
        // Cancelling removes the alarm from the shadow's list, as firing would.
        app.getSystemService(AlarmManager::class.java).cancel(next.operation)
        // Opening the reminders screen puts the app in the foreground.
        kicks()
        (Class.forName(fired.component!!.className).newInstance() as BroadcastReceiver).onReceive(app, shadowOf(next.operation).savedIntent)
        // Still only the earlier notification: none is shown while the app is open.
        assertEquals(1, notifications.allNotifications.size)
        // The alarm armed again has the same trigger time as the one just cancelled.
        assertEquals(next.triggerAtTime, alarms.scheduledAlarms.single().triggerAtTime)
    }

    // --- push messages ---

    /** The host has no Google Play services, so the FCM library hands the main screen no token: its callback is played here. */
    @Test
    fun theTokenThePushServiceHandsTheMainScreenIsRegisteredOnce() {
        val main = Host.launch(Intent(app, MainActivity::class.java)) as MainActivity
        Host.run(1000)
        assertTrue(server.services.tokens.isEmpty())
        // The presenter is taken from the Koin context and given the main screen, since the test
        // calls its callback directly.
        val presenter = KoinContextHandler.get().get<MainPresenter2>().apply { setView(main) }
        presenter.sendFCMTokenIfNeed("fcm-1")
        // Waits until the server has the token and preferences record it as sent.
        Host.runUntil { server.services.tokens == listOf("fcm-1") && preferences.isFcmTokenSent() }
        presenter.sendFCMTokenIfNeed("fcm-2")
        Host.run(500)
        // Once a token is marked as sent, a new one is neither sent nor stored.
        assertEquals(listOf("fcm-1"), server.services.tokens)
        assertEquals("fcm-1", preferences.getFcmToken())
    }

    /**
     * A received push is shown, reported as delivered, and its tap opens the main screen, which
     * reports it opened and follows click_url.
     */
    @Test
    fun aPushIsShownReportedDeliveredAndOpensTheMainScreenWhichReportsItOpened() {
        // The stored token is the fcmIdentifier sent with both events.
        preferences.setFcmToken("fcm-1")
        // Serves an 8×8 JPEG as the user's avatar so the notification's image URL can load from
        // the server.
        server.account.avatars[user] = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // The extras take the shape of an FCM data message; handleIntent runs the service's
        // handling on it.
        Robolectric.setupService(AppMessagingService::class.java).handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("gcm.notification.title", "New course").putExtra("gcm.notification.body", "Kotlin is here")
            .putExtra("gcm.notification.image", "${server.url}api/1.0/rest/users/user${user.id}/avatar")
            .putExtra("click_url", "https://courses.example/me/achievements")
            .putExtra("google.message_id", "m-1").putExtra("type", "backend_notification"))
        Host.runUntil { notifications.allNotifications.isNotEmpty() && server.services.events.isNotEmpty() }
        val shown = notifications.allNotifications.single()
        assertEquals("New course" to "Kotlin is here", shadowOf(shown).contentTitle.toString() to shadowOf(shown).contentText.toString())
        assertTrue(shadowOf(shown.contentIntent).flags and PendingIntent.FLAG_IMMUTABLE != 0)
        // The first event is delivered_time with the message id and the stored token.
        assertEquals("delivered_time" to listOf("m-1", "fcm-1"), server.services.events[0].let { it.first to listOf(it.second["messageId"], it.second["fcmIdentifier"]) })

        // Launching the PendingIntent's saved intent stands for the user tapping the notification.
        val main = Host.launch(shadowOf(shown.contentIntent).savedIntent)
        Host.runUntil { server.services.events.size == 2 }
        // The second event is opened_time with the same message id and token.
        assertEquals("opened_time" to listOf("m-1", "fcm-1"), server.services.events[1].let { it.first to listOf(it.second["messageId"], it.second["fcmIdentifier"]) })
        Host.runUntil { shadowOf(main).peekNextStartedActivity() != null }
        // The main screen opens the achievements screen for this click_url.
        assertEquals("ru.lanrafen.android.ui.achievements.AchievementsActivity", shadowOf(main).nextStartedActivity.component!!.className)
    }

    // --- subscription purchase ---

    private fun Activity.dialog(type: Class<*>) = (this as FragmentActivity).supportFragmentManager.findFragmentByTag(type.name)

    /** The splash of a user who finished the start quiz and has not registered yet, and the purchase screen it starts for request 98. */
    private fun purchaseScreen(): Pair<Activity, BillingActivity> {
        runBlocking { preferences.setUserLogin(false); preferences.setStartQuizFinished(true) }
        val splash = Host.launchApp()
        // The splash starts the purchase screen asynchronously, so this waits for its request.
        Host.runUntil { shadowOf(splash).peekNextStartedActivityForResult() != null }
        return splash to started(splash, 98) as BillingActivity
    }

    /**
     * The number of products the purchase list shows.
     */
    private fun BillingActivity.products() = findViewById<RecyclerView>(R.id.rvProductList).adapter!!.itemCount

    /**
     * With no store installed, the purchase screen shows the service-unavailable error, lists no
     * products and grants nothing.
     */
    @Test
    fun withoutAStoreThePurchaseScreenSaysSoAndTheUserStaysUnpaid() {
        val (_, billing) = purchaseScreen()
        Host.runUntil { billing.dialog(BillingErrorDialog::class.java)?.view != null }
        assertEquals(app.getString(R.string.billing_error_service_unavailable),
            billing.dialog(BillingErrorDialog::class.java)!!.requireView().findViewById<TextView>(R.id.errorText).text.toString())
        assertEquals(app.getString(R.string.billing_title), billing.findViewById<TextView>(R.id.billingTitle).text.toString())
        assertEquals(0, billing.products())
        assertFalse(preferences.hasSubscription())
    }

    /**
     * A purchase counts only after the server has verified it and the app has consumed it.
     */
    @Test
    fun aPurchaseIsVerifiedByTheServerConsumedAndOnlyThenMakesTheUserASubscriber() {
        // Installing the store before the screen opens lets it connect and list its 3 products.
        val store = PlayStore.install(server)
        val (splash, billing) = purchaseScreen()
        Host.runUntil { billing.products() == 3 }
        billing.findViewById<View>(R.id.tvGoPremium).performClick()
        // Go premium starts the billing library's ProxyBillingActivity for the store's flow.
        assertEquals(ProxyBillingActivity::class.java.name, shadowOf(billing).nextStartedActivity.component!!.className)
        Host.run(500)
        // Starting the flow alone grants nothing.
        assertFalse(preferences.hasSubscription())

        store.buy("android_year_product")
        Host.runUntil { billing.dialog(BillingSuccessDialog::class.java)?.view != null }
        assertTrue(preferences.hasSubscription())
        // The store owns nothing any more, so the purchase was consumed.
        assertTrue(store.owned.isEmpty())
        // The server records the product key as the user's subscription.
        assertEquals("android_year_product", server.services.subscriptions[user]!!["key"])
        billing.dialog(BillingSuccessDialog::class.java)!!.requireView().findViewById<View>(R.id.continueButton).performClick()
        // Continuing closes the purchase screen with RESULT_OK for the splash.
        assertEquals(Activity.RESULT_OK, shadowOf(billing).resultCode)
        returnResult(splash, billing)
    }

    /**
     * A purchase the server never received gets the "payment not found" snackbar and stays owned
     * in the store, unconsumed and unpaid.
     */
    @Test
    fun aPurchaseTheServerCannotVerifyIsNotConsumedAndPaysNothing() {
        val store = PlayStore.install(server)
        val (_, billing) = purchaseScreen()
        Host.runUntil { billing.products() == 3 }
        store.buy("android_month_product", toServer = false)
        Host.runUntil { billing.snackbar() == app.getString(R.string.payment_not_found) }
        assertFalse(preferences.hasSubscription())
        // The unverified purchase stays owned in the store.
        assertEquals(1, store.owned.size)
        assertNull(server.services.subscriptions[user])
        assertNull(billing.dialog(BillingSuccessDialog::class.java))
    }

    /** Once its store connection is back (here the store arrives after the screen opened), the app sends every owned purchase again. */
    @Test
    fun aPurchaseSentAgainAfterTheStoreReconnectsIsVerifiedAgainAndPaid() {
        val (_, billing) = purchaseScreen()
        // Without a store, the screen first shows the service-unavailable error.
        Host.runUntil { billing.dialog(BillingErrorDialog::class.java)?.view != null }
        // The store arrives only after the screen has opened.
        val store = PlayStore.install(server)
        store.buy("android_month_product", toServer = false)
        Host.runUntil { billing.snackbar() == app.getString(R.string.payment_not_found) }
        // The year purchase is verified and paid even though the month one before it was not.
        store.buy("android_year_product")
        Host.runUntil { billing.dialog(BillingSuccessDialog::class.java)?.view != null }
        assertTrue(preferences.hasSubscription())
        // Only the unverified month purchase is still owned; the verified year purchase was
        // consumed.
        assertEquals(listOf("android_month_product"), store.owned.values.map { JSONObject(it).getString("productId") })
    }
}
