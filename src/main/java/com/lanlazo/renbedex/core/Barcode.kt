package com.lanlazo.renbedex.core

import kotlinx.serialization.Serializable

/**
 * A barcode read during a capture: its text and its symbology (for example "PDF417").
 */
@Serializable
class Barcode(val value: String, val format: String)
