/*
 * Builds fixed lookup data for the UI: language entries whose names come from string resources,
 * teacher drawables picked by a key and a grey flag, and lists of like items that each pair a
 * drawable, a string resource and a status key. Both language lookups rebuild the list through
 * makeLocaleLanguages on every call and take the first match, so they throw NoSuchElementException
 * when nothing matches. Each like-list getter returns a new mutable list, so a caller can change
 * its copy without affecting anyone else. All like lists except the default one mix in placeholder
 * items with 0 for icon and title and an empty status.
 */
package ru.lanrafen.android.core

import android.content.Context

import com.hitechrush.jaxarush.R

import ru.lanrafen.android.domain.entity.settings.LanguageItem

import java.util.Locale

/**
 * The lists below name a like item by icon, name id and key; the entity calls them icon, title and
 * status.
 */
private fun LikeItem(icon: Int, nameId: Int, nameKey: String) =
    ru.lanrafen.android.domain.entity.additional.LikeItem(title = nameId, icon = icon, status = nameKey)

/**
 * Matches on the entry key, such as "ENGLISH", and returns that entry's localized name; a key
 * outside the three in makeLocaleLanguages makes first throw instead of returning a default.
 */
fun Context.getLanguageStringByKey(key: String): String {
    return makeLocaleLanguages().first { it.key == key }.country
}

/**
 * Compares the R.string.locale resource with Locale.toString() of each entry;
 * Locale("en").toString() is "en", so the resource must hold a bare language code such as "en",
 * not "en_US", or first throws.
 */
fun Context.getSystemLanguageString(): String {
    val systemLocaleCode = getString(R.string.locale)
    return makeLocaleLanguages().first { it.locale.toString() == systemLocaleCode }.country
}

/**
 * Matching is exact and case-sensitive, so "fry" falls to the else branch; that branch returns the
 * coloured zoidberg drawable whatever isGray is.
 */
fun getTeacherImage(teacher: String, isGray: Boolean) = when (teacher) {
    "PROFESSOR" -> if (isGray) R.drawable.professor_grey else R.drawable.professor
    "FRY" -> if (isGray) R.drawable.julio_grey else R.drawable.julio
    "LEELA" -> if (isGray) R.drawable.elly_grey else R.drawable.elly
    "EMY" -> if (isGray) R.drawable.kim_grey else R.drawable.kim
    "ZAPP" -> if (isGray) R.drawable.zapp_grey else R.drawable.zapp
    "BENDER" -> if (isGray) R.drawable.diego_grey else R.drawable.diego
    "HERMES" -> if (isGray) R.drawable.risha_grey else R.drawable.risha
    "ZOIDBERG" -> if (isGray) R.drawable.zoidberg_grey else R.drawable.zoidberg
    else -> R.drawable.zoidberg
}

/**
 * Ten real items and no placeholders; callers receive them in this order.
 */
fun getDefaultLikeItems() = mutableListOf(
    LikeItem(icon = R.drawable.ic_like, nameId = R.string.item_like, nameKey = "LIKE"),
    LikeItem(icon = R.drawable.ic_dislike, nameId = R.string.item_dislike, nameKey = "DISLIKE"),
    LikeItem(icon = R.drawable.ic_hot, nameId = R.string.item_hot, nameKey = "HOT"),
    LikeItem(icon = R.drawable.ic_trolling, nameId = R.string.item_trolling, nameKey = "TROLLING"),
    LikeItem(icon = R.drawable.ic_favorite, nameId = R.string.item_favorite, nameKey = "FAVORITE"),
    LikeItem(icon = R.drawable.ic_spam, nameId = R.string.item_spam, nameKey = "SPAM"),
    LikeItem(icon = R.drawable.ic_follow, nameId = R.string.item_follow, nameKey = "FOLLOW"),
    LikeItem(icon = R.drawable.ic_abuse, nameId = R.string.item_abuse, nameKey = "ABUSE"),
    LikeItem(icon = R.drawable.ic_article, nameId = R.string.item_article, nameKey = "ARTICLE"),
    LikeItem(icon = R.drawable.ic_foul, nameId = R.string.item_foul, nameKey = "FOUL")
)

/**
 * Fourteen entries: nine real items, then three placeholders alternating with FOLLOW and ARTICLE,
 * ending on a placeholder; HELPFUL and SOLUTION take R.string.useful and R.string.answer rather
 * than item_ resources.
 */
fun getAnswerLikeItems() = mutableListOf(
    LikeItem(icon = R.drawable.ic_like, nameId = R.string.item_like, nameKey = "LIKE"),
    LikeItem(icon = R.drawable.ic_dislike, nameId = R.string.item_dislike, nameKey = "DISLIKE"),
    LikeItem(icon = R.drawable.ic_helpfull, nameId = R.string.useful, nameKey = "HELPFUL"),
    LikeItem(icon = R.drawable.ic_spam, nameId = R.string.item_spam, nameKey = "SPAM"),
    LikeItem(icon = R.drawable.ic_solution, nameId = R.string.answer, nameKey = "SOLUTION"),
    LikeItem(icon = R.drawable.ic_abuse, nameId = R.string.item_abuse, nameKey = "ABUSE"),
    LikeItem(icon = R.drawable.ic_hot, nameId = R.string.item_hot, nameKey = "HOT"),
    LikeItem(icon = R.drawable.ic_foul, nameId = R.string.item_foul, nameKey = "FOUL"),
    LikeItem(icon = R.drawable.ic_favorite, nameId = R.string.item_favorite, nameKey = "FAVORITE"),

    // Empty items
    LikeItem(0 ,0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_follow, nameId = R.string.item_follow, nameKey = "FOLLOW"),
    LikeItem(0 ,0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_article, nameId = R.string.item_article, nameKey = "ARTICLE"),
    LikeItem(0 ,0, nameKey = "")
)

/**
 * Sixteen entries: six real items, then five placeholders, each one placed just before OUTDATED,
 * SPAM, ABUSE, FOUL and AWFUL in turn, so the list ends on a real item.
 */
fun getDuplicateLikeItems() = mutableListOf(
    LikeItem(icon = R.drawable.ic_like, nameId = R.string.item_like, nameKey = "LIKE"),
    LikeItem(icon = R.drawable.ic_dislike, nameId = R.string.item_dislike, nameKey = "DISLIKE"),
    LikeItem(icon = R.drawable.ic_hot, nameId = R.string.item_hot, nameKey = "HOT"),
    LikeItem(icon = R.drawable.ic_dominoes, nameId = R.string.item_duplicate, nameKey = "DUPLICATE"),
    LikeItem(icon = R.drawable.ic_follow, nameId = R.string.item_follow, nameKey = "FOLLOW"),
    LikeItem(icon = R.drawable.ic_dirty, nameId = R.string.item_dirty, nameKey = "DIRTY"),

    // Empty items
    LikeItem(0, 0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_outdated, nameId = R.string.item_outdated, nameKey = "OUTDATED"),
    LikeItem(0, 0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_spam, nameId = R.string.item_spam, nameKey = "SPAM"),
    LikeItem(0, 0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_abuse, nameId = R.string.item_abuse, nameKey = "ABUSE"),
    LikeItem(0, 0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_foul, nameId = R.string.item_foul, nameKey = "FOUL"),
    LikeItem(0, 0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_awful, nameId = R.string.item_awful, nameKey = "AWFUL")
)

/**
 * Twelve entries with four placeholders; item for item it matches getAwfulLikeItems and
 * getUnclearLikeItems except that the last entry is OUTDATED instead of AWFUL.
 */
fun getOutdatedLikeItems() = mutableListOf(
    LikeItem(icon = R.drawable.ic_like, nameId = R.string.item_like, nameKey = "LIKE"),
    LikeItem(icon = R.drawable.ic_dislike, nameId = R.string.item_dislike, nameKey = "DISLIKE"),
    LikeItem(icon = R.drawable.ic_hot, nameId = R.string.item_hot, nameKey = "HOT"),
    LikeItem(icon = R.drawable.ic_boring, nameId = R.string.item_boring, nameKey = "BORING"),

    // Empty items
    LikeItem(0, 0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_unclear, nameId = R.string.item_unclear, nameKey = "UNCLEAR"),
    LikeItem(0, 0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_hard, nameId = R.string.item_hard, nameKey = "HARD"),
    LikeItem(0, 0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_easy, nameId = R.string.item_easy, nameKey = "EASY"),
    LikeItem(0, 0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_outdated, nameId = R.string.item_outdated, nameKey = "OUTDATED")
)

/**
 * Creates three new LanguageItem objects on each call and reads their names from the receiver's
 * resources, so the names follow that context's current configuration; each Locale carries only a
 * language code, with no country part.
 */
fun Context.makeLocaleLanguages() = mutableListOf(
    LanguageItem(
        key = "RUSSIAN",
        country = getString(R.string.russian),
        flag = R.drawable.flag_russian,
        locale = Locale("ru")
    ), LanguageItem(
        key = "UKRAINIAN",
        country = getString(R.string.ukrainian),
        flag = R.drawable.flag_ukrainian,
        locale = Locale("uk")
    ), LanguageItem(
        key = "ENGLISH",
        country = getString(R.string.english),
        flag = R.drawable.flag_us,
        locale = Locale("en")
    )
)

/**
 * The extension above and this function would both compile to a JVM method named
 * makeLocaleLanguages that takes a Context, so the JvmName is needed to avoid a clash; Java
 * callers use localeLanguages(context).
 */
@JvmName("localeLanguages")
fun makeLocaleLanguages(context: Context) = context.makeLocaleLanguages()

/**
 * Sixteen entries built like getDuplicateLikeItems: six real items, then five placeholders, each
 * placed just before OUTDATED, FAKE, SPAM, ABUSE and FOUL in turn.
 */
fun getOffTopicLikeItems() = mutableListOf(
    LikeItem(icon = R.drawable.ic_like, nameId = R.string.item_like, nameKey = "LIKE"),
    LikeItem(icon = R.drawable.ic_dislike, nameId = R.string.item_dislike, nameKey = "DISLIKE"),
    LikeItem(icon = R.drawable.ic_hot, nameId = R.string.item_hot, nameKey = "HOT"),
    LikeItem(icon = R.drawable.ic_offtopic, nameId = R.string.item_offtopic, nameKey = "OFFTOPIC"),
    LikeItem(icon = R.drawable.ic_oscar, nameId = R.string.item_oscar, nameKey = "OSCAR"),
    LikeItem(icon = R.drawable.ic_dirty, nameId = R.string.item_dirty, nameKey = "DIRTY"),

    // Empty items
    LikeItem(0, 0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_outdated, nameId = R.string.item_outdated, nameKey = "OUTDATED"),
    LikeItem(0, 0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_fake, nameId = R.string.item_fake, nameKey = "FAKE"),
    LikeItem(0, 0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_spam, nameId = R.string.item_spam, nameKey = "SPAM"),
    LikeItem(0, 0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_abuse, nameId = R.string.item_abuse, nameKey = "ABUSE"),
    LikeItem(0, 0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_foul, nameId = R.string.item_foul, nameKey = "FOUL")
)

/**
 * Same twelve entries, in the same order, as getUnclearLikeItems; they are separate lists, so a
 * change to one does not reach the other.
 */
fun getAwfulLikeItems() = mutableListOf(
    LikeItem(icon = R.drawable.ic_like, nameId = R.string.item_like, nameKey = "LIKE"),
    LikeItem(icon = R.drawable.ic_dislike, nameId = R.string.item_dislike, nameKey = "DISLIKE"),
    LikeItem(icon = R.drawable.ic_hot, nameId = R.string.item_hot, nameKey = "HOT"),
    LikeItem(icon = R.drawable.ic_boring, nameId = R.string.item_boring, nameKey = "BORING"),

    // Empty items
    LikeItem(0, 0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_unclear, nameId = R.string.item_unclear, nameKey = "UNCLEAR"),
    LikeItem(0, 0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_hard, nameId = R.string.item_hard, nameKey = "HARD"),
    LikeItem(0, 0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_easy, nameId = R.string.item_easy, nameKey = "EASY"),
    LikeItem(0, 0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_awful, nameId = R.string.item_awful, nameKey = "AWFUL")
)

/**
 * Same twelve entries as getAwfulLikeItems, with placeholders at positions 5, 7, 9 and 11 counting
 * from 1; keep the two in step by hand if they are meant to stay equal.
 */
fun getUnclearLikeItems() = mutableListOf(
    LikeItem(icon = R.drawable.ic_like, nameId = R.string.item_like, nameKey = "LIKE"),
    LikeItem(icon = R.drawable.ic_dislike, nameId = R.string.item_dislike, nameKey = "DISLIKE"),
    LikeItem(icon = R.drawable.ic_hot, nameId = R.string.item_hot, nameKey = "HOT"),
    LikeItem(icon = R.drawable.ic_boring, nameId = R.string.item_boring, nameKey = "BORING"),

    // Empty items
    LikeItem(0, 0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_unclear, nameId = R.string.item_unclear, nameKey = "UNCLEAR"),
    LikeItem(0, 0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_hard, nameId = R.string.item_hard, nameKey = "HARD"),
    LikeItem(0, 0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_easy, nameId = R.string.item_easy, nameKey = "EASY"),
    LikeItem(0, 0, nameKey = ""),
    LikeItem(icon = R.drawable.ic_awful, nameId = R.string.item_awful, nameKey = "AWFUL")
)
