package com.fennotra.news.model

/**
 * Asks the proficiency tab to scroll to the assessment with this id.
 */
class PerformanceOpenVPA(val id: String)
