/*
 * Checks user-entered strings. The email, name, password and secret key checks only test for empty
 * text, while isEmailValid matches the whole email against a case-insensitive pattern held by each
 * instance.
 */
package ru.lanrafen.android.core

import java.util.regex.Pattern

class InputValidator {

    private val emailPattern: Pattern

    init {
        // The pattern is compiled once here, so each isEmailValid call reuses it instead of
        // compiling it again.
        emailPattern = Pattern.compile(
                "^[\\w-\\+]+(\\.[\\w-]+)*@[\\w-]+(\\.[\\w]+)*(\\.[a-z]{2,})$",
                Pattern.CASE_INSENSITIVE)
    }

    companion object

    fun isEmailEmpty(email: String): Boolean {
        return email.isEmpty()
    }

    fun isEmailValid(email: String): Boolean {
        return emailPattern.matcher(email).matches()
    }

    fun isNameEmpty(name: String): Boolean {
        return name.isEmpty()
    }

    fun isPasswordEmpty(password: String): Boolean {
        return password.isEmpty()
    }

    fun isSecretKeyEmpty(secretKey: String): Boolean {
        return secretKey.isEmpty()
    }

}
