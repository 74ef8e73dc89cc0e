/*
 * Shows a paywall dialog with two buttons and an optional cobranding header. The contact button
 * closes the dialog and opens the help screen, and the OK button only closes it. When the app is
 * cobranded, the header shows the group's image on the group's colour; otherwise it is hidden.
 */
package com.fennotra.news.view.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.view.activity.HelpActivity

class VaguePaywallDialog : VoxyDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val container = inflater.inflate(R.layout.vague_paywall, container, false);

        val parentActivity = activity!!
        // The application context must be the AppController, because the cobranding check and the
        // current group come from it.
        val appController = parentActivity.applicationContext as AppController

        val contactSalesButton = container.findViewById<Button>(R.id.contact)
        val okButton = container.findViewById<Button>(R.id.ok)

        contactSalesButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (dialog != null) {
                    dialog!!.dismiss()
                }

                val context = view.context
                val appContext = context.applicationContext
                val intent = Intent(appContext, HelpActivity::class.java)
                val purchaseURL = getResources().getString(R.string.purchase_url)

                // The "url" extra is added only when the purchase URL resource is non-empty, so
                // otherwise HelpActivity gets no URL.
                if (purchaseURL.length > 0) {
                    intent.putExtra("url", resources.getString(R.string.purchase_url))
                }

                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                // The activity starts from the clicked view's context after the dialog has been
                // dismissed.
                view.context.startActivity(intent)
            }
        })

        okButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (dialog != null) {
                    dialog!!.dismiss()
                }
            }
        })

        if (appController.isCobranded) {
            val cobranding = appController.currentGroup.cobranding!!
            var color = cobranding.color

            // A stored colour without a leading '#' gets one added, so "1a2b3c" becomes "#1a2b3c",
            // the form Color.parseColor reads.
            if (color[0] != '#') {
                color = "#$color"
            }

            Picasso.get().load(cobranding.imageUrl).into(container.findViewById<ImageView>(R.id.cobrandingImage))
            container.findViewById<View>(R.id.cobrandingImageBackground).setBackgroundColor(Color.parseColor(color))
            container.findViewById<View>(R.id.cobrandingImageBackground).visibility = View.VISIBLE
        } else {
            // GONE also frees the space the header would take up.
            container.findViewById<View>(R.id.cobrandingImageBackground).visibility= View.GONE
        }

        return container
    }
}
