/*
 * Wraps a MutableSharedFlow with no replay and no buffer. With no collector, handle returns at
 * once; otherwise it suspends until each current collector has taken the update.
 */
package app.chat

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Hands each update of one kind on to whoever collects [updates]; with no collector it is dropped.
 */
class UpdateHandler<T> {
    private val flow = MutableSharedFlow<T>()
    val updates: SharedFlow<T> = flow.asSharedFlow()

    suspend fun handle(update: T) {
        flow.emit(update)
    }
}
