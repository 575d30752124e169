/*
 * MibiData is a process-wide singleton that gathers telemetry for one capture session and encodes
 * it as a JSON "Mibi" document. startSession lets one tag claim the session, picks a random id and
 * wipes earlier data. SessionLogger objects capture that id and write settings, camera info,
 * events and session infos only while their id still matches. buildMibiJson reads the shared state
 * under lock and encodes it with kotlinx.serialization. Custom serializers trim the settings and
 * choose SessionInfo subclasses by their "Type" string.
 */
package com.lanlazo.renbedex.core

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONException
import org.json.JSONObject

object MibiData {
    // guards the session data
    private val lock = Any()
    // lock when building mibi data
    private val buildLock = Any()
    /**
     * Non-null means the session belongs to this tag. The setter is public, so code outside
     * startSession and clearSession can also change it.
     */
    @JvmStatic
    var sessionTag: String? = null
    /**
     * Random value in 0..100000000, or null while no session is open; SessionLogger.isCurrent
     * compares its captured id against this.
     */
    var sessionId: Int? = null
        private set
    /**
     * Written through SessionLogger.setCameraInfo and cleared by both kinds of reset.
     */
    var cameraInfo: RenbeDexCameraInfo? = null
    /**
     * Taken at startSession; only reset(false) clears it, so it survives reset(true).
     */
    var originalSettings: RenbeDexSettings? = null
        private set
    var finalSettings: RenbeDexSettings? = null
    /**
     * Replaced with a fresh start time on every full reset; SessionLogger.getMetaData hands out
     * this instance or a copy of it.
     */
    var metaData: MetaData = MetaData(System.currentTimeMillis())
        private set
    private val eventLog = Uxp()
    /**
     * Appended by SessionLogger.addSessionInfo; when it is non-empty, the build functions use it
     * instead of sessionInfosByType.
     */
    val sessionInfos = ArrayList<SessionInfo>()
    /**
     * Keyed by the runtime class name of the first info passed to putSessionInfos; each put
     * replaces the whole list for that key.
     */
    private val sessionInfosByType = HashMap<String, List<SessionInfo>>()
    /**
     * Encoded into PlatformPrivate next to the camera info; neither reset branch touches it.
     */
    private var microphoneInfo: MicrophoneInfo? = null
    /**
     * With explicitNulls = false, null properties are left out of the output instead of being
     * written as null. ignoreUnknownKeys only matters when decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    @JvmStatic
    fun startSession(tag: String, settings: RenbeDexSettings): Boolean {
        // if there isn't already a session tag, set it and generate a new session id; until the
        // session is cleared, no other tag can start a session
        if (sessionTag == null) {
            // Example: with no owner, startSession("A", s) sets the tag, draws an id, wipes the
            // data and returns true. A later startSession("B", s) leaves everything untouched and
            // returns false. Calling startSession("A", s) again keeps the id but wipes and
            // re-stores the settings.
            sessionTag = tag
            var nextId: Int
            // Redraws only when the draw equals a still-stored id, which can happen if sessionTag
            // was nulled directly; a new session then never reuses the previous id.
            do {
                nextId = (0..100000000).random()
            } while (sessionId != null && nextId == sessionId)
            sessionId = nextId
        }

        // clear session info when a new session is started
        if (sessionTag == tag) {
            // Must run before the next line, because reset(false) also nulls originalSettings.
            reset(false)
            originalSettings = settings.clone()
        }

        return sessionTag == tag
    }

    @JvmStatic
    fun clearSession(tag: String) {
        // Only the owning tag can clear. Collected data stays in place, and loggers holding the
        // old id stop being current. A logger created while sessionId is null holds null and
        // counts as current until a new id is drawn.
        if (sessionTag == tag) {
            sessionTag = null
            sessionId = null
        }
    }

    @JvmStatic
    fun buildRenbeDexMibiData(context: Context): RenbeDexMibiData {
        // Takes buildLock and then, inside buildMibiJson, lock, so concurrent builds run one at a
        // time and lock is always taken second in this path.
        return synchronized(buildLock) {
            val mibiJson = buildMibiJson(context)

            // Built separately from the copy inside the JSON string. A null ANDROID_ID becomes an
            // empty string.
            val deviceInfo = DeviceInfo(
                manufacturer = Build.MANUFACTURER,
                device = Build.DEVICE,
                model = Build.MODEL,
                os = Build.VERSION.RELEASE,
                id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            )

            // Same choice as in buildMibiJson. Example: list empty and map {Document -> [d1], Face
            // -> [f1, f2]} gives three entries in HashMap iteration order. If both are empty, the
            // empty list is returned.
            val sessionInfo = when {
                sessionInfos.isNotEmpty() -> sessionInfos
                sessionInfosByType.isNotEmpty() -> {
                    val list = ArrayList<SessionInfo>()
                    sessionInfosByType.forEach {
                        list.addAll(it.value)
                    }
                    list
                }
                else -> sessionInfos
            }

            RenbeDexMibiData(mibiJson, deviceInfo, sessionInfo)
        }
    }

    @JvmStatic
    fun buildMibiJson(context: Context): String {
        // Holding lock keeps reset and logEvent from changing the event log or fields while they
        // are read and encoded.
        return synchronized(lock) {
            val deviceInfo = DeviceInfo(
                manufacturer = Build.MANUFACTURER,
                device = Build.DEVICE,
                model = Build.MODEL,
                os = Build.VERSION.RELEASE,
                id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            )
            val modules = buildModuleList()
            // Null when no session settings are stored or the license cannot be parsed;
            // explicitNulls = false then drops the "License" key.
            val license = originalSettings?.let { settings -> parseLicense(settings) }
            val sdkInfo = SdkInfo(modules, license)

            // Both settings objects pass through RenbeDexSettingsSerializer, which strips the
            // license and trims the NFC MRZ block.
            val platformPrivate = PlatformPrivate(eventLog, originalSettings, finalSettings, cameraInfo, microphoneInfo)

            // Same choice as in buildRenbeDexMibiData: the list first, then the per-type map
            // flattened in hash order.
            val sessionInfo = when {
                sessionInfos.isNotEmpty() -> sessionInfos
                sessionInfosByType.isNotEmpty() -> {
                    val list = ArrayList<SessionInfo>()
                    sessionInfosByType.forEach {
                        list.addAll(it.value)
                    }
                    list
                }
                else -> sessionInfos
            }

            val mibi = Mibi(
                mibiVersion = "2.3",
                platform = "Android",
                deviceInfo = deviceInfo,
                sdkInfo = sdkInfo,
                platformPrivate = platformPrivate,
                sessionInfo = sessionInfo
            )

            json.encodeToString(mibi)
        }
    }

    /**
     * Base64-decodes settings.license, reads it as JSON and takes "gpo" and "expiry" from its
     * "signed" object. Bad Base64 throws IllegalArgumentException, and missing keys or malformed
     * JSON throw JSONException; both give null.
     */
    fun parseLicense(settings: RenbeDexSettings): SdkInfo.License? {
        // decode the license and parse out the gpo and expiry date
        return try {
            val decodedBytes = Base64.decode(settings.license, Base64.DEFAULT)
            val decoded = String(decodedBytes)
            val obj = JSONObject(decoded).getJSONObject("signed")
            val gpo = obj.getString("gpo")
            val expiryDate = obj.getString("expiry")
            // Example: {"signed":{"gpo":"","expiry":"x"}} decodes fine but yields null because gpo
            // is blank.
            if (gpo.isNullOrBlank() || expiryDate.isNullOrBlank()) {
                null
            } else {
                SdkInfo.License(
                    gpo = gpo,
                    expiryDate = expiryDate
                )
            }

        } catch (err: JSONException) {
            null
        } catch (err: IllegalArgumentException) {
            null
        }
    }

    fun loadModuleInfo(moduleInfoClassName: String): ModuleInfo? {
        return try {
            // instantiate the module info class through its first declared constructor
            val c = Class.forName(moduleInfoClassName).declaredConstructors.first().newInstance()
            // An instance that is not a ModuleInfo gives null without logging.
            if (c is ModuleInfo) {
                c
            } else {
                null
            }

        } catch (err: ClassNotFoundException) {
            Log.e("MibiData", "Unable to find class $moduleInfoClassName")
            null
        } catch (err: ClassCastException) {
            Log.e("MibiData", "Unable to cast class $moduleInfoClassName")
            null
        }
    }

    /**
     * Core is always first, then the loaded modules in list order. Example: if only the camera and
     * face classes load, the result is [core, camera, face].
     */
    fun loadModules(modules: List<String>): ArrayList<SdkInfo.Module> {
        val foundModules = ArrayList<SdkInfo.Module>()

        // core module is always present, so it is added directly
        val core = CoreModuleInfo()
        foundModules.add(
            SdkInfo.Module(
                name = core.getName(),
                version = core.getVersion(),
            )
        )

        for (className in modules) {
            val moduleInfo = loadModuleInfo(className)
            if (moduleInfo != null) {
                foundModules.add(
                    SdkInfo.Module(
                        name = moduleInfo.getName() ,
                        version = moduleInfo.getVersion()
                    )
                )
            }
        }
        return foundModules
    }

    fun buildModuleList(): List<SdkInfo.Module> {
        // Names that do not resolve at runtime are logged and left out of the "Modules" list.
        return loadModules(listOf(
            "com.lanlazo.renbedex.barcode.BarcodeAnalysisModuleInfo",
            "com.lanlazo.renbedex.camera.CameraModuleInfo",
            "com.lanlazo.renbedex.classifier.DocumentClassifierModuleInfo",
            "com.lanlazo.renbedex.controller.ControllersModuleInfo",
            "com.lanlazo.renbedex.detector.FeatureDetectorModuleInfo",
            "com.lanlazo.renbedex.document.DocumentAnalysisModuleInfo",
            "com.lanlazo.renbedex.face.FaceAnalysisModuleInfo",
            "com.lanlazo.renbedex.nfc.NfcModuleInfo",
            "com.lanlazo.renbedex.voice.VoiceProcessorModuleInfo",
            "com.lanlazo.renbedex.workflow.WorkflowsModuleInfo"
        ))
    }

    fun getSessionLogger(): SessionLogger {
        // Captures the id current at this moment, so the logger stays bound to this session even
        // after a new one starts.
        return SessionLogger(sessionId)
    }

    fun logEvent(event: String, vararg data: String) {
        // Uses the same lock as buildMibiJson so an event cannot be added while the log is being
        // encoded.
        synchronized(lock) {
            eventLog.addEvent(event, *data)
        }
    }

    /**
     * keepSession = true drops only per-capture data and keeps the original settings, metadata and
     * event log. false also clears those and restarts the event log's time base.
     */
    fun reset(keepSession: Boolean) {
        synchronized(lock) {
            if (keepSession) {
                cameraInfo = null
                finalSettings = null
                sessionInfos.clear()
                sessionInfosByType.clear()
            } else {
                cameraInfo = null
                originalSettings = null
                finalSettings = null
                metaData = MetaData(System.currentTimeMillis())
                sessionInfos.clear()
                sessionInfosByType.clear()
                eventLog.clear()
            }
        }
    }

    fun putSessionInfos(sessionInfo: SessionInfo, vararg otherSessionInfos: SessionInfo) {
        // Example: putSessionInfos(d1) then putSessionInfos(d2, d3) leaves only [d2, d3] under the
        // DocumentSessionInfo class name. Mixed types are all filed under the first argument's
        // class.
        val k = sessionInfo::class.java.name
        val v = mutableListOf(sessionInfo)
        v.addAll(otherSessionInfos)
        sessionInfosByType[k] = v
    }

    /**
     * Every write is gated on isCurrent, so a logger from an ended or replaced session silently
     * does nothing; reads are not gated.
     */
    class SessionLogger(val sessionId: Int?) {
        /**
         * Snapshot of the session settings taken when the logger is created, unaffected by later
         * resets.
         */
        val originalSettings = MibiData.originalSettings?.clone()

        fun isCurrent(): Boolean {
            // Example: a logger created with id 42 stops being current after clearSession plus a
            // new startSession that draws 7.
            return sessionId == MibiData.sessionId
        }

        fun logEvent(event: String, vararg data: String) {
            if (isCurrent()) {
                MibiData.logEvent(event, *data)
            }
        }

        fun setCameraInfo(cameraInfo: RenbeDexCameraInfo?) {
            if (isCurrent()) {
                MibiData.cameraInfo = cameraInfo
            }
        }

        fun getCameraInfo(): RenbeDexCameraInfo? {
            return MibiData.cameraInfo
        }

        fun setSettings(settings: RenbeDexSettings?) {
            if (isCurrent()) {
                // Assigns the outer MibiData.finalSettings, which buildMibiJson encodes as
                // "FinalSettings".
                finalSettings = settings
            }
        }

        fun getMetaData(): MetaData {
            // return a copy of the metadata if session doesn't match
            return if (isCurrent()) {
                metaData
            } else {
                // A stale logger that bumps counters such as autoTries changes only this detached
                // copy, not the live session's metadata.
                metaData.copy()
            }
        }

        fun addSessionInfo(sessionInfo: SessionInfo) {
            if (isCurrent()) {
                sessionInfos.add(sessionInfo)
            }
        }

        fun addSessionInfos(sessionInfo: SessionInfo, vararg otherSessionInfos: SessionInfo) {
            if (isCurrent()) {
                putSessionInfos(sessionInfo, *otherSessionInfos)
            }
        }

        fun end(keepSession: Boolean = false) {
            if (isCurrent()) {
                // Defaults to a full wipe; a stale logger cannot reset the data of a newer
                // session.
                reset(keepSession)
            }
        }
    }

    data class MetaData(
        var sessionStartTime: Long,
        var autoTries: Int = 0,
        var manualTries: Int = 0,
        var nfcTries: Int = 0,
        var voiceTries: Int = 0
    )

    // region Metadata Classes
    @Serializable
    data class Mibi(
        @SerialName("MibiVersion") val mibiVersion: String,
        @SerialName("Platform") val platform: String,
        @SerialName("DeviceInfo") val deviceInfo: DeviceInfo,
        @SerialName("SdkInfo") val sdkInfo: SdkInfo,
        @SerialName("PlatformPrivate") val platformPrivate: PlatformPrivate,
        @SerialName("SessionInfo") val sessionInfo: List<SessionInfo>
    )

    @Serializable
    data class DeviceInfo(
        @SerialName("Manufacturer") val manufacturer: String,
        @SerialName("Device") val device: String,
        @SerialName("Model") val model: String,
        @SerialName("OS") val os: String,
        @SerialName("ID") val id: String
    )

    /**
     * Encoded under "SdkInfo": the module names and versions from buildModuleList plus the parsed
     * license.
     */
    @Serializable
    data class SdkInfo(
        @SerialName("Modules") val modules: List<Module>,
        @SerialName("License") val license: License?
    ) {
        @Serializable
        data class Module(
            @SerialName("Name") val name: String,
            @SerialName("Version") val version: String
        )
        @Serializable
        data class License(
            @SerialName("GPO") val gpo: String,
            @SerialName("ExpiryDate") val expiryDate: String
        )
    }

    /**
     * Removes "license" from the encoded settings and reduces nfc.mrz to its "type" field alone.
     * The encoded settings must contain an "nfc" object, otherwise the !! throws.
     */
    object RenbeDexSettingsSerializer : JsonTransformingSerializer<RenbeDexSettings>(RenbeDexSettings.serializer()) {
        override fun transformSerialize(element: JsonElement): JsonElement {
            val map = element.jsonObject
                .filterNot {
                   it.key == "license"
                }
                .toMutableMap()

            // Example: {"mrz":{"type":"X","k":1},"a":2} becomes {"mrz":{"type":"X"},"a":2}. If mrz
            // has no type, the nfc block is left as it is.
            val nfcType = map["nfc"]!!.jsonObject["mrz"]?.jsonObject?.get("type")
            if (nfcType != null) {
                val nfcSettings = map["nfc"]!!.jsonObject.toMutableMap()
                nfcSettings["mrz"] = JsonObject(mapOf("type" to nfcType))
                map["nfc"] = JsonObject(nfcSettings)
            }

            return JsonObject(map)
        }
    }

    /**
     * Both settings fields use RenbeDexSettingsSerializer; null fields are omitted under the json
     * configuration.
     */
    @Serializable
    data class PlatformPrivate(
        @SerialName("UXP") val uxp: Uxp,
        @SerialName("OriginalSettings") @Serializable(with = RenbeDexSettingsSerializer::class) val originalSettings: RenbeDexSettings? = null,
        @SerialName("FinalSettings") @Serializable(with = RenbeDexSettingsSerializer::class) val finalSettings: RenbeDexSettings? = null,
        @SerialName("CameraInfo") val cameraInfo: RenbeDexCameraInfo? = null,
        @SerialName("MicrophoneInfo") val microphoneInfo: MicrophoneInfo? = null,
    )

    @Serializable
    data class MicrophoneInfo(
        @SerialName("Type") val type: String? = null,
        @SerialName("SampleRate") val sampleRate: Int? = null,
        @SerialName("Encoding") val encoding: String? = null
    )
    /**
     * Uses SessionInfoSerializer, so decoding picks the subclass from each object's "Type" value.
     */
    @Serializable(SessionInfoSerializer::class)
    sealed class SessionInfo {
        abstract val type: String
        abstract val totalDuration: Long
    }

    @Serializable
    data class DocumentSessionInfo(
        @SerialName("DocType") val docType: String? = null,
        @SerialName("ClassificationType") val classificationType: String? = null,
        @SerialName("MrzExtracted") val mrzExtracted: Boolean? = null,
        @SerialName("OptionalDataRedacted") val optionalDataRedacted: Boolean? = null,
        @SerialName("EnhancedManual") val enhancedManual: Boolean? = null,
        @SerialName("Mode") val mode: String? = null,
        @SerialName("FourCorners") val fourCorners: Array<IntArray>? = null,
        @SerialName("DeviceOrientation") val deviceOrientation: String? = null,
        @SerialName("DocumentOrientation") val documentOrientation: String? = null,
        @SerialName("Warnings") val warnings: List<String>? = null,
        @SerialName("JpegQuality") val jpegQuality: Int? = null,
        @SerialName("TotalDuration") override val totalDuration: Long,
        @SerialName("AutoTries") val autoTries: Int? = null,
        @SerialName("ManualTries") val manualTries: Int? = null,
        @SerialName("IqaRequired") val iqasRequired: Boolean? = null,
    ) : SessionInfo() {
        @EncodeDefault @SerialName("Type") override val type: String = "Document"
    }

    @Serializable
    data class BarcodeSessionInfo(
        @SerialName("BarcodeType") val barcodeType: String? = null,
        @SerialName("DeviceOrientation") val deviceOrientation: String? = null,
        @SerialName("DocumentOrientation") val documentOrientation: String? = null,
        @SerialName("JpegQuality") val jpegQuality: Int? = null,
        @SerialName("TotalDuration") override val totalDuration: Long,
        @SerialName("AutoTries") val autoTries: Int? = null,
        @SerialName("ManualTries") val manualTries: Int? = null,
    ) : SessionInfo() {
        @EncodeDefault @SerialName("Type") override val type: String = "Barcode"
    }

    @Serializable
    data class FaceSessionInfo(
        @SerialName("Mode") val mode: String? = null,
        @SerialName("Smile") val smile: Boolean? = null,
        @SerialName("DeviceOrientation") val deviceOrientation: String? = null,
        @SerialName("Warnings") val warnings: List<String>? = null,
        @SerialName("JpegQuality") val jpegQuality: Int? = null,
        @SerialName("TotalDuration") override val totalDuration: Long,
        @SerialName("AutoTries") val autoTries: Int? = null,
        @SerialName("ManualTries") val manualTries: Int? = null,
    ) : SessionInfo() {
        @EncodeDefault @SerialName("Type") override val type: String = "Face"
    }

    /**
     * Encoded under the "CA" key of NfcSessionInfo.
     */
    @Serializable
    data class NfcChipAuthentication(
        @SerialName("Enabled") val enabled: Boolean,
        @SerialName("Performed") val performed: Boolean,
    )

    @Serializable
    data class NfcSessionInfo(
        @SerialName("DocumentCode") val documentCode: String? = null,
        @SerialName("IssuingCountry") val issuingCountry: String? = null,
        @SerialName("Nationality") val nationality: String? = null,
        @SerialName("IssueDate") val issueDate: String? = null,
        @SerialName("Unlock") val unlock: String? = null,
        @SerialName("CA") val ca: NfcChipAuthentication? = null,
        @SerialName("Warnings") val warnings: List<List<String>>? = null,
        @SerialName("DGs") val dgs: List<String>? = null,
        @SerialName("OptionalDataRedacted") val optionalDataRedacted: Boolean? = null,
        @SerialName("TotalDuration") override val totalDuration: Long,
        @SerialName("Tries") val tries: Int? = null,
    ) : SessionInfo() {
        @EncodeDefault @SerialName("Type") override val type: String = "NFC"
    }

    @Serializable
    data class VoiceSessionInfo(
        @SerialName("Flow") val flow: Flow? = null,
        @SerialName("SNR") val snr: Float? = null,
        @SerialName("SpeechDuration") val speechDuration: Int? = null,
        @SerialName("Warnings") val warnings: List<List<String>>? = null,
        @SerialName("TotalDuration") override val totalDuration: Long,
        @SerialName("Tries") val tries: Int? = null,
    ) : SessionInfo() {
        @EncodeDefault @SerialName("Type") override val type: String = "Voice"

        /**
         * Encoded by constant name, "Enrollment" or "Verification".
         */
        enum class Flow {
            Enrollment,
            Verification
        }
    }
    // endregion
    object SessionInfoSerializer : JsonContentPolymorphicSerializer<SessionInfo>(SessionInfo::class) {
        override fun selectDeserializer(element: JsonElement): DeserializationStrategy<SessionInfo> {
            // The deserializer is picked by the object's Type property. Otherwise it falls back to
            // the sealed SessionInfo serializer.
            return serializerFor(element.jsonObject["Type"]?.jsonPrimitive?.contentOrNull ?: "")
        }

        /**
         * The strings must match the subclasses' Type defaults, e.g. {"Type":"Face"} selects
         * FaceSessionInfo. Any other value, or a missing Type read as "", falls to the sealed
         * serializer.
         */
        fun serializerFor(type: String): KSerializer<out SessionInfo> {
            return when (type) {
                "NFC" -> NfcSessionInfo.serializer()
                "Face" -> FaceSessionInfo.serializer()
                "Voice" -> VoiceSessionInfo.serializer()
                "Document" -> DocumentSessionInfo.serializer()
                "Barcode" -> BarcodeSessionInfo.serializer()
                else -> SessionInfo.serializer()
            }
        }
    }

    @Serializable
    class Uxp {
        val events = ArrayList<List<String>>()

        @Transient
        var startTime = System.currentTimeMillis()

        fun addEvent(event: String, vararg data: String) {
            // Example: startTime 1000, now 1250, addEvent("capture", "a") stores ["capture",
            // "250", "a"].
            events.add(listOf(event, "${System.currentTimeMillis() - startTime}", *data))
        }

        fun clear() {
            events.clear()
            // Resetting the time base makes the elapsed times of later events count from the
            // clear.
            startTime = System.currentTimeMillis()
        }
    }
}
