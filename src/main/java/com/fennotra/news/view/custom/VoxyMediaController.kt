package com.fennotra.news.view.custom

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import com.fennotra.news.R
import java.util.Locale

/**
 * Play/pause button, seek bar and times for a [MediaPlayerControl]. The host calls [setProgress]
 * regularly to keep the bar and the button in step with the player.
 */
class VoxyMediaController @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /** What the controller drives; implemented by the screen that owns the player. */
    interface MediaPlayerControl {
        fun start()
        fun pause()
        fun getDuration(): Int
        fun getCurrentPosition(): Int
        fun seekTo(pos: Int)
        fun isPlaying(): Boolean
        fun getBufferPercentage(): Int
        fun canPause(): Boolean
        /** Lets a host report playing while the player itself cannot say so yet. */
        fun getIsPlayingHack(): Boolean
        fun isPrepared(): Boolean
    }

    private var player: MediaPlayerControl? = null
    private var alwaysShown = true
    private var dragging = false
    private val playButton: ImageButton
    private val seekBar: SeekBar
    private val currentTime: TextView
    private val endTime: TextView
    private val hideRunnable = Runnable { visibility = View.INVISIBLE }

    init {
        View.inflate(context, R.layout.voxy_media_controller, this)
        playButton = findViewById(R.id.media_controller_play)
        seekBar = findViewById(R.id.media_controller_progress)
        currentTime = findViewById(R.id.media_controller_time_current)
        endTime = findViewById(R.id.media_controller_time_end)

        playButton.setOnClickListener {
            doPauseResume()
            show()
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(bar: SeekBar) {
                dragging = true
                removeCallbacks(hideRunnable)
            }

            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                val p = player ?: return
                if (!fromUser) return
                val duration = p.getDuration()
                // Seeking waits for a prepared player; a known duration also counts as prepared.
                if (!p.isPrepared() && duration <= 0) return
                val position = (duration.toLong() * progress / 1000L).toInt()
                p.seekTo(position)
                currentTime.text = formatTime(position)
            }

            override fun onStopTrackingTouch(bar: SeekBar) {
                dragging = false
                setProgress()
                show()
            }
        })
    }

    /**
     * With [alwaysShown] the controller stays visible; otherwise it hides itself a few seconds
     * after the last use and comes back when the anchor view is touched.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun setAnchorView(view: View?, alwaysShown: Boolean) {
        this.alwaysShown = alwaysShown
        if (alwaysShown) {
            removeCallbacks(hideRunnable)
        } else {
            view?.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) show()
                false
            }
        }
        show()
    }

    fun setMediaPlayer(player: MediaPlayerControl) {
        this.player = player
        updatePausePlay()
    }

    /**
     * Moves the bar and the times to the player's position and returns that position.
     */
    fun setProgress(): Int {
        val p = player ?: return 0
        if (dragging) return 0
        val position = p.getCurrentPosition()
        val duration = p.getDuration()
        seekBar.progress = if (duration > 0) (1000L * position / duration).toInt() else 0
        seekBar.secondaryProgress = p.getBufferPercentage() * 10
        currentTime.text = formatTime(position)
        endTime.text = formatTime(duration)
        updatePausePlay()
        return position
    }

    /** Pauses a playing player and starts a stopped one. */
    fun doPauseResume() {
        val p = player ?: return
        if (p.isPlaying() || p.getIsPlayingHack()) {
            if (p.canPause()) p.pause()
        } else {
            p.start()
        }
        updatePausePlay()
    }

    private fun show() {
        if (visibility == View.INVISIBLE) visibility = View.VISIBLE
        removeCallbacks(hideRunnable)
        if (!alwaysShown) postDelayed(hideRunnable, HIDE_DELAY_MS)
    }

    private fun updatePausePlay() {
        val p = player ?: return
        val playing = p.isPlaying() || p.getIsPlayingHack()
        playButton.setImageResource(if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        playButton.contentDescription = context.getString(
                if (playing) R.string.media_controller_pause else R.string.media_controller_play)
    }

    private fun formatTime(millis: Int): String {
        val totalSeconds = Math.max(0, millis) / 1000
        val hours = totalSeconds / 3600
        val minutes = totalSeconds / 60 % 60
        val seconds = totalSeconds % 60
        return if (hours > 0) String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        else String.format(Locale.US, "%d:%02d", minutes, seconds)
    }

    companion object {
        private const val HIDE_DELAY_MS = 3000L
    }
}
