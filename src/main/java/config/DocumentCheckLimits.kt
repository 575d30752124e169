package config

import com.lanlazo.renbedex.core.RenbeDexSettings.Analysis.Document.Advanced
import com.lanlazo.renbedex.core.RenbeDexSettings.Analysis.Document.Advanced.DocType

// The limits of the document image checks: the value set in the settings, else the default.
// Confidences, fill, brightness, sharpness and contrast are on the detector's 0..1000 scale,
// angles in degrees, padding in thousandths of the frame's shorter side.

fun Advanced.resolveDocType(): DocType = docType ?: DocType.ANY

fun Advanced.minFourCornerConfidence(): Int = minFourCornerConfidence ?: 500

fun Advanced.minLandscapeHorizontalFill(): Int = minLandscapeHorizontalFill ?: 550

fun Advanced.minPortraitHorizontalFill(): Int = minPortraitHorizontalFill ?: 700

fun Advanced.minPaddingPerMille(): Int = minPaddingPerMille ?: 10

fun Advanced.maxAngle(): Int = maxAngle ?: 10

fun Advanced.minBrightness(): Int = minBrightness ?: 250

fun Advanced.maxBrightness(): Int = maxBrightness ?: 950

fun Advanced.minSharpness(): Int = minSharpness ?: 300

fun Advanced.minContrast(): Int = minContrast ?: 150

fun Advanced.minSolidBackgroundConfidence(): Int = minSolidBackgroundConfidence ?: 300

fun Advanced.minNoGlare(): Int = minNoGlare ?: 600

fun Advanced.minMrzConfidence(): Int = minMrzConfidence ?: 500
