package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

class Group {
    /**
     * Backing field that may be null after deserialization when the key is absent.
     */
    @SerializedName("cobranding")
    private var _cobranding: Cobranding? = null

    /**
     * Gets cobranding object
     *
     * @return [Cobranding]
     */
    /**
     * Sets cobranding object
     *
     * @param cobranding [Cobranding]
     */
    var cobranding: Cobranding
        get() = if (_cobranding == null) {
            // A fresh Cobranding is made on each read while the field is null and is not stored,
            // so changes to it are lost.
            Cobranding()
        } else _cobranding!!
        set(cobranding) {
            _cobranding = cobranding
        }
}
