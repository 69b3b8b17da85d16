/*
 * Posts one message body to the server and reports the outcome as a PostMessageResponse instead of
 * throwing. postMessage checks the body against the messages feature's character limit before any
 * request is made, then runs post on the IO dispatcher. post chooses the request by the
 * identifier's kind. An Id posts to that group's messages and answers with the same id. A
 * participant set posts to the groups collection and takes the created group's id from the reply.
 */
package com.zenmebex.android.features.messages.service

import com.zenmebex.android.api.JsonRequestBody
import com.zenmebex.android.data.configuration.Gathering
import com.zenmebex.android.data.configuration.MessagesFeature
import com.zenmebex.android.features.messages.model.MessageGroup
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Sends messages: to a group, or to a set of participants, which makes the server create their group. */
class MessageGroupsService(private val gathering: Gathering) {

    sealed class PostMessageResponse {
        data class Success(val messageGroupId: String) : PostMessageResponse()

        sealed class Error : PostMessageResponse() {
            /** The body is longer than the messages feature's bodyCharLimit; nothing was sent. */
            data object TooLong : Error()

            data object Network : Error()

            data class Failed(val cause: Exception) : Error()
        }
    }

    suspend fun postMessage(identifier: MessageGroup.Identifier, body: String): PostMessageResponse {
        val feature = gathering.configuration.features["messages"] as MessagesFeature
        // String.length counts UTF-16 chars. With a limit of 200, a 201-char body returns TooLong
        // and no request is made.
        if (body.length > feature.bodyCharLimit) return PostMessageResponse.Error.TooLong
        return try {
            withContext(Dispatchers.IO) { post(identifier, body) }
        } catch (e: IOException) {
            PostMessageResponse.Error.Network
        } catch (e: Exception) {
            PostMessageResponse.Error.Failed(e)
        }
    }

    private fun post(identifier: MessageGroup.Identifier, body: String): PostMessageResponse.Success {
        val configuration = gathering.configuration
        return when (identifier) {
            is MessageGroup.Identifier.Id -> {
                // For group 10 the path under message_groups is 10/messages. The reply body is
                // never read, since the id is already known.
                val uri = configuration.getResourceUri("message_groups", "${identifier.id}/messages")
                gathering.endpoint.post(uri, JsonRequestBody.create(buildJsonObject { put("content", body) }.toString()))
                PostMessageResponse.Success(identifier.id)
            }
            is MessageGroup.Identifier.Participants -> {
                val json = buildJsonObject {
                    putJsonArray("participants") { identifier.ids.forEach { add(it) } }
                    put("content", body)
                }
                val group = gathering.endpoint.post(configuration.getResourceUri("message_groups"), JsonRequestBody.create(json.toString()))
                // The reply must be a JSON object with an id key. If the key is missing or the
                // text does not parse, the exception reaches postMessage, which reports it as
                // Failed.
                PostMessageResponse.Success(Json.parseToJsonElement(group).jsonObject.getValue("id").jsonPrimitive.content)
            }
        }
    }
}
