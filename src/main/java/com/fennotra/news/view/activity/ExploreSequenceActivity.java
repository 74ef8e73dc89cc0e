/*
 * Defines a subclass of ActivitySequenceActivity that adds no members of its own.
 */
package com.fennotra.news.view.activity;

public class ExploreSequenceActivity extends ActivitySequenceActivity {

}
