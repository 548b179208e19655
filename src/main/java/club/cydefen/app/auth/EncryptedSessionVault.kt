/*
 * Keeps one saved session as AES-GCM-encrypted JSON in an AtomicFile under no-backup storage,
 * keyed by an Android Keystore entry. write validates the session, serializes it, encrypts it with
 * origin-bound associated data and replaces the file atomically; read reverses those steps,
 * validates again, and returns null when neither the file nor its backup exists. A failed
 * decryption deletes the key, so later reads fail until a write generates a new one. The public
 * methods are synchronized on the instance, so their calls never interleave.
 */
package club.cydefen.app.auth

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONException
import org.json.JSONObject

class EncryptedSessionVault(
    context: Context,
    private val origin: String,
    private val keyAlias: String = KEY_ALIAS,
) : SessionVault {
    private val file = AtomicFile(File(context.noBackupFilesDir, "app-auth-v1.bin"))
    /**
     * Binding the origin as associated data means a file written under one origin fails GCM
     * authentication when read by a vault built with another.
     */
    private val additionalData = "CydeFen.AppAuth.v1:$origin".toByteArray(Charsets.UTF_8)

    @Synchronized
    @Throws(IOException::class, GeneralSecurityException::class, JSONException::class, IllegalArgumentException::class)
    override fun read(): SavedAppSession? {
        // The .bak is checked too, since AtomicFile.openRead can recover data from that backup.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) {
            return null
        }
        // Only the base file's length is checked here, and it is zero when just the backup exists;
        // the bytes actually read are checked below.
        check(file.baseFile.length() <= 8_192) { "Invalid auth file length" }
        val encoded = file.openRead().use { it.readBytes() }
        // 30 bytes is the smallest possible record: 1 version byte + 12 IV bytes + 16 tag bytes +
        // at least 1 plaintext byte.
        require(encoded.size in 30..8_192 && encoded[0].toInt() == 1) { "Invalid auth file format" }
        val root = decrypt(encoded)
        // A missing or mistyped required key throws JSONException; a record without logged_out
        // reads as false.
        val session = SavedAppSession(
            sessionId = root.getString("sid"),
            userId = root.getLong("user"),
            handle = root.getString("handle"),
            origin = root.getString("origin"),
            pendingLogout = root.getBoolean("pending_logout"),
            loggedOut = root.optBoolean("logged_out", false),
        )
        validate(session)
        require(Regex("^[a-f0-9-]{36}$").matches(session.handle))
        return session
    }

    @Throws(
        IOException::class, GeneralSecurityException::class, JSONException::class,
        IllegalArgumentException::class,
    )
    /**
     * Any GeneralSecurityException, whether a tag mismatch or the missing-key error from
     * key(create = false), deletes the keystore entry before rethrowing, so the next write
     * generates a fresh key.
     */
    private fun decrypt(encoded: ByteArray): JSONObject = try {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Layout: version byte, 12-byte IV, then ciphertext with tag.
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(create = false),
            GCMParameterSpec(128, encoded.copyOfRange(1, 13)),
        )
        cipher.updateAAD(additionalData)
        // doFinal checks the 128-bit tag over the associated data and ciphertext and throws on any
        // mismatch.
        val plain = cipher.doFinal(encoded, 13, encoded.size - 13)
        JSONObject(String(plain, Charsets.UTF_8))
    } catch (exception: GeneralSecurityException) {
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(keyAlias)
        throw exception
    }

    @Synchronized
    @Throws(IOException::class, GeneralSecurityException::class, IllegalArgumentException::class)
    override fun write(session: SavedAppSession) {
        validate(session)
        val plain = JSONObject()
            .put("sid", session.sessionId)
            .put("user", session.userId)
            .put("handle", session.handle)
            .put("origin", session.origin)
            .put("pending_logout", session.pendingLogout)
            .put("logged_out", session.loggedOut)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the keystore picks a random one, returned by cipher.iv; decrypt
        // expects it to be 12 bytes.
        cipher.init(Cipher.ENCRYPT_MODE, key(create = true))
        cipher.updateAAD(additionalData)
        // Example: 150 bytes of JSON become 1 + 12 + 150 + 16 = 179 bytes.
        val encoded = byteArrayOf(1) + cipher.iv + cipher.doFinal(plain)
        // On any exception failWrite discards the new data and the error is rethrown.
        val output = file.startWrite()
        try {
            output.write(encoded)
            file.finishWrite(output)
        } catch (exception: Exception) {
            file.failWrite(output)
            throw exception
        }
    }

    @Synchronized
    override fun clear() {
        // delete removes the base file and its backup; the check turns any leftover into an
        // IllegalStateException.
        file.delete()
        check(!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) {
            "Auth file removal failed"
        }
    }

    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, KeyStoreException::class,
        NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableKeyException::class, CertificateException::class,
    )
    /**
     * Returns the stored AES key; when none exists, reads fail with UnrecoverableKeyException,
     * while writes generate a 256-bit GCM key with no padding that needs no user authentication.
     */
    private fun key(create: Boolean): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        if (!create) throw UnrecoverableKeyException("Stored auth key unavailable; login required")
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").run {
            init(
                KeyGenParameterSpec.Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(false)
                    .build(),
            )
            generateKey()
        }
    }

    private fun validate(session: SavedAppSession) {
        // Example: loggedOut = true, pendingLogout = false, userId = 0 passes; the same with
        // pendingLogout = true fails, as does a different origin.
        require(session.origin == origin && (session.userId > 0L || session.loggedOut && !session.pendingLogout))
        // The handle must be exactly 36 characters from lowercase hex digits and hyphens.
        require(Regex("^[a-f0-9-]{36}$").matches(session.handle))
        // The session id is 32 lowercase letters or digits, or empty only for a finished logout.
        require(
            Regex("^[a-z0-9]{32}$").matches(session.sessionId) ||
                session.loggedOut && !session.pendingLogout && session.sessionId.isEmpty(),
        )
    }

    companion object {
        private const val KEY_ALIAS = "cydefen.app.auth.aes.v1"
    }
}
