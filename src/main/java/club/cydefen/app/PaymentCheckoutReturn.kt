package club.cydefen.app

/** Tracks the account that opened a checkout in the system browser until the app returns to the foreground. */
class PaymentCheckoutReturn {
    var foreground = false
        private set
    private var owner: Long? = null
    private var pausedAfterOpening = false
    private var retries = 0
    val awaitingIdentity get() = foreground && pausedAfterOpening && owner != null

    fun opened(userId: Long?) {
        // A null userId leaves nothing to await, so no retries follow.
        clear(); owner = userId
    }

    fun paused() {
        foreground = false
        if (owner != null) pausedAfterOpening = true
    }

    fun resumed() {
        foreground = true; retries = 0
    }

    fun nextRetryDelay(): Long? {
        if (!awaitingIdentity) return null
        // Gives 600 ms, then 1600 ms, then null until the next resume.
        return RETRY_DELAYS.getOrNull(retries)?.also { retries++ }
    }

    /** Clears the pending state whether or not the returned user id matches the owner. */
    fun verified(userId: Long): Boolean {
        // Returns false without clearing while nothing is awaited.
        if (!awaitingIdentity) return false
        val matches = owner == userId
        clear(); return matches
    }

    fun clear() {
        owner = null; pausedAfterOpening = false; retries = 0
    }

    private companion object {
        val RETRY_DELAYS = longArrayOf(600L, 1_600L)
    }
}
