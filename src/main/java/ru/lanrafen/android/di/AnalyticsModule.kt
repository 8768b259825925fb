package ru.lanrafen.android.di

import android.content.Context
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import org.koin.dsl.module
import ru.lanrafen.android.achievements.EventTracker
import ru.lanrafen.android.analytics.AnalyticsLogger
import ru.lanrafen.android.analytics.FirebaseEventsLogger
import ru.lanrafen.android.data.Repository

// Koin module wiring the analytics loggers and the event tracker.
val module = module(createdAtStart = false, override = false, moduleDeclaration = ModuleDefinition::configure)

// Entry points used by the definitions in ModuleDefinition.
fun createFacade(logger: FirebaseEventsLogger, analyticsLogger: AnalyticsLogger): EventTracker = newFacade(logger, analyticsLogger)

fun createAppEventsLogger(context: Context): AppEventsLogger = newAppEventsLogger(context)

fun createAnalyticsHelper(appEventsLogger: AppEventsLogger): AnalyticsLogger = newAnalyticsHelper(appEventsLogger)

fun createFirebaseAnalytics(context: Context): FirebaseAnalytics = newFirebaseAnalytics(context)

/**
 * The scope argument is a CoroutineScope taken from the container, not the Koin Scope; each call
 * builds a new FirebaseEventsLogger around it.
 */
fun createTracker(
    analytics: FirebaseAnalytics,
    repository: Repository,
    scope: CoroutineScope
): FirebaseEventsLogger = newTracker(analytics, repository, scope)

private fun newFacade(logger: FirebaseEventsLogger, analyticsLogger: AnalyticsLogger) = EventTracker(logger, analyticsLogger)

/**
 * Through the single definition this runs once per container, so every AnalyticsLogger it builds
 * shares one logger.
 */
private fun newAppEventsLogger(context: Context): AppEventsLogger = AppEventsLogger.newLogger(context)

private fun newAnalyticsHelper(appEventsLogger: AppEventsLogger) = AnalyticsLogger(appEventsLogger)

/**
 * Deferred until FirebaseAnalytics is first requested, since its single is not created at start.
 */
private fun newFirebaseAnalytics(context: Context): FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

private fun newTracker(analytics: FirebaseAnalytics, repository: Repository, scope: CoroutineScope) = FirebaseEventsLogger(analytics, repository, scope)
