/*
 * Wraps one access token that defaults to an empty string, so it is null only when passed
 * explicitly.
 */
package ru.lanrafen.android.domain.entity.auth

data class SocialNetworkProfile(
    var accessToken: String? = ""
)
