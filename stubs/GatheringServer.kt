// Stand-in for the event platform's HTTP API, which cannot be had here: a small in-process server on
// 127.0.0.1 that keeps its state in memory, seeded from stubs/seed.json, for one signed-in attendee.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant

class GatheringServer(port: Int, seed: File = File("stubs/seed.json")) {
    private val state = JsonParser.parseString(seed.readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val profile get() = state.getAsJsonObject("attendee_profile")
    private val me get() = profile["id"].asLong
    private val groups get() = state.getAsJsonArray("message_groups")
    private var nextId = 1000L

    init {
        server.createContext("/api/gatherings/") { exchange ->
            try {
                val (status, body) = synchronized(this) { handle(exchange) }
                val bytes = body.toString().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            } finally {
                exchange.close()
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange): Pair<Int, JsonElement> {
        val path = exchange.requestURI.path.removePrefix("/api/gatherings/").split("/").drop(1)
        val post = exchange.requestMethod == "POST"
        val body = if (post) JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject else JsonObject()
        val group = path.getOrNull(1)?.let { id -> groups.map { it.asJsonObject }.firstOrNull { it["id"].asString == id } }
        return when {
            path == listOf("configuration") -> 200 to state["configuration"]
            path == listOf("attendee_profile") && post -> 200 to profile.apply { body.entrySet().forEach { (k, v) -> add(k, v) } }
            path == listOf("attendee_profile") -> 200 to profile
            path == listOf("attendees") -> 200 to state["attendees"]
            path == listOf("message_groups") && post -> 200 to render(createGroup(body))
            path == listOf("message_groups") -> 200 to JsonArray().apply { groups.forEach { add(render(it.asJsonObject)) } }
            group == null -> 404 to JsonObject()
            path.drop(2) == listOf("mute") && post -> 200 to render(toggleMute(group))
            path.drop(2) == listOf("messages") && post -> 200 to addMessage(group, body["content"].asString)
            path.size == 5 && path[2] == "messages" && path[4] == "read" && post -> {
                group.getAsJsonArray("messages").map { it.asJsonObject }.first { it["id"].asString == path[3] }.addProperty("read", true)
                200 to JsonObject()
            }
            else -> 404 to JsonObject()
        }
    }

    /** A group for the given participants and the signed-in attendee, the existing one if any, with the first message. */
    private fun createGroup(body: JsonObject): JsonObject {
        val ids = body.getAsJsonArray("participants").map { it.asString.substringAfterLast('-').toLong() }.toSet() + me
        val group = groups.map { it.asJsonObject }.firstOrNull { participantIds(it) == ids } ?: JsonObject().apply {
            addProperty("id", nextId++)
            add("name", JsonNull.INSTANCE)
            addProperty("can_send", true)
            addProperty("can_mute", true)
            add("participants", JsonArray().apply { ids.forEach { add(JsonObject().apply { addProperty("id", it); add("muted_at", JsonNull.INSTANCE) }) } })
            add("messages", JsonArray())
            groups.add(this)
        }
        addMessage(group, body["content"].asString)
        return group
    }

    private fun participantIds(group: JsonObject) = group.getAsJsonArray("participants").map { it.asJsonObject["id"].asLong }.toSet()

    private fun toggleMute(group: JsonObject) = group.apply {
        val mine = getAsJsonArray("participants").map { it.asJsonObject }.first { it["id"].asLong == me }
        if (mine["muted_at"].isJsonNull) mine.addProperty("muted_at", Instant.now().toString()) else mine.add("muted_at", JsonNull.INSTANCE)
    }

    private fun addMessage(group: JsonObject, content: String) = JsonObject().apply {
        addProperty("id", nextId++)
        addProperty("participant_id", me)
        addProperty("content", content)
        addProperty("type", "text")
        addProperty("created_at", Instant.now().toString())
        addProperty("read", true)
        group.getAsJsonArray("messages").add(this)
    }

    private fun attendee(id: Long) = state.getAsJsonArray("attendees").map { it.asJsonObject }.first { it["id"].asLong == id }

    /** A group as the app reads it: participants with their names, messages with their sender's. */
    private fun render(group: JsonObject) = group.deepCopy().apply {
        add("participants", JsonArray().apply {
            group.getAsJsonArray("participants").forEachIndexed { position, p ->
                val attendee = attendee(p.asJsonObject["id"].asLong)
                add(p.deepCopy().asJsonObject.apply {
                    addProperty("kind", "attendee")
                    add("name", attendee["full_name"])
                    add("photo_url", attendee["photo_url"])
                    addProperty("position", position)
                    addProperty("is_current_user", this["id"].asLong == me)
                })
            }
        })
        add("messages", JsonArray().apply {
            group.getAsJsonArray("messages").forEach { m ->
                add(m.deepCopy().asJsonObject.apply {
                    addProperty("participant_kind", "attendee")
                    add("participant_name", attendee(this["participant_id"].asLong)["full_name"])
                })
            }
        })
    }
}
