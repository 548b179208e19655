/*
 * Checks the sign-in rules with the coordinator wired to in-memory fakes: a vault field, a cookie
 * field and a transport whose verify and logout bodies each test swaps. The coordinator's work
 * runs on one worker thread, and drain() waits for that thread to go idle before it reads the
 * outcomes the coordinator handed back. The vault and transport tests instead run the real
 * EncryptedSessionVault against the no-backup files directory. They also run HttpsAuthTransport
 * against a local PortalSite or a bare server whose status and body the test sets.
 */
package club.cydefen.app

import club.cydefen.app.AppHarness.SITE
import club.cydefen.app.auth.AuthCookies
import club.cydefen.app.auth.AuthCoordinator
import club.cydefen.app.auth.AuthOrigin
import club.cydefen.app.auth.AuthOutcome
import club.cydefen.app.auth.AuthTransport
import club.cydefen.app.auth.CredentialRevoked
import club.cydefen.app.auth.EncryptedSessionVault
import club.cydefen.app.auth.HttpsAuthTransport
import club.cydefen.app.auth.SavedAppSession
import club.cydefen.app.auth.SessionVault
import club.cydefen.app.auth.VerifiedIdentity
import club.cydefen.app.stubs.AndroidKeyStoreStandIn
import club.cydefen.app.stubs.PortalSite
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.security.GeneralSecurityException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.AEADBadTagException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the sign-in jobs rest on: the coordinator's branches, the vault's checks, the transport's statuses. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    /**
     * Two distinct 32-character session ids, so each assertion can tell which cookie or saved
     * session a result came from.
     */
    private val first = "a".repeat(32)
    private val second = "b".repeat(32)
    /**
     * A UUID-shaped handle; the vault test shows that a handle not in this shape is refused.
     */
    private val handle = "123e4567-e89b-12d3-a456-426614174000"
    private val origin = AuthOrigin(AuthOrigin.WEBSITE, true)

    /**
     * In-memory vault: read returns whatever the last write left, and clear resets it to null.
     */
    private val vault = object : SessionVault {
        var saved: SavedAppSession? = null
        override fun read() = saved
        override fun write(session: SavedAppSession) { saved = session }
        override fun clear() { saved = null }
    }
    private val cookies = object : AuthCookies {
        // Volatile because the verify bodies below change it from the worker thread while the test
        // thread reads it.
        @Volatile var session: String? = null
        override fun current() = session
        override fun restore(sessionId: String) { session = sessionId }
        override fun clear() { session = null }
    }
    /**
     * Swappable bodies for the transport; each test assigns its own before it calls the
     * coordinator.
     */
    private var verify: (String) -> VerifiedIdentity = { VerifiedIdentity(1, "member", handle) }
    private var logout: (String) -> Unit = {}
    private val transport = object : AuthTransport {
        override fun verify(sessionId: String) = verify.invoke(sessionId)
        override fun logout(sessionId: String) = logout.invoke(sessionId)
    }
    /**
     * One thread, so tasks run in submission order and drain() can wait on the last one.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val outcomes = mutableListOf<AuthOutcome>()
    /**
     * The function { it() } runs whatever it is given at once, on the calling thread, so outcomes
     * reach the list without a looper; the function after it appends each outcome.
     */
    private val coordinator = AuthCoordinator(origin, vault, cookies, transport, worker, { it() }, { outcomes += it }, {})

    /**
     * Submits an empty task and waits up to five seconds for it; since the worker runs tasks in
     * order, everything queued earlier has finished. Returns a copy of the outcomes and empties
     * the list for the next step.
     */
    private fun drain(): List<AuthOutcome> {
        worker.submit {}.get(5, TimeUnit.SECONDS)
        return outcomes.toList().also { outcomes.clear() }
    }

    @Test
    fun staleVerificationsPublishNothing() {
        // The cookie changes while the site answers: the answer belongs to an older cookie.
        cookies.session = first
        // The verify body swaps the cookie before it answers, so the identity it returns belongs
        // to a cookie that is no longer current; the coordinator must neither publish nor save it.
        verify = { cookies.session = second; VerifiedIdentity(1, "member", handle) }
        coordinator.restore()
        assertEquals(emptyList<AuthOutcome>(), drain())
        assertNull(vault.saved)
        // A newer request while one is verifying drops the older result.
        val entered = CountDownLatch(1)
        val release = CountDownLatch(1)
        cookies.session = first
        verify = { entered.countDown(); release.await(); VerifiedIdentity(1, "member", handle) }
        coordinator.restore()
        entered.await(5, TimeUnit.SECONDS)
        coordinator.prepareLogin()
        release.countDown()
        // Only the newer request's outcome arrives; the held verification's identity is dropped
        // and nothing is saved.
        assertEquals(listOf(AuthOutcome.LoginReady), drain())
        assertNull(vault.saved)
    }

    @Test
    fun pendingLogoutBlocksLoginUntilTheSiteConfirmsIt() {
        // The saved session is logged out locally, but the site never confirmed the revoke, and
        // the cookie now holds a different session.
        vault.saved = SavedAppSession(first, 1, handle, SITE, pendingLogout = true, loggedOut = true)
        cookies.session = second
        // Every revoke attempt fails with a connection error until the body is swapped below.
        logout = { throw ConnectException() }
        coordinator.prepareLogin()
        assertTrue((drain().single() as AuthOutcome.Unavailable).pendingLogout)
        // The newer cookie stays in place while login is refused.
        assertEquals(second, cookies.session)
        coordinator.completeLogin()
        assertTrue((drain().single() as AuthOutcome.Unavailable).pendingLogout)
        // restore retries the revoke; when that fails it reports the same pending state with the
        // message below and clears the cookie.
        coordinator.restore()
        assertEquals(
            AuthOutcome.Unavailable("本机已退出；服务器撤销待联网确认，可再次点击退出重试。", true),
            drain().single(),
        )
        assertNull(cookies.session)
        val revoked = mutableListOf<String>()
        // Now the revoke succeeds and records the id it was given.
        logout = { revoked += it }
        coordinator.restore()
        assertTrue((drain().single() as AuthOutcome.Anonymous).afterLogout)
        // The revoke went to the saved session id, not to the cookie's value.
        assertEquals(listOf(first), revoked)
        // Once the site confirms, the session id is emptied and loggedOut is kept, with
        // pendingLogout at its default; user id, handle and origin stay.
        assertEquals(SavedAppSession("", 1, handle, SITE, loggedOut = true), vault.saved)
    }

    @Test
    fun vaultRefusesInvalidSessionsAndTamperedFiles() {
        AndroidKeyStoreStandIn.install()
        val context = RuntimeEnvironment.getApplication()
        val store = EncryptedSessionVault(context, SITE)
        val valid = SavedAppSession(first, 7, handle, SITE)
        // Each copy breaks one rule: a non-website origin, user id 0, a handle not in UUID shape,
        // or an empty session marked both logged out and pending logout. write refuses each with
        // IllegalArgumentException.
        for (invalid in listOf(
            valid.copy(origin = AuthOrigin.LOCAL_FIXTURE),
            valid.copy(userId = 0),
            valid.copy(handle = "not-a-handle"),
            valid.copy(sessionId = "", loggedOut = true, pendingLogout = true),
        )) assertThrows(IllegalArgumentException::class.java) { store.write(invalid) }
        store.write(valid)
        assertEquals(valid, store.read())
        val file = File(context.noBackupFilesDir, "app-auth-v1.bin")
        val bytes = file.readBytes()
        // Flips the lowest bit of the last byte, so the authenticated decryption fails its tag
        // check on the next read.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 1).toByte()
        file.writeBytes(bytes)
        assertThrows(AEADBadTagException::class.java) { store.read() }
        // The key is dropped with the failed file, so later reads fail at once.
        assertThrows(GeneralSecurityException::class.java) { store.read() }
    }

    @Test
    fun transportTellsRevokedFromFailed() {
        val transport = HttpsAuthTransport(origin)
        PortalSite().use { site ->
            site.register("ada", "secret")
            site.start()
            val session = site.signIn("ada", "secret")
            // The session is revoked on the site first, so verify must report CredentialRevoked
            // rather than a plain failure.
            site.revoke(session)
            assertThrows(CredentialRevoked::class.java) { transport.verify(session) }
            // A session already gone on the site leaves nothing to end.
            transport.logout(session)
            // A malformed session id is refused with IllegalArgumentException.
            assertThrows(IllegalArgumentException::class.java) { transport.verify("NOT-A-SESSION") }
        }
        // The handler reads status and body on each request, so changing them below changes the
        // next answer without restarting the server.
        var status = 503
        var body = JSONObject()
        val server = PortalSite.listen().apply {
            createContext("/") { exchange ->
                val bytes = body.toString().toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        try {
            // A 503 is an IOException but not CredentialRevoked, so callers can tell an outage
            // from a revoked session; logout fails the same way.
            val failure = assertThrows(IOException::class.java) { transport.verify(first) }
            assertFalse(failure is CredentialRevoked)
            assertThrows(IOException::class.java) { transport.logout(first) }
            status = 200
            val auth = JSONObject().put("mode", "browser").put("state", "persistent").put("session_handle", handle)
            // Even a 200 with success true, a user and app_auth fields of this shape is reported
            // as CredentialRevoked, so a success status alone does not make verify return an
            // identity.
            body = JSONObject().put("success", true)
                .put("data", JSONObject().put("user", JSONObject().put("id", 1).put("account_type", "member")).put("app_auth", auth))
            assertThrows(CredentialRevoked::class.java) { transport.verify(first) }
        } finally {
            // Stopped with no delay in finally, so a failed assertion does not leave the server
            // running.
            server.stop(0)
        }
    }
}
