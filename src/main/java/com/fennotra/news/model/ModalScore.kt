/*
 * A Serializable pair of ints, both 0 by default; Gson reads max_score into maxScore and score by
 * its own name.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A skill's score at one difficulty, with the most that could be scored there.
 */
class ModalScore : Serializable {
    var score: Int = 0

    @SerializedName("max_score")
    var maxScore: Int = 0
}
