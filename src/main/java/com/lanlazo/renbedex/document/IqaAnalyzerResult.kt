package com.lanlazo.renbedex.document

import com.lanlazo.renbedex.core.ExtractedDataCorners
import com.lanlazo.renbedex.core.Mrz

/**
 * Represents the results gathered during IQA analysis.
 *
 * @property passedDocumentChecks The checks that passed.
 * @property skippedDocumentChecks The checks that were not performed.
 * @property fourCorners The four corners of the detected document.
 * @property glareCorners The corners of the rectangle bounding the detected glare.
 * @property extractedData The MRZ data read from the document, if any.
 * @property extractedDataCorners The coordinates of each extracted data character, if any.
 */
data class IqaAnalyzerResult(
  val passedDocumentChecks: List<RenbeDexDocumentAnalyzer.Result.Processed.DocumentCheck>,
  val skippedDocumentChecks: List<RenbeDexDocumentAnalyzer.Result.Processed.DocumentCheck>,
  val fourCorners: Array<IntArray>,
  val glareCorners: Array<IntArray>,
  val extractedData: Mrz?,
  val extractedDataCorners: ExtractedDataCorners?
)
