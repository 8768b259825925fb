/*
 * Describes an FCM message event: a message id and FCM identifier, an optional type, and optional
 * send, delivered and opened times. Moshi maps it to and from JSON by the annotated names, and it
 * travels between Android components as a Parcelable. The parcel constructor and writeToParcel
 * must agree on one fixed sequence: two strings, then, for each of the four optional fields, an
 * int presence marker followed by the value only when the marker is 1.
 */
package ru.lanrafen.android.domain.entity.fcm

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class FcmEventRequest(
    @Json(name = "messageId")
    var messageId: String = "",
    @Json(name = "fcmIdentifier")
    var fcmIdentifier: String = "",
    @Json(name = "messageType")
    val messageType: Int? = null,
    @Json(name = "sendTime")
    val sendTime: Long? = null,
    @Json(name = "deliveredTime")
    val deliveredTime: Long? = null,
    @Json(name = "openedTime")
    val openedTime: Long? = null
) : Parcelable {

    /**
     * For example, a marker of 0 for messageType yields null without reading an int value, so the
     * next int read is sendTime's marker.
     */
    constructor(parcel: Parcel) : this(
        // Читаем строки
        parcel.readString()!!,

        parcel.readString()!!,

        // Читаем nullable значения: сначала маркер наличия, затем само значение
        if (parcel.readInt() != 0) parcel.readInt() else null,

        if (parcel.readInt() != 0) parcel.readLong() else null,

        if (parcel.readInt() != 0) parcel.readLong() else null,

        if (parcel.readInt() != 0) parcel.readLong() else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(messageId)
        parcel.writeString(fcmIdentifier)

        // Пишем nullable значения с маркером
        if (messageType != null) {
            parcel.writeInt(1)
            parcel.writeInt(messageType)
        } else {
            parcel.writeInt(0)
        }

        if (sendTime != null) {
            parcel.writeInt(1)
            parcel.writeLong(sendTime)
        } else {
            parcel.writeInt(0)
        }

        if (deliveredTime != null) {
            parcel.writeInt(1)
            parcel.writeLong(deliveredTime)
        } else {
            parcel.writeInt(0)
        }

        if (openedTime != null) {
            parcel.writeInt(1)
            parcel.writeLong(openedTime)
        } else {
            parcel.writeInt(0)
        }
    }

    /**
     * No file descriptors are written, so the contents flags are 0.
     */
    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<FcmEventRequest> {
        override fun createFromParcel(parcel: Parcel): FcmEventRequest {
            return FcmEventRequest(parcel)
        }

        override fun newArray(size: Int): Array<FcmEventRequest?> {
            return arrayOfNulls(size)
        }
    }
}
