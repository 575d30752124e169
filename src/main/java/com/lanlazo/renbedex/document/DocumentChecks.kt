package com.lanlazo.renbedex.document

import com.lanlazo.renbedex.document.RenbeDexDocumentAnalyzer.Result.Processed.DocumentCheck

/**
 * Whether the document was found and lies fully, large enough and straight in the frame: the
 * checks that must have passed before light and focus are judged.
 */
internal fun List<DocumentCheck>.hasRequiredChecks(): Boolean = b_2.a(this)
