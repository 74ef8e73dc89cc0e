/*
 * Event with no fields; its type alone is the signal.
 */
package com.fennotra.news.model

class UnitListLoadedEvent
