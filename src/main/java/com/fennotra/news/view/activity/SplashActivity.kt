/*
 * Shows the launch screen and decides which screen the user goes to next. onCreate either asks for
 * storage permissions or goes straight to processUser, and onRequestPermissionsResult resumes
 * processUser only after that request. processUser sets the app language from the cached
 * preference or the device locale. It then routes on the cached token and needs-analysis id to
 * login, the needs-analysis flow (chosen from server progress), the FUE screen or the guide.
 * onResume closes the splash when the user comes back to it, and onPause sends analytics hits and
 * logs out of Facebook.
 */
package com.fennotra.news.view.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.facebook.login.LoginManager
import com.google.android.gms.analytics.HitBuilders
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.executeRequest
import com.fennotra.news.view.needsAnalysis.NeedsAnalysisOrientationActivity
import com.fennotra.news.view.needsAnalysis.NeedsAnalysisTabActivity
import com.fennotra.news.view.needsAnalysis.PersonalizingActivity

class SplashActivity : ActionBarFragmentActivity() {

    /**
     * Stays false until the first onResume, so the first resume keeps the splash open and any
     * later resume finishes it.
     */
    private var loaded = false
    /**
     * Recomputed on every read: logged in means the cached user token is non-empty.
     */
    private val isLoggedIn: Boolean
        get() = AppController.get().cacheManager.userToken.isNotEmpty()


    override fun onResume() {
        super.onResume()
        if (loaded) finish() //finish() when coming back to this screen
        loaded = true
    }


    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.splash)

        //handle restart due to an app boot
        val wasBooted = intent.getBooleanExtra("wasBooted", false)
        // The extra defaults to false, so a normal launch shows no toast.
        if (wasBooted) {
            Toast.makeText(appController(), "Please sign in again.", Toast.LENGTH_LONG).show()
        }


        // The prompt only appears when both permissions are denied; if either one is granted,
        // routing starts at once.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(this,
                    arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_STORAGE)

        } else {
            processUser()
        }
    }


    /**
     * This runs whenever the splash leaves the foreground, including when it starts the next
     * screen, so the hits and the Facebook logout happen on each such pause.
     */
    override fun onPause() {
        super.onPause()

        // [START screen_view_hit_phone]
        val tracker = AppController.get().tracker

        tracker.send(HitBuilders.AppViewBuilder()
                .setCustomDimension(2, appController().gaStatus)
                .build())
        // [END screen_view_hit_phone]

        // [START send_event]
        tracker.send(HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Launch Application")
                .setLabel("Launch Application")
                .setValue(0)
                .build())
        // [END send_event]

        // log out of facebook
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The Facebook logout is skipped below API 21.
            LoginManager.getInstance().logOut()
        }
    }

    private fun processUser() {
        var userLanguage = appController().cacheManager.localePref

        if (userLanguage.isEmpty()) {
            // fall back to the device language
            val resources = appController().baseContext.resources
            val config = resources.configuration
            // Keeps the first two characters of the device language code, so a device set to "en"
            // yields "en".
            userLanguage = config.locale.language.substring(0, 2)
        }
        appController().setLanguage(userLanguage)


        // LOGIN
        if (isLoggedIn) {
            val ID = AppController.get()?.cacheManager?.needsAnalysisId

            // A null or nonzero id means needs analysis is not finished; 0 is the value written
            // once the server reports it complete.
            if (ID == null || ID != 0) {
                // needs analysis not finished: ask the server for its progress
                executeRequest(
                        Interactors.client.getNeedsAnalysisProgress(),
                        {
                            // A null response or an incomplete one falls to the else branch.
                            if (it?.isComplete == true) {

                                //clear the needs analysis id
                                AppController.get().cacheManager.needsAnalysisId = 0

                                val intent = Intent(appController(), GuideActivity::class.java)
                                startActivity(intent)
                            } else {
                                //PROCESSING their in-progress NA
                                var lastNotCompletedModule = it!!.moduleProgresses!!.firstOrNull { false == it?.isComplete }!!

                                val intent: Intent
                                // The route depends on the first incomplete module's id. With five
                                // modules, id 1 opens orientation and id 5 (equal to the count)
                                // opens personalizing with the last module's progress. An id of 3
                                // opens the tab screen with the whole progress.
                                if (lastNotCompletedModule.module.id == 1) {
                                    intent = NeedsAnalysisOrientationActivity.newInstance(this)

                                } else if (lastNotCompletedModule.module.id == it.moduleProgresses!!.size) {
                                    //this is the case where they're at the last module, so show the personalizing screen
                                    intent = PersonalizingActivity.newInstance(this, it.moduleProgresses!!.last())
                                } else {
                                    //this is the case where they have at least started Module 2
                                    intent = NeedsAnalysisTabActivity.newInstance(this, it)

                                }

                                //Clear the backstack
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                startActivity(intent)
                            }

                            // Finishes after either branch so the splash does not stay under the
                            // next screen; a failed request goes to startLogin instead.
                            finish()
                        },
                        { t -> startLogin() }
                )
            } else if (!AppController.get()!!.cacheManager.getfinishedNewFue()) { //new FUE not finished yet
                val intent = Intent(this, FueActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)

                // The splash is not finished here; the loaded check in onResume closes it when the
                // user returns.
                setResult(Activity.RESULT_OK)
            } else {
                //START THE GUIDE
                val intent = Intent(appController(), GuideActivity::class.java)
                startActivity(intent)
            }

        } else {
            startLogin()
        }
    }

    /**
     * The 1.5-second delay keeps the splash visible before PreLoginActivity opens with a slow
     * fade.
     */
    private fun startLogin() {
        Handler().postDelayed({
            startActivity(Intent(appController(), PreLoginActivity::class.java))
            overridePendingTransition(R.anim.fadeinslow, R.anim.fadeoutslow)
        }, 1500)
    }

    /**
     * Any denied grant shows a toast and returns without calling processUser, leaving the user on
     * the splash. An empty grantResults array skips the loop and continues to routing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_STORAGE -> {
                grantResults.forEach {
                    if (PackageManager.PERMISSION_GRANTED != it) {
                        Toast.makeText(this, "You can't continue without read and write storage permissions", Toast.LENGTH_LONG).show()
                        return
                    }
                }

                processUser()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }


    companion object {
        /**
         * Ties the permission request in onCreate to its result in onRequestPermissionsResult.
         */
        private const val REQUEST_STORAGE = 321
    }

}
