/*
 * Converts STOMP frames between text and fields: parse splits a received text at its first blank
 * line into command, headers and body, and serialize writes the same layout back.
 */
package ru.lanrafen.android.utils.websocket

/**
 * One STOMP frame: the command line, "key:value" header lines, an empty line, the body and a NUL.
 */
class StompFrame(val command: String, private val headers: List<KeyValue>, val body: String?) {

    /**
     * The first header of that name, or null.
     */
    fun header(key: String): String? = headers.firstOrNull { it.key == key }?.value

    /**
     * Headers go out in list order without escaping, and a null body is written as empty before
     * the NUL.
     */
    fun serialize(): String =
        command + "\n" + headers.joinToString("") { "${it.key}:${it.value}\n" } + "\n" + body.orEmpty() + "\u0000"

    companion object {
        /**
         * A text without a command line, such as the heart-beat "\n", gives the command "UNKNOWN"
         * and no body.
         */
        fun parse(text: String): StompFrame {
            // limit = 2 keeps blank lines inside the body, so only the first blank line, with or
            // without \r, ends the headers.
            val parts = text.split(Regex("\r?\n\r?\n"), limit = 2)
            val lines = parts[0].lines().map { it.trimEnd('\r') }
            val command = lines.first().ifEmpty { "UNKNOWN" }
            val headers = lines.drop(1)
                .filter { it.contains(':') }
                .map { KeyValue(it.substringBefore(':'), it.substringAfter(':')) }
            val body = parts.getOrNull(1)?.substringBefore('\u0000')
            return StompFrame(command, headers, body)
        }
    }
}
