/*
 * Landing screen shown before sign-in, with a pager of info pages and sign-in buttons. The main
 * button opens the configured auth URL in a Custom Tab, or opens LoginActivity when that URL is
 * empty. The passwordless button appears only when the build enables it. Each path finishes this
 * activity, and the landing view and page swipes are sent as analytics events.
 */
package com.fennotra.news.view.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.fennotra.news.BuildConfig
import com.fennotra.news.R
import com.fennotra.news.mixin.Utility
import com.fennotra.news.mixin.Vars
import com.fennotra.news.view.fragment.PreLoginInfoFragment

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.support.v4.onPageChangeListener

class PreLoginActivity : ActionBarFragmentActivity() {

    private lateinit var mViewPager: ViewPager

    private lateinit var passwordlessSigninButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_prelogin)
        mViewPager = findViewById(R.id.view_pager)

        mViewPager = findViewById(R.id.view_pager)

        findViewById<View>(R.id.btn_sign_in).setOnClickListener {
            // The !! throws if OKTA_AUTH_URL is null; an empty string falls through to the in-app
            // login screen.
            if (Vars.OKTA_AUTH_URL?.isNotEmpty()!!) {
                val builder = CustomTabsIntent.Builder().setToolbarColor(ContextCompat.getColor(this, R.color.primary))
                val customTabsIntent = builder.build()
                // Assigning flags replaces any flags already on the intent; NO_HISTORY keeps the
                // tab out of the back stack.
                customTabsIntent.intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                customTabsIntent.launchUrl(
                    this,
                    Uri.parse("${Vars.OKTA_AUTH_URL}?next=${getString(R.string.appScheme)}://" +
                            "${getString(R.string.appHost)}/login")
                )
            } else {
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
            }
            // Runs after either branch, so this screen leaves the back stack whichever login path
            // is taken.
            finish()
        }

        passwordlessSigninButton = findViewById(R.id.btn_passwordless_sign_in)

        // With the flag off, the button is hidden and never gets a click handler.
        if (!BuildConfig.useMobileLoginLink) {
            passwordlessSigninButton.visibility = View.GONE
        } else {
            passwordlessSigninButton.onClick {
                val intent = Intent(this@PreLoginActivity, PasswordlessSignInActivity::class.java) // intent to passwordless signin activity
                startActivity(intent)
                finish()
            }
        }

        createGoogleAnalyticsEvent("Onboarding", "FUE Landing Hit", "FUE Landing Hit")

        val pagerTitles = resources.getStringArray(R.array.view_pager_titles)
        mViewPager.adapter = ViewPagerAdapter(supportFragmentManager)
        // The page position indexes pagerTitles, so the titles array needs at least as many
        // entries as getCount returns.
        mViewPager.onPageChangeListener {
            onPageSelected {
                createGoogleAnalyticsEvent("FUE", "FUE Landing Swipe", pagerTitles[it])
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK for request code 33 closes this screen.
        if (requestCode == 33) {
            if (resultCode == Activity.RESULT_OK) {
                finish()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        Utility.checkGooglePlayServices(this)
    }

    /**
     * With this behavior, only the visible page reaches RESUMED; its neighbours stop at STARTED.
     */
    inner class ViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm,
        FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): Fragment {
            val bundle = Bundle()
            bundle.putInt("KEY_PAGER_INDEX", position)
            val networkFragment = PreLoginInfoFragment()
            networkFragment.arguments = bundle
            return networkFragment
        }

        /**
         * Eight scrollable pages when allowed; otherwise a single static page.
         */
        override fun getCount(): Int = if (BuildConfig.allowPreLoginScroll) {
            8
        } else {
            1
        }
    }
}
