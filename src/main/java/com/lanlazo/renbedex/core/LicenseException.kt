package com.lanlazo.renbedex.core

/**
 * The licence key given to the capture library cannot be read, is past its expiry and grace
 * period, or does not grant what was asked for.
 */
class LicenseException(message: String) : Exception(message)
