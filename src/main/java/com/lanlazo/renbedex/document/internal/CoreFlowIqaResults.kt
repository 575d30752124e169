package com.lanlazo.renbedex.document.internal

import android.graphics.Point
import com.lanlazo.renbedex.document.RenbeDexDocumentAnalyzer
import com.lanlazo.renbedex.document.d_2

/**
 * What the document detector measured in one frame. Confidences, fill, brightness, sharpness and
 * contrast are on a 0..1000 scale; angles are in degrees and padding in pixels of the analysed
 * image. [Int.MIN_VALUE] marks a value that was not measured. [fourCorners] run top left, top
 * right, bottom right, bottom left; [glareBoundingBox] holds the top-left and bottom-right corner
 * of the glare.
 */
class CoreFlowIqaResults(
    val brightness: Int,
    val sharpness: Int,
    val fourCornerConfidence: Int,
    val skewAngle: Int,
    val rotationAngle: Int,
    val horizontalFill: Int,
    val padding: Int,
    val noGlareConfidence: Int,
    val solidBackgroundConfidence: Int,
    val contrastConfidence: Int,
    val mrzConfidence: Int,
    val fourCorners: Array<Point>,
    val documentBoundingBox: Array<Point>,
    val glareBoundingBox: Array<Point>,
    val documentOcr: BaseDocument,
) {
    fun toProcessedResult(): RenbeDexDocumentAnalyzer.Result.Processed.DocumentIqasResult = d_2.a(this)
}
