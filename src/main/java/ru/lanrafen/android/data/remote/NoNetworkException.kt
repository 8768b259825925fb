/*
 * Declares a parameterless IOException subtype, so a catch block can single it out.
 */
package ru.lanrafen.android.data.remote

import java.io.IOException

class NoNetworkException : IOException()
