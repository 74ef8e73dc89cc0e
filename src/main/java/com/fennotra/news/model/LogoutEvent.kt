package com.fennotra.news.model

/**
 * Logout Event
 */
class LogoutEvent
