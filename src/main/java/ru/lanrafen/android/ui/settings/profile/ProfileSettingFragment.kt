/*
 * Runs the profile settings screen. It shows the profile and the linked social accounts, edits
 * fields and status, replaces the avatar, and links or unlinks social logins, sending every change
 * to ProfileSettingPresenter. onViewCreated wires the click handlers and re-binds listeners on
 * dialogs that were restored. onResume attaches the fragment as the presenter's view, and when
 * isReady is set it asks for a refresh whose answers come back through the SettingsView callbacks.
 * The six SocialNetworkInfo fields decide whether a container click unlinks or starts a login, and
 * pendingNetwork routes shared login results to the matching SDK.
 */
package ru.lanrafen.android.ui.settings.profile

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.hitechrush.jaxarush.R
import com.theartofdev.edmodo.cropper.CropImage
import com.vk.sdk.VKAccessToken
import com.vk.sdk.VKCallback
import com.vk.sdk.VKSdk
import com.vk.sdk.api.VKError

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.koin.android.ext.android.inject

import ru.lanrafen.android.AppConstants
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.dialog.CountriesDialog
import ru.lanrafen.android.dialog.DeleteAccountDialog
import ru.lanrafen.android.dialog.EditDialog
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.domain.entity.auth.AppGeneralInfo
import ru.lanrafen.android.domain.entity.profile.Profile
import ru.lanrafen.android.domain.entity.settings.SocialNetworkInfo
import ru.lanrafen.android.ui.auth.social.SocialAuthActivity
import ru.lanrafen.android.utils.glide.GlideOptions

class ProfileSettingFragment : BaseFragment(), SettingsView, EditDialog.EditListener {

    /**
     * Set only by showSocialNetworks. A non-null value whose isAttached is true makes the matching
     * container click call detachSocialNetwork instead of starting a login. All six fields are
     * reset to null before each refill, so a provider missing from the latest list reads as not
     * linked.
     */
    private var googleInfo: SocialNetworkInfo? = null
    private var vkInfo: SocialNetworkInfo? = null
    private var twitterInfo: SocialNetworkInfo? = null
    private var facebookInfo: SocialNetworkInfo? = null
    private var linkedInInfo: SocialNetworkInfo? = null
    private var githubInfo: SocialNetworkInfo? = null

    /**
     * Created in setupFacebookLogin during onViewCreated. onActivityResult hands Facebook results
     * to it, and while it is null those results are dropped.
     */
    private var facebookCallbackManager: CallbackManager? = null
    /**
     * Provider id of the login most recently started from a container or the hidden Facebook
     * button. This class never sets it back to null, so onActivityResult routes a Google, Facebook
     * or VK result by the last click. For example, after tapping Google it holds "google", and a
     * result with RC_SIGN_IN goes to GoogleSignIn.
     */
    private var pendingNetwork: String? = null
    /**
     * by inject() resolves from Koin lazily, so the presenter is looked up on first use by a
     * lifecycle method or click.
     */
    private val presenter: ProfileSettingPresenter by inject()
    /**
     * Supplies the session id that loadAvatar sends as a Cookie header.
     */
    private val dataStore: PreferencesManager by inject()

    // Status codes in the same order as R.array.statusList
    private val statusList = arrayOf(
            "unknown",
            "beginner",
            "active",
            "strong",
            "graduated",
            "internship_in_progress",
            "internship_completed",
            "resume_completed",
            "looking_for_job",
            "have_job")

    /**
     * Field keys go to EditDialog and editProfileData and are compared in onFieldChanged. Provider
     * ids are matched against socialNetworkKey and accountsSocialNetworks. Request codes tell
     * results apart in onActivityResult.
     */
    companion object {
        private const val FIELD_EDIT_COUNTRY = "FIELD_EDIT_COUNTRY"
        private const val FIELD_EDIT_CITY = "FIELD_EDIT_CITY"
        private const val FIELD_EDIT_NAME = "FIELD_EDIT_NAME"
        private const val FIELD_EDIT_EMAIL = "FIELD_EDIT_EMAIL"
        private const val FIELD_EDIT_PASSWORD = "FIELD_EDIT_PASSWORD"
        // Used only by the status spinner; it is never passed to EditDialog.
        private const val FIELD_STATUS = "FIELD_STATUS"

        private const val AUTH_PROVIDER_APPLE_ID = "apple"
        private const val AUTH_PROVIDER_FACEBOOK_ID = "facebook"
        private const val AUTH_PROVIDER_GOOGLE_ID = "google"
        private const val AUTH_PROVIDER_TWITTER_ID = "twitter"
        private const val AUTH_PROVIDER_VK_ID = "vkontakte"
        private const val AUTH_PROVIDER_LINKEDIN_ID = "linkedin"
        private const val AUTH_PROVIDER_GITHUB_ID = "github"

        // Put on the SocialAuthActivity intent for GitHub, LinkedIn and Twitter. The connect type
        // always carries ATTACH_SOCIAL_TYPE here.
        private const val EXTRA_AUTH_PROVIDER_ID = "extra.AUTH_PROVIDER_ID"
        private const val EXTRA_CONNECT_SOCIAL_TYPE = "extra.CONNECT_SOCIAL_TYPE"
        private const val ATTACH_SOCIAL_TYPE = "ATTACH_SOCIAL_TYPE"

        // The Facebook and VK codes are never passed to startActivityForResult in this class. They
        // are only compared when results come back from those SDKs' own login screens.
        private const val PICK_IMAGE_REQUEST_CODE = 42
        private const val FROM_SETTINGS_TO_ATTACH_SOCIAL_REQUEST_CODE = 60
        private const val RC_SIGN_IN = 1
        private const val FACEBOOK_AUTH_REQUEST_CODE = 64206
        private const val VK_LOGIN_REQUEST_CODE = 10485

        // Takes no arguments; all data reaches the fragment from the presenter after onResume.
        fun newInstance(): Fragment = ProfileSettingFragment()
    }

    // Downloads the current avatar source so that it can be cropped again
    private fun loadAvatar() {
        // The request carries the stored session id as a Cookie header plus an image accept
        // header. The URL is fixed to the current user's avatar-source path.
        val url = GlideUrl(
                "${AppConstants.API_BASE_URL}api/1.0/rest/me/pictures-private/avatar-source",
                LazyHeaders.Builder()
                        .addHeader("Cookie", dataStore.getSessionId())
                        .addHeader("accept", "image/webp,image/apng,image/*,*/*")
                        .build()
        )

        // Uses the application context, so the load is not bound to this fragment's lifecycle.
        // Disk and memory caching are both off, so each tap downloads the source again instead of
        // reusing an earlier copy. submit() runs the request without a view target, and the bitmap
        // arrives only through the listener.
        Glide.with(requireContext().applicationContext)
                .asBitmap()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .listener(object : RequestListener<Bitmap> {
                    override fun onResourceReady(
                            resource: Bitmap?,
                            model: Any?,
                            target: Target<Bitmap>,
                            dataSource: DataSource,
                            isFirstResource: Boolean): Boolean {
                        // A null bitmap does nothing. A loaded bitmap is written to cache and
                        // opened in the cropper.
                        resource?.let {
                            saveBitmapToCache(it)
                        }
                        // Returning false lets Glide continue its normal handling after the
                        // listener has seen the result.
                        return false
                    }

                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                        // A failed download is silent: no message is shown and the cropper is not
                        // opened.
                        return false
                    }
                })
                .submit()
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to one fixed file name in external cache, then
     * starts the cropper on that file. Each call overwrites the same file. The crop result returns
     * to onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private fun saveBitmapToCache(bitmap: Bitmap) {
        var stream: FileOutputStream? = null
        try {
            // If externalCacheDir is null, the parent path is null and File uses the bare file
            // name alone.
            val cacheDir = File(requireContext().externalCacheDir?.path, "decodeImageResult.jpeg")
            stream = FileOutputStream(cacheDir)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)

            CropImage.activity(Uri.fromFile(cacheDir))
                    .start(requireContext().applicationContext, this)

        } catch (e: Exception) {
            // Any exception from opening, compressing or starting the cropper is printed and
            // swallowed, so the user sees no message.
            e.printStackTrace()
        } finally {
            // Close runs whether or not the write succeeded. stream stays null if the
            // FileOutputStream constructor threw, and the ?. call then skips closing.
            run {
                try {
                    stream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Opens CropImage's chooser intent for picking an image. The pick returns with
     * PICK_IMAGE_REQUEST_CODE, and onActivityResult passes it on to the cropper. Nothing happens
     * if the fragment has no context.
     */
    private fun startCropActivity() {
        context?.let { activite ->
            try {
                startActivityForResult(CropImage
                        .getPickImageChooserIntent(activite, "", false, true), PICK_IMAGE_REQUEST_CODE)
            } catch (e: ActivityNotFoundException) {
                // If no app can handle the chooser, the error is printed and nothing is shown to
                // the user.
                e.printStackTrace()
            }
        }
    }

    /**
     * A DeleteAccountDialog restored by childFragmentManager is a new instance without the confirm
     * lambda, so the listener is set again here. The tag must match the one used in
     * showPasswordDialog.
     */
    private fun reattachConfirmDialog() {
        (childFragmentManager.findFragmentByTag(DeleteAccountDialog::class.java.name) as DeleteAccountDialog?)
                ?.setOnConfirmListener {
                    presenter.deleteAccount()
                }
    }

    /**
     * Same re-binding for the country picker, using the tag from showFieldEditor. Without it, a
     * restored picker has no listener pointing back at this fragment.
     */
    private fun reattachCountryDialog() {
        (childFragmentManager.findFragmentByTag(CountriesDialog::class.java.name) as CountriesDialog?)
                ?.setListener(this)
    }

    /**
     * Same re-binding for a restored EditDialog, using the tag from showFieldEditor.
     */
    private fun reattachFieldDialog() {
        (childFragmentManager.findFragmentByTag(EditDialog::class.java.name) as EditDialog?)
                ?.setListener(this)
    }

    /**
     * Configures the hidden LoginButton with the email read permission and the rerequest auth
     * type. It registers the callback on a new CallbackManager, which is stored in
     * facebookCallbackManager. setupFacebookContainer clicks this button in code when no Facebook
     * token is present.
     */
    private fun setupFacebookLogin(logginBtn: LoginButton) {
        val callbackManager = CallbackManager.Factory.create()
        facebookCallbackManager = callbackManager
        logginBtn.setReadPermissions("email")
        logginBtn.setAuthType("rerequest")
        // Records the provider on click so that onActivityResult forwards the Facebook result to
        // the callback manager.
        logginBtn.setOnClickListener {
            pendingNetwork = AUTH_PROVIDER_FACEBOOK_ID
        }
        logginBtn.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // The attach call uses the current access token rather than the token inside
                // loginResult.
                presenter.attachSocialNetwork(AUTH_PROVIDER_FACEBOOK_ID,
                        AccessToken.getCurrentAccessToken().token)
            }

            override fun onError(error: FacebookException) {
                showMessage(error.toString())
            }

            // A cancelled login shows nothing and leaves the links unchanged.
            override fun onCancel() {

            }
        })
    }

    /**
     * The avatar container reloads the current server-side source so it can be cropped again. The
     * upload text view in setupButtons picks a new image instead. Each of the other containers
     * opens an editor keyed by its field type.
     */
    private fun setupFieldEditClicks() {
        requireView().findViewById<LinearLayout>(ViewIds.editAvatarContainer).setOnClickListener {
            loadAvatar()
        }
        requireView().findViewById<LinearLayout>(ViewIds.countryContainer)
                .setOnClickListener { showFieldEditor(FIELD_EDIT_COUNTRY) }
        requireView().findViewById<LinearLayout>(ViewIds.cityContainer)
                .setOnClickListener { showFieldEditor(FIELD_EDIT_CITY) }
        requireView().findViewById<LinearLayout>(ViewIds.nameContainer)
                .setOnClickListener { showFieldEditor(FIELD_EDIT_NAME) }
        requireView().findViewById<LinearLayout>(ViewIds.emailContainer)
                .setOnClickListener { showFieldEditor(FIELD_EDIT_EMAIL) }
        requireView().findViewById<LinearLayout>(ViewIds.passwordContainer)
                .setOnClickListener { showFieldEditor(FIELD_EDIT_PASSWORD) }
    }

    /**
     * Country opens CountriesDialog; every other type opens EditDialog with the type as its
     * argument. Each dialog is shown under its class name as the tag, which the reattach methods
     * look up after recreation. The listener is set before show, so the dialog can call back as
     * soon as it is visible.
     */
    private fun showFieldEditor(type: String) {
        if (type == FIELD_EDIT_COUNTRY) {
            CountriesDialog.newInstance().also {
                it.setListener(this)
            }.apply {
                show(this@ProfileSettingFragment.childFragmentManager, CountriesDialog::class.java.name)
            }
        } else {
            EditDialog.newInstance(type).also {
                it.setListener(this)
            }.apply {
                show(this@ProfileSettingFragment.childFragmentManager, EditDialog::class.java.name)
            }
        }
    }

    /**
     * Called from showGeneralInfo only when the app lists Facebook, and that call is what makes
     * the container visible. A click unlinks when facebookInfo is linked. Otherwise it attaches at
     * once with an existing Facebook token, or clicks the hidden LoginButton to sign in first.
     */
    private fun setupFacebookContainer() {
        requireView().findViewById<LinearLayout>(ViewIds.fbContainer).visible()
        requireView().findViewById<LinearLayout>(ViewIds.fbContainer).setOnClickListener {
            facebookInfo?.let {
                if (it.isAttached) {
                    presenter.detachSocialNetwork(it)
                    return@setOnClickListener
                }
            }
            // An existing token skips the login screen entirely and goes straight to the
            // presenter.
            if (AccessToken.getCurrentAccessToken() != null) {
                presenter.attachSocialNetwork(AUTH_PROVIDER_FACEBOOK_ID,
                        AccessToken.getCurrentAccessToken().token)
            } else {
                requireView().findViewById<LoginButton>(ViewIds.facebookSignInButtonHidden).performClick()
            }
        }
    }

    /**
     * Shown only when showGeneralInfo lists GitHub. If GitHub is not linked, a click starts
     * SocialAuthActivity with the GitHub id and the attach type. No token passes through this
     * fragment: a RESULT_OK comes back with FROM_SETTINGS_TO_ATTACH_SOCIAL_REQUEST_CODE and only
     * triggers getSocialNetworkInfo.
     */
    private fun setupGithubContainer() {
        requireView().findViewById<LinearLayout>(ViewIds.githubContainer).visible()
        requireView().findViewById<LinearLayout>(ViewIds.githubContainer).setOnClickListener {
            githubInfo?.let {
                if (it.isAttached) {
                    presenter.detachSocialNetwork(it)
                    return@setOnClickListener
                }
            }
            // Set for consistency with the other providers, although results with this request
            // code are routed by the code alone.
            pendingNetwork = AUTH_PROVIDER_GITHUB_ID
            startActivityForResult(
                    Intent(
                            requireContext(),
                            SocialAuthActivity::class.java
                    ).also {
                        it.putExtra(EXTRA_AUTH_PROVIDER_ID, AUTH_PROVIDER_GITHUB_ID)
                        it.putExtra(EXTRA_CONNECT_SOCIAL_TYPE, ATTACH_SOCIAL_TYPE)
                    },
                    FROM_SETTINGS_TO_ATTACH_SOCIAL_REQUEST_CODE
            )
        }
    }

    /**
     * Builds a GoogleSignIn client that requests an ID token for the server client id resource,
     * plus the email. The result returns with RC_SIGN_IN, and onActivityResult sends the ID token
     * to attachSocialNetwork.
     */
    private fun setupGoogleContainer() {
        requireView().findViewById<LinearLayout>(ViewIds.googleContainer).visible()
        requireView().findViewById<LinearLayout>(ViewIds.googleContainer).setOnClickListener {
            googleInfo?.let {
                if (it.isAttached) {
                    presenter.detachSocialNetwork(it)
                    return@setOnClickListener
                }
            }
            pendingNetwork = AUTH_PROVIDER_GOOGLE_ID
            startActivityForResult(
                    GoogleSignIn.getClient(
                            requireContext(),
                            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                    .requestIdToken(getString(R.string.sign_in_server_client_id))
                                    .requestEmail()
                                    .build()
                    ).signInIntent,
                    RC_SIGN_IN
            )
        }
    }

    /**
     * Same flow as GitHub with the LinkedIn id: unlink when linked, otherwise open
     * SocialAuthActivity and reload the list on RESULT_OK.
     */
    private fun setupLinkedInContainer() {
        requireView().findViewById<LinearLayout>(ViewIds.linkedInContainer).visible()
        requireView().findViewById<LinearLayout>(ViewIds.linkedInContainer).setOnClickListener {
            linkedInInfo?.let {
                if (it.isAttached) {
                    presenter.detachSocialNetwork(it)
                    return@setOnClickListener
                }
            }
            pendingNetwork = AUTH_PROVIDER_LINKEDIN_ID
            startActivityForResult(
                    Intent(
                            requireContext(),
                            SocialAuthActivity::class.java
                    ).also {
                        it.putExtra(EXTRA_AUTH_PROVIDER_ID, AUTH_PROVIDER_LINKEDIN_ID)
                        it.putExtra(EXTRA_CONNECT_SOCIAL_TYPE, ATTACH_SOCIAL_TYPE)
                    },
                    FROM_SETTINGS_TO_ATTACH_SOCIAL_REQUEST_CODE
            )
        }
    }

    /**
     * Logout and email confirmation go straight to the presenter. Account deletion first shows
     * DeleteAccountDialog and only proceeds on confirm.
     */
    private fun setupButtons() {
        requireView().findViewById<TextView>(ViewIds.uploadPhotoTextView).setOnClickListener {
            startCropActivity()
        }
        requireView().findViewById<AppCompatButton>(ViewIds.logoutButton).setOnClickListener {
            presenter.getLogout()
        }
        requireView().findViewById<AppCompatButton>(ViewIds.deleteAccountButton).setOnClickListener {
            showPasswordDialog()
        }
        requireView().findViewById<AppCompatButton>(ViewIds.sendConfirmEmailButton).setOnClickListener {
            presenter.sendEmailConfirm()
        }
    }

    /**
     * The adapter shows the labels from R.array.statusList, and the listener sends the code at the
     * same position in statusList. Both arrays must therefore keep the same order and length; for
     * example, position 2 sends "active". setSelection(0, false) sets the first position without
     * animation before the listener is attached.
     */
    private fun setupStatusSpinner() {
        val statuses = resources.getStringArray(R.array.statusList)
        val adapter = ArrayAdapter(requireContext(), R.layout.status_spinner_item, statuses)
        adapter.setDropDownViewResource(R.layout.status_spinner_dropdown_item)
        requireView().findViewById<Spinner>(ViewIds.statusSpinner).adapter = adapter
        requireView().findViewById<Spinner>(ViewIds.statusSpinner).isSelected = false
        requireView().findViewById<Spinner>(ViewIds.statusSpinner).setSelection(0, false)
        requireView().findViewById<Spinner>(ViewIds.statusSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, itemSelected: View?, position: Int, id: Long) {
                // Programmatic selections also reach this listener, including the one from
                // showProfile, and each sends a FIELD_STATUS edit.
                presenter.editProfileData(FIELD_STATUS, statusList[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
    }

    /**
     * Pull to refresh calls reloadProfile. This is a different presenter call from the
     * refreshProfile used by onResume and onRetry.
     */
    private fun setupSwipeRefresh() {
        val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)
        swipeRefreshLayout.setupSwipeRefreshLayout()
        swipeRefreshLayout.setOnRefreshListener { presenter.reloadProfile() }
    }

    /**
     * Same flow as GitHub with the Twitter id: unlink when linked, otherwise open
     * SocialAuthActivity and reload the list on RESULT_OK.
     */
    private fun setupTwitterContainer() {
        requireView().findViewById<LinearLayout>(ViewIds.twitterContainer).visible()
        requireView().findViewById<LinearLayout>(ViewIds.twitterContainer).setOnClickListener {
            twitterInfo?.let {
                if (it.isAttached) {
                    presenter.detachSocialNetwork(it)
                    return@setOnClickListener
                }
            }
            pendingNetwork = AUTH_PROVIDER_TWITTER_ID
            startActivityForResult(
                    Intent(
                            requireContext(),
                            SocialAuthActivity::class.java
                    ).also {
                        it.putExtra(EXTRA_AUTH_PROVIDER_ID, AUTH_PROVIDER_TWITTER_ID)
                        it.putExtra(EXTRA_CONNECT_SOCIAL_TYPE, ATTACH_SOCIAL_TYPE)
                    },
                    FROM_SETTINGS_TO_ATTACH_SOCIAL_REQUEST_CODE
            )
        }
    }

    /**
     * A VK login is started through VKSdk with the email and wall scopes. In onActivityResult, the
     * request-code check and pendingNetwork "vkontakte" together send the result to
     * VKSdk.onActivityResult.
     */
    private fun setupVkContainer() {
        requireView().findViewById<LinearLayout>(ViewIds.vkContainer).visible()
        requireView().findViewById<LinearLayout>(ViewIds.vkContainer).setOnClickListener {
            vkInfo?.let {
                if (it.isAttached) {
                    presenter.detachSocialNetwork(it)
                    return@setOnClickListener
                }
            }
            pendingNetwork = AUTH_PROVIDER_VK_ID
            // Requires the fragment to be attached to an activity at click time; activity!! throws
            // otherwise.
            VKSdk.login(activity!!, "email", "wall")
        }
    }

    /**
     * Each call creates a new dialog with its own confirm listener, and only a confirmed dialog
     * calls deleteAccount.
     */
    private fun showPasswordDialog() {
        val dialog = DeleteAccountDialog.newInstance()
        dialog.setOnConfirmListener {
            presenter.deleteAccount()
        }
        dialog.apply {
            show(this@ProfileSettingFragment.childFragmentManager, DeleteAccountDialog::class.java.name)
        }
    }

    /**
     * Forwards all three values unchanged; any checking of them happens in the presenter.
     */
    override fun onPasswordChanged(oldPassword: String, newPassword: String, confirmNewPassword: String) {
        presenter.changePassword(oldPassword, newPassword, confirmNewPassword)
    }

    /**
     * Fills name, country, city, email, status and avatar from profile. When isMailSet is true but
     * email is empty, the confirmation block and its two images are shown and the email text keeps
     * its old value. Otherwise the email text is set. showError hides that block again.
     */
    override fun showProfile(profile: Profile) {
        requireView().findViewById<TextView>(ViewIds.profileName).text = profile.displayName
        requireView().findViewById<TextView>(ViewIds.country).text = profile.country
        requireView().findViewById<TextView>(ViewIds.city).text = profile.city
        if (profile.isMailSet && profile.email.isEmpty()) {
            requireView().findViewById<RelativeLayout>(ViewIds.confirmEmailContainer).visible()
            requireView().findViewById<ImageView>(ViewIds.amigo).visible()
            requireView().findViewById<ImageView>(ViewIds.shadow).visible()
        } else {
            requireView().findViewById<TextView>(ViewIds.profileMail).text = profile.email
        }
        if (requireView().findViewById<Spinner>(ViewIds.statusSpinner).selectedItem !=
                profile.statusCode) {
            // The position is the index of statusCode in statusList; for example, "strong" selects
            // position 3.
            requireView().findViewById<Spinner>(ViewIds.statusSpinner).setSelection(statusList.indexOf(profile.statusCode))
        }
        // Glide.with(this) binds this load to the fragment's lifecycle, unlike loadAvatar, which
        // uses the application context.
        Glide.with(this)
                .load(profile.pictureUrl)
                .apply(GlideOptions.getCircleCropWithError())
                .into(requireView().findViewById<ImageView>(ViewIds.profileAvatar))
    }

    /**
     * First resets every provider label to its connect text and disabled color and clears all six
     * info fields. Then each provider found in the list is marked as linked, with its disconnect
     * text and enabled color. Keys outside the six providers are ignored, and for a repeated key
     * the last entry wins.
     */
    override fun showSocialNetworks(socialNetworksInfo: List<SocialNetworkInfo>) {
        requireView().findViewById<TextView>(ViewIds.fbTextView).also {
            it.text = getString(R.string.connect_fb)
            it.setTextColor(ContextCompat.getColor(requireContext(), R.color.profile_settings_social_disable))
        }
        requireView().findViewById<TextView>(ViewIds.vkTextView).also {
            it.text = getString(R.string.connect_vk)
            it.setTextColor(ContextCompat.getColor(requireContext(), R.color.profile_settings_social_disable))
        }
        requireView().findViewById<TextView>(ViewIds.googleTextView).also {
            it.text = getString(R.string.connect_google)
            it.setTextColor(ContextCompat.getColor(requireContext(), R.color.profile_settings_social_disable))
        }
        requireView().findViewById<TextView>(ViewIds.twitterTextView).also {
            it.text = getString(R.string.connect_twitter)
            it.setTextColor(ContextCompat.getColor(requireContext(), R.color.profile_settings_social_disable))
        }
        requireView().findViewById<TextView>(ViewIds.linkedInTextView).also {
            it.text = getString(R.string.connect_linkedin)
            it.setTextColor(ContextCompat.getColor(requireContext(), R.color.profile_settings_social_disable))
        }
        requireView().findViewById<TextView>(ViewIds.githubTextView).also {
            it.text = getString(R.string.connect_github)
            it.setTextColor(ContextCompat.getColor(requireContext(), R.color.profile_settings_social_disable))
        }

        googleInfo = null
        vkInfo = null
        twitterInfo = null
        facebookInfo = null
        linkedInInfo = null
        githubInfo = null

        socialNetworksInfo.forEach {
            when (it.socialNetworkKey) {
                AUTH_PROVIDER_GITHUB_ID -> {
                    githubInfo = it
                    requireView().findViewById<TextView>(ViewIds.githubTextView).also {
                        it.setTextColor(ContextCompat.getColor(requireContext(), R.color.profile_settings_social_enable))
                        it.text = getString(R.string.disconnect_github)
                    }
                }
                AUTH_PROVIDER_GOOGLE_ID -> {
                    googleInfo = it
                    requireView().findViewById<TextView>(ViewIds.googleTextView).also {
                        it.setTextColor(ContextCompat.getColor(requireContext(), R.color.profile_settings_social_enable))
                        it.text = getString(R.string.disconnect_google)
                    }
                }
                AUTH_PROVIDER_TWITTER_ID -> {
                    twitterInfo = it
                    requireView().findViewById<TextView>(ViewIds.twitterTextView).also {
                        it.setTextColor(ContextCompat.getColor(requireContext(), R.color.profile_settings_social_enable))
                        it.text = getString(R.string.disconnect_twitter)
                    }
                }
                AUTH_PROVIDER_FACEBOOK_ID -> {
                    facebookInfo = it
                    requireView().findViewById<TextView>(ViewIds.fbTextView).also {
                        it.setTextColor(ContextCompat.getColor(requireContext(), R.color.profile_settings_social_enable))
                        it.text = getString(R.string.disconnect_fb)
                    }
                }
                AUTH_PROVIDER_LINKEDIN_ID -> {
                    linkedInInfo = it
                    requireView().findViewById<TextView>(ViewIds.linkedInTextView).also {
                        it.setTextColor(ContextCompat.getColor(requireContext(), R.color.profile_settings_social_enable))
                        it.text = getString(R.string.disconnect_linkedin)
                    }
                }
                AUTH_PROVIDER_VK_ID -> {
                    vkInfo = it
                    requireView().findViewById<TextView>(ViewIds.vkTextView).also {
                        it.text = getString(R.string.disconnect_vk)
                        it.setTextColor(ContextCompat.getColor(requireContext(), R.color.profile_settings_social_enable))
                    }
                }
            }
        }
    }

    /**
     * Every snackbar in this class is anchored here. Once the view is gone this returns null and
     * the message is skipped.
     */
    override fun getAnchorView(): View? =
            view?.findViewById<NestedScrollView>(ViewIds.scrollView)

    /**
     * Retry repeats the refreshProfile request that onResume makes.
     */
    override fun onRetry() {
        presenter.refreshProfile()
    }

    /**
     * The branches are checked one after another rather than as exclusive cases, and each tests
     * its own request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // For a crop result, the cropped image is read back from its URI, re-encoded as JPEG at
        // quality 100, and uploaded as a byte array. A result other than RESULT_OK does nothing.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val result = CropImage.getActivityResult(data)
                val uri = result.uri
                // getBitmap decodes the whole image synchronously inside this callback.
                val bitmap = MediaStore.Images.Media.getBitmap(this.activity?.contentResolver, uri)
                val bytes = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                val imageBytes = bytes.toByteArray()
                presenter.uploadAvatar(imageBytes)
            }
        }

        if (requestCode == PICK_IMAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A picked image is not uploaded directly. It goes through the cropper first, and
                // the crop comes back through the branch above.
                CropImage.activity(CropImage.getPickImageResultUri(requireContext(), data))
                        .start(requireContext().applicationContext, this)
            }
        }
        // A link made in SocialAuthActivity is not reported here. The fragment only asks for the
        // updated list, which arrives in showSocialNetworks. Any other result changes nothing.
        if (requestCode == FROM_SETTINGS_TO_ATTACH_SOCIAL_REQUEST_CODE &&
                resultCode == Activity.RESULT_OK) {
            presenter.getSocialNetworkInfo()
        }

        // Google, Facebook and VK share this branch, which is routed by pendingNetwork. A result
        // only reaches an SDK when it matches the provider clicked last, and with a null
        // pendingNetwork it is dropped.
        if (requestCode == FACEBOOK_AUTH_REQUEST_CODE ||
                requestCode == RC_SIGN_IN || requestCode == VK_LOGIN_REQUEST_CODE) {
            pendingNetwork?.also {
                when (it) {
                    AUTH_PROVIDER_FACEBOOK_ID -> {
                        facebookCallbackManager?.onActivityResult(requestCode, resultCode, data)
                    }
                    AUTH_PROVIDER_GOOGLE_ID -> {
                        // getResult throws ApiException for a failed sign-in, and that error is
                        // shown as a message.
                        val task = GoogleSignIn
                                .getSignedInAccountFromIntent(data)
                        try {
                            presenter.attachSocialNetwork(AUTH_PROVIDER_GOOGLE_ID,
                                    task.getResult(ApiException::class.java)?.idToken!!)
                        } catch (e: ApiException) {
                            showMessage(e.toString())
                        }
                    }
                    AUTH_PROVIDER_VK_ID -> {
                        // VKSdk.onActivityResult returns false when it does not handle the result;
                        // only then is the result passed to the superclass.
                        if (!VKSdk.onActivityResult(requestCode, resultCode, data, object : VKCallback<VKAccessToken> {
                                    override fun onError(error: VKError) {
                                        showMessage(error.toString())
                                    }

                                    override fun onResult(res: VKAccessToken) {
                                        presenter.attachSocialNetwork(AUTH_PROVIDER_VK_ID, res.accessToken)
                                    }
                                })) {
                            super.onActivityResult(requestCode, resultCode, data)
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the confirm_letter_sent text with newEmail filled in, through the same error snackbar
     * used for every message here.
     */
    override fun showLanguage(newEmail: String) {
        getAnchorView()?.showErrorSnackbar(getString(R.string.confirm_letter_sent,
                newEmail))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile_setting, container, false)
    }

    /**
     * The view is cleared before super tears the views down. From then until the next onResume,
     * the presenter holds no reference to this fragment.
     */
    override fun onDestroyView() {
        presenter.setView(null)
        super.onDestroyView()
    }

    /**
     * Clears the presenter's view a second time at destroy, here after super.onDestroy().
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.setView(null)
    }

    /**
     * Hides the confirmation block that showProfile shows when the email is set but empty.
     */
    override fun showError() {
        requireView().findViewById<RelativeLayout>(ViewIds.confirmEmailContainer).gone()
        requireView().findViewById<ImageView>(ViewIds.amigo).gone()
        requireView().findViewById<ImageView>(ViewIds.shadow).gone()
    }

    /**
     * This and the short show methods below each map a SettingsView callback to one fixed string
     * resource in the anchored snackbar.
     */
    override fun showLanguageCleared() {
        getAnchorView()?.showErrorSnackbar(getString(R.string.password_not_changed))
    }

    override fun showLoader() {
        getAnchorView()?.showErrorSnackbar(getString(R.string.error_different_password))
    }

    override fun showEmptyState() {
        getAnchorView()?.showErrorSnackbar(getString(R.string.error_empty_email))
    }

    override fun showRestartPrompt() {
        getAnchorView()?.showErrorSnackbar(getString(R.string.error_invalid_email))
    }

    /**
     * Field changes from the edit dialogs arrive here. Email has its own presenter call; every
     * other field type, including country, goes through editProfileData with its field key.
     */
    override fun onFieldChanged(fieldType: String, text: String) {
        if (fieldType == FIELD_EDIT_EMAIL) {
            presenter.changeEmail(text)
        } else {
            presenter.editProfileData(fieldType, text)
        }
    }

    /**
     * The view is attached on every resume and released in onDestroyView. The flag is cleared before
     * refreshing, so each request to refresh triggers one reload.
     */
    override fun onResume() {
        super.onResume()
        presenter.setView(this)
        // onResume only reads and clears isReady, so whatever sets it decides when the next resume
        // reloads.
        if (isReady) {
            isReady = false
            presenter.refreshProfile()
            presenter.checkAccountSocialNetwork()
        }
    }

    override fun showSaved() {
        // Shows the same error_empty_email text as showEmptyState.
        getAnchorView()?.showErrorSnackbar(getString(R.string.error_empty_email))
    }

    /**
     * Makes visible and wires only the provider containers listed in accountsSocialNetworks. Apple
     * is matched but gets no container, and unknown ids are ignored. A repeated id runs its setup
     * again, which replaces the click listener.
     */
    override fun showGeneralInfo(generalInfo: AppGeneralInfo) {
        generalInfo.application.accountsSocialNetworks.forEach {
            when (it) {
                AUTH_PROVIDER_APPLE_ID -> {
                }
                AUTH_PROVIDER_FACEBOOK_ID -> setupFacebookContainer()
                AUTH_PROVIDER_GOOGLE_ID -> setupGoogleContainer()
                AUTH_PROVIDER_TWITTER_ID -> setupTwitterContainer()
                AUTH_PROVIDER_VK_ID -> setupVkContainer()
                AUTH_PROVIDER_LINKEDIN_ID -> setupLinkedInContainer()
                AUTH_PROVIDER_GITHUB_ID -> setupGithubContainer()
            }
        }
    }

    /**
     * Also shows the raw error text from the Facebook, Google and VK SDK callbacks in this class.
     */
    override fun showMessage(message: String) {
        getAnchorView()?.showErrorSnackbar(message)
    }

    override fun showPasswordChanged() {
        getAnchorView()?.showErrorSnackbar(getString(R.string.password_changed))
    }

    /**
     * View-only setup runs first. The Facebook button comes next, so that facebookCallbackManager
     * exists before any result arrives. Last, listeners are re-bound on dialogs restored by
     * childFragmentManager. Provider containers are not wired here; they wait for showGeneralInfo.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupFieldEditClicks()
        setupStatusSpinner()
        setupButtons()
        setupSwipeRefresh()
        val loginBtn: LoginButton = requireView().findViewById(ViewIds.facebookSignInButtonHidden)
        setupFacebookLogin(loginBtn)
        reattachConfirmDialog()
        reattachFieldDialog()
        reattachCountryDialog()
    }
}
