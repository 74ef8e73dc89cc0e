package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

class GroupClassResponse {
    /**
     * Gets url.
     *
     * @return the url
     */
    /**
     * Sets url.
     *
     * @param url the url
     */
    @SerializedName("bluejeans_url")
    var url = ""
}
