/*
 * Task is a data model that Moshi fills from JSON fields and that Android Parcel flattens so it
 * can pass between components. writeToParcel writes each field in a fixed order, and
 * CREATOR.createFromParcel reads them back in exactly that order, so the two must change together.
 * The nested quest and each requirement hand off to their own parcel code in the middle of that
 * sequence.
 */
package ru.lanrafen.android.domain.entity.tasks

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import ru.lanrafen.android.domain.entity.quests.QuestShort

data class Task(
        @Json(name = "id")
        var id:Int=0,
        @Json(name = "key")
        var key:String="",
        @Json(name = "type")
        var type:String="",
        @Json(name = "pictureUrl")
        var pictureUrl:String="",
        @Json(name = "title")
        var title:String="",
        @Json(name = "description")
        var description:String="",
        @Json(name = "teacher")
        var teacher:String="",
        @Json(name = "reward")
        var reward:Int=0,
        @Json(name = "complexity")
        var complexity:String="",
        @Json(name = "rating")
        var rating:Double = 0.0,
        @Json(name = "userStatus")
        var userStatus:String="",
        @Json(name = "quest")
        var quest:QuestShort = QuestShort(),
        @Json(name = "premiumRequired")
        var premiumRequired:String="",
        @Json(name = "condition")
        var condition:String="",
        @Json(name = "conditionHtml")
        var conditionHtml:String="",
        @Json(name = "videoLink")
        var videoLink:String="",
        @Json(name = "requirements")
        var requirements:List<Requirements>?=null

) : Parcelable {

    /**
     * Zero means no special objects, such as file descriptors, are flattened.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel:Parcel, flags:Int) {
        parcel.writeInt(this.id)
        parcel.writeString(this.key)
        parcel.writeString(this.type)
        parcel.writeString(this.pictureUrl)
        parcel.writeString(this.title)
        parcel.writeString(this.description)
        parcel.writeString(this.teacher)
        parcel.writeInt(this.reward)
        parcel.writeString(this.complexity)
        parcel.writeDouble(this.rating)
        parcel.writeString(this.userStatus)
        // The quest is written inline with no presence marker, so createFromParcel always reads a
        // QuestShort at this point.
        this.quest.writeToParcel(parcel, 0)
        parcel.writeString(this.premiumRequired)
        parcel.writeString(this.condition)
        parcel.writeString(this.conditionHtml)
        parcel.writeString(this.videoLink)

        // Presence flag, then size and items when the list is set
        if(this.requirements != null) {
            parcel.writeInt(1)
            // For example, two requirements write 1, then 2, then both items, while null writes
            // only 0.
            parcel.writeInt(this.requirements!!.size)
            this.requirements!!.forEach {
                it.writeToParcel(parcel, 0)
            }
        }
        else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<Task> {
        override fun createFromParcel(parcel:Parcel):Task {
            val id = parcel.readInt()
            val key = parcel.readString()
            val type = parcel.readString()
            val pictureUrl = parcel.readString()
            val title = parcel.readString()
            val description = parcel.readString()
            val teacher = parcel.readString()
            val reward = parcel.readInt()
            val complexity = parcel.readString()
            val rating = parcel.readDouble()
            val userStatus = parcel.readString()
            val quest = QuestShort.CREATOR.createFromParcel(parcel)
            val premiumRequired = parcel.readString()
            val condition = parcel.readString()
            val conditionHtml = parcel.readString()
            val videoLink = parcel.readString()

            // Any nonzero flag counts as present, so a null list stays null and an empty list
            // comes back empty rather than null.
            var requirements : ArrayList<Requirements>? = null

            if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                requirements = ArrayList<Requirements>(size)

                // The loop runs size times and ignores the counter, so a size of 0 adds nothing.
                for (i in size downTo 1) {
                    requirements.add(Requirements.CREATOR.createFromParcel(parcel))
                }
            }

            // Each !! throws if a string slot reads back null; values written by writeToParcel
            // come from non-null String fields.
            return Task(id, key!!, type!!, pictureUrl!!, title!!, description!!,
                    teacher!!, reward, complexity!!, rating, userStatus!!, quest, premiumRequired!!,
                    condition!!, conditionHtml!!, videoLink!!, requirements)
        }

        /**
         * Returns an array of nulls with the requested length, as the Parcelable.Creator contract
         * requires.
         */
        override fun newArray(size:Int):Array<Task?> {
            return arrayOfNulls(size)
        }
    }
}
