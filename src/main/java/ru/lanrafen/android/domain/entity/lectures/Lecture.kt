/*
 * Lecture holds one lecture record, with Moshi mapping each JSON field by name, and turns itself
 * into an Android Parcel so it can pass between components. writeToParcel writes the fields in a
 * fixed order, and CREATOR.createFromParcel reads them back in exactly that order, so the two must
 * change together. The nested QuestShort and the optional LectureLevel are written inline by their
 * own parcel code.
 */
package ru.lanrafen.android.domain.entity.lectures

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import ru.lanrafen.android.domain.entity.quests.QuestShort

data class Lecture(

    @Json(name = "id")
    var id: Int = 0,

    @Json(name = "key")
    var key: String = "",

    @Json(name = "pictureUrl")
    var pictureUrl: String = "",

    @Json(name = "title")
    var title: String = "",

    @Json(name = "description")
    var description: String = "",

    @Json(name = "content")
    var content: String = "",

    @Json(name = "teacher")
    var teacher: String = "",

    @Json(name = "price")
    var price: Int = 0,

    @Json(name = "rating")
    var rating: Double = 0.0,

    @Json(name = "userStatus")
    var userStatus: String = "",

    @Json(name = "quest")
    var quest: QuestShort = QuestShort(),

    @Json(name = "level")
    var level: LectureLevel? = null

) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeInt(id)
            writeString(key)
            writeString(pictureUrl)
            writeString(title)
            writeString(description)
            writeString(content)
            writeString(teacher)
            writeInt(price)
            writeDouble(rating)
            writeString(userStatus)
            // The quest goes straight after userStatus, and createFromParcel reads it at that same
            // position through QuestShort.CREATOR.
            quest.writeToParcel(dest, 0)
            // A leading 1 marks a present level, 0 an absent one
            level?.run {
                writeInt(1)
                writeToParcel(dest, 0)
            } ?: writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<Lecture> {
        override fun createFromParcel(parcel: Parcel) =
            parcel.run {
                Lecture(
                    readInt(),
                    readString()!!,
                    readString()!!,
                    readString()!!,
                    readString()!!,
                    readString()!!,
                    readString()!!,
                    readInt(),
                    readDouble(),
                    readString()!!,
                    QuestShort.CREATOR.createFromParcel(parcel),
                    if (readInt() != 0) LectureLevel.createFromParcel(parcel) else null
                )
            }
        override fun newArray(size: Int) = arrayOfNulls<Lecture>(size)
    }
}
