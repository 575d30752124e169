package com.lanlazo.renbedex.document

import android.graphics.Point
import android.util.Log
import android.util.Size
import com.lanlazo.renbedex.core.ExtractedDataCorners
import com.lanlazo.renbedex.core.RenbeDexSettings
import com.lanlazo.renbedex.core.MibiData
import com.lanlazo.renbedex.core.RenbeDexSettings.Analysis.Document.Advanced.DocType
import com.lanlazo.renbedex.document.RenbeDexDocumentAnalyzer.Result.Processed.DocumentCheck
import com.lanlazo.renbedex.document.internal.BaseDocument
import com.lanlazo.renbedex.document.internal.CoreFlowIqaResults
import com.lanlazo.renbedex.document.internal.SpikeNormalizer
import config.maxAngle
import config.maxBrightness
import config.minBrightness
import config.minContrast
import config.minFourCornerConfidence
import config.minLandscapeHorizontalFill
import config.minMrzConfidence
import config.minNoGlare
import config.minPaddingPerMille
import config.minPortraitHorizontalFill
import config.minSharpness
import config.minSolidBackgroundConfidence
import config.resolveDocType
import app.camera.frame.FrameMetadata
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * This keeps state between frames: the spike normalizers and the last logged UXP. Frames should
 * therefore go through one instance in order.
 */
class DocumentIqaAnalyzer(
  private val settings: RenbeDexSettings.Analysis.Document,
  private val useNormalizers: Boolean,
) {

  companion object {
    fun isAspectRatioValid(docType: DocType, aspectRatio: Double, isLandScape: Boolean): Boolean {
      return when (docType) {
        DocType.ID_FRONT, DocType.ID_BACK -> {
          // Landscape passes between 1.288 and 1.698, and portrait between about 0.465 and 0.875.
          // Every other doc type always passes.
          abs((if (isLandScape) 1.493 else 1 / 1.493) - aspectRatio) <= 0.205
        }
        else -> true
      }
    }
  }

  /**
   * The doc type is resolved once, when the analyzer is constructed.
   */
  private val docType = settings.advanced.resolveDocType()

  private var generalDocumentUxp = JSONObject()
  private var lastUxp = JSONObject()
  private var failedChecks = JSONObject()
  /**
   * This holds the codes of skipped checks for the log. It is not the same as the DocumentCheck
   * lists passed to the check methods.
   */
  private var skippedChecks = mutableListOf<String>()
  private val mibiLogger = MibiData.getSessionLogger()

  /**
   * These are created on first use, which happens only when useNormalizers is true.
   */
  private val sharpnessNormalizer by lazy { SpikeNormalizer(settings.advanced.minSharpness(), 2) }
  private val glareNormalizer by lazy { SpikeNormalizer(settings.advanced.minNoGlare(), 2) }

  fun analyze(coreFlowIqaResults: CoreFlowIqaResults, frameMetadata: FrameMetadata): IqaAnalyzerResult {
    val passedChecks = mutableListOf<DocumentCheck>()
    val skippedChecks = mutableListOf<DocumentCheck>()

    val documentCorners = coreFlowIqaResults.fourCorners.toArray()
    val rawGlareBoundingBox = coreFlowIqaResults.glareBoundingBox.toArray()
    // Expands the two raw glare points into four rectangle corners; raw (10,20),(50,80) gives
    // (10,80),(50,80),(50,20),(10,20). The raw box must hold at least two points.
    val glareBoundingBox = Array(4) { intArrayOf(rawGlareBoundingBox[0][0], rawGlareBoundingBox[1][1]) }.apply {
      this[1][0] = rawGlareBoundingBox[1][0] ; this[1][1] = rawGlareBoundingBox[1][1]
      this[2][0] = rawGlareBoundingBox[1][0] ; this[2][1] = rawGlareBoundingBox[0][1]
      this[3][0] = rawGlareBoundingBox[0][0] ; this[3][1] = rawGlareBoundingBox[0][1]
    }

    val aspectRatio = computeAspectRatio(documentCorners)

    // A negative confidence is only logged and is still compared against the minimum below.
    if (coreFlowIqaResults.fourCornerConfidence < 0) {
      Log.e("IqaAnalyzer", "4c confidence: ${coreFlowIqaResults.fourCornerConfidence} for docType: ${docType.name}")
    }

    // A low four-corner confidence and a bad aspect ratio both fail the same check, but each
    // records its own code.
    val hasFourCorners = coreFlowIqaResults.fourCornerConfidence >= settings.advanced.minFourCornerConfidence()
    val hasValidAspectRatio = isAspectRatioValid(docType, aspectRatio, frameMetadata.alignedWithDevice)

    if (hasFourCorners && hasValidAspectRatio) {
      passedChecks += DocumentCheck.IS_WITHIN_MIN_FOUR_CORNER_CONFIDENCE
    } else {
      if (!hasFourCorners) {
        this.failedChecks.put("DAIFC", coreFlowIqaResults.fourCornerConfidence)
      }
      if (!hasValidAspectRatio) {
        this.failedChecks.put("DAIAR", aspectRatio)
      }
    }

    checkPadding(coreFlowIqaResults, passedChecks, frameMetadata.size)
    checkHorizontalFill(coreFlowIqaResults, passedChecks, frameMetadata.alignedWithDevice)
    checkSkewAngle(coreFlowIqaResults, passedChecks)
    checkRotationAngle(coreFlowIqaResults, passedChecks)
    // Brightness looks at the checks already passed, so it has to run after the padding, fill and
    // angle checks.
    checkBrightness(coreFlowIqaResults, passedChecks, skippedChecks)
    checkContrast(coreFlowIqaResults, passedChecks)
    checkSolidBackground(coreFlowIqaResults, passedChecks)
    checkSharpness(coreFlowIqaResults, passedChecks, skippedChecks)
    checkGlare(coreFlowIqaResults, passedChecks, skippedChecks)
    checkByDocType(coreFlowIqaResults, passedChecks, skippedChecks)

    commitResults()
    return IqaAnalyzerResult(
      passedChecks,
      skippedChecks,
      documentCorners,
      glareBoundingBox,
      coreFlowIqaResults.documentOcr.toMrz(docType),
      extractDataCorners(coreFlowIqaResults.documentOcr)
    )
  }

  /**
   * Keeps only the first failed code in this priority order and drops the rest. If nothing failed,
   * the result is empty.
   */
  private fun filterFailed(failed: JSONObject): JSONObject {
    return JSONObject().apply {
      listOf("DAIFC", "DAIGC", "DAIMF", "DAIMP", "DAISA", "DAIRA", "DAISC", "DAICC", "DAIBC", "DAIXB",
        "DAIMB", "DAIAR", "DAIMC", "DAIPM").firstOrNull {
        failed.has(it)
      }?.let {
        put(it, failed.get(it))
      }
    }
  }

  /**
   * Corners must be four points in order around the quad. The +1 on each edge keeps the height
   * above zero when corners coincide. Corners (0,0),(149,0),(149,99),(0,99) give 150 / 100 = 1.5.
   */
  private fun computeAspectRatio(corners: Array<IntArray>): Double {
    //calculate top line edge length
    val tlen = sqrt(abs((corners[1][0] - corners[0][0]).toDouble()).pow(2.0) + abs((corners[1][1] - corners[0][1]).toDouble()).pow(2.0)) + 1
    //calculate right side edge length
    val rlen = sqrt(abs((corners[2][0] - corners[1][0]).toDouble()).pow(2.0) + abs((corners[2][1] - corners[1][1]).toDouble()).pow(2.0)) + 1
    //calculate bottom line edge length
    val blen = sqrt(abs((corners[3][0] - corners[2][0]).toDouble()).pow(2.0) + abs((corners[3][1] - corners[2][1]).toDouble()).pow(2.0)) + 1
    //calculate left side edge length
    val llen = sqrt(abs((corners[3][0] - corners[0][0]).toDouble()).pow(2.0) + abs((corners[3][1] - corners[0][1]).toDouble()).pow(2.0)) + 1
    //calculate average height
    val avg_height = (llen + rlen) / 2
    //calculate average width
    val avg_width = (tlen + blen) / 2
    return avg_width / avg_height
  }

  private fun checkSolidBackground(results: CoreFlowIqaResults, passedChecks: MutableList<DocumentCheck>) {
    if (results.solidBackgroundConfidence >= settings.advanced.minSolidBackgroundConfidence()) {
      passedChecks += DocumentCheck.IS_WITHIN_MAX_BUSY_BACKGROUND
    } else {
      failedChecks.put("DAIBC", results.solidBackgroundConfidence)
    }
  }

  private fun checkPadding(results: CoreFlowIqaResults, passedChecks: MutableList<DocumentCheck>, size: Size) {
    // The padding setting is given in thousandths of the frame's smaller dimension
    val paddingPercentage = settings.advanced.minPaddingPerMille()
    val maxDimension = min(size.height, size.width)
    // The result is truncated. A 1080x1920 frame with a setting of 50 needs at least 1080 * 0.05 =
    // 54 px of padding.
    val minPadding = (maxDimension * (paddingPercentage / 1000f)).toInt()

    if (results.padding >= minPadding) {
      passedChecks += DocumentCheck.IS_WITHIN_MIN_PADDING
    } else {
      failedChecks.put("DAIMP", results.padding)
    }
  }

  private fun checkBrightness(
    results: CoreFlowIqaResults, passedChecks: MutableList<DocumentCheck>, skippedChecks: MutableList<DocumentCheck>
  ) {
    // Brightness is judged only when it was measured and the checks appended so far meet the
    // required set.
    if (results.brightness != Int.MIN_VALUE && passedChecks.hasRequiredChecks()) {
      if (results.brightness < settings.advanced.maxBrightness()) {
        passedChecks += DocumentCheck.IS_WITHIN_MAX_BRIGHTNESS
      } else {
        failedChecks.put("DAIXB", results.brightness)
      }
      if (results.brightness >= settings.advanced.minBrightness()) {
        passedChecks += DocumentCheck.IS_WITHIN_MIN_BRIGHTNESS
      } else {
        failedChecks.put("DAIMB", results.brightness)
      }
    } else {
      // Brightness was not measured or cannot be judged yet, so both brightness checks are skipped.
      skippedChecks += DocumentCheck.IS_WITHIN_MAX_BRIGHTNESS
      skippedChecks += DocumentCheck.IS_WITHIN_MIN_BRIGHTNESS
      this.skippedChecks.add("DAIMB")
      this.skippedChecks.add("DAIXB")
    }
  }

  private fun checkHorizontalFill(results: CoreFlowIqaResults, passedChecks: MutableList<DocumentCheck>, isLandscape: Boolean) {
    val minimumHorizontalFill =
      if (isLandscape) settings.advanced.minLandscapeHorizontalFill() else settings.advanced.minPortraitHorizontalFill()
    if (results.horizontalFill >= minimumHorizontalFill) {
      passedChecks += DocumentCheck.IS_WITHIN_MIN_HORIZONTAL_FILL
    } else {
      failedChecks.put("DAIMF", results.horizontalFill)
    }
  }

  private fun checkSharpness(
    results: CoreFlowIqaResults, passedChecks: MutableList<DocumentCheck>, skippedChecks: MutableList<DocumentCheck>
  ) {
    // Int.MIN_VALUE marks a value that was not measured, so the check is skipped rather than
    // failed.
    if (results.sharpness == Int.MIN_VALUE) {
      skippedChecks += DocumentCheck.IS_WITHIN_MIN_SHARPNESS
      this.skippedChecks.add("DAISC")
    } else if (results.sharpness >= settings.advanced.minSharpness() && (!useNormalizers || !sharpnessNormalizer.checkIfSpikeCausedByNormalizer(results.sharpness))
    ) {
      passedChecks += DocumentCheck.IS_WITHIN_MIN_SHARPNESS
    } else {
      failedChecks.put("DAISC", results.sharpness)
    }
  }

  private fun checkContrast(results: CoreFlowIqaResults, passedChecks: MutableList<DocumentCheck>) {
    if (results.contrastConfidence >= settings.advanced.minContrast()) {
      passedChecks += DocumentCheck.IS_WITHIN_MIN_CONTRAST
    } else {
      failedChecks.put("DAICC", results.contrastConfidence)
    }
  }

  private fun checkGlare(
    results: CoreFlowIqaResults, passedChecks: MutableList<DocumentCheck>, skippedChecks: MutableList<DocumentCheck>
  ) {
    if (results.noGlareConfidence == Int.MIN_VALUE) {
      skippedChecks += DocumentCheck.IS_WITHIN_MAX_GLARE
      this.skippedChecks.add("DAIGC")
    } else if (useNormalizers && glareNormalizer.checkIfSpikeCausedByNormalizer(results.noGlareConfidence)) {
      // A spike in the glare value is not trusted, so the check is skipped for this frame
      skippedChecks += DocumentCheck.IS_WITHIN_MAX_GLARE
      this.skippedChecks.add("DAIGC")
    } else if (results.noGlareConfidence >= settings.advanced.minNoGlare()) {
      passedChecks += DocumentCheck.IS_WITHIN_MAX_GLARE
    } else {
      failedChecks.put("DAIGC", results.noGlareConfidence)
    }
  }

  private fun checkSkewAngle(results: CoreFlowIqaResults, passedChecks: MutableList<DocumentCheck>) {
    if (results.skewAngle <= settings.advanced.maxAngle()) {
      passedChecks += DocumentCheck.IS_WITHIN_MAX_SKEW_ANGLE
    } else {
      failedChecks.put("DAISA", results.skewAngle)
    }
  }

  private fun checkRotationAngle(results: CoreFlowIqaResults, passedChecks: MutableList<DocumentCheck>) {
    if (results.rotationAngle <= settings.advanced.maxAngle()) {
      passedChecks += DocumentCheck.IS_WITHIN_MAX_ROTATION_ANGLE
    } else {
      failedChecks.put("DAIRA", results.rotationAngle)
    }
  }

  // region Document-specific checks

  private fun checkByDocType(
    results: CoreFlowIqaResults, checks: MutableList<DocumentCheck>, skippedChecks: MutableList<DocumentCheck>
  ) {
    when (docType) {
      DocType.CHECK_BACK -> checkCheckBackMrz(results, checks, skippedChecks)
      DocType.CHECK_FRONT -> checkCheckFrontMrz(results, checks, skippedChecks)
      else -> checkOtherDocumentMrz(results, checks, skippedChecks)
    }
  }

  /**
   * For a check back, extraction confidence passes whenever it was measured. The document counts
   * as wrong only when MRZ confidence reaches the minimum and check details were read.
   */
  private fun checkCheckBackMrz(
    results: CoreFlowIqaResults,
    passedChecks: MutableList<DocumentCheck>,
    skippedChecks: MutableList<DocumentCheck>
  ) {
    if (results.mrzConfidence == Int.MIN_VALUE) {
      skippedChecks += DocumentCheck.IS_WITHIN_MIN_EXTRACTION_CONFIDENCE
      this.skippedChecks.add("DAIMC")
    } else {
      passedChecks += DocumentCheck.IS_WITHIN_MIN_EXTRACTION_CONFIDENCE
    }

    // Check details read with enough MRZ confidence mean that this is not the back of the check.
    val incorrectDocument =
      (results.mrzConfidence >= settings.advanced.minMrzConfidence() && hasCheckDetails(results.documentOcr))
    if (!incorrectDocument) {
      passedChecks += DocumentCheck.IS_CORRECT_DOCUMENT
    } else {
      if (results.mrzConfidence >= settings.advanced.minMrzConfidence()) {
        failedChecks.put("DAIMC", results.mrzConfidence)
      }
      if (hasCheckDetails(results.documentOcr)) {
        failedChecks.put("DAIPM", "")
      }
    }
  }

  /**
   * For a check front, extraction confidence passes whenever it was measured, with no threshold.
   */
  private fun checkCheckFrontMrz(
    results: CoreFlowIqaResults, passedChecks: MutableList<DocumentCheck>, skippedChecks: MutableList<DocumentCheck>
  ) {
    if (results.mrzConfidence == Int.MIN_VALUE) {
      skippedChecks += DocumentCheck.IS_WITHIN_MIN_EXTRACTION_CONFIDENCE
      this.skippedChecks.add("DAIMC")
    } else {
      passedChecks += DocumentCheck.IS_WITHIN_MIN_EXTRACTION_CONFIDENCE
    }

    // The front of a check is only accepted when check details were read.
    val incorrectDocument = !hasCheckDetails(results.documentOcr)
    if (!incorrectDocument) {
      passedChecks += DocumentCheck.IS_CORRECT_DOCUMENT
    } else {
      failedChecks.put("DAIPM", "")
    }
  }

  /**
   * Other doc types always pass the correct-document check. Doc types without an MRZ pass
   * extraction confidence whenever it was measured.
   */
  private fun checkOtherDocumentMrz(
    results: CoreFlowIqaResults, passedChecks: MutableList<DocumentCheck>, skippedChecks: MutableList<DocumentCheck>
  ) {
    passedChecks += DocumentCheck.IS_CORRECT_DOCUMENT
    if (results.mrzConfidence == Int.MIN_VALUE) {
      skippedChecks += DocumentCheck.IS_WITHIN_MIN_EXTRACTION_CONFIDENCE
      this.skippedChecks.add("DAIMC")
    } else if (!docType.isMrzDocument || results.mrzConfidence >= settings.advanced.minMrzConfidence()) {
      passedChecks += DocumentCheck.IS_WITHIN_MIN_EXTRACTION_CONFIDENCE
    } else {
      failedChecks.put("DAIMC", results.mrzConfidence)
    }
  }

  /**
   * Only check OCR results can carry details, and any one non-empty field is enough.
   */
  private fun hasCheckDetails(results: BaseDocument): Boolean {
    return when (results) {
      is BaseDocument.Check -> results.accountNumber.isNotEmpty() || results.checkNumber.isNotEmpty() || results.routingTransit.isNotEmpty()
      else -> false
    }
  }

  // endregion

  private fun extractDataCorners(documentOcr: BaseDocument): ExtractedDataCorners? {
    return when (documentOcr) {
      is BaseDocument.ExtendedMrz -> {
        ExtractedDataCorners(
          documentOcr.optionalData1CharCorners.map {
            it.toArray()
          }.toTypedArray()
        )
      }
      else -> null
    }
  }

  /**
   * Each point becomes an [x, y] pair.
   */
  private fun Array<Point>.toArray(): Array<IntArray> {
    return Array(size) { intArrayOf(get(it).x, get(it).y) }
  }

  /**
   * Failed and skipped codes are reset every frame. The UXP object is replaced only after it is
   * logged, so an unlogged one is overwritten on the next frame.
   */
  private fun commitResults() {
    generalDocumentUxp.put("Failed", filterFailed(failedChecks).toString())
    generalDocumentUxp.put("Skipped", skippedChecks.joinToString())
    failedChecks = JSONObject()
    skippedChecks.clear()
    if (!generalDocumentUxp.isSameJson(lastUxp)) {
      // Only log the document UXP when it differs from the last logged one.
      mibiLogger.logEvent("FDCAF", generalDocumentUxp.toString())
      lastUxp = generalDocumentUxp
      generalDocumentUxp = JSONObject()
    }
  }

  /**
   * Equal only when both objects hold the same keys with equal values.
   */
  private fun JSONObject.isSameJson(other: JSONObject): Boolean {
    return if (length() != other.length()) {
      false
    } else {
      for (key in keys()) {
        if (!other.has(key) || get(key) != other.get(key)) {
          return false
        }
      }
      true
    }
  }
}
