/*
 * Declares the serializable payloads exchanged with the chat server: request results, the
 * MessageRequest body and one body class per pushed update kind. kotlinx.serialization matches
 * properties to JSON keys by name, so renaming a property changes the wire format.
 */
package app.chat

import kotlinx.serialization.Serializable

@Serializable
data class ConfigData(val slowModeInterval: Int, val operatorInvokeAvailable: Boolean)

/** The chat: its id is the dialogId of setFeedback. */
@Serializable
data class ChatData(val id: String, val participants: List<String>)

@Serializable
data class MessageRequest(val text: String)

/**
 * As the tests expect, time here is the client's local send time in seconds, not the time the
 * server stored.
 */
@Serializable
data class MessageResponse(val id: Int, val time: Long)

/** A message, in the history and in the message updates; time in seconds. */
@Serializable
data class Message(val id: Int, val text: String, val time: Long)

@Serializable
data class ChatHistoryData(val messages: List<Message>)

@Serializable
data class MediaLinkData(val link: String)

/**
 * Not serializable; its lowercase value is what reaches the server, so in the tests' media link
 * LARGE shows up as size=large.
 */
enum class ImageSize(val value: String) { SMALL("small"), MEDIUM("medium"), LARGE("large") }

@Serializable
data class NewMessageUpdate(val message: Message)

@Serializable
data class EditMessageUpdate(val message: Message)

/** The last message that the other side has read. */
@Serializable
data class TrackMessageUpdate(val messageId: Int)

@Serializable
data class ParticipantTypingUpdate(val participant: String)

@Serializable
data class FeedbackRequiredUpdate(val dialogId: String)

@Serializable
data class SlowModeUpdate(val slowModeInterval: Int)

@Serializable
data class NewParticipantsUpdate(val participants: List<String>)

@Serializable
data class LeaveParticipantsUpdate(val participants: List<String>)

@Serializable
data class OperatorInvokeUpdate(val operatorInvokeAvailable: Boolean)

@Serializable
data class ChatUpdate(val chat: ChatData)
