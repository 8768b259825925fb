/*
 * Carries one post's JSON-mapped text, counters, timestamps and nested group, author and likes
 * data, and flattens it into an Android Parcel so it can be passed between components.
 * writeToParcel emits the fields in declaration order, and the Parcel constructor reads them back
 * in exactly that order. Any field that is added, removed or reordered must change in both places.
 * Nested objects are written and read by their own writeToParcel and createFromParcel, while the
 * optional group is preceded by a presence flag.
 */
package ru.lanrafen.android.domain.entity.groups

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

import ru.lanrafen.android.domain.entity.likes.Likes

data class Post(
    @Json(name = "id") var id: Int = 0,
    @Json(name = "key") var key: String = "",
    @Json(name = "title") var title: String = "",
    @Json(name = "description") var description: String = "",
    @Json(name = "content") var content: String = "",
    @Json(name = "pictureUrl") var pictureUrl: String = "",
    @Json(name = "type") var type: String = "",
    @Json(name = "views") var views: Int = 0,
    @Json(name = "commentsCount") var commentsCount: Int = 0,
    @Json(name = "createdTime") var createdTime: Long = 0,
    @Json(name = "updatedTime") var updatedTime: Long = 0,
    @Json(name = "rating") var rating: Double = 0.0,
    @Json(name = "ratingCount") var ratingCount: Int = 0,
    @Json(name = "originalGroupInfo") var originalGroupInfo: Group = Group(),
    @Json(name = "groupInfo") var groupInfo: Group? = null,
    @Json(name = "authorInfo") var authorInfo: Author = Author(),
    @Json(name = "likesInfo") var likes: Likes = Likes(),
    @Json(name = "visibilityStatus") var visibilityStatus: String = "",
    @Json(name = "groupTitle") var titleGroup: String = ""
) : Parcelable {
  /**
   * Each slot is read in the order writeToParcel wrote it. A string slot holding null would make
   * the !! throw, but data written by this class never has one, since every string property here
   * is non-null.
   */
  constructor(parcel: Parcel) : this(
      parcel.readInt().toInt(),
      parcel.readString()!!,
      parcel.readString()!!,
      parcel.readString()!!,
      parcel.readString()!!,
      parcel.readString()!!,
      parcel.readString()!!,
      parcel.readInt().toInt(),
      parcel.readInt().toInt(),
      parcel.readLong(),
      parcel.readLong(),
      parcel.readDouble(),
      parcel.readInt().toInt(),
      Group.createFromParcel(parcel),
      if (parcel.readInt() != 0) Group.createFromParcel(parcel) else null,
      Author.createFromParcel(parcel),
      Likes.createFromParcel(parcel),
      parcel.readString()!!,
      parcel.readString()!!
  ) {
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(id)
    parcel.writeString(key)
    parcel.writeString(title)
    parcel.writeString(description)
    parcel.writeString(content)
    parcel.writeString(pictureUrl)
    parcel.writeString(type)
    parcel.writeInt(views)
    parcel.writeInt(commentsCount)
    parcel.writeLong(createdTime)
    parcel.writeLong(updatedTime)
    parcel.writeDouble(rating)
    parcel.writeInt(ratingCount)
    originalGroupInfo.writeToParcel(parcel,0)
    // Writes 1 before the group, or a lone 0 when there is none; the constructor relies on this
    // flag to know whether a group must be parsed.
    if (groupInfo != null) {
      parcel.writeInt(1)
      groupInfo!!.writeToParcel(parcel, 0)
    } else {
      parcel.writeInt(0)
    }
    authorInfo.writeToParcel(parcel,0)
    likes.writeToParcel(parcel,0)
    parcel.writeString(visibilityStatus)
    parcel.writeString(titleGroup)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<Post> {
    override fun createFromParcel(parcel: Parcel): Post {
      return Post(parcel)
    }

    override fun newArray(size: Int): Array<Post?> {
      return arrayOfNulls(size)
    }
  }
}
