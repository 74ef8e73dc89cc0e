/*
 * Wraps one resource, found by id, and serves its fields from whichever copy exists: a
 * Realm-cached record, a copy decoded from that record's JSON, or a resource object handed to the
 * secondary constructor. Construction subscribes to a Realm query for the id. Each change clears
 * the decoded copy, replaces the cached record and pushes its loading state to every observer of
 * subscribeOnLoading. Most getters go through getResource, which throws when no copy is available.
 * Media helpers prefer locally cached bytes or files and fall back to network URLs, and
 * unsubscribe disposes the Realm subscription.
 */
package com.fennotra.news.datalayer

import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.widget.ImageView
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.mixin.Utility
import com.fennotra.news.mixin.Vars
import com.fennotra.news.model.CUnit
import com.fennotra.news.model.DistractorItem
import com.fennotra.news.model.Question
import com.fennotra.news.model.VoxyResource
import com.fennotra.news.model.VoxyString
import com.fennotra.news.view.fragment.activities.VoxyActivityFragment
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.FileInputStream
import java.io.IOException

@Suppress("LocalVariableName")
class ResourceHelper(val id: String){
    /**
     * Holds one emitter per subscriber of subscribeOnLoading, and the Realm callback in init
     * pushes each loading state to all of them.
     */
    private var emitter : List<ObservableEmitter<Int>> = listOf()
    /**
     * Observable.create runs this lambda once per subscription, so each subscriber adds its own
     * emitter. Nothing is emitted until Realm delivers a non-empty result.
     */
    val subscribeOnLoading : Observable<Int> = Observable.create<Int> { emmiter -> emitter += emmiter }
    private lateinit var disposable : Disposable
    private var cachedResource : CachedVoxyResource? = null
    private var notCachedResource : VoxyResource? = null
    /**
     * Lazily decoded from cachedResource.resourceJson by resourceNullable, and reset to null on
     * every Realm change so the next read decodes again.
     */
    private var doubleCachedResource : VoxyResource? = null
    /**
     * Built on first read from transcript entries that are maps with time, name and text keys.
     * While the list is empty it is rebuilt on each read, and a null or differently shaped
     * transcript throws.
     */
    var conversationTranscript: List<CUnit> = mutableListOf()
    get(){
        if (field.isEmpty()){
            for (entry in (getResource().transcript as ArrayList<Map<String, Any>>?)!!) {
                val unit = CUnit()
                // Going through toString accepts both Gson's Double values and numeric strings;
                // for example 12.5 becomes "12.5" and then 12.5.
                unit.time = entry["time"].toString().toDouble()
                unit.name = entry["name"].toString()
                unit.text = entry["text"].toString()
                field += unit
            }
        }
        return field
    }
    private var musicTranscript: List<CUnit> = mutableListOf()
        get(){
            if (field.isEmpty()){
                // Music entries are positional: index 0 is the time and index 1 the text, so [3.0,
                // "la"] gives time 3.0 and text "la".
                for (entry in (getResource().transcript as ArrayList<ArrayList<Any>>?)!!) {
                    val unit = CUnit()
                    unit.time = entry[0].toString().toDouble()
                    unit.text = entry[1].toString()
                    field += unit
                }
            }
            return field
        }


    init {
        init()
        // This direct lookup fills cachedResource right away, whenever the subscription first
        // delivers.
        cachedResource = AppController.get().dataHelper.getResource(id)
    }

    constructor(resource : VoxyResource): this(resource.id) {
        // Kept only as a fallback, used when no cached record decodes to a resource.
        notCachedResource = resource
    }

    internal fun init() {
        disposable = AppController.get().realm.where(CachedVoxyResource::class.java).equalTo(
            "id",
            id
        ).findAll().asFlowable().subscribe(
            { list ->
                doubleCachedResource = null
                // An empty result drops the cached record, so getters fall back to
                // notCachedResource and no loading state is emitted.
                if (list.isEmpty()){
                    cachedResource = null
                }else{
                    cachedResource = list.first()
                    for (emmiter in emitter){
                        emmiter.onNext(list.first()!!.loadingState)
                    }
                }
            },
            {
                // Each retry calls init again, which replaces disposable with the new
                // subscription.
                Crashlytics.logException(it)
                // resubscribe shortly after a Realm error
                Handler().postDelayed({init()}, 20)
            })
    }

    fun getResource() : VoxyResource {
        // Throws KotlinNullPointerException when neither a decoded cached copy nor a
        // constructor-supplied resource exists.
        return resourceNullable?:throw KotlinNullPointerException()
    }

    val resourceNullable : VoxyResource? get() {
        if (doubleCachedResource == null){
            // Gson returns null for null JSON, so with no cached record this stays null and
            // decoding is retried on every read. isQuestion selects the Question subclass, which
            // body relies on.
            doubleCachedResource = if (cachedResource?.isQuestion == true) Gson().fromJson(cachedResource?.resourceJson, Question::class.java)
            else Gson().fromJson(cachedResource?.resourceJson, VoxyResource::class.java)
        }

        return doubleCachedResource ?: notCachedResource
    }

    /**
     * Falls back to 2 when no cached record exists.
     */
    val loadingState get() = cachedResource?.loadingState ?: 2

    val title get() = getResource().title
    val author get() = getResource().author
    val intro get() = getResource().intro
    val quiz get() = getResource().quiz
    fun getTimestampQuiz() = getResource().timestampQuiz
    val strings get() = getResource().strings
    val type get() = getResource().type
    fun getHotspots() = getResource().hotspots
    val protagonist get() = getResource().protagonist
    fun getVideoUri(): Uri? {
        var video:String? = null
        // A cached local video path wins. Otherwise the resource's raw URL is used, and null is
        // returned if neither exists.
        if (cachedResource == null || cachedResource?.video == null)
            video = (getResource().videoRawUrl)?.url
        else video = cachedResource?.video

        if (video != null)
            return Uri.parse(video)
        return null
    }

    val audio : String? get() {
        // An empty cached audio string counts as absent, and the remote URL is passed through
        // Utility.formatUrl.
        if (cachedResource?.audio != null && cachedResource!!.audio!!.isNotEmpty())
            return cachedResource?.audio
        else return Utility.formatUrl(getResource().audioUrl)
    }

    val duration get() = getResource().duration

    fun getAudioUrlForString(string: VoxyString) : String?{
        // Matches the cached stringsAudio entry by its url and returns its local file when
        // present, otherwise the string's remote audioUrl.
        if (cachedResource?.stringsAudio?.firstOrNull { it.url == string.audioUrl  }?.file != null) return cachedResource?.stringsAudio?.firstOrNull { it.url == string.audioUrl }?.file!!
        return string.audioUrl
    }

    fun getAudioUrlForString(string: DistractorItem) : String {
        if (cachedResource?.stringsAudio?.firstOrNull { it.url == string.audioUrl  }?.file != null) return cachedResource?.stringsAudio?.firstOrNull { it.url == string.audioUrl }?.file!!
        // Unlike the VoxyString overload, this one asserts that audioUrl is non-null.
        return string.audioUrl!!
    }

    val resourceType: Vars.EResourceType get() {
        // The type string is compared with enum names, and any unmatched or null type maps to
        // VIDEO.
        val t = type
        if      (t == Vars.EResourceType.ARTICLE.toString())    return Vars.EResourceType.ARTICLE
        else if (t == Vars.EResourceType.MUSIC.toString())      return Vars.EResourceType.MUSIC
        else if (t == Vars.EResourceType.IMAGE.toString())      return Vars.EResourceType.IMAGE
        else if (t == Vars.EResourceType.POI.toString())        return Vars.EResourceType.POI
        else                                                    return Vars.EResourceType.VIDEO
    }

    fun setImgPreview(view: ImageView) {
        // Any exception, including a missing resource, is logged rather than thrown.
        try {
            if (cachedResource?.imgresPreview == null)
                Picasso.get().load(getResource().photoUrls?.imgresPreview).into(view)

            else {
                val byteArray = cachedResource?.imgresPreview
                val bmp = BitmapFactory.decodeByteArray(byteArray, 0, cachedResource!!.imgresPreview!!.size)
                view.setImageBitmap(bmp)
            }
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
        }
    }

    fun setPhotoUrl(view: ImageView) {
        try {
            // The portrait_only flag chooses between the thumbnail and the full photo. Only
            // OutOfMemoryError is caught here, so other exceptions propagate.
            if (AppController.get().resources.getBoolean(R.bool.portrait_only))
                if (cachedResource?.todoThumbnail == null)
                    Picasso.get().load(getResource().photoUrls?.todoThumbnail).into(view)
                else {
                    val byteArray = cachedResource?.todoThumbnail
                    val bmp = BitmapFactory.decodeByteArray(byteArray, 0, cachedResource!!.todoThumbnail!!.size)
                    view.setImageBitmap(bmp)
                }
            else {
                if (cachedResource?.photo == null)
                    Picasso.get().load(getResource().photoUrl).into(view)
                else {
                    val byteArray = cachedResource?.photo
                    val bmp = BitmapFactory.decodeByteArray(byteArray, 0, cachedResource!!.photo!!.size)
                    view.setImageBitmap(bmp)
                }
            }
        } catch (error: OutOfMemoryError) {
            Crashlytics.logException(error)
        }

    }

    @Throws(IOException::class)
    fun setDataSource(player: MediaPlayer, url: String) {
        // A path under the app's external files directory is opened and passed as a file
        // descriptor. Anything else goes to MediaPlayer as a URL or path.
        if (url.contains(AppController.get().getExternalFilesDir("/").toString())) {
            val file = File(url)
            val inputStream = FileInputStream(file)
            player.setDataSource(inputStream.fd)
        } else
            player.setDataSource(url)
    }

    fun getContextForKeyword(text: String): String {
        val key = text.toLowerCase()
        if (resourceType === Vars.EResourceType.POI)
            return conversationTranscript
                .firstOrNull { it.text!!.toLowerCase().contains(key) }?.text ?: ""
        else if (resourceType === Vars.EResourceType.MUSIC)
            return musicTranscript
                .firstOrNull { it.text!!.toLowerCase().contains(key) }?.text ?: ""

        else if (VoxyActivityFragment.getIndexForKeyword(StringBuilder(body), key) < 0)
            return ""

        // The lookbehind splits after '.', '!' or '?' followed by whitespace and keeps the
        // punctuation on each sentence.
        val sentences = body.split("(?<=[.!?])\\s+".toRegex())

        // Each sentence is lowercased before matching against the lowercased key.
        return sentences.dropLastWhile { it.isEmpty() }.firstOrNull { it.toLowerCase().contains(key) } ?: ""
    }

    /**
     * A Question uses its paragraph, else its string's definition, and throws if both are missing.
     * POI joins "name: text" lines and MUSIC joins text lines, each followed by a blank line.
     * Other types return the resource body.
     */
    val body: String get() {
        val resource = getResource()
        if (resource is Question) {
            return resource.paragraph ?: resource.string!!.definition!!
        } else if (resourceType === Vars.EResourceType.POI)
            return conversationTranscript.fold("") { acc, m ->
                acc + m.name + ": " + m.text + "\n" + "\n"
            }

        else if (resourceType === Vars.EResourceType.MUSIC)
            return musicTranscript.fold("") { acc, m ->
                acc + m.text + "\n" + "\n"
            }
        return resource.body
    }

    fun unsubscribe() {
        disposable.dispose()
    }

    fun deleteIt() {
        AppController.get().dataHelper.moveResourceToPartCached(id)
    }

    fun cacheIt() {
        AppController.get().dataHelper.cacheResourceForPractice(getResource())
    }

    /**
     * True only when stored user experience for this id is non-null and non-empty.
     */
    val isThereUserExperience : Boolean get() {
        val userExperienceCached = AppController.get().dataHelper.
        getUserExperience(id)
        return (userExperienceCached != null && !userExperienceCached.isEmpty())
    }

}
