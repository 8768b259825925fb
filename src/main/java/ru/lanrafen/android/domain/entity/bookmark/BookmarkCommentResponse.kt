package ru.lanrafen.android.domain.entity.bookmark

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

data class BookmarkCommentResponse(
        @Json(name = "entity")
        var bookmarkComment: BookmarkComment = BookmarkComment(),
) : Parcelable {
    class Creator : Parcelable.Creator<BookmarkCommentResponse> {
        override fun createFromParcel(source: Parcel) = BookmarkCommentResponse(
                BookmarkComment.CREATOR.createFromParcel(source)
        )

        override fun newArray(size: Int): Array<BookmarkCommentResponse?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The parcel holds only the nested comment's fields, so createFromParcel reads them straight
     * back through BookmarkComment.CREATOR.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        bookmarkComment.writeToParcel(parcel, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BookmarkCommentResponse> = Creator()
    }
}
