/*
 * Defines Koin definitions, each a Function2 that takes the resolving Koin Scope, pulls its inputs
 * from it by type and hands them to the top-level create functions of the module file. configure
 * registers them on a Module: FirebaseAnalytics and AppEventsLogger as singles, the three loggers
 * as factories. Resolving EventTracker pulls a FirebaseEventsLogger and an AnalyticsLogger, which
 * in turn pull the SDK clients, a Repository, a CoroutineScope and a Context, so resolution fails
 * unless the container also provides those. The params argument is never read.
 */
package ru.lanrafen.android.di

import com.google.firebase.analytics.FirebaseAnalytics
import com.facebook.appevents.AppEventsLogger
import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.achievements.EventTracker
import ru.lanrafen.android.analytics.AnalyticsLogger
import ru.lanrafen.android.analytics.FirebaseEventsLogger

internal object ModuleDefinition {
    object FirebaseAnalyticsFactory : Function2<Scope, DefinitionParameters, FirebaseAnalytics> {
        override fun invoke(scope: Scope, params: DefinitionParameters): FirebaseAnalytics {
            // The Context is looked up by type with no qualifier, so whichever unqualified Context
            // definition the container holds is the one used.
            return createFirebaseAnalytics(context = scope.get(qualifier = null, parameters = null))
        }
    }

    object AppEventsLoggerFactory : Function2<Scope, DefinitionParameters, AppEventsLogger> {
        override fun invoke(scope: Scope, params: DefinitionParameters): AppEventsLogger {
            return createAppEventsLogger(context = scope.get(qualifier = null, parameters = null))
        }
    }

    object TrackerFactory : Function2<Scope, DefinitionParameters, FirebaseEventsLogger> {
        override fun invoke(scope: Scope, params: DefinitionParameters): FirebaseEventsLogger {
            // All three come from the container by type; the CoroutineScope argument is resolved as a
            // dependency, separate from the Koin Scope received here.
            return createTracker(
                analytics = scope.get(qualifier = null, parameters = null),
                repository = scope.get(qualifier = null, parameters = null),
                scope = scope.get(qualifier = null, parameters = null)
            )
        }
    }

    object AnalyticsHelperFactory : Function2<Scope, DefinitionParameters, AnalyticsLogger> {
        override fun invoke(scope: Scope, params: DefinitionParameters): AnalyticsLogger {
            return createAnalyticsHelper(appEventsLogger = scope.get(qualifier = null, parameters = null))
        }
    }

    object FacadeFactory : Function2<Scope, DefinitionParameters, EventTracker> {
        override fun invoke(scope: Scope, params: DefinitionParameters): EventTracker {
            return createFacade(
                logger = scope.get(qualifier = null, parameters = null),
                analyticsLogger = scope.get(qualifier = null, parameters = null)
            )
        }
    }

    // Singletons for the SDK clients, factories for the loggers built on them.
    fun configure(module: Module) {
        // With createdAtStart = false each single is built lazily on its first get and then
        // reused; override = false makes Koin reject a second definition of the same type.
        module.single<FirebaseAnalytics>(createdAtStart = false, override = false, definition = FirebaseAnalyticsFactory)
        module.single<AppEventsLogger>(createdAtStart = false, override = false, definition = AppEventsLoggerFactory)
        // Because these are factories, every EventTracker gets fresh loggers, yet they all share
        // the same FirebaseAnalytics and AppEventsLogger instances.
        module.factory<FirebaseEventsLogger>(override = false, definition = TrackerFactory)
        module.factory<AnalyticsLogger>(override = false, definition = AnalyticsHelperFactory)
        module.factory<EventTracker>(override = false, definition = FacadeFactory)
    }
}
