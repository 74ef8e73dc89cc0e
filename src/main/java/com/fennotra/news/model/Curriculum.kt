/*
 * Describes one curriculum with id, name, progress entries and units, parsed by Gson and usable
 * both as Serializable and as Parcelable. The status checks compare the first progress entry
 * against the companion constants. The parcel form carries only id and name, so progress and units
 * come back empty after unparceling.
 */
package com.fennotra.news.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Curriculum : Serializable, Parcelable {
    var id: String? = null
    var name: String? = null
    @SerializedName("curriculum_progresses")
    var progress: List<CurriculumProgress> = emptyList()
    var units: List<Goal> = emptyList()

    /**
     * Reads only progress[0], so an empty progress list throws IndexOutOfBoundsException, and a
     * null status matches none of the four checks.
     */
    val isEnrolled: Boolean
        get() = ENROLLED == progress[0].status

    val isUnavailable: Boolean
        get() = UNAVAILABLE == progress[0].status

    val isCompleted: Boolean
        get() = COMPLETED == progress[0].status

    val isNotEnrolled: Boolean
        get() = NOT_ENROLLED == progress[0].status

    constructor()

    /**
     * Must read in the order writeToParcel writes: id, then name.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        name = parcel.readString()
    }

    companion object {
        const val ENROLLED = "enrolled"
        const val UNAVAILABLE = "unavailable"
        const val COMPLETED = "complete"
        const val NOT_ENROLLED = "not_enrolled"

        @JvmField
        val CREATOR: Parcelable.Creator<Curriculum> = object : Parcelable.Creator<Curriculum> {
            override fun createFromParcel(parcel: Parcel): Curriculum {
                return Curriculum(parcel)
            }

            override fun newArray(size: Int): Array<Curriculum?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
    }

}
