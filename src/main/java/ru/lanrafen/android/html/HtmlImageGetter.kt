/*
 * Implements Html.ImageGetter for Html.fromHtml. Html calls getDrawable for each image; it gets a
 * placeholder at once while Glide loads the bitmap. When the bitmap arrives it goes into the
 * placeholder, and the TextView's text is set again so the span is measured with the new size.
 */
package ru.lanrafen.android.html

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Gives each <img> an empty drawable at once and fills it when Glide has loaded the picture; the
 * text is then set again so the TextView lays the picture out.
 */
class HtmlImageGetter(private val context: Context, private val textView: TextView) : Html.ImageGetter {

    override fun getDrawable(source: String): Drawable {
        // Html needs a Drawable now, so an empty LevelListDrawable stands in until the bitmap is
        // ready.
        val holder = LevelListDrawable()
        Glide.with(context).asBitmap().load(source).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                holder.addLevel(1, 1, BitmapDrawable(context.resources, resource))
                // Without bounds the drawable has zero size and draws nothing; the bitmap's own
                // pixel size is used.
                holder.setBounds(0, 0, resource.width, resource.height)
                // Switching to level 1 makes the holder draw the bitmap added under that level.
                holder.level = 1
                // Assigning the same text again makes the TextView lay out its spans again with
                // the new bounds.
                textView.text = textView.text
            }

            // Nothing is released here, so the bitmap stays in the holder after Glide clears the
            // target.
            override fun onLoadCleared(placeholder: Drawable?) {}
        })
        return holder
    }
}
