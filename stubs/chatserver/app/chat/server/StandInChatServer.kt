// Stand-in for the chat server, which can't be had here: a small Socket.IO server on 127.0.0.1
// (netty-socketio does the protocol) that keeps one chat in memory and answers each request from
// that state and the request's params.
package app.chat.server

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import java.net.ServerSocket

class StandInChatServer(private val now: () -> Long = { System.currentTimeMillis() / 1000 }) {
    private val mediaBaseUrl = "http://127.0.0.1/media"
    private val port = ServerSocket(0).use { it.localPort }
    private val server = SocketIOServer(Configuration().also {
        it.hostname = "127.0.0.1"
        it.port = port
    })
    val url = "http://127.0.0.1:$port"

    val slowModeInterval = 30
    val operatorInvokeAvailable = true
    val chatId = "dialog-1"
    val participants = mutableListOf("client")
    val messages = mutableListOf<Map<String, Any>>()
    /** Feedback by dialog id: rate and resolved. */
    val feedback = mutableMapOf<String, Map<String, Any>>()
    private var mediaCount = 0
    private var operatorCount = 0

    init {
        server.addEventListener("message", Any::class.java) { client, request, _ ->
            val fields = request as Map<*, *>
            val params = fields["params"] as? Map<*, *> ?: emptyMap<String, Any>()
            val result = synchronized(this) { answer(fields["method"].toString(), params) }
            val response = mutableMapOf<String, Any>("requestId" to fields["requestId"]!!)
            if (result != null) response["result"] = mapOf("data" to result)
            client.sendEvent("message", response)
        }
    }

    fun start() = server.start()

    fun stop() = server.stop()

    /** Pushes an update to every connected client. */
    fun push(resource: String, data: Any) {
        server.broadcastOperations.sendEvent("message", mapOf("resource" to resource, "data" to data))
    }

    fun connectedClients(): Collection<SocketIOClient> = server.allClients

    private fun answer(method: String, params: Map<*, *>): Any? = when (method) {
        "GetConfig" -> mapOf("slowModeInterval" to slowModeInterval, "operatorInvokeAvailable" to operatorInvokeAvailable)
        "GetChat" -> mapOf("id" to chatId, "participants" to participants.toList())
        "SendMessage" -> {
            val message = mapOf(
                "id" to messages.size + 1,
                "text" to params["text"].toString(),
                "time" to now(),
            )
            messages += message
            push("UpdateNewMessage", mapOf("message" to message))
            mapOf("id" to message["id"]!!, "time" to message["time"]!!)
        }
        "GetChatHistory" -> history(params.int("offsetId"), params.int("addOffset"), params.int("limit"))
        "GetDownloadMediaLink" -> {
            val size = params["imageSize"]?.let { "?size=$it" } ?: ""
            mapOf("link" to "$mediaBaseUrl/${params["mediaId"]}$size")
        }
        "GetUploadMediaLink" -> mapOf(
            "link" to "$mediaBaseUrl/upload/media-${++mediaCount}?type=${params["contentType"]}&length=${params["length"]}"
        )
        "SetFeedback" -> {
            feedback[params["dialogId"].toString()] = mapOf("rate" to params.int("rate"), "resolved" to params["resolved"] as Boolean)
            emptyMap<String, Any>()
        }
        "InvokeOperator" -> {
            val operator = "operator-${++operatorCount}"
            participants += operator
            push("UpdateNewParticipants", mapOf("participants" to listOf(operator)))
            emptyMap<String, Any>()
        }
        else -> null
    }

    /**
     * The messages older than offsetId (all when it is 0), newest first, after skipping addOffset,
     * at most limit of them. A negative addOffset or limit gets no result.
     */
    private fun history(offsetId: Int, addOffset: Int, limit: Int): Any? {
        if (addOffset < 0 || limit < 0) return null
        val older = messages.filter { offsetId == 0 || (it["id"] as Int) < offsetId }.reversed()
        return mapOf("messages" to older.drop(addOffset).take(limit))
    }

    private fun Map<*, *>.int(key: String) = (this[key] as Number).toInt()
}
