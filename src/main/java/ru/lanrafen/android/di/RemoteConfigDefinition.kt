package ru.lanrafen.android.di

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

/**
 * Sets the builder's minimum fetch interval to 5 seconds; returns nothing.
 */
val RemoteConfigDefinition: Function1<FirebaseRemoteConfigSettings.Builder, Unit> = { it.setMinimumFetchIntervalInSeconds(5L)}
