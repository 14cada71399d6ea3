/*
 * Tests ChatClient over a real Socket.IO connection to one StandInChatServer shared by the whole
 * class, so message ids and counters carry over between tests. Most tests run through test, which
 * connects, runs the body within 20 seconds and disconnects even when the body fails. The
 * connection tests manage their own client.
 */
package app.chat

import app.chat.server.StandInChatServer
import io.socket.client.Socket
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

class ChatClientTest {
    companion object {
        /** The server's clock stands still in the past, so a local send time tells itself apart. */
        private const val SERVER_TIME = 1_000L
        private val server = StandInChatServer(now = { SERVER_TIME })

        @BeforeClass @JvmStatic
        fun startServer() = server.start()

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    /**
     * JUnit makes a new instance per test, so each test gets a fresh client. The default Json
     * rejects keys that the data classes lack.
     */
    private val client = ChatClient(Json, ChatEnvironment(Dispatchers.Default), ClientProvider())

    private fun test(block: suspend CoroutineScope.() -> Unit) = runBlocking {
        withTimeout(20_000) {
            client.connect(ConnectionParams(server.url))
            try {
                block()
            } finally {
                client.disconnect()
            }
        }
    }

    /**
     * UNDISPATCHED runs the async body at once up to its suspension in first. The handler is
     * therefore subscribed before this returns, and an update pushed afterwards is not dropped.
     */
    private fun <T> CoroutineScope.next(handler: UpdateHandler<T>) =
        async(start = CoroutineStart.UNDISPATCHED) { handler.updates.first() }

    private suspend fun eventually(condition: () -> Boolean) {
        while (!condition()) delay(20)
    }

    @Test
    fun keepsOneConnectionAtATimeAndNoneAfterDisconnect(): Unit = runBlocking {
        val fresh = ChatClient(Json, ChatEnvironment(Dispatchers.Default), ClientProvider())
        // Before any connect there is no connection to hand out, and the test expects
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { fresh.activeConnection }
        withTimeout(20_000) {
            fresh.connect(ConnectionParams(server.url))
            fresh.getConfig()
            assertTrue(fresh.connectedState.value)
            val old = fresh.activeConnection
            fresh.connect(ConnectionParams(server.url))
            fresh.getConfig()
            // The replaced socket reports its close late: the new connection stays connected.
            old.socket.listeners(Socket.EVENT_DISCONNECT).forEach { it.call("io client disconnect") }
            assertTrue(fresh.connectedState.value)
            // The server sees exactly one client, so the replaced socket was closed rather than
            // left open.
            eventually { server.connectedClients().size == 1 }
            // Closing from the server side must turn connectedState false without the client
            // asking.
            server.connectedClients().single().disconnect()
            fresh.connectedState.first { !it }
            fresh.disconnect()
            eventually { server.connectedClients().isEmpty() }
        }
        assertThrows(IllegalStateException::class.java) { fresh.activeConnection }
    }

    @Test
    fun failedConnectGoesToOnErrorAndCallsEndInsteadOfHanging(): Unit = runBlocking {
        // The port is bound and freed at once, so nothing listens there and the connect must fail.
        val nothingListens = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        client.connect(ConnectionParams(nothingListens))
        assertFalse(client.connectedState.value)
        withTimeout(20_000) {
            val failure = runCatching { client.getConfig() }.exceptionOrNull()
            assertTrue(failure is Exception)
        }
        client.disconnect()
    }

    @Test
    fun getsConfigAndChat() = test {
        assertEquals(ConfigData(server.slowModeInterval, server.operatorInvokeAvailable), client.getConfig())
        assertEquals(ChatData(server.chatId, server.participants.toList()), client.getChat())
    }

    @Test
    fun sentMessageIsStampedWithTheLocalSendTime() = test {
        // Both ends of the range are whole seconds, like the response time, so a send within the
        // same second still falls inside it.
        val before = System.currentTimeMillis() / 1000
        val sent = client.sendMessage(MessageRequest("hello"))
        // The server stored SERVER_TIME, so a response time near the local clock shows that the
        // client reports its own send time.
        assertEquals(mapOf("id" to sent.id, "text" to "hello", "time" to SERVER_TIME), server.messages.last())
        assertTrue(sent.time in before..System.currentTimeMillis() / 1000)
    }

    @Test
    fun historyTakesOffsetIdAddOffsetAndLimitAsGiven() = test {
        val ids = listOf("a", "b", "c").map { client.sendMessage(MessageRequest(it)).id }
        // The messages older than ids[2] are b then a, newest first; addOffset 1 skips b and limit
        // 1 keeps a.
        val history = client.getChatHistory(offsetId = ids[2], addOffset = 1, limit = 1)
        assertEquals(listOf(Message(ids[0], "a", SERVER_TIME)), history.messages)
    }

    @Test
    fun answerWithoutResultThrowsForATypedCall() = test {
        // limit -1 makes the server answer without a result. The typed call is then expected to
        // throw NullPointerException rather than return null.
        val failure = runCatching { client.getChatHistory(offsetId = 0, addOffset = 0, limit = -1) }.exceptionOrNull()
        assertTrue(failure is NullPointerException)
    }

    @Test
    fun getsMediaLinks() = test {
        assertEquals(MediaLinkData("http://127.0.0.1/media/m7"), client.getDownloadMediaLink("m7"))
        assertEquals(
            MediaLinkData("http://127.0.0.1/media/m7?size=large"),
            client.getDownloadMediaLinkWithSize("m7", ImageSize.LARGE),
        )
        val upload = client.getUploadMediaLink(contentLength = 2048, contentType = "image/png")
        // Only the end is checked, because the upload path holds a counter that other tests
        // advance.
        assertTrue(upload.link, upload.link.endsWith("?type=image/png&length=2048"))
    }

    @Test
    fun setsFeedbackOnTheDialog() = test {
        client.setFeedback(rate = 4, dialogId = "dialog-9", resolved = false)
        assertEquals(mapOf("rate" to 4, "resolved" to false), server.feedback["dialog-9"])
    }

    @Test
    fun invokedOperatorJoinsTheChat() = test {
        // Subscribed before invokeOperator so the pushed join is not missed. The operator's name
        // depends on how many were invoked earlier.
        val joined = next(client.newParticipantsHandler)
        client.invokeOperator()
        val operator = joined.await().participants.single()
        assertTrue(operator in client.getChat().participants)
    }

    @Test
    fun eachUpdateReachesItsOwnHandler() = test {
        val message = Message(9, "hi", 5)
        val chat = ChatData("dialog-2", listOf("client"))
        val cases = listOf(
            Triple("UpdateNewMessage", NewMessageUpdate(message), client.newMessageHandler),
            Triple("UpdateEditMessage", EditMessageUpdate(message), client.editMessageHandler),
            Triple("UpdateTrackMessage", TrackMessageUpdate(9), client.trackMessageHandler),
            Triple("UpdateParticipantTyping", ParticipantTypingUpdate("operator-1"), client.participantTypingHandler),
            Triple("UpdateFeedbackRequired", FeedbackRequiredUpdate("dialog-2"), client.feedbackRequiredHandler),
            Triple("UpdateSlowMode", SlowModeUpdate(10), client.slowModeHandler),
            Triple("UpdateNewParticipants", NewParticipantsUpdate(listOf("a")), client.newParticipantsHandler),
            Triple("UpdateLeaveParticipants", LeaveParticipantsUpdate(listOf("b")), client.leaveParticipantsHandler),
            Triple("UpdateOperatorInvokeAvailability", OperatorInvokeUpdate(false), client.operatorInvokeHandler),
            Triple("UpdateChat", ChatUpdate(chat), client.chatUpdateHandler),
        )
        val received = cases.map { next(it.third) }
        // A full round trip first makes sure the socket is connected on the server side, since
        // push reaches only clients that are already connected.
        client.getConfig()
        cases.forEach { server.push(it.first, it.second) }
        // Each deferred holds the first update its own handler saw, so a wrong route shows up as a
        // mismatch in this list.
        assertEquals(cases.map { it.second }, received.awaitAll())
    }

    @Test
    fun unknownAndUndecodableUpdatesEndOnlyThemselves() = test {
        val slowMode = next(client.slowModeHandler)
        client.getConfig()
        // An unknown resource and an undecodable interval must each be skipped without closing the
        // connection. The third push is then still the first SlowModeUpdate the handler sees.
        server.push("UpdateSomethingElse", SlowModeUpdate(1))
        server.push("UpdateSlowMode", mapOf("slowModeInterval" to "soon"))
        server.push("UpdateSlowMode", SlowModeUpdate(3))
        assertEquals(SlowModeUpdate(3), slowMode.await())
    }
}
