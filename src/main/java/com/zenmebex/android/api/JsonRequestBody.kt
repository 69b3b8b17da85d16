/*
 * Turns a JSON string into an OkHttp request body typed as application/json in UTF-8.
 */
package com.zenmebex.android.api

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object JsonRequestBody {
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    fun create(json: String): RequestBody = json.toRequestBody(mediaType)
}
