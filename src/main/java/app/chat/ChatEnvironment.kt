package app.chat

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Where the client's coroutines run: the dispatcher of its scope.
 */
class ChatEnvironment(val dispatcher: CoroutineDispatcher)
