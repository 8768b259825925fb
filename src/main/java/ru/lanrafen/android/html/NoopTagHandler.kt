/*
 * A TagHandler that does nothing, so an unknown tag's markup is dropped and its inner text is
 * kept.
 */
package ru.lanrafen.android.html

import android.text.Editable
import android.text.Html
import org.xml.sax.XMLReader

/**
 * Leaves tags that Html does not know out of the text.
 */
class NoopTagHandler : Html.TagHandler {
    override fun handleTag(opening: Boolean, tag: String?, output: Editable?, xmlReader: XMLReader?) {}
}
