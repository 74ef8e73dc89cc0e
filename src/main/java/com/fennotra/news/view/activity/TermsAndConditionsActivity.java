/*
 * Loads the terms-of-use page in a WebViewFragment after filling the URL template's email, premium
 * and native-language placeholders from preferences and app state. When loading ends the progress
 * view is swapped for the page; on timeout a toast is shown and the activity closes.
 */
package com.fennotra.news.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.fennotra.news.R;
import com.fennotra.news.view.fragment.WebViewFragment;

public class TermsAndConditionsActivity extends ActionBarFragmentActivity implements WebViewListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.helpholder);
        setTitle("Support");

        // The fragment is added only on first creation, and a restored fragment keeps its
        // arguments.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();


            String url = getResources().getString(R.string.terms_of_use);
            String email = appController().getPreferences().getEmail();
            // Premium status is inserted as 1 or 0, so for a premium user _premium_ becomes 1.
            int premium = appController().isPremium() ? 1 : 0;
            url = url.replaceAll("_email_",email);
            url = url.replaceAll("_premium_", "" + premium);
            // Unlike HelpActivity, the language code is inserted unchanged, so en is not turned
            // into en-us.
            url = url.replaceAll("_native_lang_",appController().getNativeLanguageString());

            Bundle extras = new Bundle();
            // Only the URL is passed, without the user-agent flag that HelpActivity sets.
            extras.putString("KEY_URL_TO_LOAD", url);

            WebViewFragment fragment = new WebViewFragment();
            fragment.setArguments(extras);
            ft.replace(R.id.fragHolder, fragment);
            ft.commit();
        }
    }

    @Override
    public void webViewDoneLoading() {
        findViewById(R.id.fragHolder).setVisibility(View.VISIBLE);
        findViewById(R.id.prog).setVisibility(View.GONE);
    }

    @Override
    public void webViewTimeout() {
        Toast.makeText(appController(),getString(R.string.failedToConnect),Toast.LENGTH_LONG).show();
        finish();
    }
}
