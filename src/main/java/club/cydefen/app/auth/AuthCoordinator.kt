/*
 * Runs each restore, login and logout step as a task on the worker executor. Each call takes a new
 * generation number, and a task whose number is no longer the latest is skipped. An outcome
 * reaches `changed` through `dispatch` only if its number is still the latest. Session state lives
 * in three places: the vault's saved record, the cookie store, and the server's verify and logout
 * calls through the transport. Logout is first saved locally as pending and then confirmed with
 * the server, so a failed revoke can be retried.
 */
package club.cydefen.app.auth

import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.GeneralSecurityException
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicLong

internal class AuthCoordinator(
    private val boundary: AuthOrigin,
    private val vault: SessionVault,
    private val cookies: AuthCookies,
    private val transport: AuthTransport,
    private val worker: ExecutorService,
    private val dispatch: ((() -> Unit) -> Unit),
    private val changed: (AuthOutcome) -> Unit,
    private val failed: (Exception) -> Unit,
) {
    /**
     * Raised by every submit and by close. A task or publish that carries an older value is
     * dropped.
     */
    private val generation = AtomicLong(0)

    /**
     * Set when a vault read fails with a security error. Cleared once a successful verification
     * commits a new record.
     */
    private var keyLost = false

    /**
     * Logout writes this on the caller's thread before its task is queued, and the worker reads
     * it.
     */
    @Volatile
    private var locallyBlocked = false

    /**
     * The last record verified in this instance. logoutRecord reuses it so the same cookie is not
     * verified twice.
     */
    private var lastVerified: SavedAppSession? = null

    fun restore(discardLoginCookie: Boolean = false) {
        submit { token ->
            if (discardLoginCookie) cookies.clear()
            // On a security failure the cookie and vault are both wiped, and restore goes on as if
            // nothing was saved.
            val saved = try {
                vault.read()
            } catch (error: GeneralSecurityException) {
                keyLost = true
                failed(error)
                cookies.clear()
                vault.clear()
                null
            }
            // keyLost stays set until a verification succeeds, so later restores also show the
            // key-lost notice while the vault is empty.
            if (keyLost && saved == null) {
                publish(token, AuthOutcome.Anonymous("本机无法使用原设备的登录密钥，请重新登录。", false, true))
                return@submit
            }
            // A logged-out or pending-logout record blocks automatic sign-in. A pending one also
            // retries the server revoke.
            if (saved?.loggedOut == true || saved?.pendingLogout == true) {
                locallyBlocked = true
                cookies.clear()
                if (saved.pendingLogout) {
                    finishPendingLogout(saved, token)
                } else {
                    publish(token, AuthOutcome.Anonymous("本机已退出，请重新登录。"))
                }
                return@submit
            }
            if (locallyBlocked) {
                publish(token, AuthOutcome.Anonymous("本机已退出，请重新登录。"))
                return@submit
            }
            // A live cookie takes priority over the saved id.
            val sessionId = cookies.current() ?: saved?.sessionId
            if (sessionId == null) {
                publish(token, AuthOutcome.Anonymous("请先登录。"))
                return@submit
            }
            verifyAndCommit(sessionId, false, token, saved)
        }
    }

    fun prepareLogin() {
        submit { token ->
            val saved = vault.read()
            if (saved?.pendingLogout == true) {
                publish(token, AuthOutcome.Unavailable("原会话退出尚待联网确认，请先点击退出重试。", true, false))
            } else {
                cookies.clear()
                publish(token, AuthOutcome.LoginReady)
            }
        }
    }

    fun completeLogin() {
        submit { token ->
            val saved = vault.read()
            if (saved?.pendingLogout == true) {
                publish(token, AuthOutcome.Unavailable("原会话退出尚待联网确认，请先重试退出。", true, false))
                return@submit
            }
            val sessionId = cookies.current()
            if (sessionId == null) {
                publish(token, AuthOutcome.Anonymous("登录尚未完成。"))
                return@submit
            }
            verifyAndCommit(sessionId, true, token, saved)
        }
    }

    fun logout() {
        // User intent is local before the worker slot runs; a queued restore
        // must not put a just-logged-out identity back on screen.
        locallyBlocked = true
        submit { token ->
            val saved = logoutRecord(vault.read())
            // Nothing is known anywhere, so a logged-out marker record is written to keep the next
            // restore blocked.
            if (saved == null) {
                vault.write(
                    SavedAppSession(
                        sessionId = "",
                        userId = 0,
                        handle = "00000000-0000-0000-0000-000000000000",
                        origin = boundary.origin,
                        loggedOut = true,
                    ),
                )
                cookies.clear()
                publish(token, AuthOutcome.Anonymous("本机已退出。", afterLogout = true))
                return@submit
            }
            if (saved.loggedOut && !saved.pendingLogout) {
                cookies.clear()
                publish(token, AuthOutcome.Anonymous("本机已退出。", afterLogout = true))
                return@submit
            }
            // Pending is saved before the network call, so a failed revoke is retried by a later
            // restore or logout.
            val pending = saved.copy(loggedOut = true, pendingLogout = true)
            vault.write(pending)
            cookies.clear()
            finishPendingLogout(pending, token)
        }
    }

    /**
     * Raising the generation drops queued tasks and undelivered outcomes.
     */
    fun close() {
        generation.incrementAndGet()
        worker.shutdownNow()
    }

    /**
     * A pending record is returned unchanged. Otherwise, a cookie that differs from the committed
     * id is resolved through lastVerified or the server and becomes the target. Before that, a
     * still-active committed session is revoked. A revoked cookie falls back to the committed
     * record.
     */
    private fun logoutRecord(committed: SavedAppSession?): SavedAppSession? {
        if (committed?.pendingLogout == true) return committed
        val cookie = cookies.current() ?: return committed
        if (committed?.sessionId == cookie) return committed

        val candidate = lastVerified?.takeIf { it.sessionId == cookie }
            ?: try {
                val identity = transport.verify(cookie)
                SavedAppSession(cookie, identity.userId, identity.handle, boundary.origin)
            } catch (_: CredentialRevoked) {
                return committed
            }
        if (committed != null && !committed.loggedOut) {
            transport.logout(committed.sessionId)
        }
        return candidate
    }

    /**
     * Only socket, timeout and unknown-host errors become a retryable Unavailable. Other
     * IOExceptions propagate to submit's handler.
     */
    private fun verifyAndCommit(sessionId: String, fromLogin: Boolean, token: Long, saved: SavedAppSession?) {
        try {
            val identity = try {
                transport.verify(sessionId)
            } catch (error: IOException) {
                if (
                    error is SocketException ||
                    error is SocketTimeoutException ||
                    error is UnknownHostException
                ) {
                    failed(error)
                    publish(token, AuthOutcome.Unavailable("身份核验暂时连不上，请检查网络后重试。", false, true))
                    return
                }
                throw error
            }
            // Rechecked after the network call so that a newer request, or a cookie swapped during
            // the verify, is not overwritten.
            if (generation.get() != token) return
            val current = cookies.current()
            if (current != null && current != sessionId) return
            val verified = SavedAppSession(sessionId, identity.userId, identity.handle, boundary.origin)
            lastVerified = verified
            // A different, still-active saved session is revoked on the server before it is
            // replaced.
            if (saved != null && !saved.loggedOut && !saved.pendingLogout && saved.sessionId != sessionId) {
                transport.logout(saved.sessionId)
            }
            vault.write(verified)
            keyLost = false
            if (generation.get() != token) return
            // The cookie is put back only when none is present, for example when starting from the
            // vault's record.
            if (current == null) cookies.restore(sessionId)
            locallyBlocked = false
            publish(token, AuthOutcome.Ready(identity, fromLogin))
        } catch (_: CredentialRevoked) {
            if (generation.get() != token) return
            // The vault is cleared only when it holds this same revoked session.
            if (saved?.sessionId == sessionId) vault.clear()
            cookies.clear()
            publish(token, AuthOutcome.Anonymous("登录已失效，请重新登录。"))
        }
    }

    /**
     * After the revoke succeeds, the id is cleared only if the vault still holds this same pending
     * record. Any failure leaves the record pending and publishes a retryable Unavailable.
     */
    private fun finishPendingLogout(pending: SavedAppSession, token: Long) {
        try {
            transport.logout(pending.sessionId)
            if (generation.get() != token) return
            val current = vault.read()
            if (current?.pendingLogout == true && current.sessionId == pending.sessionId) {
                vault.write(current.copy(sessionId = "", loggedOut = true, pendingLogout = false))
            }
            publish(token, AuthOutcome.Anonymous("本机及服务器会话均已退出。", afterLogout = true))
        } catch (error: Exception) {
            failed(error)
            publish(token, AuthOutcome.Unavailable("本机已退出；服务器撤销待联网确认，可再次点击退出重试。", true))
        }
    }

    /**
     * An exception from the action is reported through failed and published as a generic
     * Unavailable.
     */
    private fun submit(action: (Long) -> Unit) {
        val token = generation.incrementAndGet()
        worker.execute {
            if (token != generation.get()) return@execute
            try {
                action(token)
            } catch (error: Exception) {
                failed(error)
                publish(token, AuthOutcome.Unavailable("身份核验或安全保存未完成，请检查网络和存储后重试。"))
            }
        }
    }

    /**
     * Checked again on the dispatch side, because a newer submit or close may have happened while
     * the outcome was queued.
     */
    private fun publish(token: Long, outcome: AuthOutcome) {
        dispatch {
            if (token == generation.get()) changed(outcome)
        }
    }
}
