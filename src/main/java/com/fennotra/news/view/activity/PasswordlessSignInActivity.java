/*
 * Takes an email, or a username in builds configured for it, and asks the server to start a
 * passwordless sign-in. A successful response shows a confirmation and closes the screen, while an
 * unsuccessful one shows the not-found message. Back and the up arrow both open PreLoginActivity
 * instead of returning to whatever screen came before.
 */
package com.fennotra.news.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.fennotra.news.AppController;
import com.fennotra.news.BuildConfig;
import com.fennotra.news.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PasswordlessSignInActivity extends ActionBarFragmentActivity {

    AutoCompleteTextView mUserEmailText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_passwordless_sign_in);

        setTitle(getString(R.string.btn_passwordless_sign_in));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mUserEmailText = (AutoCompleteTextView) findViewById(R.id.atxt_user_email);

        // Only the hint changes; the field's text is still sent as userEmail.
        if(BuildConfig.useUsernameForLogin) {
            mUserEmailText.setHint(R.string.username);
        }

        findViewById(R.id.btn_passwordless_sign_in).setOnClickListener((v) -> handlePasswordlessSignInButtonPress());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Up is handled the same way as back: start PreLoginActivity and finish this one.
        if (id == android.R.id.home) {
            goToPreLoginActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        goToPreLoginActivity();
    }

    public void handlePasswordlessSignInButtonPress() {

        String userEmail = mUserEmailText.getText().toString();
        // Only empty text is rejected; a string of spaces passes and is sent as it is.
        if(userEmail.isEmpty()) {
            Toast.makeText(this,R.string.fui_missing_email_address, Toast.LENGTH_LONG).show();
            return;
        }

        // enqueue runs the request in the background, and Retrofit delivers the callbacks on the
        // main thread, where the toasts are shown.
        AppController.Companion.get().client.passwordlessSignIn(userEmail).enqueue(new Callback<ResponseBody>() {


            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Any non-2xx status, not just an unknown account, leads to the not-found message.
                if(response.isSuccessful()) {
                    Toast.makeText(PasswordlessSignInActivity.this,getString(R.string.passwordlessSignInSent),Toast.LENGTH_LONG).show();
                    finish();
                }
                else {
                    Toast.makeText(PasswordlessSignInActivity.this,getString(R.string.emailNotFound),Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    private void goToPreLoginActivity() {

        // PreLoginActivity is started explicitly instead of relying on the back stack, and then
        // this activity finishes.
        Intent intent = new Intent(this, PreLoginActivity.class);
        startActivity(intent);
        finish();
    }
}
