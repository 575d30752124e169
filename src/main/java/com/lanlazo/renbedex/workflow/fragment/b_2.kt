package com.lanlazo.renbedex.workflow.fragment

/**
 * The screens a capture workflow moves to.
 */
enum class b_2 {
    DOCUMENT_ANALYSIS,
    NFC_READER,
}
