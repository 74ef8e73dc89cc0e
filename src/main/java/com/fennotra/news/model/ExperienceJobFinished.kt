package com.fennotra.news.model

/**
 * Posted when a pending-results sync job has finished.
 */
class ExperienceJobFinished
