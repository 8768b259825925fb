/*
 * Callbacks the registration presenter invokes: one field error at a time, sign-up logging,
 * navigation and social sign-in setup.
 */
package ru.lanrafen.android.ui.auth.registration

import ru.lanrafen.android.domain.entity.auth.AppGeneralInfo

interface RegistrationView {
    fun openNextScreen()
    fun showEmptyNameError()
    fun showEmptyEmailError()
    fun showInvalidEmailError()
    fun logRegistrationEvent()
    fun showEmptyPasswordError()
    fun showSocialNetworks(generalInfo: AppGeneralInfo)
}
