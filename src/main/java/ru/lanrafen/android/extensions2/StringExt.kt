/*
 * Converts strings to and from UTF-8 bytes and to and from Base64 without line breaks, hashes text
 * to MD5 hex, and wraps an HTML fragment in a styled page. The Base64 helpers come in pairs:
 * decodeBase64 undoes encodeBase64, and stringToBytes undoes bytesToString.
 */
package ru.lanrafen.android.extensions2

import android.util.Base64
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

fun String.decodeBase64(): String {
    // Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
    return String(Base64.decode(this, Base64.NO_WRAP), charset("UTF-8"))
}

fun String.encodeBase64(): String {
    return Base64.encodeToString(this.toByteArray(charset("UTF-8")), Base64.NO_WRAP)
}

fun String.toByteArrayExt() =
    this.toByteArray(Charsets.UTF_8)

fun String.toHtmlContent(
        withComment: Boolean,
        raw: Boolean,
        dark: Boolean,
        quizResult: Boolean,
        textAlign: String
): String {
    var bodyStyle: String = ""
    // Dark mode leaves the html class empty, while light mode sets it to light.
    val theme = if (dark) "" else "light"
    if (raw) bodyStyle += " content--raw"
    if (textAlign !== "initial") {
        bodyStyle += " text-${textAlign}"
    }
    var content = ""

    // Quiz results get only the base and quiz stylesheets, and none of the content classes.
    if(quizResult){
        content+="<link href='https://static.example/android/android-base.css' rel='stylesheet'>"
        content += "<link href='https://static.example/android/android-quiz-result.css' rel='stylesheet'>"
    }else {
        content += "<link href='https://static.example/android/android-base.css' rel='stylesheet'>"
        content += "<link href='https://static.example/android/android-content.css' rel='stylesheet'>"
        bodyStyle += " content"
        if (withComment) {
            content += "<link href='https://static.example/android/android-comment.css' rel='stylesheet'>"
        } else {
            bodyStyle += " lecture-content"
        }
    }

    // The receiver is inserted as raw HTML without escaping. For example, raw true, dark false,
    // quizResult false, withComment false and textAlign left give the html class light and the div
    // class " content--raw text-left content lecture-content".
    return "<html class='$theme'><head>$content</head><body><div class='$bodyStyle'>$this</div><script src='https://static.example/android/android-app-content-helpers.js'></script></body></html>"
}

fun String.toMD5(): String {
    try {
        val digest = MessageDigest.getInstance("MD5")
        val bytes = this.toByteArray(Charset.forName("UTF-8"))
        digest.update(bytes, 0, bytes.size)
        // Signum 1 reads the digest as a non-negative number, so the hex has no minus sign.
        val md5sum = BigInteger(1, digest.digest()).toString(16)
        return md5sum
    } catch (e: NoSuchAlgorithmException) {
        e.printStackTrace()
    }
    return ""
}

fun ByteArray.toStringExt(): String {
    return String(this , Charsets.UTF_8)
}

/**
 * Base64 without line breaks, so binary data such as a marshalled Parcel survives a String.
 */
fun bytesToString(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

fun stringToBytes(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)
