/*
 * Declares a parameterless IOException subtype that can be caught on its own.
 */
package ru.lanrafen.android.data.remote

import java.io.IOException

class RequestLimitException : IOException()
