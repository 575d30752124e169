package com.lanlazo.renbedex.document.internal

import android.graphics.Point
import com.lanlazo.renbedex.core.Mrz
import com.lanlazo.renbedex.core.RenbeDexSettings.Analysis.Document.Advanced.DocType

/**
 * The text read off a document in a frame: the MICR line of a check, the machine-readable zone of
 * a passport or identity document, or nothing.
 */
sealed class BaseDocument {

    /** The MRZ for the public result, when this is one and the document type carries one. */
    fun toMrz(docType: DocType): Mrz? = when (this) {
        is ExtendedMrz -> if (docType.isMrzDocument) mrz else null
        else -> null
    }

    /** The fields read, by name, or null when nothing was read. */
    fun toDocumentData(): Map<String, String>? = when (this) {
        is Check -> mapOf(
            "routingTransit" to routingTransit,
            "accountNumber" to accountNumber,
            "checkNumber" to checkNumber,
        ).filterValues { it.isNotEmpty() }.ifEmpty { null }
        is ExtendedMrz -> mapOf(
            "documentCode" to mrz.documentCode,
            "issuingCountry" to mrz.issuingCountry,
            "documentNumber" to mrz.documentNumber,
            "dateOfBirth" to mrz.dateOfBirth,
            "dateOfExpiry" to mrz.dateOfExpiry,
            "optionalData1" to mrz.optionalData1,
        )
        NotRead -> null
    }

    /** The MICR line of a check; a field that could not be read is empty. */
    class Check(
        val routingTransit: String,
        val accountNumber: String,
        val checkNumber: String,
    ) : BaseDocument()

    /** A machine-readable zone with the four corners of each character of its optional data. */
    class ExtendedMrz(
        val mrz: Mrz,
        val optionalData1CharCorners: Array<Array<Point>>,
    ) : BaseDocument()

    /** No text was read. */
    object NotRead : BaseDocument()
}
