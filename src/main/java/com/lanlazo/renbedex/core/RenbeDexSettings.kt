package com.lanlazo.renbedex.core

import android.os.Bundle
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json
import renbedex.settings.defaultAnalysis

/**
 * Everything one capture session is run with: what is captured ([useCase]), the licence key, how
 * frames are analysed, which camera is used, the NFC reading and the workflow screens. The defaults
 * follow the use case. Settings are written into the session data, the licence left out.
 */
@Serializable
class RenbeDexSettings(
    @SerialName("useCase") val useCase: UseCase,
    @SerialName("license") val license: String,
) {
    @SerialName("analysis")
    var analysis: Analysis = Analysis.defaultAnalysis(useCase)

    @SerialName("camera")
    var camera: Camera = Camera()

    @SerialName("nfc")
    var nfc: Nfc = Nfc()

    /** The screens of the workflow. */
    @JvmField
    @SerialName("workflow")
    val e: Workflow = Workflow()

    init {
        // Only what is not set yet takes the use case's default, so settings read back from JSON
        // keep their own values.
        if (analysis.a.advanced.docType == null) analysis.a.advanced.docType = when (useCase) {
            UseCase.CHECK_FRONT -> Analysis.Document.Advanced.DocType.CHECK_FRONT
            UseCase.CHECK_BACK -> Analysis.Document.Advanced.DocType.CHECK_BACK
            UseCase.ID_FRONT -> Analysis.Document.Advanced.DocType.ID_FRONT
            UseCase.ID_BACK -> Analysis.Document.Advanced.DocType.ID_BACK
            UseCase.PASSPORT -> Analysis.Document.Advanced.DocType.PASSPORT
            else -> Analysis.Document.Advanced.DocType.ANY
        }
        if (camera.profile == null) camera.profile = if (useCase == UseCase.FACE) {
            Camera.Profile.FACE_FRONT_CAMERA
        } else {
            Camera.Profile.DOCUMENT_BACK_CAMERA
        }
    }

    /** A deep copy: changing the copy leaves these settings as they are. */
    fun clone(): RenbeDexSettings {
        val copy = Json.decodeFromString(serializer(), Json.encodeToString(serializer(), this))
        copy.e.copyScreensFrom(e)
        return copy
    }

    enum class UseCase {
        FACE,
        CHECK_FRONT,
        CHECK_BACK,
        BARCODE,
        NFC,
        VOICE,
        PASSPORT,
        ID_FRONT,
        ID_BACK,
        GENERIC_DOCUMENT,
    }

    /**
     * How frames are analysed: the document, face and barcode settings, and the capture limits
     * shared by all of them.
     */
    @Serializable
    class Analysis {
        @SerialName("document")
        var a: Document = Document()

        @SerialName("face")
        var b: Face = Face()

        @SerialName("barcode")
        var c: Barcode = Barcode()

        /** JPEG quality (0..100) of the captured image; null for the use case's default. */
        @SerialName("imageQuality")
        private var imageQuality: Int? = null

        /** Longest side in pixels of the captured image; null for the use case's default. */
        @SerialName("imageLimit")
        private var imageLimit: Int? = null

        @SerialName("motionDetectorSensitivity")
        private var motionDetectorSensitivity: MotionDetectorSensitivity? = null

        /** Whether a face capture also records the frames that prove a live camera. */
        @SerialName("aiBasedRtsEnabled")
        private var aiBasedRtsEnabled: Boolean? = null

        fun b(): Boolean? = aiBasedRtsEnabled

        fun c(): Int? = imageLimit

        fun d(): Int? = imageQuality

        fun e(): MotionDetectorSensitivity? = motionDetectorSensitivity

        fun f(quality: Int) {
            imageQuality = quality
        }

        enum class MotionDetectorSensitivity {
            NONE,
            HIGH,
        }

        enum class AiBasedRtsPayloadSize {
            SMALL,
            NORMAL,
        }

        @Serializable
        class Document {
            @SerialName("trigger")
            private var trigger: Trigger? = null

            @SerialName("advanced")
            var advanced: Advanced = Advanced()

            /** The guides drawn over the preview for the user to line the document up with. */
            @SerialName("captureGuides")
            var captureGuides: List<CaptureGuide> = listOf(CaptureGuide.DOCUMENT_OUTLINE)

            fun j(): Trigger? = trigger

            fun clone(): Document = Json.decodeFromString(serializer(), Json.encodeToString(serializer(), this))

            enum class Trigger {
                AUTO,
                MANUAL,
            }

            enum class CaptureGuide {
                DOCUMENT_OUTLINE,
                GLARE_OUTLINE,
            }

            /**
             * The document type and the limits of the image checks; a null limit takes the
             * default of the document type.
             */
            @Serializable
            class Advanced {
                var docType: DocType? = null
                var minFourCornerConfidence: Int? = null
                var minLandscapeHorizontalFill: Int? = null
                var minPortraitHorizontalFill: Int? = null
                var minPaddingPerMille: Int? = null
                var maxAngle: Int? = null
                var minBrightness: Int? = null
                var maxBrightness: Int? = null
                var minSharpness: Int? = null
                var minContrast: Int? = null
                var minSolidBackgroundConfidence: Int? = null
                var minNoGlare: Int? = null
                var minMrzConfidence: Int? = null
                /** Longer side in pixels of the frame segment the document is searched in. */
                var captureSegment: Int? = null
                /** The image checks a capture must pass, in the order their hints are shown. */
                var iqaChecks: List<DocumentIqaCheck>? = null

                enum class DocType(val isMrzDocument: Boolean) {
                    ANY(false),
                    PASSPORT(true),
                    ID_FRONT(false),
                    ID_BACK(true),
                    CHECK_FRONT(false),
                    CHECK_BACK(false),
                }
            }
        }

        @Serializable
        class Face {
            @SerialName("trigger")
            private var trigger: Trigger? = null

            @SerialName("advanced")
            var advanced: Advanced = Advanced()

            fun b(): Trigger? = trigger

            enum class Trigger {
                AUTO,
                AUTO_SMILE,
                MANUAL,
            }

            @Serializable
            class Advanced {
                /** The face checks a capture must pass, in the order their hints are shown. */
                var iqaChecks: List<FaceIqaCheck>? = null
                /** How long, in milliseconds, the face must pass every check before it is taken. */
                var triggerDelay: Long? = null
            }
        }

        @Serializable
        class Barcode {
            @SerialName("trigger")
            private var trigger: Trigger? = null

            fun c(): Trigger? = trigger

            enum class Trigger {
                AUTO,
                MANUAL,
            }
        }

        companion object
    }

    /** Which camera is used and how. */
    @Serializable
    class Camera {
        @SerialName("profile")
        var profile: Profile? = null

        @JvmField
        @SerialName("advanced")
        var a: Advanced = Advanced()

        enum class Profile {
            DOCUMENT_BACK_CAMERA,
            FACE_FRONT_CAMERA,
            FACE_BACK_CAMERA,
        }

        @Serializable
        class Advanced {
            /** Whether analysis and the photo use the camera's high-resolution sizes. */
            var highResolution: Boolean? = null

            /**
             * JPEG images (as file paths) played in a loop instead of the camera, for trying a
             * capture without a camera.
             */
            var frameInjection: List<String>? = null

            fun c(): List<String>? = frameInjection
        }
    }

    /** Reading the chip of a passport or identity document. */
    @Serializable
    class Nfc {
        /** The machine-readable zone that opens the chip. */
        @SerialName("mrz")
        var mrz: Mrz? = null

        @SerialName("advanced")
        var advanced: Advanced = Advanced()

        @Serializable
        class Advanced {
            var docType: DocType? = null

            enum class DocType {
                PASSPORT,
                ID,
                EU_DL,
            }
        }
    }

    /**
     * The workflow around the capture: its screen with the title and the settings of that screen,
     * the seconds after which a capture may be taken by hand, and whether the taken image is shown
     * for review.
     */
    @Serializable
    class Workflow {
        @SerialName("manualTimeout")
        private var manualTimeoutSeconds: Int? = null

        @SerialName("reviewEnabled")
        private var reviewEnabled: Boolean? = null

        @Transient
        var title: String? = null
            private set

        @Transient
        var screenSettings: Bundle? = null
            private set

        fun d(): Int? = manualTimeoutSeconds

        fun e(): Boolean? = reviewEnabled

        /** Sets the title of the capture screen and the settings it is shown with. */
        fun a(title: String, screenSettings: Bundle) {
            this.title = title
            this.screenSettings = screenSettings
        }

        internal fun copyScreensFrom(other: Workflow) {
            title = other.title
            screenSettings = other.screenSettings?.let { Bundle(it) }
        }
    }
}
