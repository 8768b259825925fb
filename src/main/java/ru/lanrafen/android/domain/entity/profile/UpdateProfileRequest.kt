/*
 * Pairs an email and password for a profile update; neither has a default.
 */
package ru.lanrafen.android.domain.entity.profile

data class UpdateProfileRequest(
    var email: String,
    var password: String
)
