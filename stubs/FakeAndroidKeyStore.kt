// Stand-in for the Android keystore ("AndroidKeyStore" JCA provider), used under Robolectric only: never by the app.
package stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Robolectric has no Android keystore, so androidx.security.crypto's MasterKey and Tink's
 * AndroidKeystoreKmsClient / AndroidKeysetManager (behind EncryptedSharedPreferences) find no
 * "AndroidKeyStore" provider. This one gives them what they call, over an in-memory map:
 *  - KeyStore.getInstance("AndroidKeyStore"): load(null), containsAlias, getKey, deleteEntry, aliases, size
 *  - KeyGenerator.getInstance("AES", "AndroidKeyStore") initialised with a KeyGenParameterSpec: generates
 *    an AES key of spec.getKeySize() bits (128 if unset) and stores it under spec.getKeystoreAlias().
 * Keys are plain [SecretKeySpec]s, so Cipher "AES/GCM/NoPadding" from the JDK's (or Conscrypt's) provider
 * takes them; this provider offers no Cipher. Keys live for the JVM, as on a device they outlive app data.
 *
 * Call [install] in tests (e.g. in @Before) before the first MasterKey / EncryptedSharedPreferences use.
 */
object FakeAndroidKeyStore {
    const val PROVIDER_NAME = "AndroidKeyStore"

    private class StoredKey(val key: SecretKey, val created: Date)

    private val keys = ConcurrentHashMap<String, StoredKey>()

    /** Registers the provider (at the lowest priority) unless one named "AndroidKeyStore" is already there. */
    @JvmStatic
    @Synchronized
    fun install() {
        if (Security.getProvider(PROVIDER_NAME) == null) Security.addProvider(FakeProvider())
    }

    @Suppress("DEPRECATION") // Provider(String, double, String): the one constructor both the JDK and android-all have
    private class FakeProvider : Provider(PROVIDER_NAME, 1.0, "Fake AndroidKeyStore for Robolectric tests") {
        init {
            put("KeyStore.$PROVIDER_NAME", FakeKeyStoreSpi::class.java.name)
            put("KeyGenerator.AES", FakeAesKeyGeneratorSpi::class.java.name)
        }
    }

    class FakeKeyStoreSpi : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}

        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.created?.let { Date(it.time) }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            if (key !is SecretKey) throw KeyStoreException("FakeAndroidKeyStore holds secret keys only")
            keys[alias] = StoredKey(key, Date())
        }

        // No certificates and no encoded entries: MasterKey and Tink never use them.
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("not supported by FakeAndroidKeyStore")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw KeyStoreException("not supported by FakeAndroidKeyStore")
    }

    class FakeAesKeyGeneratorSpi : KeyGeneratorSpi() {
        private var alias: String? = null
        private var keySizeBits = 128
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("init with an android.security.keystore.KeyGenParameterSpec")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("init with an android.security.keystore.KeyGenParameterSpec")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Read by reflection rather than `is KeyGenParameterSpec`: Robolectric may load android.* in another
            // sandbox class loader than the one that registered this provider (it is JVM-wide).
            if (params == null || params.javaClass.name != "android.security.keystore.KeyGenParameterSpec") {
                throw InvalidAlgorithmParameterException("need an android.security.keystore.KeyGenParameterSpec, got $params")
            }
            val alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String?
            val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            if (alias.isNullOrEmpty()) throw InvalidAlgorithmParameterException("KeyGenParameterSpec has no keystore alias")
            val bits = if (size < 0) 128 else size // -1: not set; Android's default for AES is 128
            if (bits != 128 && bits != 192 && bits != 256) throw InvalidAlgorithmParameterException("unsupported AES key size $bits")
            this.alias = alias
            this.keySizeBits = bits
            if (random != null) this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val alias = alias ?: throw IllegalStateException("KeyGenerator not initialised with a KeyGenParameterSpec")
            val bytes = ByteArray(keySizeBits / 8).also { random.nextBytes(it) }
            val key = SecretKeySpec(bytes, "AES")
            keys[alias] = StoredKey(key, Date())
            return key
        }
    }
}
