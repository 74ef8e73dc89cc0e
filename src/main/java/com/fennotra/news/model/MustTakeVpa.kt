/*
 * Gson model holding one boolean, read from must_take_vpa and false by default.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

class MustTakeVpa {

    @SerializedName("must_take_vpa")
    var mustTakeVpa = false

}
