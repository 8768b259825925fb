/*
 * Maps status and quest keys to localized labels from string resources, and formats
 * epoch-millisecond timestamps. Status keys must match exactly, while quest keys only need to
 * contain a known fragment. Both mappers return an empty string when nothing matches. The date
 * helpers use the default locale and time zone.
 */
package ru.lanrafen.android.extensions2

import android.content.Context
import com.hitechrush.jaxarush.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Context.formattedPremiumStatus(premiumStatus : String) : String {
    // Some keys share a label: JR10_PREMIUM_UNLIMITED and JR15_PREMIUM_UNLIMITED both give
    // sub_status_premium_unlimited, and PREMIUM_MENTOR and JR15_PREMIUM_MENTOR both give
    // sub_status_premium_mentor. Any other key, including one that differs only in case, yields
    // "".
    return when (premiumStatus) {
        "PREMIUM_MENTOR" -> getString(R.string.sub_status_premium_mentor)
        "PREMIUM_MENTOR_PRO" -> getString(R.string.sub_status_premium_mentor_pro)
        "JR10_PREMIUM_PROJECT" -> getString(R.string.sub_status_premium_project)
        "JR10_PREMIUM_MONTH" -> getString(R.string.sub_status_premium_month)
        "JR10_PREMIUM_UNLIMITED" -> getString(R.string.sub_status_premium_unlimited)
        "JR15_PREMIUM_UNLIMITED" -> getString(R.string.sub_status_premium_unlimited)
        "JR15_PREMIUM_UNLIMITED_PLUS" -> getString(R.string.sub_status_premium_plus)
        "JR15_PREMIUM_INTERNSHIP" -> getString(R.string.sub_status_premium_intership)
        "JR15_PREMIUM_INTERNSHIP_PLUS" -> getString(R.string.sub_status_premium_intership_plus)
        "JR15_PREMIUM_MENTOR" -> getString(R.string.sub_status_premium_mentor)
        "JR15_PREMIUM_MENTOR_PLUS" -> getString(R.string.sub_status_premium_mentor_plus)
        "PREMIUM" -> getString(R.string.sub_status_premium)
        "PREMIUM_PRO" -> getString(R.string.sub_status_premium_pro)
        "PREMIUM_APP" -> getString(R.string.sub_status_premium_app)
        "JR10_VOLUNTEER" -> getString(R.string.sub_status_volunteer)
        "JR10_JAVA_CORE_PROJECT_ONLY" -> getString(R.string.sub_status_java_core)
        "ARCHIVE" -> getString(R.string.sub_status_archive)
        "FREE" -> getString(R.string.sub_status_free)
        "UNKNOWN" -> getString(R.string.sub_status_unknown)
        else -> ""
    }
}

fun Context.formattedQuestByKey(questKey: String) : String {
    // Branches are checked top to bottom and the first fragment found wins, so QUEST_JAVA_CORE_PRO
    // maps to quest_java_core. Reordering branches can change results when fragments overlap.
    return when {
        questKey.contains("QUEST_JAVA_SYNTAX") -> getString(R.string.quest_java_syntax)
        questKey.contains("QUEST_JAVA_CORE") -> getString(R.string.quest_java_core)
        questKey.contains("QUEST_JAVA_MULTITHREADING") -> getString(R.string.quest_java_multithreading)
        questKey.contains("QUEST_JAVA_COLLECTIONS") -> getString(R.string.quest_java_collections)
        questKey.contains("QUEST_JSP_SERVLETS") -> getString(R.string.quest_java_servlets)
        questKey.contains("QUEST_GAMES") -> getString(R.string.quest_java_games)
        questKey.contains("QUEST_JRU_JAVA_PROFESSIONAL") -> getString(R.string.quest_jru_java_professional)
        questKey.contains("QUEST_JRU_HIBERNATE") -> getString(R.string.quest_jru_hibernate)
        questKey.contains("QUEST_JRU_SPRING") -> getString(R.string.quest_jru_spring)
        questKey.contains("QUEST_JRU_GROUP_PROJECT") -> getString(R.string.quest_jru_group_project)
        else -> ""
    }
}

fun Long.formatDateTime() : String {
    // A new formatter is built on each call, so no SimpleDateFormat, which is not thread-safe, is
    // shared. Month names follow the default locale.
    return SimpleDateFormat("d MMMM yyyy HH:mm", Locale.getDefault()).format(Date(this))
}

fun Long.formatDate() : String {
    // The day has no leading zero but the month always has two digits, so day 5 of month 3 gives
    // 5.03 before the year.
    return SimpleDateFormat("d.MM.yyyy", Locale.getDefault()).format(Date(this))
}
