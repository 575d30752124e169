package com.lanlazo.renbedex.core

import kotlinx.serialization.Serializable

/**
 * The machine-readable zone of a passport or identity document, as read from its image: the zone's
 * layout ([type]: TD1, TD2 or TD3), the document code and issuing country, and the fields that
 * open the document's chip.
 */
@Serializable
data class Mrz(
    val type: String,
    val documentCode: String,
    val issuingCountry: String,
    val documentNumber: String,
    val dateOfBirth: String,
    val dateOfExpiry: String,
    val optionalData1: String,
)
