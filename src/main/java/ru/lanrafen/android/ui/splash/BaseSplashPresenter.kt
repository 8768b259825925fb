/*
 * Base type tying splash presenters to the Presenter contract for SplashView.
 */
package ru.lanrafen.android.ui.splash

import ru.lanrafen.android.base.Presenter

abstract class BaseSplashPresenter : Presenter<SplashView>
