/*
 * Holds a membership id and status decoded from JSON by Moshi, and flattens them into an Android
 * Parcel so they can be passed between components.
 */
package ru.lanrafen.android.domain.entity.groups

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

data class MeGroup(
    @Json(name = "userGroupId") var userGroupId: Int = 0,
    @Json(name = "status") var status: String = ""
) : Parcelable {
  /**
   * Reads the int and then the string, in the same order writeToParcel writes them; the !! throws
   * if the string slot holds null.
   */
  constructor(parcel: Parcel) : this(
      parcel.readInt(),
      parcel.readString()!!) {
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(userGroupId)
    parcel.writeString(status)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<MeGroup> {
    override fun createFromParcel(parcel: Parcel): MeGroup {
      return MeGroup(parcel)
    }

    override fun newArray(size: Int): Array<MeGroup?> {
      return arrayOfNulls(size)
    }
  }
}
