/*
 * Stores app settings, session and login state, and JSON-encoded objects in two SharedPreferences
 * stores, and reads them back. Objects such as profiles, task templates, user solutions and
 * schedule lists are turned into JSON strings with Moshi. Schedule lists are changed by reading
 * the whole stored list, editing it in memory and writing the whole list back. The session id is
 * also kept in a field, so its getter never touches the store. Every write goes through the
 * core-ktx edit block, which applies the change asynchronously by default.
 */
package ru.lanrafen.android.achievements

import android.content.SharedPreferences
import androidx.core.content.edit
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lanrafen.android.domain.entity.profile.Profile
import ru.lanrafen.android.domain.entity.schedule.Schedule
import ru.lanrafen.android.domain.entity.tasks.TaskTemplate
import ru.lanrafen.android.domain.entity.tasks.UserSolution

/**
 * Two stores are used: appPreferences holds every fixed key and all caller-keyed objects, while
 * appStatePreferences holds only encoded state strings and is the only store that clearPreferences
 * empties.
 */
class PreferencesManager constructor(
    private val appPreferences: SharedPreferences,
    private val appStatePreferences: SharedPreferences,
    private val moshi: Moshi
) {
    /**
     * Loaded once at construction; saveSessionId and clearSessionId update both this field and the
     * store, and getSessionId and isUserLoggedIn read only this field.
     */
    private var sessionId: String = appPreferences.getString(KEY_SESSION_ID, "").orEmpty()

    /**
     * Defaults to false until setFcmTokenSent writes a value.
     */
    fun isFcmTokenSent(): Boolean = appPreferences.getBoolean(FCM_TOKEN_SENT, false)

    /**
     * Reads the flag before clearing it, so only the first call on a fresh store returns true and
     * every later call returns false.
     */
    fun takeFirstOpen(): Boolean {
        val firstOpen = appPreferences.getBoolean(FIRST_OPEN, true)
        appPreferences.edit {
            putBoolean(FIRST_OPEN, false)
        }
        return firstOpen
    }

    fun isShowFinishProfileView(): Boolean = appPreferences.getBoolean(SHOW_FINISH_PROFILE_VIEW, false)

    fun isQuizStarted(): Boolean = appPreferences.getBoolean(QUIZ_STARTED, false)

    fun isStartQuizFinished(): Boolean = appPreferences.getBoolean(START_QUIZ_FINISH, false)

    /**
     * A stored login flag always wins, even when it is false; setUserLogin is the only writer of
     * that key here.
     */
    fun isUserLoggedIn(): Boolean {
        val isLogin = appPreferences.contains(IS_USER_LOGIN)
        return if (isLogin) {
            appPreferences.getBoolean(IS_USER_LOGIN, false)
        } else {
            // With no flag, the cached session id decides: "" and "JSESSIONID=" both give false,
            // while "JSESSIONID=abc" gives true.
            if (sessionId.isEmpty()) {
                false
            } else {
                sessionId
                    .replace("JSESSIONID=", "")
                    .isNotEmpty()
            }
        }
    }

    /**
     * Defaults to true until setUserIsNotNew stores false.
     */
    suspend fun isUserNew(): Boolean = withContext(Dispatchers.IO) {
        appPreferences.getBoolean(KEY_USER_NEW, true)
    }

    //    region == SharedPreferences ==
    fun removeKey(key: String): Boolean {
        // Reports whether the key existed before removal, and removes it either way; only
        // appPreferences is touched, so any fixed or caller-supplied key there can be removed.
        val contains = appPreferences.contains(key)
        appPreferences.edit {
            remove(key)
        }
        return contains
    }
    //    endregion

    //    region == SharedPreferences ==
    fun getEncodedState(key: String): String? = appStatePreferences.getString(key, null)

    /**
     * Writes to the separate state store, which clearPreferences wipes; getEncodedState returns
     * null for a key that was never saved.
     */
    fun saveEncodedState(key: String, encodedString: String) {
        appStatePreferences.edit {
            putString(key, encodedString)
        }
    }

    //    endregion

    suspend fun saveTimeZoneTitle(timeZoneTitle: String) = withContext(Dispatchers.IO) {
        appPreferences.edit {
            putString(TIME_ZONE_TITLE, timeZoneTitle)
        }
    }

    suspend fun setAppLanguage(language: String) = withContext(Dispatchers.IO) {
        appPreferences.edit {
            putString(KEY_APP_LANGUAGE, language)
        }
    }

    fun setShowAppReview(show: Boolean) {
        appPreferences.edit {
            putBoolean(SHOW_APP_REVIEW, show)
        }
    }

    fun setCodeFontSize(fontSize: Int) {
        appPreferences.edit {
            putInt(KEY_CODE_FONT_SIZE, fontSize)
        }
    }

    fun setDarkTheme(isDarkTheme: Boolean) {
        appPreferences.edit {
            putBoolean(DARK_THEME, isDarkTheme)
        }
    }

    /**
     * Stored exactly as passed; getDiscountBannerShowTime returns 0 when nothing was ever saved.
     */
    fun setDiscountBannerShowTime(timeOfDismiss: Long) {
        appPreferences.edit {
            putLong(DISCOUNT_BANNER_SHOW_TIME, timeOfDismiss)
        }
    }

    fun setFcmToken(token: String) {
        appPreferences.edit {
            putString(FCM_TOKEN, token)
        }
    }

    fun setFcmTokenSent(isSent: Boolean) {
        appPreferences.edit {
            putBoolean(FCM_TOKEN_SENT, isSent)
        }
    }

    fun setFontSize(fontSize: Int) {
        appPreferences.edit {
            putInt(KEY_FONT_SIZE, fontSize)
        }
    }

    fun setShowFinishProfileView(isShow: Boolean) {
        appPreferences.edit {
            putBoolean(SHOW_FINISH_PROFILE_VIEW, isShow)
        }
    }

    fun setNotificationsEnabled(isEnabled: Boolean) {
        appPreferences.edit {
            putBoolean(KEY_NOTIFICATIONS, isEnabled)
        }
    }

    fun saveProfile(profile: Profile) {
        // A new adapter is fetched from Moshi on each call; getProfile uses the same Profile
        // adapter to decode the string.
        val adapter: JsonAdapter<Profile> = moshi.adapter(Profile::class.java)
        val profileJson: String = adapter.toJson(profile)
        appPreferences.edit {
            putString(KEY_PROFILE, profileJson)
        }
    }

    suspend fun setQuizStarted(isQuizStarted: Boolean) = withContext(Dispatchers.IO) {
        appPreferences.edit {
            putBoolean(QUIZ_STARTED, isQuizStarted)
        }
    }

    suspend fun setScenarioId(scenarioId: Int) = withContext(Dispatchers.IO) {
        appPreferences.edit {
            putInt(SCENARIO_ID, scenarioId)
        }
    }

    /**
     * The field is set before the write so getSessionId returns the new value at once, even before
     * the asynchronous write lands.
     */
    fun saveSessionId(sessionId: String) {
        this.sessionId = sessionId
        appPreferences.edit {
            putString(KEY_SESSION_ID, sessionId)
        }
    }

    suspend fun setStartQuizFinished(isFinished: Boolean) = withContext(Dispatchers.IO) {
        appPreferences.edit {
            putBoolean(START_QUIZ_FINISH, isFinished)
        }
    }

    //    region == TaskTemplate ==
    fun saveTaskTemplate(key: String, taskTemplate: TaskTemplate) {
        val adapter: JsonAdapter<TaskTemplate> = moshi.adapter(TaskTemplate::class.java)
        // The caller's key is used unchanged in the same store as the fixed keys; getTaskTemplate
        // must be given the same key to read it back.
        appPreferences.edit {
            putString(key, adapter.toJson(taskTemplate))
        }
    }
    //    endregion

    fun setToolTipPosition(position: Int) {
        appPreferences.edit {
            putInt(TOOL_TIP_POSITION, position)
        }
    }

    /**
     * The stored key is the prefix followed by the caller's key, so key "42" is written under
     * "#42"; getAndRemoveUserCodeByKey builds the same key.
     */
    suspend fun setUserCodeByKey(key: String, userSolution: UserSolution) {
        withContext(Dispatchers.IO) {
            val solutionAdapter = moshi.adapter(UserSolution::class.java)
            appPreferences.edit {
                putString("$USER_CODE_PREFIX$key", solutionAdapter.toJson(userSolution))
            }
        }
    }

    /**
     * Appends without removing duplicates: stored [A, B] plus [B, C] becomes [A, B, B, C]; with
     * nothing stored, the new list is just the given schedules.
     */
    suspend fun addAlarmSchedules(schedules: List<Schedule>) = withContext(Dispatchers.IO) {
        val alarmSchedulesList = getAlarmSchedules()
        val newList =
            alarmSchedulesList?.plus(schedules)
                ?: schedules

        // A parameterized type is needed because a plain List class loses its element type, and
        // Moshi must know the elements are Schedule.
        val listType = Types.newParameterizedType(List::class.java, Schedule::class.java)
        val adapter = moshi.adapter<List<Schedule>>(listType)
        val json = adapter.toJson(newList)
        appPreferences.edit {
            putString(ALARM_SCHEDULES, json)
        }
    }

    suspend fun setUserHasSubscription(hasSubscription: Boolean) = withContext(Dispatchers.IO) {
        appPreferences.edit {
            putBoolean(HAS_SUBSCRIPTION, hasSubscription)
        }
    }

    /**
     * Same append rule as addAlarmSchedules, but for the suspend-schedule key; getSuspendSchedules
     * already runs on IO, so calling it here needs no extra switch.
     */
    suspend fun addSuspendSchedules(schedules: List<Schedule>) = withContext(Dispatchers.IO) {
        val list = getSuspendSchedules()
        val newList =
            list?.plus(schedules) ?: schedules

        val listType = Types.newParameterizedType(List::class.java, Schedule::class.java)
        val adapter = moshi.adapter<List<Schedule>>(listType)
        val json = adapter.toJson(newList)
        appPreferences.edit {
            putString(SUSPEND_SCHEDULES, json)
        }
    }

    /**
     * After this, isUserNew returns false.
     */
    suspend fun setUserIsNotNew() = withContext(Dispatchers.IO) {
        appPreferences.edit {
            putBoolean(KEY_USER_NEW, false)
        }
    }

    /**
     * Only appStatePreferences is cleared; the session id, login flag, settings and schedules in
     * appPreferences stay.
     */
    fun clearPreferences() {
        appStatePreferences.edit { clear() }
    }

    /**
     * Once this key exists, isUserLoggedIn uses it and ignores the session id.
     */
    suspend fun setUserLogin(isLogin: Boolean) = withContext(Dispatchers.IO) {
        appPreferences.edit {
            putBoolean(IS_USER_LOGIN, isLogin)
        }
    }

    /**
     * Stores an empty string rather than removing the key, so a later load of the field yields "",
     * which isUserLoggedIn reads as logged out when no login flag exists.
     */
    suspend fun clearSessionId() = withContext(Dispatchers.IO) {
        sessionId = ""
        appPreferences.edit {
            putString(KEY_SESSION_ID, "")
        }
    }


    /**
     * Notifications count as enabled until setNotificationsEnabled stores false.
     */
    fun isNotificationsEnabled(): Boolean = appPreferences.getBoolean(KEY_NOTIFICATIONS, true)

    /**
     * When nothing is stored, nothing is written; removeAll compares with Schedule equality and
     * drops every equal entry, so [A, A, B] minus [A] leaves [B].
     */
    suspend fun deleteAlarmSchedules(schedules: List<Schedule>) = withContext(Dispatchers.IO) {
        getAlarmSchedules()?.let {
            val list = it.toMutableList()
            list.removeAll(schedules)

            val listType = Types.newParameterizedType(List::class.java, Schedule::class.java)
            val adapter = moshi.adapter<List<Schedule>>(listType)
            val json = adapter.toJson(list)
            appPreferences.edit {
                putString(ALARM_SCHEDULES, json)
            }
        }
    }

    suspend fun updateAlarmSchedules(
        schedules: List<Schedule>
    ) = withContext(Dispatchers.IO) {
        // Each stored entry whose id matches a given schedule is replaced in place; given
        // schedules with no matching id are not added. If two given schedules share an id, the
        // later one wins.
        getAlarmSchedules()?.let { alarms ->
            val list = alarms.toMutableList()
            list.forEachIndexed { index: Int, scheduleInList ->
                schedules.forEach {
                    if (scheduleInList.id == it.id) {
                        list[index] = it
                    }
                }
            }

            val listType = Types.newParameterizedType(List::class.java, Schedule::class.java)
            val adapter = moshi.adapter<List<Schedule>>(listType)
            val json = adapter.toJson(list)
            appPreferences.edit {
                putString(ALARM_SCHEDULES, json)
            }
        }
    }

    /**
     * Same removal rule as deleteAlarmSchedules, applied to the suspend-schedule list.
     */
    suspend fun deleteSuspendSchedules(schedules: List<Schedule>) = withContext(Dispatchers.IO) {
        getSuspendSchedules()?.let {
            val list = it.toMutableList()
            list.removeAll(schedules)

            val listType = Types.newParameterizedType(List::class.java, Schedule::class.java)
            val adapter = moshi.adapter<List<Schedule>>(listType)
            val json = adapter.toJson(list)
            appPreferences.edit {
                putString(SUSPEND_SCHEDULES, json)
            }
        }
    }

    /**
     * Same replace-by-id rule as updateAlarmSchedules, applied to the suspend-schedule list.
     */
    suspend fun updateSuspendSchedules(
        schedules: List<Schedule>
    ) = withContext(Dispatchers.IO) {
        getSuspendSchedules()?.let { suspends ->
            val list = suspends.toMutableList()
            list.forEachIndexed { index: Int, scheduleInList ->
                schedules.forEach {
                    if (scheduleInList.id == it.id) {
                        list[index] = it
                    }
                }
            }

            val listType = Types.newParameterizedType(List::class.java, Schedule::class.java)
            val adapter = moshi.adapter<List<Schedule>>(listType)
            val json = adapter.toJson(list)
            appPreferences.edit {
                putString(SUSPEND_SCHEDULES, json)
            }
        }
    }

    /**
     * Runs on the caller's thread. A missing key or an empty string gives null, while a stored
     * "[]" left after deleting every entry gives an empty list, not null.
     */
    fun getAlarmSchedules(): List<Schedule>? {
        appPreferences.getString(ALARM_SCHEDULES, "")?.let {
            if (it.isEmpty()) {
                return null
            }
            val listType = Types.newParameterizedType(List::class.java, Schedule::class.java)
            val adapter = moshi.adapter<List<Schedule>>(listType)
            return adapter.fromJson(it)
        }
        return null
    }

    /**
     * The entry is removed before it is parsed, so each stored solution can be read back only
     * once, and it is gone even if parsing then throws.
     */
    suspend fun getAndRemoveUserCodeByKey(key: String): UserSolution? =
        withContext(Dispatchers.IO) {
            appPreferences.getString("$USER_CODE_PREFIX$key", null)?.let {
                appPreferences.edit {
                    remove("$USER_CODE_PREFIX$key")
                }
                val solutionAdapter = moshi.adapter(UserSolution::class.java)
                return@withContext solutionAdapter.fromJson(it)
            }
            return@withContext null
        }

    suspend fun getAppLanguage(): String = withContext(Dispatchers.IO) {
        appPreferences.getString(KEY_APP_LANGUAGE, "").orEmpty()
    }

    /**
     * 14 is returned until setCodeFontSize stores a value.
     */
    fun getCodeFontSize(): Int = appPreferences.getInt(KEY_CODE_FONT_SIZE, 14)

    fun getDiscountBannerShowTime(): Long =
        appPreferences.getLong(DISCOUNT_BANNER_SHOW_TIME, 0)

    fun getFcmToken(): String = appPreferences.getString(FCM_TOKEN, "").orEmpty()

    fun getFontSize(): Int = appPreferences.getInt(KEY_FONT_SIZE, 14)

    fun getProfile(): Profile? {
        appPreferences.getString(KEY_PROFILE, null)?.let {
            val profileAdapter: JsonAdapter<Profile> = moshi.adapter(Profile::class.java)
            return profileAdapter.fromJson(it)
        }
        return null
    }

    /**
     * -1 is returned when no scenario id was ever saved.
     */
    suspend fun getScenarioId(): Int = withContext(Dispatchers.IO) {
        appPreferences.getInt(SCENARIO_ID, -1)
    }

    fun getSessionId(): String = sessionId


    /**
     * Same decoding rule as getAlarmSchedules, but run on the IO dispatcher.
     */
    suspend fun getSuspendSchedules(): List<Schedule>? = withContext(Dispatchers.IO) {
        appPreferences.getString(SUSPEND_SCHEDULES, "")?.let {
            if (it.isEmpty()) {
                return@withContext null
            }
            val listType = Types.newParameterizedType(List::class.java, Schedule::class.java)
            val adapter = moshi.adapter<List<Schedule>>(listType)
            return@withContext adapter.fromJson(it)
        }
        return@withContext null
    }

    /**
     * Returns null when the caller's key has no stored string.
     */
    fun getTaskTemplate(key: String): TaskTemplate? {
        appPreferences.getString(key, null)?.let {
            val templateAdapter: JsonAdapter<TaskTemplate> =
                moshi.adapter(TaskTemplate::class.java)
            return templateAdapter.fromJson(it)
        }
        return null
    }

    suspend fun getTimeZoneTitle(): String = withContext(Dispatchers.IO) {
        appPreferences.getString(TIME_ZONE_TITLE, "").orEmpty()
    }

    /**
     * 0 is returned when no position was ever saved.
     */
    fun getToolTipPosition(): Int = appPreferences.getInt(TOOL_TIP_POSITION, 0)

    fun hasSubscription(): Boolean = appPreferences.getBoolean(HAS_SUBSCRIPTION, false)

    /**
     * The app review counts as shown until setShowAppReview stores false.
     */
    fun isShowAppReview(): Boolean = appPreferences.getBoolean(SHOW_APP_REVIEW, true)

    fun isDarkTheme(): Boolean = appPreferences.getBoolean(DARK_THEME, false)

    /**
     * Every fixed key begins with "key.", and all of them are stored in appPreferences.
     */
    companion object {
        private const val KEY_SESSION_ID = "key.KEY_SESSION_ID"
        private const val FCM_TOKEN_SENT = "key.FCM_TOKEN_SENT"
        private const val FIRST_OPEN = "key.FIRST_OPEN"
        private const val SHOW_FINISH_PROFILE_VIEW = "key.SHOW_FINISH_PROFILE_VIEW"
        private const val QUIZ_STARTED = "key.QUIZ_STARTED"
        private const val START_QUIZ_FINISH = "key.START_QUIZ_FINISH"
        private const val IS_USER_LOGIN = "key.IS_USER_LOGIN"
        private const val KEY_USER_NEW = "key.KEY_USER_NEW"
        private const val TIME_ZONE_TITLE = "key.TIME_ZONE_TITLE"
        private const val KEY_APP_LANGUAGE = "key.KEY_APP_LANGUAGE"
        private const val SHOW_APP_REVIEW = "key.SHOW_APP_REVIEW"
        private const val KEY_CODE_FONT_SIZE = "key.KEY_CODE_FONT_SIZE"
        private const val DARK_THEME = "key.DARK_THEME"
        private const val DISCOUNT_BANNER_SHOW_TIME = "key.DISCOUNT_BANNER_SHOW_TIME"
        private const val FCM_TOKEN = "key.FCM_TOKEN"
        private const val KEY_FONT_SIZE = "key.KEY_FONT_SIZE"
        private const val KEY_NOTIFICATIONS = "key.KEY_NOTIFICATIONS"
        private const val KEY_PROFILE = "key.KEY_PROFILE"
        private const val SCENARIO_ID = "key.SCENARIO_ID"
        private const val TOOL_TIP_POSITION = "key.TOOL_TIP_POSITION"
        private const val ALARM_SCHEDULES = "key.ALARM_SCHEDULES"
        private const val HAS_SUBSCRIPTION = "key.HAS_SUBSCRIPTION"
        private const val SUSPEND_SCHEDULES = "key.SUSPEND_SCHEDULES"

        // Prefix of the keys under which user solutions are stored
        private const val USER_CODE_PREFIX = "#"
    }
}
