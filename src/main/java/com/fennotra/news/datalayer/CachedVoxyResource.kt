/*
 * Persists a resource or question as a Realm row. The source object is stored as Gson JSON. Each
 * audio URL from its strings and their distractors is copied into StringAudio entries tagged with
 * this row's id. The secondary constructors differ in the source they read and in which flags they
 * set.
 */
package com.fennotra.news.datalayer

import com.google.gson.Gson
import com.fennotra.news.model.Question
import com.fennotra.news.model.VoxyResource

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class CachedVoxyResource() : RealmObject() {

    @PrimaryKey
    lateinit var id: String


    lateinit var resourceJson: String


    var isQuestion: Boolean = false

    lateinit var stringKey: String

    var audio: String? = null

    var video: String? = null

    var todoThumbnail: ByteArray? = null

    var photo: ByteArray? = null

    var imgresPreview: ByteArray? = null

    var trackId: String = ""

    var stringsAudio: RealmList<StringAudio> = RealmList()

    var isPractice: Boolean = false

    // writes are ignored once the object is no longer valid
    var loadingState: Int = 2
        set(value) {
            if (isValid) field = value
        }

    /**
     * Each secondary constructor runs this block before its own body, so the non-null fields start
     * filled.
     */
    init {
        this.id = ""
        resourceJson = ""
        stringsAudio = RealmList()
        this.loadingState = 2
        trackId = ""
        stringKey = ""
    }

    /**
     * Audio entries are added for all strings first, then for each string's distractors in string
     * order. loadingState keeps the init value 2.
     */
    constructor(resource: VoxyResource, trackId: String) : this() {
        id = resource.id
        this.trackId = trackId
        resourceJson = Gson().toJson(resource)
        stringsAudio = RealmList()
        stringsAudio.addAll(resource.strings!!.map { StringAudio(it.audioUrl!!, this.id) })
        resource.strings!!.forEach { string ->
            string.distractors.all.forEach { stringsAudio.add(StringAudio(it.audioUrl!!, this.id)) }
        }
    }

    /**
     * A null strings list leaves the audio list empty. loadingState becomes 1 when isFullCached is
     * true, otherwise 3.
     */
    constructor(resource: VoxyResource, isFullCached: Boolean = false, isPractice: Boolean = false) : this() {
        id = resource.id
        trackId = ""
        resourceJson = Gson().toJson(resource)
        stringsAudio = RealmList()
        resource.strings?.let { strings ->
            stringsAudio.addAll(strings.map { StringAudio(it.audioUrl!!, this.id) })
        }
        resource.strings?.flatMap { it.distractors.all }?.let { distractors ->
            stringsAudio.addAll(distractors.map { StringAudio(it.audioUrl!!, this.id) })
        }
        this.loadingState = if (isFullCached) 1 else 3
        this.isPractice = isPractice
    }

    constructor(question: Question, trackId: String) : this() {
        // random id made of digits from Math.random()
        this.id = Math.random().toString().substring(2, 14)
        this.trackId = trackId
        resourceJson = Gson().toJson(question)
        stringsAudio = RealmList()
        question.strings?.let { strings ->
            stringsAudio.addAll(strings.map { StringAudio(it.audioUrl!!, this.id) })
        }
        question.strings?.flatMap { it.distractors.all }?.let { distrators ->
            stringsAudio.addAll(distrators.map { StringAudio(it.audioUrl!!, this.id) })
        }
        // The question's own string audio, when present, comes after all string and distractor
        // entries.
        if (question.string?.audioUrl != null)
            stringsAudio.add(StringAudio(question.string?.audioUrl!!, this.id))
        stringKey = question.stringKey!!
        this.loadingState = 0
        isQuestion = true
    }

    /**
     * Only the keys are set here. The JSON, stringKey and audio list keep their init values.
     */
    constructor(id: String, trackId: String) : this() {
        this.id = id
        this.trackId = trackId
    }

}
