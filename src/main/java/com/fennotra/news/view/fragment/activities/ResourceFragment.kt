/*
 * Runs one reading- or listening-comprehension quiz for a single resource. It shows the resource
 * text in a WebView, can play the resource's audio through a bound MusicService, and asks
 * multiple-choice questions on four reused answer buttons. Arguments from newInstance fix the mode
 * and the resource; onCreate restores or reads them, and getActivityView and onViewCreated build
 * the layout. onStart starts and binds the service, and onActivityCreated fills in the first
 * question and the article page. Each answer click goes through gradeQuiz, which locks the round
 * and, two seconds later, posts r to advance through setupUi until the quiz runs out and
 * endActivity reports the counts.
 */
package com.fennotra.news.view.fragment.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.PorterDuff
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.fennotra.news.MusicService
import com.fennotra.news.R
import com.fennotra.news.datalayer.ResourceHelper
import com.fennotra.news.mixin.Vars.EActivityType
import com.fennotra.news.mixin.Vars.EResourceType
import com.fennotra.news.view.custom.VoxyMediaController

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.Serializable

import kotlin.KotlinNullPointerException

import org.json.JSONException

/**
 * Serves as the MediaPlayerControl for its own VoxyMediaController, so controller actions call
 * back into start, pause and seekTo here. It is also the click listener for the four answer
 * buttons and the start-quiz button, and the prepared listener for the service's player.
 */
class ResourceFragment : VoxyActivityFragment(),  View.OnClickListener, VoxyMediaController.MediaPlayerControl,
    MediaPlayer.OnPreparedListener {

    private lateinit var webView: WebView
    //is this a listening comp activity
    private var listening: Boolean = false


    internal val time: Long = 700
    //handler for the audio update loop
    private var mHandler: Handler = Handler()
    //correct answer for the current question
    private var answer: String? = null
    //type of the current resource
    private var type: EResourceType? = EResourceType.ARTICLE
    //media controller for the media player
    private var controller: VoxyMediaController? = null
    //set if the "correct" answer is being displayed.
    private var correct: Boolean = false
    /**
     * Set the first time start runs in listening mode, so the hidden answer buttons are revealed
     * only once; onSaveInstanceState does not write it.
     */
    private var hideInstructions: Boolean = false

    /**
     * Built on first access from the "resId" argument; a missing arguments bundle or id throws a
     * NullPointerException at that point. In onCreate it is touched only when no resource type was
     * passed in.
     */
    private val resourceHelper : ResourceHelper by lazy{
        val id = arguments!!.getString("resId")
        return@lazy ResourceHelper(id!!)
    }

    //service for media functionality
    private lateinit var mService: MusicService
    //service intent
    private var mServiceIntent: Intent? = null
    //bound to the serivce
    var mBound = false
    //answer btns
    private var mBtnAnswer1: Button? = null
    private var mBtnAnswer2: Button? = null
    private var mBtnAnswer3: Button? = null
    private var mBtnAnswer4: Button? = null
    //set once the media player is prepared
    private var isPrepared = false
    //set if audio is playing
    private var isPlaying = false
    //count for the number of correct answers
    private var correctCount: Int = 0
    //incorrect count
    private var incorrectCount: Int = 0


    /**
     * Chooses the same two types that endActivity reports, based only on the listening flag.
     */
    override val activityType: EActivityType
        get() = if (this.listening) {
            EActivityType.LISTENINGCOMP
        } else {
            EActivityType.READING_COMPREHENSION
        }

    /**
     * Start the ui update loop.
     */
    private fun startTimeIfNeeded() {
        // Posts the loop once; updateLoop then keeps reposting it every 100 ms until
        // removeCallbacks runs in pause or onStop.
        mHandler.postDelayed(uiLoop, 100)
    }

    /**
     * Return true once the media player has been prepared.
     */
    override fun isPrepared(): Boolean {
        return isPrepared
    }

    /**
     * Return true if the audio is playing
     */
    override fun isPlaying(): Boolean {
        try {
            // mediaPlayer is null until the service is bound, so !! throws and the catch reports
            // false instead of failing.
            return mediaPlayer!!.isPlaying
        } catch (ex: Exception) {
            return false
        }
    }

    /**
     * Call from connection
     */
    override fun onPrepared(mp: MediaPlayer) {
        // Registered as the listener in onServiceConnected when the service has to prepare a new
        // player; it starts the controller refresh loop once audio can play.
        isPrepared = true
        startTimeIfNeeded()
    }

    /**
     * Always false.
     */
    override fun getIsPlayingHack(): Boolean {
        return false
    }

    /**
     * No word ids for this activity.
     */
    override val wordIds: Array<String>? get() {
        return null
    }

    /**
     * The playing flag written here is the value captured by onPause, not a fresh query of the
     * player.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(correctKey, correctCount)
        outState.putInt(incorrectKey, incorrectCount)
        outState.putBoolean(listeningKey, listening)
        outState.putString(typeKey, type!!.toString())
        outState.putBoolean(playingKey, isPlaying)
        outState.putString(answerKey, answer)
        super.onSaveInstanceState(outState)
    }


    //Runnable to update the ui every time
    private val uiLoop = object : Runnable {
        // Passes itself to updateLoop so that the same Runnable is reposted, which lets
        // removeCallbacks(uiLoop) stop the whole loop.
        override fun run() {
            updateLoop(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            answer = savedInstanceState.getString(answerKey)
            isPlaying = savedInstanceState.getBoolean(playingKey)
            correctCount = savedInstanceState.getInt(correctKey)
            incorrectCount = savedInstanceState.getInt(incorrectKey)
            listening = savedInstanceState.getBoolean(listeningKey)
            // The saved type is its toString form, so EResourceType.parse must accept what
            // toString produces.
            type = EResourceType.parse(savedInstanceState.getString(typeKey)!!)
            currentStartTime = savedInstanceState.getLong(startTimeKey)
            // Restores the ids of buttons already marked wrong, so restoreUi can mark them again
            // on the recreated view.
            incorrectIds = savedInstanceState.getIntegerArrayList("incorrectIds")!!
        } else {
            listening = arguments!!.getBoolean("listeningComp")
            // The newInstance overload without a type leaves this null, so the type falls back to
            // the one held by resourceHelper, which forces it to load here.
            type = arguments!!.getSerializable("resourceType") as EResourceType?
            if (type == null) {
                type = resourceHelper.resourceType
            }

        }
    }

    override fun getActivityView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The header depends on type: MUSIC gets music_header, POI gets none, and any other type,
        // including null, gets news_header.
        val view = inflater.inflate(R.layout.lesson, container, false)

        var header: View? = null
        if (type == EResourceType.MUSIC) {
            header = inflater.inflate(R.layout.music_header, container, false)
            if (listening) {
                // In listening mode, MUSIC and POI resources show the instructions view; the news
                // layout leaves it as inflated.
                val inst = view.findViewById<View>(R.id.instructions)
                inst.visibility = View.VISIBLE
            }
        } else if (type == EResourceType.POI) {
            if (listening) {
                val inst = view.findViewById<View>(R.id.instructions)
                inst.visibility = View.VISIBLE
            }
        } else {
            header = inflater.inflate(R.layout.news_header, container, false)
        }

        if (header != null) {
            val viewFlipper = view.findViewById<View>(R.id.lessonContainer) as LinearLayout
            // Inserted at child index 1 of lessonContainer, so it sits after whatever the layout
            // places first.
            viewFlipper.addView(header, 1)
        }


        mBtnAnswer1 = view.findViewById(R.id.btn_answer_1)
        mBtnAnswer1!!.setOnClickListener(this)
        mBtnAnswer2 = view.findViewById(R.id.btn_answer_2)
        mBtnAnswer2!!.setOnClickListener(this)
        mBtnAnswer3 = view.findViewById(R.id.btn_answer_3)
        mBtnAnswer3!!.setOnClickListener(this)
        mBtnAnswer4 = view.findViewById(R.id.btn_answer_4)
        mBtnAnswer4!!.setOnClickListener(this)

        // In listening mode the answers stay hidden until start() first plays the audio; reading
        // mode shows them at once.
        if (listening) {
            mBtnAnswer1!!.visibility = View.GONE
            mBtnAnswer2!!.visibility = View.GONE
            mBtnAnswer3!!.visibility = View.GONE
            mBtnAnswer4!!.visibility = View.GONE
        } else {
            mBtnAnswer1!!.visibility = View.VISIBLE
            mBtnAnswer2!!.visibility = View.VISIBLE
            mBtnAnswer3!!.visibility = View.VISIBLE
            mBtnAnswer4!!.visibility = View.VISIBLE
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Kept when restored from saved state, so a recreated fragment keeps its original start
        // time.
        if (currentStartTime == 0L) {
            currentStartTime = System.currentTimeMillis()
        }
        activity!!.volumeControlStream = AudioManager.STREAM_MUSIC
        val instructions = view!!.findViewById<View>(R.id.answerWrapper)
        instructions.visibility = View.VISIBLE

        // The start button is hidden here; clicking it later runs finishActivity through onClick.
        val startBtn = view!!.findViewById<View>(R.id.startQuizButton)
        startBtn.visibility = View.GONE
        try {
            // A fresh start builds the first question; a recreation only redraws the saved
            // question and answers.
            if (savedInstanceState == null) {
                setupUi()
            } else {
                restoreUi()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Runs on every creation, restored or not, so the page and header are always rebuilt.
        createWebView()
    }

    /**
     * Restore the ui from a savedInstances call.
     */
    private fun restoreUi() {
        // Each saved id is looked up on the new view, so the answer buttons must keep the same ids
        // across layouts.
        for (id in incorrectIds) {
            val v = view!!.findViewById<View>(id)
            markIncorrect(v)
        }

        // Needs at least four saved answer strings, one per button, in the shuffled order chosen
        // by setupUi.
        mBtnAnswer1!!.text = answerStrings!![0]
        mBtnAnswer2!!.text = answerStrings!![1]
        mBtnAnswer3!!.text = answerStrings!![2]
        mBtnAnswer4!!.text = answerStrings!![3]

        val questionView = view!!.findViewById<View>(R.id.compQuestion) as TextView
        questionView.text = questionText
    }

    /**
     * sets the ui for the next round or ends if there are no more questions
     */
    private fun setupUi() {

        // Resets per-question state: strikes, the grading lock and the wrong-button ids.
        strikes = 0
        correct = false
        incorrectIds = ArrayList()

        //resources
        if (resourceHelper.quiz == null || currentQuestion >= resourceHelper.quiz!!.size) {
            // Ends when there is no quiz or currentQuestion has moved past the last entry. For
            // example, a three-question quiz ends when r raises currentQuestion to 3.
            endActivity()
            return
        }

        val obj = resourceHelper.quiz!![currentQuestion]
        questionText = obj.question

        val questionView = view!!.findViewById<View>(R.id.compQuestion) as TextView
        questionView.text = questionText
        this.answer = obj.correct

        // Joins the wrong choices with the correct one and shuffles them, so the correct answer
        // lands on a random button. The four assignments below need at least four entries, meaning
        // at least three wrong choices; otherwise indexing throws, and r turns that into
        // endActivity.
        val incorreect = ArrayList(obj.incorrect!!.asList())
        incorreect.add(obj.correct)
        incorreect.shuffle()

        // answerStrings keeps the shuffled order so that restoreUi can put the same text on the
        // same buttons.
        answerStrings!!.clear()
        answerStrings!!.addAll(incorreect)

        mBtnAnswer1!!.text = incorreect[0]
        // Each button's background and icon are reset because the same buttons were restyled by
        // markIncorrect or highlightCorrectAnswer in the previous round.
        mBtnAnswer1!!.setBackgroundResource(R.drawable.btn_activity)
        mBtnAnswer1!!.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

        mBtnAnswer2!!.text = incorreect[1]
        mBtnAnswer2!!.setBackgroundResource(R.drawable.btn_activity)
        mBtnAnswer2!!.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

        mBtnAnswer3!!.text = incorreect[2]
        mBtnAnswer3!!.setBackgroundResource(R.drawable.btn_activity)
        mBtnAnswer3!!.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

        mBtnAnswer4!!.text = incorreect[3]
        mBtnAnswer4!!.setBackgroundResource(R.drawable.btn_activity)
        mBtnAnswer4!!.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView = view.findViewById(R.id.lessonWebview)
        val settings = webView.settings

        settings.javaScriptEnabled = true
        // Listening mode hides the text so that only the audio is available; createWebView applies
        // the same rule again.
        if (listening) {
            webView.visibility = View.GONE
        }
        val webClient = object : WebViewClient() {

            override fun onLoadResource(view: WebView, url: String) {

            }

            // Both shouldOverrideUrlLoading overloads handle "string:" links by removing the
            // scheme and passing the remaining word to the host's showWordList.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null && url.startsWith(URL_SCHEME)) {
                    (activity as ActivityHandler).showWordList(url.replace(URL_SCHEME, ""))
                }
                // Returning true consumes every link, so the page never navigates away, whatever
                // its scheme.
                return true
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {

                // The WebResourceRequest form supplies a Uri, which is turned into a string so it
                // can be handled like the older overload.
                val url = request?.url?.toString()

                if (url != null && url.startsWith(URL_SCHEME)) {
                    (activity as ActivityHandler).showWordList(url.replace(URL_SCHEME, ""))
                }
                return true
            }


        }
        webView.webViewClient = webClient

        view.findViewById<View>(R.id.startQuizButton).setOnClickListener(this)
        controller = view.findViewById(R.id.mController)
        // The controller is anchored to convoLayout and drives this fragment as its player.
        controller!!.setAnchorView(view.findViewById<View>(R.id.convoLayout), true)
        controller!!.setMediaPlayer(this)
    }

    override fun getActivityDescription(context: Context): String {
        return if (listening) {
            context.getString(R.string.activity_listeningcomp_description)
        } else {
            context.getString(R.string.activity_readingcomp_description)
        }
    }

    override fun onClick(v: View) {
        // Any registered view other than the start button is treated as an answer Button in
        // gradeQuiz.
        if (v.id != R.id.startQuizButton) {
            gradeQuiz(v)
        } else {
            v.visibility = View.GONE
            finishActivity()
        }
    }

    /**
     * Grade the quiz.
     */
    private fun gradeQuiz(v: View) {
        // correct acts as a lock from the moment the answer is shown until setupUi clears it, so
        // clicks during the two-second pause are ignored.
        if (!correct) {
            val btn = v as Button

            strikes += 1


            // Matching is done on the button text, so two choices with identical text would both
            // count as correct.
            if (btn.text.toString() == answer) {
                // Correct Answer
                correctCount += 1
                highlightCorrectAnswer()
                // strikes is left at 1 after a correct pick; setupUi resets it to 0 for the next
                // question.
                strikes = 1
                correct = true
                val h = Handler()
                val delay = 2000
                // The two-second delay keeps the highlighted result visible before r moves to the
                // next question.
                h.postDelayed(r, delay.toLong())
            } else {
                // Wrong Answer
                // register the id here.
                incorrectIds.add(v.getId())
                markIncorrect(btn)
                // The question counts as incorrect only after strikeCount wrong picks. If
                // strikeCount were 2, the first wrong click leaves strikes at 1 and lets the user
                // try again, and the second reaches 2, counts the miss and reveals the answer.
                if (strikes >= strikeCount) {
                    incorrectCount += 1
                    correct = true
                    highlightCorrectAnswer()
                    val h = Handler()
                    val delay = 2000
                    h.postDelayed(r, delay.toLong())
                }
            }
        }
    }

    private fun markIncorrect(v: View) {
        val btn = v as Button
        // The incorrect icon is tinted by multiplying it with the alpha_50 colour before it is
        // placed at the button's end.
        val icon = ContextCompat.getDrawable(activity!!, R.drawable.ic_incorrect)
        icon!!.setColorFilter(
            ContextCompat.getColor(activity!!, R.color.alpha_50),
            PorterDuff.Mode.MULTIPLY
        )
        btn.setBackgroundResource(R.drawable.btn_incorrect)
        btn.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null)
    }


    /**
     * Moves on to the next question, ends the activity if that fails.
     */
    private val r = object : Runnable {
        override fun run() {
            try {
                // Moves the index forward before setupUi reads it; any exception while building
                // the next question ends the activity instead of leaving the quiz stuck.
                currentQuestion += 1
                setupUi()
            } catch (ex: Exception) {
                endActivity()
            }

        }
    }

    /**
     * End this activity and notify the main activity.
     */
    private fun endActivity() {
        // With no attached activity the result is not reported at all.
        if (activity != null) {
            (activity as ActivityHandler).finishCurrentActivity(
                correctCount,
                incorrectCount,
                if (listening) EActivityType.LISTENINGCOMP else EActivityType.READING_COMPREHENSION
            )
        }
    }

    /**
     * Highlight the correct answer button as the correct answer
     */
    private fun highlightCorrectAnswer() {
        val correctBtn: Button?
        val corr = answer
        // Finds the right button by text; if none of the first three match, the fourth is assumed
        // to hold the answer.
        if (corr == mBtnAnswer1!!.text.toString()) {
            correctBtn = mBtnAnswer1
        } else if (corr == mBtnAnswer2!!.text.toString()) {
            correctBtn = mBtnAnswer2
        } else if (corr == mBtnAnswer3!!.text.toString()) {
            correctBtn = mBtnAnswer3
        } else {
            correctBtn = mBtnAnswer4
        }
        val icon = ContextCompat.getDrawable(activity!!, R.drawable.ic_correct)
        icon!!.setColorFilter(
            ContextCompat.getColor(activity!!, R.color.alpha_50),
            PorterDuff.Mode.MULTIPLY
        )
        correctBtn!!.setBackgroundResource(R.drawable.btn_correct)
        correctBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null)
    }

    /**
     * Pause the audio and show the answers.
     */
    private fun finishActivity() {
        // Stops the audio and the refresh loop, then disables the play control.
        pause()

        val playWrapper = view!!.findViewById<View>(R.id.playbtnwrapper)
        playWrapper.isEnabled = false

        // The question text is made visible only when difficulty is "hard".
        if (difficulty == "hard") {
            val question = view!!.findViewById<View>(R.id.compQuestion)
            question.visibility = View.VISIBLE
        }

        val instructions = view!!.findViewById<View>(R.id.answerWrapper)
        instructions.visibility = View.VISIBLE
    }

    /**
     * Pause the audio
     */
    override fun pause() {
        // The refresh loop is removed first, so it stops even when there is no player to pause.
        mHandler.removeCallbacks(uiLoop)
        try {
            mediaPlayer!!.pause()
        } catch (ex: Exception) {
            //no player. do nothing.
        }

    }

    /**
     * get the duration of the audio. if not available return 0
     */
    override fun getDuration(): Int {

        try {
            // Returns 0 while unbound or when the player call fails.
            return mediaPlayer!!.duration
        } catch (ex: Exception) {
            //no player. do nothing.
        }

        return 0
    }

    /**
     * get the current position of the player. return 0 if not available
     */
    override fun getCurrentPosition(): Int {
        try {
            return mediaPlayer!!.currentPosition
        } catch (ex: Exception) {
            //no player. do nothing.
        }

        return 0
    }

    /**
     * Seek to a pos if you can.
     */
    override fun seekTo(pos: Int) {
        try {
            mediaPlayer!!.seekTo(pos)
        } catch (ex: Exception) {
            //no player. do nothing.
        }

    }

    /**
     * Can the audio pause.
     */
    override fun canPause(): Boolean {
        // Pausing is reported as always allowed; pause() itself ignores a missing player.
        return true
    }

    /**
     * No buffering information is reported.
     */
    override fun getBufferPercentage(): Int {
        return 0
    }

    /**
     * Update the media controller
     */
    private fun updateLoop(runner: Runnable) {
        try {
            if (this.controller != null) {
                // Errors while refreshing the controller are ignored so that one failure does not
                // stop the loop.
                this.controller!!.setProgress()
            }
        } catch (ex: Exception) {

        }

        // Reposts unconditionally, so the loop runs until pause or onStop removes it.
        mHandler.postDelayed(runner, 100)

    }

    /**
     * Start the audio if you can.
     */
    override fun start() {
        try {
            val player = mediaPlayer!!
            player.start()
            // If no player exists, !! above throws first, so the loop and the answer reveal are
            // skipped.
            startTimeIfNeeded()
            // In listening mode the answers appear the first time playback starts, which makes the
            // user begin listening before answering.
            if (listening && !hideInstructions) {
                mBtnAnswer1!!.visibility = View.VISIBLE
                mBtnAnswer2!!.visibility = View.VISIBLE
                mBtnAnswer3!!.visibility = View.VISIBLE
                mBtnAnswer4!!.visibility = View.VISIBLE
                hideInstructions = true
            }
        } catch (ex: Exception) {
            //no player. do nothing.
        }

    }

    override fun onPause() {
        super.onPause()
        // Records whether audio was playing, then toggles it off through the controller;
        // onServiceConnected uses the saved value to toggle playback back on.
        isPlaying = isPlaying()
        if (isPlaying()) {
            controller!!.doPauseResume()
        }
    }

    /**
     * Fill the header and the web view based on the type of resource.
     */
    private fun createWebView() {
        val music: Boolean
        try {
            // Without audio the media controller is hidden entirely.
            if (resourceHelper.audio == null) {
                val playWrapper = view!!.findViewById<View>(R.id.mController)
                playWrapper.visibility = View.GONE
            }

            // mService is lateinit and is set only in onServiceConnected; if it is not set yet,
            // this access throws and the catch skips preparation, leaving onServiceConnected to
            // prepare the audio.
            if(mService.getPlayer(resourceHelper.audio as Serializable?) == null)
            {
                mService.prepare(resourceHelper.audio as Serializable?)
            }
        } catch (ex: Exception) {
            //no player. do nothing.
        }

        if (listening) {
            webView.visibility = View.GONE
        }

        music = if (type != null && type == EResourceType.MUSIC) {
            true
        } else {
            false
        }

        // POI resources fill no header fields, which matches getActivityView inflating no header
        // for them.
        if (type == null || type != EResourceType.POI) {

            if (music) {
                val artistText = view!!.findViewById<View>(R.id.artist) as TextView
                artistText.text = resourceHelper.author

                val trackTitle = view!!.findViewById<View>(R.id.track) as TextView
                trackTitle.text = resourceHelper.title

                val descriptionText = view!!.findViewById<View>(R.id.description) as TextView
                descriptionText.text = resourceHelper.intro

                val albumArt = view!!.findViewById<View>(R.id.icon) as ImageView
                // The album-art and article-image views exist only in the header layout that
                // getActivityView inflated for this type.
                resourceHelper.setImgPreview(albumArt)
            } else {
                val img = view!!.findViewById<View>(R.id.articleImage) as ImageView
                resourceHelper.setImgPreview(img)

                val titleText = view!!.findViewById<View>(R.id.title) as TextView
                titleText.text = resourceHelper.title
            }
        }

        try {
            // The HTML template is read line by line from assets, and each line break is put back
            // as "\n".
            val templateStream = resources.assets.open("story-template.html")

            val inputStreamReader = BufferedReader(InputStreamReader(templateStream))
            val buffer = StringBuffer()
            var line: String? = inputStreamReader.readLine()
            while (line != null) {
                buffer.append(line).append("\n")
                line = inputStreamReader.readLine()
            }
            inputStreamReader.close()

            // The colour resource is read as text of the form #AARRGGBB, and substring(3) drops
            // the "#" and the alpha byte. For example, "#ff336699" becomes "336699", which is then
            // written as "#336699".
            val primaryColor = (getString(R.color.primary) as String).substring(3)
            var webTemp = buffer.toString().replace("[primaryColor]", "#$primaryColor")

            val colorContent = getString(R.color.font_content_color_dark).substring(3)
            webTemp = webTemp.replace("[colorContent]", "#$colorContent")
            val colorCorrect = getString(R.color.btn_correct_default).substring(3)
            webTemp = webTemp.replace("[colorCorrect]", "#$colorCorrect")
            val colorIncorrect = getString(R.color.btn_incorrect_default).substring(3)
            webTemp = webTemp.replace("[colorIncorrect]", "#$colorIncorrect")
            val background = getString(R.color.background).substring(3)
            webTemp = webTemp.replace("[backgroundColor]", "#$background")

            // The placeholders are plain words replaced everywhere they occur in the template; the
            // body and title must be non-null, or the catch leaves the page empty.
            webTemp = webTemp
                .replace("articlebody", highlightStrings(resourceHelper.body!!).toString())
                .replace("articlesource", "thesource")
                .replace("articlecopyright", "")
                .replace("titletext", resourceHelper.title!!)


            // The asset base URL lets relative references in the template resolve against the
            // app's assets.
            webView.loadDataWithBaseURL(
                "file:///android_asset/",
                webTemp,
                "text/html",
                "utf-8",
                null
            )
        } catch (ex: Exception) {

        }

    }

    /**
     * Highlight the strings with hyperlinks referencing them.
     */
    private fun highlightStrings(body: String): CharSequence {
        // Wraps each word from allStrings in a link whose href carries the word after the
        // "string:" scheme, so a tap reaches the WebView client and opens the word list.
        val b = StringBuilder(body)
        for (s in allStrings) {
            val index = VoxyActivityFragment.getIndexForKeyword(b, s.text!!)
            if (index > -1) {
                // The closing tag goes in first so that index still points at the word's start.
                // For example, in "a cat" with "cat" at 2, "</a>" is inserted at 5, then the
                // opening tag at 2.
                b.insert(index + s.text!!.length, "</a>")
                b.insert(
                    index,
                    "<a href=\"" + URL_SCHEME + s.text + "\" " + "class=\"word\">"
                )
            }
        }
        var articleBody = b.toString()

        // Windows line breaks become <br>, so paragraphs survive in the HTML page.
        articleBody = articleBody.replace("\r\n", "<br>")
        return articleBody
    }

    /**
     * called when starting the fragment, starts and binds the music service
     */
    override fun onStart() {
        super.onStart()
        // The service is started as well as bound, so it keeps running after unbinding in onStop.
        mServiceIntent = Intent(activity!!.applicationContext, MusicService::class.java)

        activity!!.startService(mServiceIntent)
        activity!!.bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE)

    }
    override val fragmentName: String
        get() {
            return if (listening) {
                "Hear Me Out" + (activity as ActivityHandler).GAName
            } else "Read Out" + (context as ActivityHandler).GAName
        }


    /**
     * called when the fragment is stopped
     */
    override fun onStop() {
        // The loop is removed before unbinding, so it never refreshes a controller whose player
        // has been released.
        super.onStop()
        mHandler.removeCallbacks(uiLoop)
        try {
            activity!!.unbindService(mConnection)
            // These run while mBound is still true, because the mediaPlayer getter returns null
            // once it is cleared. If any step throws, the remaining steps, including clearing
            // mBound, are skipped.
            mediaPlayer!!.setOnCompletionListener(null)
            mediaPlayer!!.setOnPreparedListener(null)
            mBound = false
        } catch (ex: Exception) {
            //no player. do nothing.
        }

    }

    /**
     * service connection
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as MusicService.LocalBinder
            // Binding makes the service object available, which mediaPlayer and createWebView
            // need.
            mService = binder.service
            mBound = true
            try {
                // A player already prepared for this audio, for example one kept from before a
                // recreation, is reused instead of being prepared again.
                val player = mService.getPlayer(resourceHelper.audio as Serializable?)
                if (player == null) {
                    val media = resourceHelper.audio
                    if (media != null) {
                        mService.prepare(media)
                        // Read through the getter now that mBound is true, so the prepared
                        // listener can attach to the new player.
                        val newPlayer = mediaPlayer
                        newPlayer?.setOnPreparedListener(this@ResourceFragment)
                    }
                } else {
                    isPrepared = true
                    // Resumes playback if audio was playing when onPause ran and has since
                    // stopped.
                    if (isPlaying && !isPlaying()) {
                        controller!!.doPauseResume()
                    }
                }
            } catch (ex: KotlinNullPointerException) {
                // A null hit while setting up the player ends the host activity instead of leaving
                // the screen half-built.
                if (activity != null) {
                    activity!!.finish()
                }
            }

        }

        override fun onServiceDisconnected(name: ComponentName) {
            // After disconnection mediaPlayer returns null, so the playback methods fall back to
            // their defaults.
            mBound = false
        }
    }

    /**
     * The player is looked up in the service by this resource's audio each time, and only while
     * bound.
     */
    private val mediaPlayer: MediaPlayer?
        get() {
            return if (mBound) {
                mService.getPlayer(resourceHelper.audio as Serializable?)
            } else null
        }

    companion object {

        /**
         * The link prefix that highlightStrings writes into the page and the WebView client
         * removes again.
         */
        private const val URL_SCHEME = "string:"
        private const val answerKey = "answer"
        private const val playingKey = "playing"
        private const val correctKey = "correct"
        private const val incorrectKey = "incorrect"
        private const val typeKey = "type"
        private const val listeningKey = "listening"
        private const val startTimeKey = "currentStartTime"

        /**
         * Passing the type saves onCreate from asking resourceHelper for it.
         */
        fun newInstance(
            resourceType: EResourceType,
            listeningComp: Boolean,
            resId: String
        ): ResourceFragment {
            val fragment = ResourceFragment()

            val bundle = Bundle()
            bundle.putSerializable("resourceType", resourceType)
            bundle.putBoolean("listeningComp", listeningComp)
            bundle.putString("resId", resId)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Without a type, onCreate falls back to resourceHelper.resourceType.
         */
        fun newInstance(
            listeningComp: Boolean,
            resId: String
        ): ResourceFragment {
            val fragment = ResourceFragment()

            val bundle = Bundle()
            bundle.putBoolean("listeningComp", listeningComp)
            bundle.putString("resId", resId)
            fragment.arguments = bundle
            return fragment
        }
    }
}
