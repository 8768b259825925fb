/*
 * Registration payload of display name, email and password, all required non-null strings.
 */
package ru.lanrafen.android.domain.entity.auth

data class RegistrationRequest(
    var displayName: String,
    var email: String,
    var password: String,
)
