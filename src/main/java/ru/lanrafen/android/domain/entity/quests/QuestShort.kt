/*
 * A short quest reference, read from JSON by Moshi and parcelled by hand. writeToParcel and
 * createFromParcel must keep the same field order: id, key, title, level, lesson.
 */
package ru.lanrafen.android.domain.entity.quests

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class QuestShort(
    @Json(name = "id") var id: Int = 0,
    @Json(name = "key") var key: String = "",
    @Json(name = "title") var title: String = "",
    @Json(name = "level") var level: Int = 0,
    @Json(name = "lesson") var lesson: Int = 0
) : Parcelable {

    override fun describeContents() = 0

    /**
     * Changing this order without changing createFromParcel would read the fields into the wrong
     * properties.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeInt(id)
            writeString(key)
            writeString(title)
            writeInt(level)
            writeInt(lesson)
        }
    }

    /**
     * Naming the companion CREATOR gives QuestShort the static CREATOR field that Android looks up
     * when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<QuestShort> {
        /**
         * The !! holds because writeToParcel always writes a non-null key and title.
         */
        override fun createFromParcel(parcel: Parcel) =
            parcel.run { QuestShort(readInt(), readString()!!, readString()!!, readInt(), readInt()) }

        override fun newArray(size: Int) = arrayOfNulls<QuestShort>(size)
    }
}
