package unnamed

import app.chat.hh20
import app.chat.yg20

/**
 * Element that creates and updates a [HeartbeatState] driving a
 * heartbeat (scale) animation.
 *
 * @property isBeating Whether the heartbeat animation is active.
 */
internal class HeartbeatElement(
    val isBeating: Boolean
) : hh20() {

    /** Peak scale of one beat. */
    private val maxScale: Float = 1.08f

    /** Animation duration in milliseconds. */
    private val durationMillis: Int = 300

    override fun e(): yg20 {
        // A new state starts with this element's values, so a later g() with equal values sees no
        // change and does not restart.
        val state = HeartbeatState()
        state.isBeating = isBeating
        state.maxScale = maxScale
        state.durationMillis = durationMillis
        return state
    }

    override fun g(state: yg20) {
        // The cast assumes the state came from e() of this element type; any other yg20 throws
        // ClassCastException.
        val typedState = state as HeartbeatState
        // Compared before the writes below, so this reflects differences from the values the state
        // held until now.
        val changed = !(typedState.isBeating == isBeating &&
            typedState.maxScale == maxScale &&
            typedState.durationMillis == durationMillis)

        typedState.isBeating = isBeating
        typedState.maxScale = maxScale
        typedState.durationMillis = durationMillis

        // Restart the animation only when a value changed on an attached state
        if (changed && typedState.isAttached) {
            typedState.startAnimation()
        }
    }

    override fun hashCode(): Int {
        val result = (isBeating.hashCode() * 31 + maxScale.hashCode()) * 31
        return durationMillis.hashCode() + result
    }

    override fun toString(): String =
        "HeartbeatElement(isBeating=$isBeating, maxScale=$maxScale, durationMillis=$durationMillis)"

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other is HeartbeatElement) {
            if (isBeating == other.isBeating && maxScale.compareTo(other.maxScale) == 0) {
                return true
            }
        }
        return false
    }
}
