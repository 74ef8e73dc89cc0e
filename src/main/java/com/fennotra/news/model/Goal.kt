package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Goal : Serializable {
    var id = 0

    @SerializedName("display_name")
    var displayName: String? = null
    var description: String? = null
    var name: String? = null
    var image: String? = null

    @SerializedName("thumbnail_image")
    var thumbnailImage: String? = null

    @SerializedName("image_urls")
    var imageUrls: ImageUrls? = null

    @SerializedName("private_to_organization_id")
    var privateToOrganizationId = 0

    @SerializedName("unit_progresses")
    var progresses: List<UnitProgresses> = emptyList()
    /**
     * The status getters read only the first unit progress, and return false when progresses is
     * empty, which it is by default.
     */
    val isUnavailable: Boolean
        get() = (UNAVAILABLE == progresses.firstOrNull()?.status
                || UNAVAILABLE_BY_SEQUENCE == progresses.firstOrNull()?.status)
    val isStarted: Boolean
        get() = STARTED == progresses.firstOrNull()?.status
    val isComplete: Boolean
        get() = COMPLETE == progresses.firstOrNull()?.status
    /**
     * Reads the active flag of the first progress; an empty list gives false here too.
     */
    val isActive: Boolean
        get() = progresses.firstOrNull()?.active == true

    companion object {
        private const val UNAVAILABLE = "unavailable"
        private const val UNAVAILABLE_BY_SEQUENCE = "unavailable_by_sequence"
        private const val STARTED = "started"
        private const val COMPLETE = "complete"
        /**
         * Not used by any getter in this class.
         */
        private const val NOT_STARTED = "not_started"
        const val STATUS_COMPLETE_IMAGE = "https://assets.example/unit-icons/green_check/full_color.png"
    }
}
