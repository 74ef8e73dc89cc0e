/*
 * Carries a connectivity state that may be true, false or null.
 */
package com.fennotra.news.model

class InternetStateChanged(val state: Boolean?)
