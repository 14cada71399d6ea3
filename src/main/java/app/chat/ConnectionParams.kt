package app.chat

/**
 * Where the chat server is: its Socket.IO URL, such as http://127.0.0.1:8080.
 */
data class ConnectionParams(val url: String)
