/*
 * Shows a conversation transcript in a WebView and plays its audio through a bound MusicService,
 * highlighting the row whose time range contains the playback position. onCreate builds the
 * ResourceHelper from the arguments. onStart starts and binds the service, and onActivityCreated
 * either loads the HTML page or shows the listening instructions. The table is filled by
 * continueLoadingWebView, after the intro dialog is dismissed or after a delay on recreation. The
 * fragment is the MediaPlayerControl for its VoxyMediaController and forwards start, pause, seek
 * and position queries to the service's player. A 100 ms Handler loop refreshes progress and the
 * highlight until pause or onStop removes it.
 */
package com.fennotra.news.view.fragment

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import com.crashlytics.android.Crashlytics
import com.fennotra.news.MusicService
import com.fennotra.news.R
import com.fennotra.news.datalayer.ResourceHelper
import com.fennotra.news.model.CUnit
import com.fennotra.news.view.custom.VoxyMediaController

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class ConversationFragment : VoxyFragment(), VoxyMediaController.MediaPlayerControl, MediaPlayer.OnPreparedListener, View.OnClickListener {

    private var mWebView: WebView? = null
    private var mWebViewClient: WebViewClient? = null
    private var controller: VoxyMediaController? = null
    private var mServiceIntent: Intent? = null
    /**
     * True selects listening-comprehension mode, where the transcript is hidden and instructions
     * are shown; it comes from the LISTENING argument on first creation and from saved state
     * afterwards.
     */
    private var listening = false

    /**
     * Assigned only in onServiceConnected; reading it before then throws, so every access is
     * guarded by mBound.
     */
    lateinit var mService: MusicService
    var mBound = false
    private var isPrepared = false

    /**
     * Remembers whether audio was playing when onPause ran, so a later reconnect can resume it;
     * isPlaying() instead asks the player directly.
     */
    private var isPlaying = false
    private var mOnStartListener: OnStartListener? = null
    private lateinit var conversationTranscript: List<CUnit>
    private var resourceHelper: ResourceHelper? = null

    private val mHandler = Handler()
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // With no resource the method returns before setting mBound, so mediaPlayer stays null
            // and every control call falls into its catch branch.
            resourceHelper?.resourceNullable ?: return
            val binder = service as MusicService.LocalBinder
            mService = binder.service
            mBound = true

            // If the service already holds a player for this audio, it resumes only when it was
            // playing before the pause and is not playing now; otherwise it asks the service to
            // prepare one.
            if (mService.getPlayer(resourceHelper?.audio) != null) {
                if (isPlaying && !isPlaying()) {
                    controller!!.doPauseResume()
                }
            } else {
                resourceHelper?.audio?.let {
                    mService.prepare(it)
                }
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    /**
     * Looked up on each access, so it is null while unbound and otherwise the service's player for
     * this resource's audio.
     */
    val mediaPlayer: MediaPlayer?
        get() {
            return if (mBound) {
                mService.getPlayer(resourceHelper!!.audio)
            } else {
                null
            }
        }

    override fun onPause() {
        super.onPause()
        // Captured before pausing, because after the pause isPlaying() would report false.
        isPlaying = isPlaying()
        if (isPlaying())
            controller!!.doPauseResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("listening", listening)
        outState.putBoolean("dialogDismissed", dialogDismissed)
        outState.putBoolean("isPlaying", isPlaying)
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            listening = savedInstanceState.getBoolean("listening")
            dialogDismissed = savedInstanceState.getBoolean("dialogDismissed")
            isPlaying = savedInstanceState.getBoolean("isPlaying")
            // Both branches rebuild the helper from the arguments, but after recreation listening
            // comes from saved state rather than the arguments.
            resourceHelper = ResourceHelper(arguments!!.getString(RESOURCE_ID)!!)
        } else {
            resourceHelper = ResourceHelper(arguments!!.getString(RESOURCE_ID)!!)
            listening = arguments!!.getBoolean(LISTENING)
        }

        // Cached once for building rows; updateHighlight re-reads the transcript from the helper
        // on each tick.
        conversationTranscript = resourceHelper!!.conversationTranscript
    }

    /**
     * Set only by dismissDialog and saved with the state, so a recreated fragment skips the intro
     * dialog and loads the table directly.
     */
    private var dialogDismissed = false
    fun dismissDialog() {
        dialogDismissed = true
        continueLoadingWebView()
    }


    override fun onStart() {
        super.onStart()

        val appContext = activity!!.applicationContext
        mServiceIntent = Intent(appContext, MusicService::class.java)
        // Starting the service before binding keeps it running after onStop unbinds, so the player
        // it holds can survive the fragment being stopped.
        activity!!.startService(mServiceIntent)
        activity!!.bindService(this.mServiceIntent, mConnection, Context.BIND_AUTO_CREATE)
    }

    private fun startTimeIfNeeded() {
        // removeCallbacks(uiLoop) in pause and onStop clears every pending post of it, including
        // chains started by both start and onPrepared.
        mHandler.postDelayed(uiLoop, 100)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.conversation, container, false)

        controller = view.findViewById(R.id.mController)
        controller!!.setAnchorView(view.findViewById(R.id.convoLayout), true)
        controller!!.setMediaPlayer(this)

        mWebView = view.findViewById(R.id.convoWebview)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The intro dialog in listening mode is shown only on fresh creation, because the child
        // fragment manager restores an open dialog on its own.
        if (!listening) {
            setupWebView()
        } else {
            mWebView!!.visibility = View.GONE
            view!!.findViewById<View>(R.id.listeningInstructions).visibility = View.VISIBLE

            if (!dialogDismissed && savedInstanceState == null) {
                val title = resourceHelper!!.title
                val intro = resourceHelper!!.intro
                showDialog(title, intro)
            }
        }
    }

    private fun setupWebView() {
        mWebView!!.settings.javaScriptEnabled = true
        mWebViewClient = object : WebViewClient() {}
        mWebView!!.webViewClient = mWebViewClient

        createWebView()

        if (!dialogDismissed) {
            val title = resourceHelper!!.title
            val intro = resourceHelper!!.intro
            // The tag check avoids stacking a second dialog on one that was restored.
            if (childFragmentManager.findFragmentByTag("conversations_dialog") == null)
                showDialog(title, intro)
        } else {
            // continueLoadingWebView calls page functions defined in conversation.html; the only
            // wait for the page here is this fixed 500 ms delay.
            mWebView!!.postDelayed({ continueLoadingWebView() }, 500)
        }
    }

    private fun createWebView() {
        val settings = mWebView!!.settings
        settings.javaScriptEnabled = true

        try {
            // The asset is read line by line and rejoined with "\n" into one string before
            // placeholders are replaced.
            val fIn = resources.assets.open("conversation.html")
            val isr = BufferedReader(InputStreamReader(fIn))

            val buffer = StringBuffer()
            var read = isr.readLine()
            while (read != null) {
                buffer.append(read).append("\n")
                read = isr.readLine()
            }
            isr.close()

            val html = buffer.toString()
            // Color resources are "#AARRGGBB"; dropping the first three characters leaves "RRGGBB"
            val primary = "#" + getString(R.color.primary).substring(3)
            val colorContent = "#" + getString(R.color.font_content_color_dark).substring(3)
            val colorCorrect = "#" + getString(R.color.btn_correct_default).substring(3)
            val colorIncorrect = "#" + getString(R.color.btn_incorrect_default).substring(3)
            val backgroundColor = "#" + getString(R.color.background).substring(3)

            // Each bracketed placeholder becomes a "#RRGGBB" color, for example "[primaryColor]"
            // becomes "#" plus the primary color's last six hex digits.
            val finalString = html.replace("[primaryColor]", primary)
                    .replace("[colorContent]", colorContent)
                    .replace("[colorCorrect]", colorCorrect)
                    .replace("[colorIncorrect]", colorIncorrect)
                    .replace("[backgroundColor]", backgroundColor)
                    .replace("articlesource", "thesource")
                    .replace("articlecopyright", "")

            // The asset base URL lets the page load relative asset files such as scripts or
            // styles.
            mWebView!!.loadDataWithBaseURL("file:///android_asset/", finalString, "text/html", "utf-8", null)
        } catch (e: IOException) {
            // On a read failure the WebView stays blank, and the later JavaScript calls have no
            // table to fill.
            Log.e("Ferdinand", "ConversationFragment - createWebView: $e")
        }

    }

    private fun continueLoadingWebView() {
        // Returns without building the table or preparing audio while the fragment is not visible.
        if (!isVisible) return
        mWebView!!.loadUrl("javascript:createTable()")
        // When unbound, onServiceConnected prepares the audio instead, but without registering
        // this fragment as the prepared listener.
        if (mBound && mService.getPlayer(resourceHelper!!.audio) == null) {
            mService.prepare(resourceHelper!!.audio)
            val player = this.mediaPlayer
            player?.setOnPreparedListener(this)
        }

        view!!.findViewById<View>(R.id.seekBar).isEnabled = false

        mWebView!!.loadUrl("javascript:createTable()")
        // Row ids follow transcript order from 0, matching the index passed to highlightRow('#i')
        // in updateHighlight.
        var i = 0
        for (unit in conversationTranscript) {
            // Protagonist lines use the primary color, other speakers the secondary; both are
            // passed without a leading '#'.
            val primary = if (unit.name == resourceHelper!!.protagonist) {
                getString(R.color.primary).substring(3)
            } else {
                getString(R.color.secondary).substring(3)
            }

            // Each value goes into a single-quoted JS literal, so a name like It's arrives as
            // It\'s.
            mWebView!!.loadUrl("javascript:addRow('" + i++ + "','" +
                    primary +
                    "','" + jsStringContent(unit.getPerson()) +
                    "','" + jsStringContent(unit.text) +
                    "')")
        }
    }

    private fun jsStringContent(value: String?): String {
        return (value ?: "")
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("%", "\\u0025")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
    }

    /**
     * Times are seconds, compared against milliseconds. With rows at 0, 4.5 and 9, position 5000
     * gives 5000 > 4500 and 5000 < 9000, so row 1; the last row has no upper bound. Positions
     * exactly on a boundary, or at 0 with a first time of 0, match no row and leave the highlight
     * unchanged.
     */
    private fun updateHighlight() {
        if (isPlaying()) {
            val transcript = resourceHelper!!.conversationTranscript
            for (i in 0 until transcript.size) {
                if (this.mediaPlayer!!.currentPosition > transcript[i].time * 1000 &&
                        (i == transcript.size - 1 ||
                                this.mediaPlayer!!.currentPosition < transcript[i + 1].time * 1000)) {
                    // lastChanged stops the same highlightRow call being sent on every 100 ms
                    // tick.
                    if (i != lastChanged) {
                        lastChanged = i
                        view!!.findViewById<WebView>(R.id.convoWebview)
                                .loadUrl("javascript:highlightRow('#$i')")
                        return
                    } else {
                        return
                    }
                }
            }
        }
    }

    private fun showDialog(title: String, description: String) {
        try {
            val ft = childFragmentManager
            val f = ConversationsDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("KEY_TITLE", title)
                    putString("KEY_MESSAGE", description)
                }
            }
            // show can throw once state is saved; the exception is logged to Crashlytics instead
            // of crashing.
            f.show(ft, "conversations_dialog")
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    /**
     * Exceptions are swallowed and the runnable is always reposted, so the loop ends only through
     * removeCallbacks.
     */
    private fun updateLoop(runner: Runnable) {
        try {
            if (controller != null) {
                controller!!.setProgress()
            }
            updateHighlight()
        } catch (e: Exception) {
        }

        mHandler.postDelayed(runner, 100)
    }

    private val uiLoop = object : Runnable {
        override fun run() {
            updateLoop(this)
        }
    }

    override fun start() {
        try {
            // While unbound the null player throws here, so nothing starts and the UI loop is not
            // scheduled.
            mediaPlayer!!.start()
            startTimeIfNeeded()
        } catch (e: Exception) {
        }

        // Runs once per instance on the first successful start; setOnStartListener must have been
        // called before then.
        if (isPlaying() && !hideOnce) {
            hideOnce = true
            view!!.findViewById<View>(R.id.listeningInstructions).visibility = View.GONE
            mOnStartListener!!.onStartComprehension()
        }
    }

    private var hideOnce = false

    override fun pause() {
        // The loop is removed first so progress and highlight stop updating while paused.
        mHandler.removeCallbacks(uiLoop)
        try {
            mediaPlayer!!.pause()
        } catch (e: Exception) {
        }

    }

    /**
     * Returns 0 while no player is available, so the controller shows an empty duration.
     */
    override fun getDuration(): Int {
        try {
            return mediaPlayer!!.duration
        } catch (e: Exception) {
            return 0
        }

    }

    override fun getCurrentPosition(): Int {
        try {
            return mediaPlayer!!.currentPosition
        } catch (e: Exception) {
            return 0
        }

    }

    override fun seekTo(pos: Int) {
        try {
            mediaPlayer!!.seekTo(pos)
        } catch (e: Exception) {
        }

    }

    override fun isPlaying(): Boolean {
        try {
            return mediaPlayer!!.isPlaying
        } catch (e: Exception) {
            return false
        }

    }

    override fun getBufferPercentage(): Int {
        return 0
    }

    override fun getIsPlayingHack(): Boolean {
        return false
    }

    override fun canPause(): Boolean {
        return true
    }

    /**
     * isPrepared is set only here, and this fragment registers the listener only in
     * continueLoadingWebView.
     */
    override fun onPrepared(mp: MediaPlayer) {
        isPrepared = true
        startTimeIfNeeded()
    }

    override fun isPrepared(): Boolean {
        return isPrepared
    }

    override fun onStop() {
        super.onStop()

        mHandler.removeCallbacks(uiLoop)
        // Listeners are cleared so the service's player does not call back into a stopped
        // fragment, then the connection is released.
        if (mBound) {
            try {
                if (mediaPlayer != null) {
                    mediaPlayer!!.setOnCompletionListener(null)
                }

                if (mediaPlayer != null) {
                    mediaPlayer!!.setOnPreparedListener(null)
                }
            } catch (e: Exception) {
            }

            activity!!.unbindService(mConnection)
            mBound = false
        }
    }

    private var lastChanged = -1

    override fun onClick(v: View) {
        when (v.id) {
        }
    }

    fun setOnStartListener(listener: OnStartListener) {
        mOnStartListener = listener
    }

    interface OnStartListener {
        fun onStartComprehension()
    }

    companion object {

        private const val RESOURCE_ID = "resId"
        private const val LISTENING = "listeningComp"

        /**
         * onCreate reads resId with !!, so a null resId fails there.
         */
        fun newInstance(listeningComp: Boolean, resId: String) = ConversationFragment().apply {
            arguments = Bundle().apply {
                putString(RESOURCE_ID, resId)
                putBoolean(LISTENING, listeningComp)
            }
        }
    }
}
