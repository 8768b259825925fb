package ru.lanrafen.android.utils.websocket

import java.io.IOException

/**
 * An IOException subtype without message or cause, recognisable by type.
 */
class ServerHeartBeatException : IOException()
