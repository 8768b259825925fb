/*
 * Saves a Bundle under a fresh random UUID, and only that UUID is written into the caller's system
 * bundle. The Bundle itself goes into an in-memory LruCache and, marshalled through a Parcel and
 * turned into a string, into PreferencesManager. restoreBundle reads the UUID back from the system
 * bundle, tries memory first, then decodes the stored string.
 */
package ru.lanrafen.android.cache

import android.os.Bundle
import android.util.LruCache
import java.util.UUID
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.extensions2.bytesToString
import ru.lanrafen.android.extensions2.getStringExt
import ru.lanrafen.android.extensions2.stringToBytes

/**
 * Keeps bundles in memory and also stores them encoded in the preferences
 * under a random key that is written into the system bundle.
 */
class BundleCache(private val preferencesManager: PreferencesManager) {
    /**
     * LruCache counts each entry as one unless sizeOf is overridden, so this holds up to 2048
     * bundles before evicting the least recently used.
     */
    private val cache = LruCache<String, Bundle>(2048)

    private fun decodeBundle(s: String): Bundle? = bundleFromBytes(stringToBytes(s))

    private fun encodeBundle(bundle: Bundle) = bytesToString(bundleToBytes(bundle))

    private fun bundleFromBytes(bs: ByteArray): Bundle? {
        val p = android.os.Parcel.obtain()
        p.unmarshall(bs, 0, bs.size)
        // unmarshall leaves the position at the end of the data, so rewinding to 0 is needed for
        // readBundle to read from the start.
        p.setDataPosition(0)
        // The class loader lets readBundle rebuild custom Parcelable or Serializable values the
        // bundle holds.
        val b = p.readBundle(BundleCache::class.java.classLoader)
        p.recycle()
        return b
    }

    private fun bundleToBytes(b: Bundle): ByteArray {
        val p = android.os.Parcel.obtain()
        p.writeBundle(b)
        val bs = p.marshall()
        p.recycle()
        return bs
    }

    fun clear() {
        preferencesManager.clearPreferences()
    }

    fun saveBundle(bundleKey: String, bundle: Bundle, systemBundle: Bundle) {
        // A new key on every save, so saving twice under the same bundleKey leaves two stored
        // entries and only the latest UUID in systemBundle.
        val randomUUID = UUID.randomUUID().toString()
        systemBundle.putString(bundleKey, randomUUID)
        cache.put(randomUUID, bundle)
        val encodedBundle = encodeBundle(bundle)
        preferencesManager.saveEncodedState(randomUUID, encodedBundle)
    }

    fun restoreBundle(bundleKey: String, bundle: Bundle?): Bundle? {
        if (bundle == null) {
            return null
        }

        val uuid = bundle.getStringExt(bundleKey)

        var savedBundle = cache[uuid]

        if (savedBundle == null) {
            val encodedState = preferencesManager.getEncodedState(uuid)
            if (encodedState == null) {
                return null
            }
            savedBundle = decodeBundle(encodedState)
        }

        return savedBundle
    }
}
