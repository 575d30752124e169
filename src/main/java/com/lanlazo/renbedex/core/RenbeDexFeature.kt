package com.lanlazo.renbedex.core

/**
 * Parts of the capture library that a licence key grants one by one, by the name the key lists.
 */
enum class RenbeDexFeature(val value: String) {
    DOCUMENT_ANALYSIS("document_analysis"),
    DOCUMENT_EXTRACTION("document_extraction"),
    FACE_ANALYSIS("face_analysis"),
}
