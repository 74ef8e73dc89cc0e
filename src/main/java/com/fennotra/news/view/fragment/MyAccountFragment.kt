/*
 * Shows the account screen: it inflates a layout, registers this fragment as the click listener
 * for every button, and fills in time zone, email, plan and expiration once the activity exists.
 * Clicks are told apart by view id in onClick, which opens dialogs, activities or an email
 * chooser. The time zone and logout dialogs call back through listener interfaces. A confirmed
 * logout sends a request, and both its success and its failure clear the session and restart at
 * the splash screen. AppController preferences and flags decide which of the subscribe and
 * cancellation buttons stay visible.
 */
package com.fennotra.news.view.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.api.VoxyApiHelper
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.RateAppHelper
import com.fennotra.news.mixin.executeRequest
import com.fennotra.news.view.activity.HelpActivity
import com.fennotra.news.view.activity.SplashActivity
import com.fennotra.news.view.activity.TermsAndConditionsActivity
import com.fennotra.news.view.activity.UpgradeActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class MyAccountFragment : VoxyFragment(), View.OnClickListener, TimeZoneDialog.TimeZoneSelectedListener, VoxyMessageDialogFragment.DialogFinishedListener {

    private var connected = false

    override val fragmentName: String
        get() = "Account"

    /**
     * Every button shares this fragment as its listener, so onClick must match ids.
     * subscribeButton is the only registered id with no explicit branch, so it reaches the final
     * else.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.my_account, container, false)

        v.findViewById<View>(R.id.timezoneButon).setOnClickListener(this)
        v.findViewById<View>(R.id.btn_rateApp).setOnClickListener(this@MyAccountFragment)
        v.findViewById<View>(R.id.btn_help).setOnClickListener(this@MyAccountFragment)
        v.findViewById<View>(R.id.btn_termsAndConditions).setOnClickListener(this@MyAccountFragment)
        v.findViewById<View>(R.id.btn_logout).setOnClickListener(this@MyAccountFragment)
        v.findViewById<View>(R.id.subscribeButton).setOnClickListener(this@MyAccountFragment)
        v.findViewById<View>(R.id.cancellationButton).setOnClickListener(this@MyAccountFragment)
        val applicationVersion: TextView = v.findViewById(R.id.app_version)
        applicationVersion.text = "Application version: 5.6.0 (912344832)"

        return v
    }

    /**
     * Runs after onCreateView, so requireView is already usable here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val prefs = (requireActivity().applicationContext as AppController).preferences
        if (prefs.timezone == null) { // Sync with device if it didn't happen before
            val tz = TimeZone.getDefault()
            prefs.timezone = tz.id
            // The device zone is posted to the server only when no zone was stored. The !! holds
            // because the line above has just assigned it.
            VoxyApiHelper.postTimezone(prefs.timezone!!)
        }
        val timezone = requireView().findViewById<TextView>(R.id.timezone)
        timezone.text = prefs.timezone

        // Any exception in this block is swallowed, for example a null locale or a missing or
        // unparseable date. Fields already set keep their new text, and the rest keep the layout
        // defaults.
        try {
            val locale = AppController.get().locale
            requireView().findViewById<TextView>(R.id.email).text = prefs.email
            var dateFormat: SimpleDateFormat

            // A Vietnamese locale gets a day/month/year pattern. Other locales show the month name
            // before the day.
            if (locale!!.language == "vi") {
                dateFormat = SimpleDateFormat("EEE dd/MM/yyyy", locale)
            } else {
                dateFormat = SimpleDateFormat("EEE MMM dd, yyyy", locale)
            }

            // Stored expirations are read as year-month-day. parse(String) reads from the start
            // and need not consume the whole text, so trailing characters after the day do not
            // fail it.
            val zuluDateFormat = SimpleDateFormat("yyyy-MM-dd", locale)

            // A non-empty premium expiration marks the user as a premium subscriber.
            if (prefs.premiumExpiration != null && prefs.premiumExpiration?.isNotEmpty() == true) {
                requireView().findViewById<TextView>(R.id.accountType).text = resources.getString(R.string.premiumsubscriber)
                val date = zuluDateFormat.parse(prefs.premiumExpiration)
                val date2030 = Date(1893474000000L)
                // Expirations later than the fixed instant in date2030 show the lifetime label
                // instead of a formatted date.
                if (date.after(date2030)) {
                    requireView().findViewById<TextView>(R.id.expiration).text = getString(R.string.lifetime)
                } else {
                    requireView().findViewById<TextView>(R.id.expiration).text = dateFormat.format(date)
                }
            } else { // They are still in trial when premium expiration is not set
                // With no premium expiration, the trial expiration is shown. If that is null or
                // unparseable, the catch leaves the default text.
                requireView().findViewById<TextView>(R.id.expiration).text = dateFormat.format(zuluDateFormat.parse(prefs.trialExpiration))
            }
        } catch (ignore: Exception) {
            // Keep default values.
        }

        // The status text is only overridden when lessons can't be accessed.
        if (!(requireActivity().applicationContext as AppController).canAccessLessons) {
            requireView().findViewById<TextView>(R.id.status).text = resources.getString(R.string.expired)
        }

        // Premium without compareBan shows cancellation and hides subscribe. compareBan hides both
        // buttons. Otherwise the layout's visibility stays as inflated.
        if ((requireActivity().applicationContext as AppController).isPremium && !(requireActivity().applicationContext as AppController).compareBan) {
            requireView().findViewById<View>(R.id.cancellationButton).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.subscribeButton).visibility = View.GONE
        } else if ((requireActivity().applicationContext as AppController).compareBan) {
            requireView().findViewById<View>(R.id.cancellationButton).visibility = View.GONE
            requireView().findViewById<View>(R.id.subscribeButton).visibility = View.GONE
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.timezoneButon) {
            val timezoneDialog = TimeZoneDialog()
            // Passing this fragment lets onTimeZoneSelected update the label after a choice.
            timezoneDialog.setOnDismissListener(this)
            timezoneDialog.show(fragmentManager!!, "dialog")
        } else if (v.id == R.id.cancellationButton) {
            // The rfc822 type limits the chooser to mail handlers. If no app can take it, a toast
            // is shown instead of letting the exception escape.
            val i = Intent(Intent.ACTION_SEND)
            i.type = "message/rfc822"
            i.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@company.example"))
            i.putExtra(Intent.EXTRA_SUBJECT, "Cancellation Request")
            try {
                startActivity(Intent.createChooser(i, "Send mail..."))
            } catch (ex: android.content.ActivityNotFoundException) {
                Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
            }
        } else if (v.id == R.id.btn_logout) {
            val dialog = VoxyMessageDialogFragment.newInstance(getString(R.string.logout_title),
                    getString(R.string.logout_text),
                    getString(R.string.logout_y))
            // The confirm and cancel buttons come back through onDialogPositive and
            // onDialogNegative.
            dialog.setListener(this)
            dialog.setNegativeCTA(getString(R.string.logout_n))
            dialog.show(childFragmentManager, "")
        } else if (v.id == R.id.btn_help) {
            startActivity(Intent(activity, HelpActivity::class.java))
        } else if (v.id == R.id.btn_rateApp) {
            RateAppHelper.launchPlayStore(requireActivity())
        } else if (v.id == R.id.btn_termsAndConditions) {
            startActivity(Intent(activity, TermsAndConditionsActivity::class.java))
        } else {
            // compareBan users get the paywall dialog. Everyone else goes to the upgrade screen,
            // which gets "account" as the previous-screen extra.
            if ((requireActivity().application as AppController).compareBan) {
                val fragmentt = VaguePaywallDialog()
                fragmentt.setStyle(DialogFragment.STYLE_NORMAL, R.style.InstitutionalDialogFragmentStyle)
                val ft = requireActivity().supportFragmentManager.beginTransaction()
                fragmentt.show(ft, "dialog")
            } else {
                val intent = Intent(activity, UpgradeActivity::class.java)
                intent.putExtra("previous screen", "account")
                startActivity(intent)
            }
        }
    }

    /**
     * Only the displayed label changes here.
     */
    override fun onTimeZoneSelected(id: String) {
        val txt = requireView().findViewById<TextView>(R.id.timezone)
        txt.text = id
    }

    override fun onDialogPositive() {
        // Both the success and the failure callbacks call logout, so the local session ends
        // whether or not the server request succeeds.
        executeRequest(Interactors.client.logout(),
                { logout() },
                { logout() } // If something goes wrong offline log user out
        )
    }

    /**
     * Declining logout needs no action.
     */
    override fun onDialogNegative() {

    }

    /**
     * Clears app state first, then starts the splash screen. CLEAR_TASK with NEW_TASK drops the
     * current task, so back navigation can't return to the account screen.
     */
    private fun logout() {
        (requireActivity().applicationContext as AppController).logout()

        val intent = Intent(requireActivity().applicationContext, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }
}
