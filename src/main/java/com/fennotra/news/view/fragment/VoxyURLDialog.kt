/*
 * Shows the current base and Okta URLs in editable fields. On OK it normalizes the base URL,
 * stores both values in Vars and the cache manager, and rebuilds the API client. Any button press
 * closes the dialog.
 */
package com.fennotra.news.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.api.VoxyApi
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.Vars

class VoxyURLDialog : VoxyDialogFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.url_dialog, container)

        view.findViewById<EditText>(R.id.base_url_edit).setText(Vars.BASE_URL)
        view.findViewById<EditText>(R.id.okta_url_edit).setText(Vars.OKTA_AUTH_URL)

        view.findViewById<View>(R.id.ok).setOnClickListener(this)
        view.findViewById<View>(R.id.cancel).setOnClickListener(this)

        dialog!!.setTitle("Change URL data")

        return view
    }

    override fun onClick(v: View) {
        if (v.id == R.id.ok) {
            var url = view!!.findViewById<EditText>(R.id.base_url_edit).text.toString()

            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://$url"
            }

            if (!url.endsWith("/")) {
                url += "/"
            }

            Vars.BASE_URL = url
            AppController.get().cacheManager.url = url
            // The client is rebuilt only after Vars.BASE_URL and the cache manager hold the new
            // URL. Interactors and AppController then share the same new instance.
            Interactors.client = VoxyApi.getVoxyApi()
            AppController.get().client = Interactors.client

            // The Okta URL is stored exactly as typed, with no scheme or slash normalization.
            val oktaUrl = view!!.findViewById<EditText>(R.id.okta_url_edit).text.toString()
            Vars.OKTA_AUTH_URL = oktaUrl
            AppController.get().cacheManager.oktaUrl = oktaUrl
        }
        // OK and Cancel both close the dialog here, and Cancel leaves every stored value
        // unchanged.
        dialog!!.dismiss()
    }
}
