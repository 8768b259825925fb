/*
 * A mutable holder of four string fields for social sign-in, each empty until filled in.
 */
package ru.lanrafen.android.domain.entity.auth

data class SocialNetworkEntity(
    var token: String = "",
    var network: String = "",
    var slug: String = "",
    var socialToken: String = ""
)
