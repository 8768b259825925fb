/*
 * Declares a parameterless IOException subtype that callers can catch apart from other I/O errors.
 */
package ru.lanrafen.android.data.remote

import java.io.IOException

class AuthException : IOException()
