package com.fennotra.news

import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder
import android.widget.Toast
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.Serializable
import java.util.Arrays

/**
 * Keeps the current Media Players cached in memory so that they can be reused
 * when the same song is requested again.
 *
 * It will always try to have at max *two* MediaPlayers cached. One that is
 * currently playing and one that will prepare itself to be played next, if the
 * request of playing a different song is generated.
 *
 * When the service is destroyed, both players are stopped and released.
 */
class MusicService : Service() {

    private val mBinder = LocalBinder()

    override fun onBind(intent: Intent): IBinder = mBinder

    inner class LocalBinder : Binder() {
        val service = this@MusicService
    }

    /**
     * Two cached players; each has its own prepared flag, source and play-when-prepared flag, kept
     * in step by preparePlayerOne and preparePlayerTwo.
     */
    private var player: MediaPlayer? = null
    private var playerTwo: MediaPlayer? = null

    private var prepared1 = false
    private var prepared2 = false

    private var currentUrl1: Serializable? = null
    private var currentUrl2: Serializable? = null

    private var playWhenPrepared1 = false
    private var playWhenPrepared2 = false

    /**
     * Returns the cached player for a String or ByteArray source, or null when the source is in
     * neither slot or is null.
     */
    fun getPlayer(url: Serializable?): MediaPlayer? {
        if (url == null)
            return null

        return if (equalTo(url, currentUrl1)) {
            player
        } else if (equalTo(url, currentUrl2)) {
            playerTwo
        } else {
            null
        }
    }

    /**
     * ByteArray sources are compared by content, since == on arrays compares identity. Mixed types
     * are never equal.
     */
    private fun equalTo(first: Serializable, other: Serializable?): Boolean {
        if (first is String && other is String) {
            return first == other
        } else if (first is ByteArray && other is ByteArray) {
            return Arrays.equals(first, other)
        }

        return false
    }

    fun play(url: String) {
        // Both pending-play requests are cleared first, so a later onPrepared only auto-starts the
        // song asked for last.
        playWhenPrepared1 = false
        playWhenPrepared2 = playWhenPrepared1

        when (url) {
            // The when branches use ==, so a String url never matches a ByteArray held in a slot
            // and falls through to prepare.
            currentUrl1 -> { // trying to play the one that is currently in the cache
                if (prepared1) {
                    try {
                        // The other player is paused so only one plays at a time. Errors from a
                        // player in the wrong state are ignored.
                        playerTwo?.pause()
                    } catch (e: Exception) {
                        // ignore
                    }
                    player!!.setVolume(1f, 1f)
                    player!!.start()
                } else {
                    Toast.makeText(applicationContext, applicationContext.getString(R.string.stillLoading), Toast.LENGTH_SHORT).show()
                    // Playback is deferred to listener1, which starts the player once preparation
                    // finishes.
                    playWhenPrepared1 = true
                }
            }
            currentUrl2 -> { // trying to play the one that is currently in the cache
                if (prepared2) {
                    try {
                        player?.pause()
                    } catch (e: Exception) {
                        // ignore
                    }
                    playerTwo!!.setVolume(1f, 1f)
                    playerTwo!!.start()
                } else {
                    Toast.makeText(applicationContext, applicationContext.getString(R.string.stillLoading), Toast.LENGTH_SHORT).show()
                    playWhenPrepared2 = true
                }
            }
            else -> { // trying to play a new song which is not in the cache
                prepare(url)
                if (url == currentUrl1) playWhenPrepared1 = true else if (url == currentUrl2) playWhenPrepared2 = true
            }
        }
    }

    /**
     * A source already in a slot is only re-prepared if it has not finished preparing. Unknown
     * sources take a slot from prepareBestPlayer.
     */
    fun prepare(url: Serializable?) {
        if (url == null)
            return

        when (url) {
            currentUrl1 -> {
                if (!prepared1) {
                    preparePlayerOne(url)
                }
            }
            currentUrl2 -> {
                if (!prepared2) {
                    preparePlayerTwo(url)
                }
            }
            else -> {
                prepareBestPlayer(url)
            }
        }
    }

    /**
     * Fills empty slots first; once both exist, it replaces whichever player is not playing,
     * preferring slot one.
     */
    private fun prepareBestPlayer(url: Serializable) {
        // Initialize the cache with a player and prepare it
        if (player == null) {
            preparePlayerOne(url)
            return
        }

        // Initialize the second player and prepare it
        if (playerTwo == null) {
            preparePlayerTwo(url)
            return
        }

        // The cache is full, reuse the first player unless it is currently
        // playing, otherwise reuse the second one
        if (!player!!.isPlaying) {
            preparePlayerOne(url)
        } else {
            preparePlayerTwo(url)
        }
    }

    private fun preparePlayerOne(url: Serializable) {
        // The old player is released before the reference is dropped.
        player?.run {
            release()
            player = null
        }

        // The source is recorded before preparation starts, so a repeated request is recognised as
        // cached while still loading.
        currentUrl1 = url
        player = MediaPlayer()
        player!!.setOnPreparedListener(listener1)

        // Cleared before prepareAsync so play() shows the loading message until listener1 sets it
        // again.
        prepared1 = false
        setDataSource(player!!, url, "1")
    }

    private fun preparePlayerTwo(url: Serializable) {
        playerTwo?.run {
            release()
            playerTwo = null
        }

        currentUrl2 = url
        playerTwo = MediaPlayer()
        playerTwo!!.setOnPreparedListener(listener2)

        prepared2 = false
        setDataSource(playerTwo!!, url, "2")
    }

    private fun setDataSource(mediaPlayer: MediaPlayer, url: Serializable, playerNum: String) {
        try {
            if (url is ByteArray) {
                // Byte sources go through a temp file because MediaPlayer here takes a path, URL
                // or file descriptor, not a byte array. The suffix has no dot, so files end in
                // "mp3" rather than ".mp3".
                val tempMp3 = File.createTempFile("tempAudio$playerNum", "mp3", cacheDir)
                tempMp3.deleteOnExit()
                val fos = FileOutputStream(tempMp3)
                fos.write(url)
                fos.close()

                val fis = FileInputStream(tempMp3)
                // The descriptor's stream is left open, since the player reads from it while
                // preparing.
                mediaPlayer.setDataSource(fis.fd)
            }

            if (url is String) {
                mediaPlayer.setAudioAttributes(
                        AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .build()
                )
                mediaPlayer.setDataSource(url)
            }

            // Preparation is asynchronous; the slot's listener marks it prepared. On any exception
            // the prepared flag stays false.
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onCreate() {}

    private val listener1 = object : MediaPlayer.OnPreparedListener {
        // This player argument shadows the field of the same name; it is the instance that
        // finished preparing.
        override fun onPrepared(player: MediaPlayer) {
            prepared1 = true
            if (playWhenPrepared1) {
                if (playerTwo != null) {
                    try {
                        playerTwo?.pause()
                    } catch (e: Exception) {
                        // ignore
                    }
                }
                player.setVolume(1f, 1f)
                player.start()
            }
        }
    }

    private val listener2 = object : MediaPlayer.OnPreparedListener {
        override fun onPrepared(player: MediaPlayer) {
            prepared2 = true
            if (playWhenPrepared2) {
                // Qualified with the outer class because the parameter named player shadows the
                // first-slot field.
                if (this@MusicService.player != null) {
                    try {
                        this@MusicService.player?.pause()
                    } catch (e: Exception) {
                        // ignore
                    }
                }
                player.setVolume(1f, 1f)
                player.start()
            }
        }
    }

    override fun onDestroy() {
        // Both players are stopped and released. A null or invalid first player lands in the
        // ignored catch.
        try {
            player!!.stop()
            player!!.release()
            player = null
        } catch (e: Exception) {
            // ignore
        }
        try {
            playerTwo?.stop()
        } catch (e: Exception) {
            // ignore
        }
        playerTwo?.release()
        playerTwo = null
    }
}
