package com.zenmebex.android

import android.content.ContentValues
import android.net.Uri
import com.zenmebex.android.data.configuration.Configuration
import com.zenmebex.android.data.configuration.Endpoint
import com.zenmebex.android.data.configuration.Gathering
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds the gathering the app shows and the signed-in user's profile; the server address and the
 * gathering id are the settings server_url and gathering_id.
 */
class Application : android.app.Application() {

    private val endpoint = Endpoint()
    private var profile = ContentValues()

    lateinit var activeGathering: Gathering
        private set

    /** The profile's boolean settings by key, and "participant_id", the user's participant id. */
    fun userProfile() = ContentValues(profile)

    suspend fun reloadConfiguration() = withContext(Dispatchers.IO) {
        val server = Uri.parse(getString(R.string.server_url))
        val id = getString(R.string.gathering_id)
        val configuration = Configuration.fromJson(
            endpoint.get(server.buildUpon().appendEncodedPath("gatherings/$id/configuration").build()),
            server
        )
        val json = Json.parseToJsonElement(endpoint.get(configuration.getResourceUri("attendee_profile"))).jsonObject
        profile = ContentValues().apply {
            json.forEach { (key, value) -> value.jsonPrimitive.booleanOrNull?.let { put(key, it) } }
            put("participant_id", "attendee-${json.getValue("id").jsonPrimitive.content}")
        }
        activeGathering = Gathering(id, configuration, endpoint)
    }
}
