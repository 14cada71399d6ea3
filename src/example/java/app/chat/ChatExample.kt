/*
 * Starts a StandInChatServer, builds a ChatClient with lenient JSON and launches one coroutine
 * that prints every update from all ten handlers. It then calls each client request in turn and
 * prints the results. Finally it disconnects, cancels the printer and stops the server. The
 * printer is launched first so that it is already collecting when sendMessage and invokeOperator
 * make the server push updates.
 */
package app.chat

import app.chat.server.StandInChatServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/**
 * Drives the chat client against the stand-in chat server: every argument is sent as a message.
 */
fun main(args: Array<String>) = runBlocking {
    val server = StandInChatServer().apply { start() }
    val client = ChatClient(Json { ignoreUnknownKeys = true }, ChatEnvironment(Dispatchers.Default), ClientProvider())
    val updates = with(client) {
        listOf(
            newMessageHandler, editMessageHandler, trackMessageHandler, participantTypingHandler,
            feedbackRequiredHandler, slowModeHandler, newParticipantsHandler, leaveParticipantsHandler,
            operatorInvokeHandler, chatUpdateHandler,
        )
    }
    // merge collects all ten SharedFlows in one coroutine, so updates print in arrival order. That
    // collection never ends by itself, which is why it is cancelled below.
    val printing = launch { updates.map { it.updates }.merge().collect { println("update: $it") } }
    client.connect(ConnectionParams(server.url))
    println("config: ${client.getConfig()}")
    val chat = client.getChat()
    println("chat: $chat")
    args.forEach { println("sent: ${client.sendMessage(MessageRequest(it))}") }
    println("history: ${client.getChatHistory(offsetId = 0, addOffset = 0, limit = 20)}")
    println("download link: ${client.getDownloadMediaLink("media-1")}")
    println("download link, small: ${client.getDownloadMediaLinkWithSize("media-1", ImageSize.SMALL)}")
    println("upload link: ${client.getUploadMediaLink(contentLength = 2048, contentType = "image/png")}")
    client.setFeedback(rate = 5, dialogId = chat.id, resolved = true)
    println("feedback on ${chat.id}: ${server.feedback[chat.id]}")
    client.invokeOperator()
    println("chat after invokeOperator: ${client.getChat()}")
    client.disconnect()
    printing.cancel()
    server.stop()
}
