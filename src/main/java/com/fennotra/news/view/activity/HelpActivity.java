/*
 * Shows the support page in a WebViewFragment and swaps the progress view for it once loading
 * ends; on timeout it shows a toast and closes. The URL comes from a string resource, or from an
 * optional url extra if present, and its native-language placeholder is filled in before loading.
 */
package com.fennotra.news.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.fennotra.news.R;
import com.fennotra.news.view.fragment.WebViewFragment;

public class HelpActivity extends ActionBarFragmentActivity implements WebViewListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops setup if the base class already finished the activity during its own onCreate.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.helpholder);
        setTitle("Support");

        // Only the first creation adds the fragment; a restored fragment keeps the arguments it
        // was given.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            String url = getResources().getString(R.string.help_url);
            if (getIntent().hasExtra("url"))
                url = getIntent().getStringExtra("url");

            String nativeLang = appController().getNativeLanguageString();
            // English is sent as en-us; every other language code is inserted exactly as returned.
            if(nativeLang.equals("en"))
                nativeLang="en-us";
            url = url.replaceAll("_native_lang_",nativeLang);

            Bundle extras = new Bundle();
            extras.putString("KEY_URL_TO_LOAD", url);
            extras.putBoolean("USE_VOXY_USER_AGENT", false);

            WebViewFragment fragment = new WebViewFragment();
            fragment.setArguments(extras);
            ft.replace(R.id.fragHolder, fragment);
            ft.commit();
        }
    }

    @Override
    public void webViewDoneLoading() {
        // Reveals the page holder and hides the progress view, which stays visible until this
        // callback arrives.
        findViewById(R.id.fragHolder).setVisibility(View.VISIBLE);
        findViewById(R.id.prog).setVisibility(View.GONE);
    }

    @Override
    public void webViewTimeout() {
        Toast.makeText(appController(),getString(R.string.failedToConnect),Toast.LENGTH_LONG).show();
        finish();
    }
}
