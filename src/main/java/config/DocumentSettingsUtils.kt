package config

import android.content.res.Configuration
import com.lanlazo.renbedex.core.DocumentIqaCheck
import com.lanlazo.renbedex.core.RenbeDexSettings.Analysis.Document
import com.lanlazo.renbedex.core.RenbeDexSettings.Analysis.Document.Advanced
import com.lanlazo.renbedex.core.RenbeDexSettings.Analysis.Document.Advanced.DocType

/**
 * Document analysis settings with their defaults filled in.
 */
object DocumentSettingsUtils {

    /** Automatic capture unless the settings ask for the user to take the photo. */
    @JvmStatic
    fun resolveTrigger(settings: Document): Document.Trigger = settings.j() ?: Document.Trigger.AUTO

    @JvmStatic
    fun resolveDocType(advanced: Advanced): DocType = advanced.resolveDocType()

    /**
     * The orientation (a [Configuration] orientation) the document is captured in: checks and
     * identity cards lie across the frame, other documents follow the display's [displayOrientation].
     */
    @JvmStatic
    fun resolveCameraOrientation(settings: Document, displayOrientation: Int): Int =
        when (settings.advanced.resolveDocType()) {
            DocType.CHECK_FRONT, DocType.CHECK_BACK, DocType.ID_FRONT, DocType.ID_BACK -> Configuration.ORIENTATION_LANDSCAPE
            else -> displayOrientation
        }

    /** Whether a guide is drawn over the preview for the user to line the document up with. */
    @JvmStatic
    fun isAnyCaptureGuideEnabled(captureGuides: List<Document.CaptureGuide>): Boolean = captureGuides.isNotEmpty()

    /** Longer side in pixels of the frame segment the document is searched in. */
    @JvmStatic
    fun resolveCaptureSegment(advanced: Advanced): Int = advanced.captureSegment ?: 640

    /**
     * The image checks a capture must pass, in the order their hints are shown. By default these are
     * the checks the detector measures: finding the document, its size, position and angle, light,
     * focus and glare.
     */
    @JvmStatic
    fun getPrioritizedIqaChecks(advanced: Advanced): List<DocumentIqaCheck> = advanced.iqaChecks ?: listOf(
        DocumentIqaCheck.FOUR_CORNER_CONFIDENCE,
        DocumentIqaCheck.WITHIN_BOUNDS,
        DocumentIqaCheck.CLOSE_ENOUGH,
        DocumentIqaCheck.GOOD_ANGLE,
        DocumentIqaCheck.NOT_TOO_DARK,
        DocumentIqaCheck.NOT_TOO_BRIGHT,
        DocumentIqaCheck.NO_GLARE,
        DocumentIqaCheck.SHARP_ENOUGH,
    )
}
