/*
 * Represents a question with its author, optional task data, counters and like info, decoded from
 * JSON through Moshi and flattened into a Parcel for Android. Equality and hashing use only id.
 * writeToParcel writes the nested User and Likes inline and puts an int presence flag before the
 * optional TaskInfo and TaskSolution. Creator.createFromParcel reads the same sequence back and
 * hands each nested value to that type's CREATOR.
 */
package ru.lanrafen.android.domain.entity.questions

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import ru.lanrafen.android.domain.entity.likes.Likes
import ru.lanrafen.android.domain.entity.profile.User
import ru.lanrafen.android.domain.entity.tasks.TaskSolution

data class Question(
    @Json(name = "id")                  var id: Int = 0,
    @Json(name = "key")                 var key: String = "",
    @Json(name = "userInfo")            var userInfo: User = User(),
    @Json(name = "taskInfo")            var taskInfo: TaskInfo? = null,
    @Json(name = "title")               var title: String = "",
    @Json(name = "description")         var description: String = "",
    @Json(name = "content")             var content: String = "",
    @Json(name = "createTime")          var createTime: Long = 0,
    @Json(name = "updateTime")          var updateTime: Long = 0,
    @Json(name = "type")                var type: String = "",
    @Json(name = "status")              var status: String = "",
    @Json(name = "rating")              var rating: Double = 0.0,
    @Json(name = "viewsCount")          var viewsCount: Int = 0,
    @Json(name = "commentsCount")       var commentsCount: Int = 0,
    @Json(name = "likesInfo")           var likes: Likes = Likes(),
    @Json(name = "visibilityStatus")    var visibilityStatus: String = "",
    @Json(name = "taskSolutionInfo")    var taskSolution: TaskSolution? = null
) : Parcelable {

    /**
     * Replaces the data-class equality, so two Questions with id 5 but different titles are equal,
     * and collections treat an edited copy as the same question.
     */
    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        // Comparing exact classes also rejects null, because null's javaClass is null and so
        // differs from Question.
        if(other?.javaClass != Question::class.java) return false
        other as Question
        return id == other.id
    }

    /**
     * Returning id directly means equal Questions, which share an id, always share a hash.
     */
    override fun hashCode(): Int = id

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.id)
        dest.writeString(this.key)
        // The nested User is written inline with no presence flag, so createFromParcel must call
        // User.CREATOR at exactly this position.
        this.userInfo.writeToParcel(dest, 0)
        // An int of 1 or 0 records whether taskInfo is present, and the reader checks this flag
        // before calling readParcelable, so both must stay in step.
        if (this.taskInfo != null) {
            dest.writeInt(1)
            dest.writeParcelable(this.taskInfo, 0)
        } else {
            dest.writeInt(0)
        }

        dest.writeString(this.title)
        dest.writeString(this.description)
        dest.writeString(this.content)
        dest.writeLong(this.createTime)
        dest.writeLong(this.updateTime)
        dest.writeString(this.type)
        dest.writeString(this.status)
        dest.writeDouble(this.rating)
        dest.writeInt(this.viewsCount)
        dest.writeInt(this.commentsCount)
        this.likes.writeToParcel(dest, 0)
        dest.writeString(this.visibilityStatus)
        // taskSolution uses the same 1/0 flag but is written inline through its own writeToParcel,
        // so the reader calls TaskSolution.CREATOR directly instead of readParcelable.
        if(this.taskSolution != null) {
            dest.writeInt(1)
            this.taskSolution!!.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
    }

    class Creator : Parcelable.Creator<Question> {
        override fun createFromParcel(source: Parcel): Question {
            return Question(
                id = source.readInt(),
                key = source.readString()!!,
                userInfo = User.CREATOR.createFromParcel(source),
                taskInfo = if(source.readInt() != 0) source.readParcelable<TaskInfo>(TaskInfo::class.java.classLoader) else null,
                title = source.readString()!!,
                description = source.readString()!!,
                content = source.readString()!!,
                createTime = source.readLong(),
                updateTime = source.readLong(),
                type = source.readString()!!,
                status = source.readString()!!,
                rating = source.readDouble(),
                viewsCount = source.readInt(),
                commentsCount = source.readInt(),
                likes = Likes.CREATOR.createFromParcel(source),
                visibilityStatus = source.readString()!!,
                taskSolution = if(source.readInt() != 0) TaskSolution.CREATOR.createFromParcel(source) else null
            )
        }

        override fun newArray(size: Int): Array<Question?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
