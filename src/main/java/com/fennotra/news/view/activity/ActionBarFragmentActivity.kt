/*
 * Base activity that screens extend to get a shared toolbar, an optional navigation drawer,
 * analytics, locale handling, a loading dialog and deep-link routing. onCreate first routes any
 * deep link, then logs the screen, creates the coroutine Job and applies orientation and the
 * stored locale. setContentView then wires the toolbar and drawer found in the inflated layout.
 * The drawer and its toggle are set together there and read later by toggle,
 * onOptionsItemSelected, onConfigurationChanged and onPostCreate. The Job backs coroutineContext
 * and is cancelled in onDestroy along with the Rx bus; the event bus is registered in onResume and
 * unregistered in onPause.
 */
package com.fennotra.news.view.activity

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.LayoutRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.NavUtils
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.crashlytics.android.Crashlytics
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.firebase.analytics.FirebaseAnalytics
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.api.VoxyApi
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.RxBusSubscriber
import com.fennotra.news.mixin.Vars
import com.fennotra.news.mixin.getLocale
import com.fennotra.news.view.fragment.GoogleTranslateFragment
import com.fennotra.news.view.fragment.VoxyProgressDialog
import com.fennotra.news.view.groupclass.GroupClassActivity
import com.fennotra.news.view.wordbank.WordBankActivity
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

abstract class ActionBarFragmentActivity : AppCompatActivity(), CoroutineScope {
    /**
     * Combines Interactors.iCoroutine.default with this screen's job, so coroutines launched here
     * are cancelled when onDestroy cancels it. Reading this before onCreate assigns the lateinit
     * job throws UninitializedPropertyAccessException.
     */
    override val coroutineContext: CoroutineContext
        get() = Interactors.iCoroutine.default + job

    /**
     * Stays null unless the layout passed to setContentView contains R.id.drawer_layout. When it
     * is set, mDrawerToggle is set with it, which is why later code checks only the layout and
     * then reads the toggle with !!.
     */
    private var mDrawerLayout: DrawerLayout? = null
    private var mDrawerToggle: ActionBarDrawerToggle? = null

    /**
     * Assigned in onCreate after deep-link processing and cancelled in onDestroy, so onDestroy
     * relies on onCreate having reached that assignment.
     */
    private lateinit var job: Job
    protected var bus = RxBusSubscriber()

    companion object {
        // Fragment tag shared by showLoadingDialog and hideLoadingDialog, so the dialog can be
        // looked up again for dismissal.
        private val DIALOG_LOADING = "DIALOG_LOADING"
    }

    /**
     * Does nothing when the layout has no drawer; otherwise it flips the start-edge drawer between
     * open and closed.
     */
    private fun toggle() {
        val drawer = mDrawerLayout ?: return
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            drawer.openDrawer(GravityCompat.START)
        }
    }

    override fun onStart() {
        // Any RuntimeException from super.onStart or the analytics call is caught and dropped, so
        // the activity start goes on.
        try {
            super.onStart()
            Log.d("navigation", javaClass.simpleName + " activity onResume")

            GoogleAnalytics
                    .getInstance(this)
                    .reportActivityStart(this)
        } catch (e: RuntimeException) {
        }
    }

    override fun onPause() {
        super.onPause()
        BusProvider.unregister(this)
    }

    override fun onStop() {
        // Reports the stop before super.onStop, pairing with reportActivityStart in onStart.
        GoogleAnalytics
                .getInstance(this)
                .reportActivityStop(this)
        super.onStop()
    }

    fun appController(): AppController {
        // Throws ClassCastException if the application object is not an AppController.
        return applicationContext as AppController
    }

    override fun onDestroy() {
        // Drops the Rx subscriptions and cancels running coroutines before the framework tears the
        // activity down.
        bus.unsubscribe()
        job.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The lambda's return leaves only the lambda, so onCreate runs the rest of its steps even
        // after processDeepLink has launched another screen and called finishAffinity.
        processDeepLink(intent.data) {
            return@processDeepLink
        }

        Crashlytics.log("${javaClass.simpleName}in use")
        // Logs a Firebase event named view_screen_custom whose screen_name parameter is this
        // subclass's simple name.
        sendCustomEvent("view_screen_custom", "screen_name", javaClass.simpleName)

        job = Job()

        val tracker = AppController.get().tracker
        // Screen-view hit with custom dimension index 1 set to "Android".
        tracker.send(
                HitBuilders.ScreenViewBuilder().setCustomDimension(1, "Android")
                        .build())

        // The portrait_only resource boolean can lock every subclass to portrait, for example on
        // small-screen resource qualifiers.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Runs only when a stored app locale exists and its language differs from the current
        // configuration. It switches this screen's resources and the JVM default locale.
        if (appController().locale != null &&
            appController().locale!!.language != resources.configuration.getLocale().language) {
            Locale.setDefault(appController().locale)
            val newConfiguration = Configuration()
            val locale = appController().locale
            Locale.setDefault(locale)
            newConfiguration.setLocale(locale)
            resources.updateConfiguration(newConfiguration, resources.displayMetrics)
        }
    }

    /**
     * Only after super has inflated the layout can the toolbar and drawer be found. Subclasses
     * therefore get the drawer and action bar setup only through this overload or the View
     * overload.
     */
    override fun setContentView(@LayoutRes layoutResID: Int) {
        super.setContentView(layoutResID)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        if (findViewById<View>(R.id.drawer_layout) != null) {
            mDrawerLayout = findViewById(R.id.drawer_layout)
            // Both the open and the close accessibility descriptions use R.string.explore. If the
            // layout has no toolbar, a null toolbar is passed.
            mDrawerToggle = object: ActionBarDrawerToggle(
                    this, /* host Activity */
                    mDrawerLayout, /* DrawerLayout object */
                    toolbar,
                    R.string.explore, /* "open drawer" description */
                    R.string.explore  /* "close drawer" description */
            ) {
            }

            mDrawerLayout!!.addDrawerListener(mDrawerToggle!!)

            // Makes the toggle icon match the drawer's current open or closed state.
            mDrawerToggle!!.syncState()
        }

        if (toolbar != null) {
            // Making the toolbar the support action bar with home and up enabled is what routes
            // taps on its home icon to onOptionsItemSelected as android.R.id.home.
            setSupportActionBar(toolbar)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
        }
    }

    /**
     * Same toolbar and drawer wiring as the layout-resource overload, for layouts supplied as a
     * View.
     */
    override fun setContentView(view: View) {
        super.setContentView(view)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        if (findViewById<View>(R.id.drawer_layout) != null) {
            mDrawerLayout = findViewById(R.id.drawer_layout)
            mDrawerToggle = object: ActionBarDrawerToggle(
                    this,                    /* host Activity */
                    mDrawerLayout,           /* DrawerLayout object */
                    toolbar,                 /* nav drawer icon to replace 'Up' caret */
                    R.string.explore,        /* "open drawer" description */
                    R.string.explore         /* "close drawer" description */
            ) {
            }

            // Set the drawer toggle as the DrawerListener
            mDrawerLayout!!.addDrawerListener(mDrawerToggle!!)

            mDrawerToggle!!.syncState()
        }

        if (toolbar != null) {
            setSupportActionBar(toolbar)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Forces the stored app locale onto the incoming configuration before super handles it, so
        // changes such as rotation keep the app language.
        newConfig.setLocale(appController().locale)
        super.onConfigurationChanged(newConfig)

        if (mDrawerLayout != null) {
            // Forwarded so the drawer toggle can adjust to the new configuration; the toggle is
            // non-null whenever the drawer is.
            mDrawerToggle!!.onConfigurationChanged(newConfig)
        }
    }

    override fun onResume() {
        super.onResume()
        // Pairs with BusProvider.unregister in onPause, so bus events reach this screen only while
        // it is in the foreground.
        BusProvider.register(this)

        // Repeats the locale check from onCreate, so a stored locale that differs from the current
        // configuration when the screen resumes is applied then. For example, stored language fr
        // with configuration en triggers the update; fr with fr does nothing.
        if (appController().locale != null &&
            appController().locale!!.language != resources.configuration.getLocale().language) {
            Locale.setDefault(appController().locale)
            val newConfiguration = Configuration()
            val locale = appController().locale
            Locale.setDefault(locale)
            newConfiguration.setLocale(locale)
            resources.updateConfiguration(newConfiguration, resources.displayMetrics)
        }
    }

    private fun showTranslator() {
        val translateFragment = GoogleTranslateFragment()
        // Shown as a dialog fragment under the tag fragment_edit_name.
        translateFragment.show(supportFragmentManager, "fragment_edit_name")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Hides the soft keyboard before the drawer opens or the screen changes, so it
                // does not stay over the new content.
                imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)

                if (mDrawerLayout != null) {
                    toggle()
                } else {
                    // Without a drawer, the home icon navigates up to the parent activity declared
                    // for this screen.
                    NavUtils.navigateUpFromSameTask(this)
                }
                return true
            }

            // Both handled items return true to mark the menu event as consumed; any other item
            // falls through to the superclass.
            R.id.translate -> {
                showTranslator()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Called after onRestoreInstanceState, so the icon reflects a drawer state that was
        // restored.
        if (mDrawerLayout != null) {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            mDrawerToggle!!.syncState()
        }
    }

    /**
     * Each branch calls toggle first; a click from inside the open drawer thereby closes it. Then,
     * unless this activity already is the target class, it logs an Engagement event and starts the
     * target with FLAG_ACTIVITY_CLEAR_TOP, which removes activities stacked above an existing
     * instance. View ids not listed here do nothing.
     */
    fun handleSideNavigationClick(view: View) {
        when (view.getId()) {
            R.id.sidenav_profile -> {
                toggle()

                if (this !is MyAccountActivity) {
                    createGoogleAnalyticsEvent("Engagement",
                            "Visited Profile from Sidebar",
                            "Visited Profile from Sidebar")
                    val upIntent = Intent(this,
                            MyAccountActivity::class.java)
                    upIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(upIntent)
                }
            }

            R.id.sidenav_catalog -> {
                toggle()

                if (this !is UnitCatalogActivity) {
                    createGoogleAnalyticsEvent("Engagement",
                            "Visited Catalog from Sidebar",
                            "Visited Catalog from Sidebar")
                    val upIntent = Intent(this,
                            UnitCatalogActivity::class.java)
                    upIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(upIntent)
                }
            }

            R.id.sidenav_performance -> {
                toggle()

                if (this !is PerformanceActivity) {
                    createGoogleAnalyticsEvent("Engagement",
                            "Visited Performance from Sidebar",
                            "Visited Performance from Sidebar")
                    val upIntent = Intent(this,
                            PerformanceActivity::class.java)
                    upIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(upIntent)
                }
            }

            R.id.sidenav_classes_group -> {
                toggle()

                if (this !is GroupClassActivity) {
                    createGoogleAnalyticsEvent("Engagement",
                            "Visited Group Class from Sidebar",
                            "Visited Group Class from Sidebar")
                    val upIntent = Intent(this,
                            GroupClassActivity::class.java)
                    upIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(upIntent)
                }
            }

            R.id.sidenav_classes_private -> {
                toggle()

                if (this !is TutoringActivity) {
                    createGoogleAnalyticsEvent("Engagement",
                            "Visited Tutor from Sidebar",
                            "Visited Tutor from Sidebar")
                    val upIntent = Intent(this,
                            TutoringActivity::class.java)
                    upIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(upIntent)
                }
            }

            R.id.sidenav_wordbank -> {
                toggle()

                if (this !is WordBankActivity) {
                    createGoogleAnalyticsEvent("Engagement",
                            "Visited Wordbank from Sidebar",
                            "Visited Wordbank from Sidebar")
                    // Unlike the other targets, the word bank intent comes from
                    // WordBankActivity.newInstance rather than a plain class Intent.
                    val upIntent = WordBankActivity.newInstance(this)
                    upIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(upIntent)
                }
            }

            R.id.sidenav_units -> {
                toggle()

                if (this !is GuideActivity) {
                    createGoogleAnalyticsEvent("Engagement",
                            "Visited Units from Sidebar",
                            "Visited Units from Sidebar")
                    val upIntent = Intent(this,
                            GuideActivity::class.java)
                    upIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(upIntent)
                }
            }
        }
    }

    fun createGoogleAnalyticsEvent(category: String, action: String,
            label: String) {
        // Sends the category, action and label unchanged, with the event value fixed at 0.
        AppController.get().tracker.send(
                HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(
                        0L)
                        .build())
    }

    fun showLoadingDialog(message: String) {
        val fm = supportFragmentManager
        val bundle = Bundle()
        bundle.putString("KEY_MESSAGE", message)
        val dialog = VoxyProgressDialog()
        dialog.arguments = bundle
        // The user cannot dismiss the dialog; only hideLoadingDialog removes it.
        dialog.isCancelable = false
        try {
            dialog.show(fm,
                    DIALOG_LOADING)
            // Runs the add transaction right away, so a hideLoadingDialog call that follows
            // immediately can already find the dialog by its tag.
            fm.executePendingTransactions()
        } catch (e: IllegalStateException) {
            // The dialog can't be shown after the activity state was saved
        }
    }

    fun hideLoadingDialog() {
        // Finds null when no dialog was shown, and then does nothing. Dismissing with state loss
        // allowed also works after the activity state has been saved.
        val dialog = supportFragmentManager.findFragmentByTag(DIALOG_LOADING) as VoxyProgressDialog?
        dialog?.dismissAllowingStateLoss()
    }

    fun takeUserToForcedVpaActivity() {

        val dialog = AlertDialog.Builder(this).create()
        dialog.setTitle(getString(R.string.forceVpaTitle))
        // Fills the forceVpaMessage format string with the first name stored in preferences.
        val message = String.format(getString(R.string.forceVpaMessage),
                AppController.get().preferences.firstName)
        dialog.setMessage(message)
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.forceVpaDismissButton)) { dialogInterface, i -> dialogInterface.dismiss() }
        // Every way of dismissing the dialog, whether the button, back or a tap outside, leads to
        // the login screen.
        dialog.setOnDismissListener { takeUserToLoginActivity() }
        dialog.show()
    }

    private fun takeUserToLoginActivity() {
        val intent = Intent(this, LoginActivity::class.java)
        // Clears activities above an existing LoginActivity, and finish removes this screen as
        // well.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    fun processDeepLink(data: Uri?, todo: () -> Unit) {
        if (data == null) return
        if (this is LoginActivity) return
        VoxyApi.deepLink = data
        // The !! throws NullPointerException if OKTA_AUTH_URL is null.
        if (Vars.OKTA_AUTH_URL!!.isNotBlank()) {
            if (Interactors.cacheManager.userToken.isBlank()) {
                if (Interactors.cacheManager.userToken.isBlank() && data.getQueryParameter("auth_token").isNullOrBlank()) {
                    val customTabsBuilder = CustomTabsIntent.Builder()
                    val customTabsIntent = customTabsBuilder.setToolbarColor(ContextCompat.getColor(this, R.color.primary)).build()
                    // FLAG_ACTIVITY_NO_HISTORY keeps the Custom Tab out of the back stack once the
                    // user leaves it.
                    customTabsIntent.intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                    // The whole deep link is URI-encoded into the next parameter of the auth URL.
                    customTabsIntent.launchUrl(this, Uri.parse("${Vars.OKTA_AUTH_URL}?next=" + Uri.encode(data.toString())))
                    // Closes this activity and the activities below it in the task that share its
                    // affinity.
                    finishAffinity()
                    return
                } else if (Interactors.cacheManager.userToken.isBlank() || !data.getQueryParameter("auth_token").isNullOrBlank()) {
                    startActivity(LoginActivity.newInstance(this, data.toString()))
                    finishAffinity()
                    return
                }
            }
        }
        todo()
    }

    /**
     * Logs a single-parameter Firebase event named className. action is the parameter key and
     * additionalValues its string value.
     */
    fun sendCustomEvent(className: String, action: String, additionalValues: String) {
        val bundle = Bundle()
        bundle.putString(action, additionalValues)
        FirebaseAnalytics.getInstance(this).logEvent(className, bundle)
    }
}
