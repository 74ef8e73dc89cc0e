/*
 * Caches an achievement test as Gson JSON alongside one cached row per question. On read, it
 * rebuilds the test with each question's id taken from its matching row.
 */
package com.fennotra.news.datalayer

import com.google.gson.Gson
import com.fennotra.news.model.AchievementTest

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class RAchievementTest() : RealmObject() {
    @PrimaryKey
    lateinit var trackId: String

    lateinit var test: String

    lateinit var resources: RealmList<CachedVoxyResource>

    init {
        trackId = ""
        test = ""
        resources = RealmList()
    }

    constructor(test: AchievementTest, summaryId: String) : this() {

        trackId = test.trackId
        this.test = Gson().toJson(test)

        // Each question row gets a random id, and summaryId as its trackId rather than the test's
        // trackId.
        test.questions.forEach { question ->
            val cachedVoxyResource:CachedVoxyResource = CachedVoxyResource(question, summaryId)
            resources.add(cachedVoxyResource)
        }

    }
    val achievementTest: AchievementTest get() {
        val aTest = Gson().fromJson(this.test, AchievementTest::class.java)
        aTest?.questions?.forEach { question ->
            val res = this.resources.find { (it.stringKey == question.stringKey) }!!
            question.id = res.id
        }
        return aTest
    }
}
