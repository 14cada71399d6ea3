/*
 * Wraps a socket.io WebSocket connection as a chat client. connect builds and starts a
 * WebSocketConnection. After that, each request method takes a fresh id, sends a ClientRequest
 * through the current connection and waits for the reply with that id, decoding the envelope's
 * data into a typed result. Server pushes arrive through the connection's onMessage callback, are
 * launched on the client's scope, decoded by resource name in processUpdate and passed to the
 * matching UpdateHandler. connect must run before any request, or activeConnection throws.
 */
package app.chat

import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import io.socket.client.Socket
import org.json.JSONObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer

/**
 * json decodes pushed updates, env is read only to pick the scope's dispatcher, and clientProvider
 * supplies a fresh OkHttp client on each connect.
 */
internal class ChatClient(
    private val json: Json,
    env: ChatEnvironment,
    private val clientProvider: ClientProvider,
) {
    /**
     * Volatile so request methods on other threads see the connection that connect stored or
     * disconnect cleared; null means no connection.
     */
    @Volatile
    private var connection: WebSocketConnection? = null
    val requestMutex = Mutex()
    private val connectMutex = Mutex()
    private val updateMutex = Mutex()

    val chatHandler = UpdateHandler<ChatData>()
    /**
     * These ten handlers are fed by processUpdate, one per update resource name, each receiving
     * the decoded update of its own type.
     */
    val newMessageHandler = UpdateHandler<NewMessageUpdate>()
    val editMessageHandler = UpdateHandler<EditMessageUpdate>()
    val trackMessageHandler = UpdateHandler<TrackMessageUpdate>()
    val participantTypingHandler = UpdateHandler<ParticipantTypingUpdate>()
    val feedbackRequiredHandler = UpdateHandler<FeedbackRequiredUpdate>()
    val slowModeHandler = UpdateHandler<SlowModeUpdate>()
    val newParticipantsHandler = UpdateHandler<NewParticipantsUpdate>()
    val leaveParticipantsHandler = UpdateHandler<LeaveParticipantsUpdate>()
    val operatorInvokeHandler = UpdateHandler<OperatorInvokeUpdate>()
    val chatUpdateHandler = UpdateHandler<ChatUpdate>()

    /**
     * The SupervisorJob keeps one failing update coroutine, such as one whose JSON does not
     * decode, from cancelling the scope or the other update coroutines.
     */
    val scope = CoroutineScope(env.dispatcher + SupervisorJob())
    /**
     * Becomes true only when the socket emits its connect event; set back to false on close, on
     * error and on disconnect.
     */
    val connectedState = MutableStateFlow(false)

    /**
     * Shared by every request method, so concurrent callers get distinct ids: the first request
     * gets 0, the next 1, and so on, wrapping to Int.MIN_VALUE after Int.MAX_VALUE.
     */
    private val requestIdCounter = AtomicInteger(0)
    private val sendMutex = Mutex()

    val activeConnection: WebSocketConnection
        get() {
            // Reads the volatile field once, so a disconnect running between the check and the
            // return cannot turn the result into null.
            connection?.let { return it }
            // Throws IllegalStateException when connect has not run or disconnect has cleared the
            // connection.
            error("WebSocket connection is not stated. Start WebSocket connection before request")
        }

    suspend fun connect(connectionParams: ConnectionParams) {
        // Holding sendMutex makes concurrent connect calls run one after another, so each one
        // replaces the connection the previous one left.
        // The client's monitor keeps a disconnect from another thread from running until the new
        // connection is stored, so that disconnect closes it.
        sendMutex.withLock { synchronized(this) {
            // Closes and drops any previous connection first, so at most one connection stays open
            // through this client.
            disconnect()
            val newConnection = WebSocketConnection(
                connectionParams = connectionParams,
                okHttpClient = clientProvider.okHttpClientFactory(),
                onClosed = { connectedState.value = false },
                onError = { connectedState.value = false },
                onMessage = { resource: String, data: JSONObject ->
                    scope.launch { processUpdate(resource, data) }
                },
                json = json,
            )
            // The connect listener below reads this flag when the event fires, not now, so a
            // connection whose flag is false by then leaves connectedState unchanged.
            newConnection.isStarted = true
            newConnection.socket.on(Socket.EVENT_CONNECT) {
                if (newConnection.isStarted) connectedState.value = true
            }
            try {
                newConnection.socket.connect()
            } catch (e: Exception) {
                // A synchronous failure goes through the same onError path as later errors, which
                // sets connectedState to false; the connection is still stored below, so a later
                // disconnect closes it.
                newConnection.onError?.invoke(e)
            }
            // Stored only after the socket is started, so activeConnection does not return this
            // connection before connect has finished.
            connection = newConnection
        } }
    }

    /**
     * Not suspending. It holds the client's monitor, which connect holds while it replaces the
     * connection.
     */
    @Synchronized
    fun disconnect() {
        // Without a connection this only sets connectedState to false, so calling disconnect twice
        // does no harm.
        connection?.close(force = true)
        connection = null
        connectedState.value = false
    }

    suspend fun invokeOperator() {
        val requestId = requestIdCounter.getAndIncrement()
        val request = ClientRequest(
            method = "InvokeOperator",
            requestId = requestId,
            params = NoParams,
        )
        // Each request method captures the connection once, so the send and the wait for the reply
        // use the same connection even if connect replaces it meanwhile.
        val webSocket = activeConnection
        // The reply is decoded as a raw JsonElement and discarded; the call only waits for the
        // server to answer this request id.
        webSocket.awaitResponse(
            requestId = requestId,
            sendRequest = { webSocket.send(request) },
            deserializer = ServerResponse.serializer(Envelope.serializer(JsonElement.serializer())),
        )
    }

    suspend fun getConfig(): ConfigData {
        val requestId = requestIdCounter.getAndIncrement()
        val request = ClientRequest(
            method = "GetConfig",
            requestId = requestId,
            params = NoParams,
        )
        val webSocket = activeConnection
        // The serializer is looked up at run time from the Java class, so the decoded data is
        // typed only as Any and needs the cast below.
        val response = webSocket.awaitResponse(
            requestId = requestId,
            sendRequest = { webSocket.send(request) },
            deserializer = ServerResponse.serializer(
                Envelope.serializer(webSocket.json.serializersModule.serializer(ConfigData::class.java))
            ),
        )
        // Throws NullPointerException when the reply has no result, no data, or data of another
        // type.
        return (response.result?.data as? ConfigData)!!
    }

    suspend fun getChat(): ChatData {
        val requestId = requestIdCounter.getAndIncrement()
        val request = ClientRequest(
            method = "GetChat",
            requestId = requestId,
            params = NoParams,
        )
        val webSocket = activeConnection
        val response = webSocket.awaitResponse(
            requestId = requestId,
            sendRequest = { webSocket.send(request) },
            deserializer = ServerResponse.serializer(
                Envelope.serializer(webSocket.json.serializersModule.serializer(ChatData::class.java))
            ),
        )
        return (response.result?.data as? ChatData)!!
    }

    suspend fun sendMessage(messageRequest: MessageRequest): MessageResponse {
        val timeNow = Date()
        val requestId = requestIdCounter.getAndIncrement()
        val request = ClientRequest(
            method = "SendMessage",
            requestId = requestId,
            params = messageRequest
        )
        val webSocket = activeConnection
        val response = webSocket.awaitResponse(
            requestId = requestId,
            sendRequest = { webSocket.send(request) },
            deserializer = ServerResponse.serializer(
                Envelope.serializer(webSocket.json.serializersModule.serializer(MessageResponse::class.java))
            ),
        )
        // The send time is stamped locally, in seconds
        return (response.result?.data as? MessageResponse)!!.copy(time = timeNow.time / 1_000L)
    }

    suspend fun getChatHistory(offsetId: Int, addOffset: Int, limit: Int): ChatHistoryData {
        val requestId = requestIdCounter.getAndIncrement()
        val request = ClientRequest(
            method = "GetChatHistory",
            requestId = requestId,
            params = buildJsonObject {
                // The three paging arguments are sent unchanged under these keys; no range is
                // checked here.
                put("offsetId", offsetId)
                put("addOffset", addOffset)
                put("limit", limit)
            }
        )
        val webSocket = activeConnection
        val response = webSocket.awaitResponse(
            requestId = requestId,
            sendRequest = { webSocket.send(request) },
            deserializer = ServerResponse.serializer(
                Envelope.serializer(webSocket.json.serializersModule.serializer(ChatHistoryData::class.java))
            ),
        )
        return (response.result?.data as? ChatHistoryData)!!
    }

    suspend fun getDownloadMediaLink(mediaId: String): MediaLinkData {
        val requestId = requestIdCounter.getAndIncrement()
        val request = ClientRequest(
            method = "GetDownloadMediaLink",
            requestId = requestId,
            params = buildJsonObject {
                put("mediaId", mediaId)
            },
        )
        val webSocket = activeConnection
        val response = webSocket.awaitResponse(
            requestId = requestId,
            sendRequest = { webSocket.send(request) },
            deserializer = ServerResponse.serializer(
                Envelope.serializer(webSocket.json.serializersModule.serializer(MediaLinkData::class.java))
            ),
        )
        return (response.result?.data as? MediaLinkData)!!
    }

    suspend fun getDownloadMediaLinkWithSize(mediaId: String, imageSize: ImageSize): MediaLinkData {
        val requestId = requestIdCounter.getAndIncrement()
        val request = ClientRequest(
            method = "GetDownloadMediaLink",
            requestId = requestId,
            params = buildJsonObject {
                put("mediaId", mediaId)
                // Same server method as getDownloadMediaLink, with the size's value added as an
                // extra parameter.
                put("imageSize", imageSize.value)
            },
        )
        val webSocket = activeConnection
        val response = webSocket.awaitResponse(
            requestId = requestId,
            sendRequest = { webSocket.send(request) },
            deserializer = ServerResponse.serializer(
                Envelope.serializer(webSocket.json.serializersModule.serializer(MediaLinkData::class.java))
            ),
        )
        return (response.result?.data as? MediaLinkData)!!
    }

    suspend fun getUploadMediaLink(contentLength: Long, contentType: String): MediaLinkData {
        val requestId = requestIdCounter.getAndIncrement()
        val request = ClientRequest(
            method = "GetUploadMediaLink",
            requestId = requestId,
            params = buildJsonObject {
                put("contentType", contentType)
                // The byte length goes out under the key length, not contentLength.
                put("length", contentLength)
            }
        )
        val webSocket = activeConnection
        val response = webSocket.awaitResponse(
            requestId = requestId,
            sendRequest = { webSocket.send(request) },
            deserializer = ServerResponse.serializer(
                Envelope.serializer(webSocket.json.serializersModule.serializer(MediaLinkData::class.java))
            ),
        )
        return (response.result?.data as? MediaLinkData)!!
    }

    suspend fun setFeedback(rate: Int, dialogId: String, resolved: Boolean) {
        val requestId = requestIdCounter.getAndIncrement()
        val request = ClientRequest(
            method = "SetFeedback",
            requestId = requestId,
            params = buildJsonObject {
                put("dialogId", dialogId)
                put("rate", rate)
                put("resolved", resolved)
            }
        )
        val webSocket = activeConnection
        // As with invokeOperator, only the arrival of the reply matters; its data is ignored.
        webSocket.awaitResponse(
            requestId = requestId,
            sendRequest = { webSocket.send(request) },
            deserializer = ServerResponse.serializer(Envelope.serializer(JsonElement.serializer())),
        )
    }

    /**
     * Runs in its own coroutine for each pushed message. Decode failures are thrown out of it and
     * end only that coroutine.
     */
    private suspend fun processUpdate(
        resource: String,
        data: JSONObject,
    ) {
        // Turns the org.json object back into text so kotlinx serialization can decode it into the
        // typed update.
        val jsonString = data.toString()
        when (resource) {
            "UpdateFeedbackRequired" -> {
                feedbackRequiredHandler.handle(
                    json.decodeFromString(FeedbackRequiredUpdate.serializer(), jsonString)
                )
            }

            "UpdateLeaveParticipants" -> {
                leaveParticipantsHandler.handle(
                    json.decodeFromString(LeaveParticipantsUpdate.serializer(), jsonString)
                )
            }

            "UpdateSlowMode" -> {
                slowModeHandler.handle(
                    json.decodeFromString(SlowModeUpdate.serializer(), jsonString)
                )
            }

            "UpdateNewParticipants" -> {
                newParticipantsHandler.handle(
                    json.decodeFromString(NewParticipantsUpdate.serializer(), jsonString)
                )
            }

            // Message and chat updates are handled one at a time
            "UpdateNewMessage" -> {
                // Taking updateMutex runs the new-message, edit-message and chat-update handlers
                // one at a time, even though each message has its own coroutine; the other
                // resources are not serialized.
                updateMutex.withLock {
                    newMessageHandler.handle(
                        json.decodeFromString(NewMessageUpdate.serializer(), jsonString)
                    )
                }
            }

            "UpdateTrackMessage" -> {
                trackMessageHandler.handle(
                    json.decodeFromString(TrackMessageUpdate.serializer(), jsonString)
                )
            }

            "UpdateParticipantTyping" -> {
                participantTypingHandler.handle(
                    json.decodeFromString(ParticipantTypingUpdate.serializer(), jsonString)
                )
            }

            "UpdateOperatorInvokeAvailability" -> {
                operatorInvokeHandler.handle(
                    json.decodeFromString(OperatorInvokeUpdate.serializer(), jsonString)
                )
            }

            "UpdateEditMessage" -> {
                updateMutex.withLock {
                    editMessageHandler.handle(
                        json.decodeFromString(EditMessageUpdate.serializer(), jsonString)
                    )
                }
            }

            "UpdateChat" -> {
                updateMutex.withLock {
                    chatUpdateHandler.handle(
                        json.decodeFromString(ChatUpdate.serializer(), jsonString)
                    )
                }
            }

            else -> Unit
        }
    }
}
