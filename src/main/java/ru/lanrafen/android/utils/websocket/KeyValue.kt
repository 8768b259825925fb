package ru.lanrafen.android.utils.websocket

/**
 * Holds an immutable string key with its string value.
 */
class KeyValue(val key: String, val value: String) {
    companion object {
    }
}
