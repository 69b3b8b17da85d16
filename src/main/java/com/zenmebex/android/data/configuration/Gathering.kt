/*
 * Parses the server's configuration JSON into typed features and resource uris, and wraps OkHttp
 * for the blocking GET and POST calls the app makes. Configuration.fromJson builds each Feature
 * through Feature.fromJson, which picks a subclass by the feature's key, and it resolves each
 * resource path against the server uri. getResourceUri later looks those uris up by name. Endpoint
 * turns any non-2xx answer into an exception and otherwise returns the body text.
 */
package com.zenmebex.android.data.configuration

import android.net.Uri
import com.zenmebex.android.api.JsonRequestBody
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/** The event the app shows: its id, the configuration the server gave, and the server itself. */
data class Gathering(val id: String, val configuration: Configuration, val endpoint: Endpoint)

/** The gathering's features by key ("messages", "schedule", …) and where its resources lie. */
class Configuration(val features: Map<String, Feature>, private val resources: Map<String, Uri>) {

    /**
     * Throws IllegalArgumentException for an unknown name. path is appended without encoding, so
     * slashes in it become segments: a resource at /api/g/1/messages with path "5/read" gives
     * /api/g/1/messages/5/read.
     */
    fun getResourceUri(name: String, path: String? = null): Uri {
        val uri = resources[name] ?: throw IllegalArgumentException("No resource $name")
        return if (path == null) uri else uri.buildUpon().appendEncodedPath(path).build()
    }

    companion object {
        /** Reads the server's configuration JSON; resource paths are taken relative to [server]. */
        fun fromJson(json: String, server: Uri): Configuration {
            val root = Json.parseToJsonElement(json).jsonObject
            // A missing "features" or "resources" object yields an empty map. A feature value that
            // is not an object makes jsonObject throw.
            val features = root["features"]?.jsonObject.orEmpty().mapValues { (key, value) ->
                Feature.fromJson(key, value.jsonObject)
            }
            val resources = root["resources"]?.jsonObject.orEmpty().mapValues { (_, value) ->
                server.buildUpon().appendEncodedPath(value.jsonPrimitive.content).build()
            }
            return Configuration(features, resources)
        }
    }
}

open class Feature(val label: String) {
    companion object {
        fun fromJson(key: String, json: JsonObject): Feature {
            // The label falls back to the key. For messages, body_char_limit is required, and
            // getValue or int throws without it; recipient_limit becomes null and
            // can_create_message_groups becomes false when absent or of the wrong type. For
            // schedule, attendee_meetings defaults to false when absent but throws when present
            // and not a boolean.
            val label = json["label"]?.jsonPrimitive?.content ?: key
            return when (key) {
                "messages" -> MessagesFeature(
                    label,
                    json["recipient_limit"]?.jsonPrimitive?.intOrNull,
                    json.getValue("body_char_limit").jsonPrimitive.int,
                    json["can_create_message_groups"]?.jsonPrimitive?.booleanOrNull ?: false
                )
                "schedule" -> ScheduleFeature(label, json["attendee_meetings"]?.jsonPrimitive?.boolean ?: false)
                else -> Feature(label)
            }
        }
    }
}

class MessagesFeature(
    label: String,
    val recipientLimit: Int?,
    val bodyCharLimit: Int,
    val canCreateMessageGroups: Boolean
) : Feature(label)

class ScheduleFeature(label: String, val isAttendeeMeetings: Boolean) : Feature(label)

/**
 * The server's HTTP API. A request that gets no answer throws IOException; one the server refuses
 * throws IllegalStateException.
 */
class Endpoint(private val client: OkHttpClient = OkHttpClient()) {

    fun get(uri: Uri): String = execute(Request.Builder().url(uri.toString()).build())

    fun post(uri: Uri, body: RequestBody = JsonRequestBody.create("{}")): String =
        execute(Request.Builder().url(uri.toString()).post(body).build())

    /**
     * execute blocks the calling thread, so callers must be off the main thread. use closes the
     * response even when check throws.
     */
    private fun execute(request: Request): String =
        client.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "${request.method} ${request.url}: HTTP ${response.code}" }
            response.body!!.string()
        }
}
