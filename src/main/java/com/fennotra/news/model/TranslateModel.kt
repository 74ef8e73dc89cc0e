/*
 * Gson-mapped translation response whose translation getter returns only the first translated
 * text.
 */
package com.fennotra.news.model

class TranslateModel {

    var data:Data?=null

    inner class Data {
        var translations:ArrayList<Translations>?=null
    }

    inner class Translations {
        var translatedText:String?=null
    }

    val translation: String? get(){
        // Safe calls return null for missing data or translations, but an empty list makes get(0)
        // throw.
        return data?.translations?.get(0)?.translatedText
    }
}
