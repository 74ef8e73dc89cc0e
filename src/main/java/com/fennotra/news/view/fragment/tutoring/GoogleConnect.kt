/*
 * Links the user's Google account from a dialog. The dialog asks for the GET_ACCOUNTS permission,
 * shows the sign-in button once it is held, and on click starts Google sign-in that requests a
 * server auth code. onActivityResult posts that code to Google's token endpoint with OkHttp, then
 * forwards the token response through Interactors.client.sendGoogleConnect. Every outcome reaches
 * connectionFinished, which logs an analytics event and reports through VoxyApiHelper. The
 * GoogleApiClient built in onCreateView is shared state that onClick needs, so the view must exist
 * before any click.
 */
package com.fennotra.news.view.fragment.tutoring

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.GoogleApiClient
import com.google.firebase.auth.FirebaseAuth
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.api.VoxyApiHelper
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.view.fragment.VoxyDialogFragment

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

class GoogleConnect : VoxyDialogFragment(), View.OnClickListener {
    private lateinit var client: GoogleApiClient
    /**
     * Passed to startActivityForResult in onClick; onActivityResult ignores any result whose
     * request code differs.
     */
    private val RC_SIGN_IN = 31
    private lateinit var button: View
    /**
     * onClick signs this out before each new Google sign-in.
     */
    private var auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val serverClientId = "YOUR_SERVER_CLIENT_ID"
    private val clientSecret = "YOUR_CLIENT_SECRET"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the permission is missing, it is requested with code 321, which
        // onRequestPermissionsResult must match. The isInitialized guard is needed because button
        // is only assigned in onCreateView, which runs after onCreate, so on first creation the
        // else branch changes nothing.
        if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            val permissions = arrayOf(Manifest.permission.GET_ACCOUNTS)
            requestPermissions(permissions, 321)
        }else{
            if (::button.isInitialized) button.visibility = View.VISIBLE
        }
    }

    override fun onStart() {
        super.onStart()

        // Logged each time the fragment starts, with value 0, before any sign-in outcome is known.
        val t = AppController.get().tracker
        t.send(HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Tutoring Sign-in")
                .setLabel("Reached Sign-in prompt")
                .setValue(0)
                .build())
    }

    override fun onCreateView(inf: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inf.inflate(R.layout.tutoring_google, container, false)
        button = v.findViewById(R.id.button)
        button.setOnClickListener(this)
        // The view does not exist yet in onCreate, so show the button here when the permission is already granted
        if (ActivityCompat.checkSelfPermission(inf.context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            button.visibility = View.VISIBLE
        }

        val d = dialog
        val w = d!!.window
        // requestFeature must run before the dialog content is shown, which is why it runs while
        // the view is being built; the !! assumes this fragment is shown as a dialog.
        w!!.requestFeature(Window.FEATURE_NO_TITLE)


        val gso = GoogleSignInOptions.DEFAULT_SIGN_IN
        // requestServerAuthCode makes the sign-in result carry a one-time code for serverClientId,
        // and the same id is sent as client_id when that code is exchanged.
        val signInOptions = GoogleSignInOptions.Builder(gso)
                .requestServerAuthCode(serverClientId)
                .build()
        client = GoogleApiClient.Builder(activity!!)
                .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                .build()
        // onClick relies on this connected client for revokeAccess and getSignInIntent.
        client.connect()

        return v
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_SIGN_IN) {
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)

            // A cancelled or failed sign-in reports failure and stops here, so no token request is
            // made.
            if (!result!!.isSuccess) {
                connectionFinished(false)
                return
            }

            val acct = result.signInAccount

            val code = acct!!.serverAuthCode
            val client = OkHttpClient()
            // Created on the main thread, where onActivityResult runs, so work posted from
            // OkHttp's background callbacks returns to that thread.
            val mHandler = Handler()
            // Exchange the server auth code for OAuth tokens
            val formBody = FormBody.Builder()
                    .add("grant_type", "authorization_code")
                    .add("client_id", serverClientId)
                    .add("client_secret", clientSecret)
                    .add("redirect_uri", "")
                    .add("code", code!!)
                    .build()
            val request = Request.Builder()
                    .url("https://www.googleapis.com/oauth2/v4/token")
                    .post(formBody)
                    .build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    mHandler.post { connectionFinished(false) }

                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    try {
                        val resp = response.body()!!.string()
                        val json = JSONObject(resp)
                        // toString(5) re-serializes the whole token response with five-space
                        // indentation, and that full text, not a single field, becomes the
                        // g_oauth_token value in the body sent to sendGoogleConnect.
                        val data = "{\"g_oauth_token\" = \"" + json.toString(5) + "\"}"

                        Interactors.client.sendGoogleConnect(data).enqueue(object : retrofit2.Callback<ResponseBody> {
                            override fun onResponse(call: retrofit2.Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                                if(response.isSuccessful) {
                                    // On a successful response a single space is stored as
                                    // googleId. dismiss runs after both successful and
                                    // unsuccessful responses, but not in onFailure.
                                    AppController.get().preferences.googleId = " "
                                    Toast.makeText(activity, getString(R.string.associationSuccessful), Toast.LENGTH_SHORT).show()
                                    connectionFinished(true)
                                } else {
                                    connectionFinished(false)
                                }
                                dismiss()
                            }

                            override fun onFailure(call: retrofit2.Call<ResponseBody>, t: Throwable) {
                                connectionFinished(false)
                            }

                        })
                    } catch (e: JSONException) {
                        // A token response that is not valid JSON counts as a failed connection,
                        // reported on the main thread through the handler.
                        e.printStackTrace()
                        mHandler.post { connectionFinished(false) }
                    }

                }
            })
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.button -> {
                val api = Auth.GoogleSignInApi
                // Access is revoked and Firebase signed out first, so each click starts from no
                // prior grant.
                api.revokeAccess(client)
                auth.signOut()
                val intent = api.getSignInIntent(client)
                // The outcome comes back through onActivityResult under RC_SIGN_IN.
                startActivityForResult(intent, RC_SIGN_IN, null)
            }
        }
    }

    /**
     * Reached once from each ending of a sign-in attempt. The event label is chosen by success,
     * for example false gives "Failed to sign in with Google".
     */
    fun connectionFinished(success: Boolean) {
        val t = AppController.get().tracker
        t.send(HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Tutoring Sign-in")
                .setLabel(if(success) "Signed in with Google" else "Failed to sign in with Google")
                .setValue(0)
                .build())

        try {
            // When the fragment has no activity, activity!! throws NullPointerException and the
            // empty catch absorbs it, so only the analytics event is sent.
            VoxyApiHelper.fireGoogleConnect((activity!!.applicationContext as AppController).preferences.userId, success)
        }catch(e: NullPointerException){}
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when(requestCode) {
            321 -> {
                // Any denied entry returns early and leaves the button hidden. An empty
                // grantResults passes the loop and shows the button.
                for (r in grantResults) {
                    if(r != PackageManager.PERMISSION_GRANTED) return
                }
                button.visibility = View.VISIBLE
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

    }
}
