/*
 * Runs the sign-in screen, which has three routes into `login()`: typed credentials, a Facebook
 * access token, or an `auth_token` query parameter on the launching deep link. On success,
 * `login()` caches the returned token, user id and preferences. It then chains two Retrofit
 * lookups, `isVpaOnly` and then `getMustTakeVpa`. Their answers decide whether the user sees an
 * access-denied dialog or the forced-VPA screen, or moves on to needs analysis, the first-use
 * flow, or the guide or deep link. A loading dialog is shown before each login, and the Facebook
 * callback registered in `onCreate` receives results that `onActivityResult` forwards through
 * `callbackManager`.
 */
package com.fennotra.news.view.activity

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView.OnEditorActionListener
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.crashlytics.android.Crashlytics
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.fennotra.news.AppController
import com.fennotra.news.BuildConfig
import com.fennotra.news.R
import com.fennotra.news.api.VoxyApiHelper
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.Utility
import com.fennotra.news.mixin.executeRequest
import com.fennotra.news.model.IsVpaOnly
import com.fennotra.news.model.MustTakeVpa
import com.fennotra.news.model.NeedsAnalysisProgress
import com.fennotra.news.model.Registration
import com.fennotra.news.view.needsAnalysis.NeedsAnalysisOrientationActivity
import com.fennotra.news.view.needsAnalysis.NeedsAnalysisTabActivity
import com.fennotra.news.view.needsAnalysis.PersonalizingActivity

import org.jetbrains.anko.browse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every route that leaves this screen successfully calls `setResult(RESULT_OK)` and `finish()`.
 * The access-denied dialog and the passwordless button leave the activity in place.
 */
class LoginActivity : ActionBarFragmentActivity() {

    lateinit var mUserEmailText: AutoCompleteTextView
    lateinit var mUserPasswordText: EditText
    lateinit var mSignInButton: Button
    lateinit var mPasswordlessSignInButton: Button
    private lateinit var mSocialSignInContainer: LinearLayout

    /**
     * Created unconditionally in `onCreate`. `onActivityResult` therefore relies on it being
     * non-null through its `!!`.
     */
    private var callbackManager : CallbackManager? = null

    @TargetApi(21)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        callbackManager = CallbackManager.Factory.create()
        // The Facebook callback is registered only on API 21+. `openFacebookActiveSession` uses
        // the same gate, so on older devices the Facebook button starts nothing.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            LoginManager.getInstance().registerCallback(
                callbackManager!!,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        sendCustomEvent(className = "facebook_login", action = "success", additionalValues = "success")

                        // The token is passed on as `fToken` only. The email, password and key
                        // arguments stay empty.
                        loginSuccessOnFacebook(loginResult.accessToken)
                    }
                    override fun onCancel() {
                        sendCustomEvent(className = "facebook_login", action = "success", additionalValues = "cancel")
                    }
                    override fun onError(exception: FacebookException) {
                        sendCustomEvent(className = "facebook_login", action = "success", additionalValues = "error")

                        // The error is only logged. No loading dialog is open yet, because
                        // `loginSuccessOnFacebook` is what shows it.
                        Crashlytics.logException(exception)
                    }
                })
        }
        setContentView(R.layout.activity_login)

        title = getString(R.string.signin)

        // Assumes the theme supplies an action bar; the `!!` throws if it does not.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        mSocialSignInContainer = findViewById<View>(R.id.container_social_sign_in) as LinearLayout
        mUserEmailText = findViewById<View>(R.id.atxt_user_email) as AutoCompleteTextView
        mUserPasswordText = findViewById<View>(R.id.etxt_user_password) as EditText
        mSignInButton = findViewById<View>(R.id.btn_sign_in) as Button
        mPasswordlessSignInButton = findViewById<View>(R.id.btn_passwordless_sign_in) as Button

        // Update email hint text if useUsernameForLogin is true
        if (BuildConfig.useUsernameForLogin) {
            mUserEmailText.setHint(R.string.username)
        }

        // The passwordless button stays visible only when the `useMobileLoginLink` build flag is
        // set.
        if (!BuildConfig.useMobileLoginLink) {
            mPasswordlessSignInButton.visibility = View.GONE
            findViewById<View>(R.id.btn_passwordless_sign_in).visibility = View.GONE
        }

        // This sets the initial visibility from the build mode. `onStart` and the permission
        // result can later show the container, but they never hide it.
        mSocialSignInContainer.visibility = if (BuildConfig.socialAuthMode == "FB") View.VISIBLE else View.GONE

        findViewById<View>(R.id.btn_sign_in)
                .setOnClickListener { handleSignInButtonPress() }
        findViewById<View>(R.id.btn_passwordless_sign_in)
                .setOnClickListener { handlePasswordlessSignInButtonPress() }

        // Autocomplete user's account option
        val adapter = ArrayAdapter(this,
                android.R.layout.select_dialog_item, Utility.getAccounts(this))
        mUserEmailText.setAdapter(adapter)

        // Each field gets its own watcher, and each watcher recomputes the enabled state from both
        // fields. The order in which the user types therefore does not matter.
        mUserEmailText.addTextChangedListener(SignInTextWatcher())
        mUserPasswordText.addTextChangedListener(SignInTextWatcher())

        // The IME Go action on the password field takes the same path as the button.
        // `handleSignInButtonPress` checks `isEnabled`, so Go does nothing while a field is empty.
        mUserPasswordText.setOnEditorActionListener(
                OnEditorActionListener { _, actionId, event ->
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        handleSignInButtonPress()
                        return@OnEditorActionListener true
                    }
                    false
                })

        findViewById<Button>(
                R.id.btn_facebook).setOnClickListener {
                    // Only the `email` read permission is requested. The result comes back through
                    // `onActivityResult` to `callbackManager` and then to the callback registered
                    // above.
                    sendCustomEvent(className = "facebook_login_start", action = "", additionalValues = "")

                    openFacebookActiveSession(this, listOf("email"))
        }
    }

    private fun loginSuccessOnFacebook(accessToken : AccessToken) {
        val loggingInMessage = getString(R.string.loggingIn)
        showLoadingDialog(loggingInMessage)

        login(email = "", pass = "", authApikey = "", fToken = accessToken.token, authToken = "")
    }

    public override fun onStart() {
        super.onStart()
        val data: Uri? = intent.data

        // The account-permission prompt is skipped when the intent data already carries an
        // `auth_token`, because `onResume` logs in from that token. This check reads `intent.data`
        // only, not the `differentDeeplink` extra.
        if (data?.getQueryParameter("auth_token") == null && BuildConfig.socialAuthMode == "FB") {
            val permission = ActivityCompat.checkSelfPermission(this!!, Manifest.permission.GET_ACCOUNTS)

            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                val PERMISSIONS_ACCOUNT = arrayOf(
                    Manifest.permission.GET_ACCOUNTS)
                // Request code 321 must match the `when` branch in `onRequestPermissionsResult`.
                ActivityCompat.requestPermissions(
                    this!!,
                    PERMISSIONS_ACCOUNT,
                    321
                )
            }
            else {
                mSocialSignInContainer.visibility = View.VISIBLE
            }
        }
    }

    public override fun onResume() {
        super.onResume()

        Utility.checkGooglePlayServices(this)

        // A non-blank `differentDeeplink` extra takes precedence over `intent.data`. For example,
        // the extra `x?auth_token=abc` yields `authToken` `abc`.
        val deeplinkExtra = intent.getStringExtra(differentDeeplink)

        val data: Uri? =
            if (deeplinkExtra.isNullOrBlank())
                intent.data
            else
                Uri.parse(intent.getStringExtra(differentDeeplink))

        // This runs on every resume whose URI carries `auth_token`. It shows the loading dialog
        // and logs in with that token alone.
        if (data?.getQueryParameter("auth_token") != null) {
            val loggingInMessage = getString(R.string.loggingIn)
            showLoadingDialog(loggingInMessage)

            val authToken = data.getQueryParameter("auth_token")!!

            login(email = "", pass = "", authApikey = "", fToken = "", authToken = authToken)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (BuildConfig.allowSocialAuth) {
            // Facebook results are forwarded only when `allowSocialAuth` is set. Other activity
            // results go only to the superclass.
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            321 -> {
                // Any denied entry shows the toast and returns, leaving the container's visibility
                // unchanged. An empty `grantResults` array skips the loop and shows the container.
                for (grant in grantResults) {
                    if (grant != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "You can't login through the socials without account permissions", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                mSocialSignInContainer.visibility = View.VISIBLE
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Exactly one credential set is expected to be non-empty per call: email, password and key; or
     * `fToken`; or `authToken`. When no language is cached, the device locale's first two letters
     * are used, so `en` stays `en` and `fil` becomes `fi`.
     */
    fun login(email: String, pass: String, authApikey: String, fToken: String, authToken: String) {
        var preflang = AppController.get().cacheManager.localePref
        if (preflang.isEmpty())
            preflang = AppController.get().baseContext.resources.configuration.locale.language.substring(0, 2)

        // The argument order here is email, pass, key, language, `authToken`, `fToken` and then
        // the constant `"2"`.
        val call = Interactors.client.login(email, pass, authApikey, preflang, authToken, fToken, "2")
        executeRequest(call, {r: Registration? ->
            AppController.get().cacheManager.setUserData(email, pass, authApikey, authToken, fToken)
            AppController.get().preferences = r!!.prefs
            AppController.get().cacheManager.setUserToken(r.token)
            AppController.get().cacheManager.setUserId(r.prefs.userId)

            onUserSignInResponse(useLoginApi = true, r = r) }, { httpStatusCode: Int ->
            val errorId = if (httpStatusCode == 401) {
                R.string.invalidCreds
            } else {
                R.string.failedToConnect
            }

            hideLoadingDialog()
            // The `false` path hides the dialog again and, on API 21+, logs out of Facebook. A
            // later Facebook attempt therefore begins without the rejected session.
            onUserSignInResponse(useLoginApi = false)

            Toast.makeText(this, errorId, Toast.LENGTH_LONG)
                    .show()

            return@executeRequest })
    }

    /**
     * When `useLoginApi` is true, `r` must be non-null because it is dereferenced with `!!`.
     */
    private fun onUserSignInResponse(useLoginApi: Boolean, r: Registration? = null) {
        if (useLoginApi) {
            onGetUserIsVpaOnly(r!!)
        } else {
            hideLoadingDialog()

            if (android.os.Build.VERSION.SDK_INT >= 21) {
                LoginManager.getInstance().logOut()
            }
        }
    }

    private fun onGetUserIsVpaOnly(r: Registration) {
        // The loading dialog is hidden before either branch. A VPA-only user gets the
        // access-denied dialog and stays on this screen; anyone else goes on to
        // `onGetMustTakeVpa`.
        Interactors.client.isVpaOnly().enqueue(object : Callback<IsVpaOnly> {
            override fun onResponse(call: Call<IsVpaOnly>, response: Response<IsVpaOnly>) {
                if (!response.isSuccessful) {
                    Toast.makeText(this@LoginActivity, R.string.failedToConnect, Toast.LENGTH_SHORT).show()
                    hideLoadingDialog()
                } else {
                    hideLoadingDialog()
                    val o = response.body()

                    // Assumes a successful response always has a body.
                    if (o!!.isVpaOnly) {
                        takeUserToIsVpaOnlyActivity()
                    } else {
                        onGetMustTakeVpa(r)
                    }
                }
            }

            override fun onFailure(call: Call<IsVpaOnly>, t: Throwable) {
                Toast.makeText(this@LoginActivity, R.string.failedToConnect, Toast.LENGTH_SHORT).show()
                hideLoadingDialog()
            }
        })
    }

    /**
     * Runs after the dialog was already hidden by `onGetUserIsVpaOnly`. A non-successful response
     * takes neither branch, so the user stays here with no message.
     */
    fun onGetMustTakeVpa(r: Registration) {
        Interactors.client.getMustTakeVpa().enqueue(object : Callback<MustTakeVpa> {
            override fun onResponse(call: Call<MustTakeVpa>, response: Response<MustTakeVpa>) {
                if (response.isSuccessful) {
                    val o = response.body()
                    if (o!!.mustTakeVpa) {
                        takeUserToForcedVpaActivity()
                    } else {
                        moveUserForward(r)
                    }
                }
            }

            override fun onFailure(call: Call<MustTakeVpa>, t: Throwable) {
                Toast.makeText(this@LoginActivity, R.string.failedToConnect, Toast.LENGTH_SHORT).show()
                hideLoadingDialog()
            }
        })
    }

    /**
     * The checks run in priority order: needs analysis first, then the first-use flow when `fue`
     * is present, and otherwise the guide or deep link.
     */
    private fun moveUserForward(response: Registration) {
        // Elvis binds tighter than `&&`, so a null `needsAnalysis` evaluates to `false` and skips
        // this branch.
        if (response.needsAnalysis?.isNAEnabled ?: false &&
                response.needsAnalysis?.id != null) {
                val prefs = AppController.get().cacheManager

            // Only the first id is cached, so the list must be non-empty here.
            prefs.needsAnalysisId = response.needsAnalysis!!.id[0]

            takeUserToNeedsAnalysis()
            return
        }

        val fue = response.fue
        if (fue != null) {
            // The cached `fue` is what `FueActivity` works from once it starts.
            AppController.get().cacheManager.fue = fue
            takeUserToFueActivity()
        } else {
            // With no `fue` in the response, the first-use flow is marked finished, so it is
            // skipped from here on.
            AppController.get().cacheManager.setFinishedFue()
            takeUserToGuideActivity()
        }
    }

    private fun takeUserToNeedsAnalysis() {
        val deeplinkExtra = intent.getStringExtra(differentDeeplink)
        if (!deeplinkExtra.isNullOrBlank()) {
            // Everything from `?auth_token` onward is dropped so the token is not stored.
            // `a/b?auth_token=x` becomes `a/b`, and a link without that marker is kept whole.
            AppController.get().deepLink = intent.getStringExtra(differentDeeplink)!!.substringBefore("?auth_token")
        }

        // On success, the chosen screen is started with `CLEAR_TOP` and this activity finishes
        // with `RESULT_OK`. On failure nothing happens, and the loading dialog is already hidden.
        executeRequest(toDo = Interactors.client.getNeedsAnalysisProgress(), onSuccess = { progress: NeedsAnalysisProgress? ->
            val moduleProgresses = progress!!.moduleProgresses!!
            val lastInlcompleteModule = (moduleProgresses.firstOrNull { !it.isComplete } ?: moduleProgresses.lastOrNull())?.module?.id

            val intent =
                    when (lastInlcompleteModule) {
                        // The module chosen is the first incomplete one, or the last one if all
                        // are complete. With four modules: id 1 opens orientation, id 4 opens
                        // personalizing with the last progress, and ids 2–3 or a null id (an empty
                        // list) open the tab activity.
                        1 -> NeedsAnalysisOrientationActivity.newInstance(this)
                        moduleProgresses.size -> PersonalizingActivity.newInstance(context = this, progress = moduleProgresses.last())
                        else -> NeedsAnalysisTabActivity.newInstance(this, progress)
                    }

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)

            setResult(Activity.RESULT_OK)
            finish()
        }, onFailure = {
            // Errors are ignored here
        })
    }

    private fun takeUserToFueActivity() {
        // The deep link is saved with its token part removed, as in `takeUserToNeedsAnalysis`,
        // before the first-use screen starts.
        val deeplinkExtra = intent.getStringExtra(differentDeeplink)
        if (!deeplinkExtra.isNullOrBlank()) {
            AppController.get().deepLink = intent.getStringExtra(differentDeeplink)!!.substringBefore("?auth_token")
        }
        val intent = Intent(this, FueActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun takeUserToGuideActivity() {
        VoxyApiHelper.requestPreferences()
        VoxyApiHelper.requestFeatures()
        val deeplinkExtra = intent.getStringExtra(differentDeeplink)
        if (!deeplinkExtra.isNullOrBlank()) {
            val value = intent.getStringExtra(differentDeeplink)!!.substringBefore("?auth_token")

            // With a deep link, Anko's `browse` opens the stripped link instead of
            // `GuideActivity`.
            browse(value)
        } else {
            val intent = Intent(this, GuideActivity::class.java)

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
        // The analytics event is sent on both branches before finishing.
        createGoogleAnalyticsEvent("User", "Reach Login", "Reach Login")
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun takeUserToIsVpaOnlyActivity() {
        // The activity is not finished, so the user remains on the sign-in screen behind the
        // dialog.
        val myAlertDialog: AlertDialog = AlertDialog.Builder(this).create()
        myAlertDialog.setTitle("Access Denied")
        myAlertDialog.setMessage("Sorry, do not have access to this course.\r\n\r\nPlease contact your administrator for further assistance.")
        try {
            // Any exception from `show()` is swallowed, in which case no dialog appears.
            myAlertDialog.show()
        } catch (e: Exception) {
        }
    }

    private fun handleSignInButtonPress() {
        // This guard is the only check on empty fields for both the button and the IME Go action.
        if (mSignInButton.isEnabled) {
            val loggingInMessage = getString(R.string.loggingIn)
            showLoadingDialog(loggingInMessage)

            val userEmail = mUserEmailText.text.toString()
            val userPassword = mUserPasswordText.text.toString()
            // This constant is sent as `authApikey` and later cached by `setUserData` along with
            // the email and password.
            val authApiKey = "YOUR_AUTH_API_KEY"

            login(userEmail, userPassword, authApiKey, "", "")
        }
    }

    /**
     * `RESULT_OK` is set, but this activity is not finished, so it stays beneath the passwordless
     * screen.
     */
    private fun handlePasswordlessSignInButtonPress() {
        val intent = Intent(this, PasswordlessSignInActivity::class.java)
        startActivity(intent)
        setResult(Activity.RESULT_OK)
    }

    private inner class SignInTextWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            // Enabled only when both fields contain at least one character. Whitespace counts, so
            // `" "` enables the button.
            mSignInButton.isEnabled = mUserEmailText.text.toString().length > 0
                    && mUserPasswordText.text.toString().isEmpty() == false
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                       after: Int) {
            // Left empty intentionally
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int,
                                   count: Int) {
            // Left empty intentionally
        }
    }
    companion object {
        /**
         * Intent extra key written by `newInstance` and read in `onResume` and the three
         * navigation helpers.
         */
        const val differentDeeplink = "differentDeeplink"

        /**
         * A null `deeplink` stores a null extra, which the readers treat as blank and so ignore.
         */
        fun newInstance(context: Context, deeplink: String? = null) =
            Intent(context, LoginActivity::class.java)
                .apply { putExtra(differentDeeplink, deeplink) }

        @TargetApi(21)
        fun openFacebookActiveSession(activity: Activity, permissions: List<String>) {
            // Below API 21 this returns without starting a login or reporting anything.
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                LoginManager.getInstance().logInWithReadPermissions(activity, permissions)
            }
        }
    }
}
