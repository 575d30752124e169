package com.lanlazo.renbedex.core

import android.util.Base64
import com.lanlazo.renbedex.core.internal.LicensingNativeWrapper
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Reads the licence key of the capture library: Base64 of a JSON object whose "signed" part names
 * the licensee ("gpo"), the last day of validity ("expiry", yyyy-MM-dd or MM/dd/yyyy, UTC) and the
 * days of grace after it ("grace", none when absent). The vendor's native licence verifier decides
 * whether the key has expired and what it grants. A key that cannot be read, that is past its
 * expiry and its grace, or that cannot be verified because the verifier can't be loaded, is
 * refused.
 */
object AccountRelatedDataCallbackWrapper {

    private val verifier = LicensingNativeWrapper()
    private val verifierLoaded by lazy { verifier.tryLoadLibrary() }

    /**
     * @return true while the key is past its expiry but still in its grace period, false while it
     * is valid
     * @throws LicenseException for a key that cannot be read, cannot be verified or is past its
     * grace period
     */
    @JvmStatic
    @Throws(LicenseException::class)
    fun isLicenseExpired(license: String): Boolean {
        val key = read(license)
        if (!verifierLoaded) {
            throw LicenseException("The licence verifier is not available")
        }
        val now = System.currentTimeMillis()
        val expired = verifier.isExpired(license)
        if (expired && now >= key.validUntil + TimeUnit.DAYS.toMillis(key.graceDays.toLong())) {
            throw LicenseException("The licence expired on ${key.expiry}")
        }
        return expired
    }

    /**
     * @throws LicenseException when the key cannot be read, is past its grace period or does not
     * grant [feature]
     */
    @JvmStatic
    @Throws(LicenseException::class)
    fun validateFeature(license: String, feature: String) {
        isLicenseExpired(license)
        if (!verifier.isFeatureLicensed(license, feature)) {
            throw LicenseException("The licence does not grant $feature")
        }
    }

    private class Key(val expiry: String, val validUntil: Long, val graceDays: Int)

    private fun read(license: String): Key {
        val signed = try {
            JSONObject(String(Base64.decode(license, Base64.DEFAULT))).getJSONObject("signed")
        } catch (e: IllegalArgumentException) {
            throw LicenseException("The licence key is not Base64")
        } catch (e: JSONException) {
            throw LicenseException("The licence key cannot be read")
        }
        if (signed.optString("gpo").isBlank()) {
            throw LicenseException("The licence key names no licensee")
        }
        val expiry = signed.optString("expiry")
        val expiryDay = EXPIRY_FORMATS
            .map { DateUtils2.parseTime(expiry, it, currentTimeOnFailure = false) }
            .firstOrNull { it != Long.MIN_VALUE }
            ?: throw LicenseException("The licence key has no readable expiry date")
        return Key(expiry, expiryDay + TimeUnit.DAYS.toMillis(1), signed.optInt("grace", 0))
    }

    private val EXPIRY_FORMATS = listOf("yyyy-MM-dd", "MM/dd/yyyy")
}
