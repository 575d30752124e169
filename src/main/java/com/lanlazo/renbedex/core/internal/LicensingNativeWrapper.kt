package com.lanlazo.renbedex.core.internal

import android.util.Log

/**
 * @suppress
 *
 * LicensingNativeWrapper
 *
 * Wraps the native licensing library.
 */
class LicensingNativeWrapper {
    /**
     * This function is a wrapper for loadLibrary to ensure that the native library can be loaded
     * safely and returns whether or not that operation was successful.
     *
     * @return {Boolean} whether the library loaded correctly or not.
     */
    fun tryLoadLibrary(): Boolean {
        // Call this before isExpired or isFeatureLicensed; if the load failed, those external
        // calls throw UnsatisfiedLinkError.
        return try {
            // Android resolves this name to librenbedexLicenseVerifier.so for the device's ABI.
            System.loadLibrary("renbedexLicenseVerifier")
            true
        } catch (e: UnsatisfiedLinkError) {
            // Only a link error is caught; any other throwable from loading reaches the caller.
            Log.e("LicensingInternal", "Unable to load licensing library", e)
            false
        }
    }

    /**
     * Wrapper function to interface with the native checkIsExpired.
     *
     * @param licenseString The contents of the license file.
     * @return {Boolean} Whether the license is expired.
     */
    fun isExpired(licenseString: String): Boolean {
        return checkIsExpired(licenseString)
    }

    /**
     * Wrapper function to interface with the native checkLicense.
     *
     * @param licenseString The contents of the license file.
     * @param featureName A string identifier corresponding to the item that needs licensing.
     * @return {Boolean} Whether the item specified is licensed.
     */
    fun isFeatureLicensed(licenseString: String, featureName: String): Boolean {
        return checkLicense(licenseString, featureName)
    }

    /**
     * JNI binds these by package, class and method name, so renaming any of them breaks the native
     * lookup.
     */
    private external fun checkLicense(s: String, featureName: String): Boolean
    private external fun checkIsExpired(s: String): Boolean
}
