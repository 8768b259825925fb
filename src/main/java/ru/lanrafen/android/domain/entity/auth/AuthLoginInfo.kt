/*
 * Groups a secret key, email and password, all nullable and mutable.
 */
package ru.lanrafen.android.domain.entity.auth

data class AuthLoginInfo(
    var secretKey: String?,
    var email: String?,
    var password: String?
)
