/*
 * Wraps one BookmarkComment, which Moshi fills from the JSON key "entity", and makes the wrapper
 * Parcelable. writeToParcel stores the comment together with its class name, and the Creator
 * rebuilds it through that class's loader.
 */
package ru.lanrafen.android.domain.entity.bookmark

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

data class BookmarkCommentResponse(
        @Json(name = "entity")
        var bookmarkComment: BookmarkComment = BookmarkComment(),
) : Parcelable {
    class Creator : Parcelable.Creator<BookmarkCommentResponse> {
        /**
         * The !! throws if the parcel held null where the comment belongs.
         */
        override fun createFromParcel(source: Parcel) = BookmarkCommentResponse(
                source.readParcelable(BookmarkComment::class.java.classLoader)!!
        )

        override fun newArray(size: Int): Array<BookmarkCommentResponse?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The parcel holds only the nested comment, so createFromParcel reads it straight back with
     * readParcelable.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(bookmarkComment, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BookmarkCommentResponse> = Creator()
    }
}
