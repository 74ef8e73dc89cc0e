/*
 * Checks how Gson-parsed difficulty levels merge a named level with the defaults block from the
 * same JSON.
 */
package com.fennotra.news.model

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DifficultyLevelsTest {

    private val levels = Gson().fromJson(
        """{"defaults":{"strikes":3,"secondsPerRound":20,"stringsToShow":5,"transcriptDisplayMode":"full"},
            "easy":{"strikes":0,"secondsPerRound":0},
            "medium":{"strikes":-1,"stringsToShow":8},
            "hard":{},"diagnostic":{"strikes":1}}""",
        DifficultyLevels::class.java
    )

    @Test
    fun mergeKeepsZeroStrikesButFallsBackOnZeroSeconds() {
        val easy = levels.getMerged("easy")
        assertEquals(0, easy.strikes)
        assertEquals(20, easy.secondsPerRound)
        assertEquals("full", easy.transcriptDisplayMode)
    }

    @Test
    fun unsetCountsFallBackAndSetOnesStay() {
        val medium = levels.getMerged("medium")
        // strikes -1 counts as unset and takes the default 3. stringsToShow 8 overrides 5.
        // distractorCriteria has no default, so it stays null.
        assertEquals(3, medium.strikes)
        assertEquals(8, medium.stringsToShow)
        assertNull(medium.distractorCriteria)
    }

    @Test
    fun unknownNameGivesTheDefaults() {
        assertEquals(3, levels.getMerged("").strikes)
        // Indexing levels directly gives the level as parsed, without merging.
        assertEquals(1, levels["diagnostic"].strikes)
    }
}
