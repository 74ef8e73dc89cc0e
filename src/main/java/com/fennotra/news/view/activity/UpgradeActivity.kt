/*
 * Shows the plan comparison and upgrade screen. onCreate fills the plan texts with the app name,
 * shows the cached full price, sends page-view and conversion analytics events, and leaves the buy
 * button in its disabled, loading state. A buy click launches the stored pendingIntent for a
 * result and reports each outcome to the tracker. The class itself never assigns pendingIntent or
 * re-enables the button. The trial button and the back key both go first to the deep link stored
 * in AppController and clear it, so it is used only once.
 */
package com.fennotra.news.view.activity

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.gms.analytics.HitBuilders
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.api.VoxyApiHelper
import com.fennotra.news.model.UserEventPageView
import com.fennotra.news.model.VoxyProduct
import org.jetbrains.anko.browse

class UpgradeActivity : ActionBarFragmentActivity(), View.OnClickListener {

    private var buyButton: View? = null
    private var progressBar: View? = null
    private var progressText: View? = null
    private var buyText: View? = null
    /**
     * Purchase intent that a buy click launches. It is protected and only read here, so other code
     * with access must set it before a click can start a payment.
     */
    protected var pendingIntent: PendingIntent? = null
    private var tvAllPlansInclude: TextView? = null
    private var tvGuaranteeTitle: TextView? = null
    private var tvGuaranteeText: TextView? = null
    private var tvConvoTwo: TextView? = null
    private var mIsSamsungFlavor: Boolean = false
    private var product: VoxyProduct? = null
    private var fullPriceStr: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the activity is already finishing at this point, setup stops, so no views are
        // inflated and no events are sent.
        if (isFinishing) {
            return
        }

        setContentView(R.layout.activity_upgrade)
        title = ""

        mIsSamsungFlavor = appController().isSamsungFlavor
        buyButton = findViewById(R.id.buyButton)
        progressBar = findViewById(R.id.trackLoadProgress)
        progressText = findViewById(R.id.progressText)
        buyText = findViewById(R.id.subscribeText)
        buyButton!!.setOnClickListener(this)
        tvAllPlansInclude = findViewById<TextView>(R.id.text_all_plans_include)
        tvGuaranteeTitle = findViewById<TextView>(R.id.text_guarantee_title)
        tvGuaranteeText = findViewById<TextView>(R.id.text_guarantee_text)
        tvConvoTwo = findViewById<TextView>(R.id.text_convo_two)
        // Each of these format strings takes the app name as its only argument.
        tvAllPlansInclude!!.text = String.format(getString(R.string.newcompare_allplansinclude), getString(R.string.app_name))
        tvGuaranteeTitle!!.text = String.format(getString(R.string.newcompare_guarantee_title), getString(R.string.app_name))
        tvGuaranteeText!!.text = String.format(getString(R.string.newcompare_guarantee_text), getString(R.string.app_name))
        tvConvoTwo!!.text = String.format(getString(R.string.newcompare_convo_two), getString(R.string.app_name))
        // The buy button starts disabled, with the progress views shown and the subscribe text
        // hidden.
        disableBuyButton()
        product = appController().subscriptionProduct
        val fullPriceText = findViewById<TextView>(R.id.fullPriceText)
        // The price is looked up in the cache by product code and kept in fullPriceStr for
        // showTrial. A null productCode throws here.
        fullPriceStr = AppController.get().cacheManager.getPrice(appController().subscriptionProduct.productCode!!)
        fullPriceText.text = fullPriceStr
        VoxyApiHelper.firePageViewEvent(UserEventPageView(this, "Compare"))

        // When the caller names the previous screen, that name becomes the label of the conversion
        // click.
        if (intent.getStringExtra("previous screen") != null) {
            AppController.get().tracker.send(HitBuilders.EventBuilder()
                    .setCategory("Conversion").setAction("Conversion Click").setLabel(intent.getStringExtra("previous screen")).setValue(0).build())
        }

        // A VIEW intent counts as an "email" conversion unless the "voxybox" extra is true. A
        // missing extra defaults to false, so it also counts.
        if (getIntent().action != null && getIntent().action == Intent.ACTION_VIEW && getIntent().getBooleanExtra("voxybox", false) == false) {
            AppController.get().tracker.send(HitBuilders.EventBuilder()
                    .setCategory("Conversion").setAction("Conversion Click").setLabel("email").setValue(0).build())
        }

        AppController.get().tracker.send(HitBuilders.EventBuilder().setCategory("Conversion").setAction("Conversion Compare Plans").setLabel("Conversion Compare Plans").setValue(0).build())

        // The trial button stays hidden unless the caller asks for it with the "showTrial" extra.
        if(intent.getBooleanExtra("showTrial", false)) {
            showTrial()
        }
    }

    private fun showTrial() {
        // The after-trial text shows the cached full price, which may be null if the cache had no
        // entry.
        findViewById<View>(R.id.startTrialButton).visibility = View.VISIBLE
        (findViewById<View>(R.id.afterTrialText) as TextView).text = getString(R.string.newcompare_after_trial, fullPriceStr)
        findViewById<View>(R.id.startTrialButton).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                // A pending deep link is opened once and then cleared, so later clicks and back
                // presses fall through to the guide screen.
                if(AppController.get().deepLink != null) {
                    browse(AppController.get().deepLink!!)
                    AppController.get().deepLink = null
                } else {
                    val intent = Intent(view.context, GuideActivity::class.java)
                    // CLEAR_TOP removes any activities above an existing GuideActivity in the task
                    // instead of stacking a new copy on top of them.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                }
                // Both branches close this screen after starting the next one.
                finish()
            }
        })
    }

    override fun onBackPressed() {
        if(AppController.get().deepLink != null) {
            browse(AppController.get().deepLink!!)
            AppController.get().deepLink = null
            finish()
        } else {
            // Arriving from "onboarding", back goes forward to the guide screen. Otherwise it
            // returns to the previous screen as usual.
            if (intent.getStringExtra("previous screen") != null && intent.getStringExtra("previous screen") == "onboarding") {
                val intent = Intent(this, GuideActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                finish()
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Puts the buy button in its loading state. Nothing in this class reverses it.
     */
    private fun disableBuyButton() {
        buyButton!!.isEnabled = false
        progressBar!!.visibility = View.VISIBLE
        progressText!!.visibility = View.VISIBLE
        buyText!!.visibility = View.GONE
    }

    /**
     * Sends a "not_null" or "null" payment label, so the tracker shows whether an intent was ready
     * when the button was pressed.
     */
    override fun onClick(v: View) {
        if (pendingIntent != null) {
            AppController.get().tracker.send(HitBuilders.EventBuilder()
                    .setCategory("development")
                    .setAction("payment")
                    .setLabel("not_null")
                    .setValue(1).build())
            AppController.get().tracker.send(HitBuilders.EventBuilder().setCategory("development").setAction("payment").setLabel("attempt").setValue(0).build())
            try {
                // Request code 1005 identifies this launch's result. An empty fill-in Intent and
                // zero flags leave the sender unchanged.
                startIntentSenderForResult(pendingIntent!!.intentSender,
                        1005, Intent(), 0, 0, 0)
                // Only reached if the launch did not throw, so the payment-plan page view is
                // logged only for started purchases.
                VoxyApiHelper.firePageViewEvent(UserEventPageView(this, appController().subscriptionProduct.productCode!!, "payment_plan"))
            } catch (e: IntentSender.SendIntentException) {
                e.printStackTrace()
                AppController.get().tracker.send(HitBuilders.EventBuilder().setCategory("development").setAction("payment").setLabel("sendIntentException").setValue(0).build())
            }

        } else {
            AppController.get().tracker.send(HitBuilders.EventBuilder()
                    .setCategory("development")
                    .setAction("payment")
                    .setLabel("null").setValue(0).build())
        }
    }
}
