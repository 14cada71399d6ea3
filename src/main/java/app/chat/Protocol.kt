/*
 * Frames the wire JSON: requests go out as ClientRequest and answers come back as ServerResponse.
 * StandInChatServer wraps each result as {"data": ...}, the shape of Envelope.
 */
package app.chat

import kotlinx.serialization.Serializable

/** A request as it goes to the server: the answer carries the same requestId. */
@Serializable
data class ClientRequest<T>(val method: String, val requestId: Int, val params: T)

/** The params of a request that has none: sent as {}. */
@Serializable
object NoParams

/** The server's answer to one request; an answer without a result leaves [result] null. */
@Serializable
data class ServerResponse<T>(val requestId: Int, val result: T? = null)

@Serializable
data class Envelope<T>(val data: T)
