package ru.lanrafen.android.di

import com.google.firebase.remoteconfig.g_2

/**
 * Configures the g_2.b_2 receiver by passing 5L to its e method; returns nothing.
 */
val RemoteConfigDefinition: Function1<g_2.b_2, Unit> = { it.e(5L)}
