/*
 * Pairs each request with its answer over one Socket.IO socket. awaitResponse parks a
 * CompletableDeferred in waiting under the requestId, and the "message" listener completes it with
 * the raw JSON. end fails every pending one once the socket disconnects, fails to connect or is
 * closed. ended keeps that cause, so a later request fails at once instead of hanging.
 */
package app.chat

import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.transports.WebSocket
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * One Socket.IO connection to the chat server, on the OkHttpClient it is given. A message that
 * carries a requestId answers the request with that id; any other is an update
 * {"resource", "data"} handed to onMessage.
 */
internal class WebSocketConnection(
    connectionParams: ConnectionParams,
    private val okHttpClient: OkHttpClient,
    onClosed: () -> Unit,
    val onError: ((Throwable) -> Unit)?,
    onMessage: (resource: String, data: JSONObject) -> Unit,
    val json: Json,
) {
    /** Cleared by close, so a late callback from a closed socket reaches neither callback. */
    @Volatile
    var isStarted = false

    /**
     * Concurrent because the Socket.IO listeners and the awaiting coroutines reach it from
     * different threads.
     */
    private val waiting = ConcurrentHashMap<Int, CompletableDeferred<String>>()

    /** Set once the socket has closed or failed: no answer can come after that. */
    @Volatile
    private var ended: Throwable? = null

    val socket: Socket = IO.socket(
        connectionParams.url,
        IO.Options().apply {
            callFactory = okHttpClient
            webSocketFactory = okHttpClient
            // WebSocket only and no reconnect. forceNew gives the socket its own manager rather
            // than one cached for the URL.
            transports = arrayOf(WebSocket.NAME)
            reconnection = false
            forceNew = true
        },
    )

    init {
        socket.on(Socket.EVENT_DISCONNECT) {
            end(IOException("Chat connection closed"))
            if (isStarted) onClosed()
        }
        // A Throwable first argument is taken as the error; anything else is quoted in an
        // IOException.
        socket.on(Socket.EVENT_CONNECT_ERROR) { args ->
            val error = args.firstOrNull() as? Throwable ?: IOException("Chat connection failed: ${args.firstOrNull()}")
            end(error)
            if (isStarted) onError?.invoke(error)
        }
        socket.on("message") { args ->
            val message = args.firstOrNull() as? JSONObject ?: return@on
            if (message.has("requestId")) {
                // An answer whose caller has already gone finds no entry and is dropped.
                waiting.remove(message.getInt("requestId"))?.complete(message.toString())
            } else {
                onMessage(message.optString("resource"), message.optJSONObject("data") ?: JSONObject())
            }
        }
    }

    inline fun <reified T> send(request: ClientRequest<T>) {
        socket.send(JSONObject(json.encodeToString(request)))
    }

    /**
     * Sends the request and suspends until the answer with its id arrives, decoded with
     * [deserializer]. Throws when the connection closes or fails before the answer.
     */
    suspend fun <T> awaitResponse(
        requestId: Int,
        sendRequest: () -> Unit,
        deserializer: DeserializationStrategy<T>,
    ): T {
        val answer = CompletableDeferred<String>()
        // Registered before ended is read, and end writes ended before failing waiting, so a
        // racing end fails this answer either way. Registering before sendRequest also keeps an
        // early answer from being lost.
        waiting[requestId] = answer
        ended?.let { answer.completeExceptionally(it) }
        try {
            sendRequest()
            return json.decodeFromString(deserializer, answer.await())
        } finally {
            // Removed on every exit, cancellation included, so waiting holds only live callers.
            waiting.remove(requestId)
        }
    }

    /** Closes the socket; force also stops the OkHttpClient's threads, which only this connection uses. */
    fun close(force: Boolean) {
        // Cleared before socket.close so that the disconnect this close fires does not reach
        // onClosed.
        isStarted = false
        socket.close()
        end(IOException("Chat connection closed"))
        if (force) okHttpClient.dispatcher.executorService.shutdown()
    }

    private fun end(cause: Throwable) {
        ended = cause
        waiting.values.forEach { it.completeExceptionally(cause) }
    }
}
