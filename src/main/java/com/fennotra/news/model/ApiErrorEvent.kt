/*
 * Event carrying an OkHttp Response as its error payload.
 */
package com.fennotra.news.model

import okhttp3.Response

class ApiErrorEvent(val error: Response)
