/*
 * Prepares the Robolectric application as a device would before the app's own start-up runs.
 * onCreate gives the package a signature, creates every content provider the manifest declares,
 * and swaps in an in-memory AndroidKeyStore, then calls super.onCreate so start-up code finds all
 * three in place. DeviceKeyStore maps two JCA service names to Store and Generator, which share
 * one companion map of keys by alias: the generator writes to it, and the store reads, lists and
 * deletes from it. A Generator must be initialised with a KeyGenParameterSpec before it makes a
 * key, since only that init records the alias.
 */
package com.it.squads

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.security.keystore.KeyGenParameterSpec
import com.it.squads.util.AppController
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * The app as Android starts it: the package has a signing key, as every installed app has, and the manifest's content
 * providers are made before the app, which Robolectric does only when they are first asked for; the AndroidKeyStore
 * security provider, which Robolectric lacks, is installed.
 */
class HostApplication : AppController() {
    override fun onCreate() {
        // The internal PackageInfo is changed in place, so later getPackageInfo calls report this
        // signature array.
        shadowOf(packageManager).getInternalMutablePackageInfo(packageName).signatures = arrayOf(Signature("00"))
        // orEmpty covers a manifest with no providers, where Android leaves the providers array
        // null.
        for (provider in packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
        }
        // addProvider refuses a name that is already installed, so any earlier AndroidKeyStore is
        // removed first, including one left by a previous test's application in this JVM.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(DeviceKeyStore())
        super.onCreate()
    }
}

/** The device's AndroidKeyStore as far as the app uses it: AES keys made by its KeyGenerator, kept by alias in memory. */
class DeviceKeyStore : Provider("AndroidKeyStore", 1.0, "AndroidKeyStore in memory") {
    init {
        // The JCA makes a fresh Store or Generator from these class names on each getInstance, so
        // key state lives only in the companion map.
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    /**
     * The map is shared by the whole JVM and nothing here clears it, so keys made in one test are
     * still present in later ones.
     */
    companion object { val keys = HashMap<String, Key>() }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Java's KeyStore must be loaded before use; the map is already in memory, so load has
         * nothing to read and just succeeds.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        /**
         * Raw-key entries, certificate entries and saving to a stream are refused; the certificate
         * queries below answer null or false because no entry holds a chain.
         */
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCreationDate(alias: String): Date? = null
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        /**
         * Any other parameter type fails with ClassCastException; the alias is kept here until
         * engineGenerateKey.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * getInstance without a provider name takes the most preferred AES generator, and
         * addProvider placed this provider last, so a platform generator makes a 256-bit key
         * whatever size the spec asked. The key is then filed under the alias and replaces any
         * earlier key of that name.
         */
        override fun engineGenerateKey(): SecretKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also { keys[alias] = it }
    }
}
