package com.lanlazo.renbedex.core

import kotlinx.serialization.Serializable

/**
 * What was read off a captured document: the machine-readable zone found by the image checks, the
 * fields read by the licensed extraction (by field name; null when extraction is not licensed or
 * read nothing) and where the characters of the optional data lie.
 */
@Serializable
class DocumentExtraction(
    val extractedDataQuadBoundingBox: Mrz?,
    val documentData: Map<String, String>?,
    val extractedDataCornersMap: ExtractedDataCorners?,
)
