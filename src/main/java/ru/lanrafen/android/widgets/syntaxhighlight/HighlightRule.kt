/*
 * Pairs a highlight colour with a compiled regex that makes matchers for given text.
 */
package ru.lanrafen.android.widgets.syntaxhighlight

import java.util.regex.Matcher
import java.util.regex.Pattern

class HighlightRule(val color: Int, regex: String) {

    private val pattern = Pattern.compile(regex)

    fun createMatcher(text: String): Matcher = pattern.matcher(text)

}
