/*
 * Gathers signs that the device is rooted or modified into a RootCheckResult. Detector.inspect
 * runs the checks (Play services availability, the Crashlytics root check, test-keys in
 * Build.TAGS, known su paths, a which su command and installed package names from three lists) and
 * stores each finding through setters that mostly return this for chaining. Findings are kept as
 * strings joined with ";" or ","; a null or empty string means nothing was found. isVulnerable,
 * detectionTypes and toString read these fields. When isCompromisedDevice is true, inspect forces
 * the result to look rooted.
 */
package utils

import android.os.Build
import atws.shared.persistent.ConfigStorage
import com.google.firebase.crashlytics.internal.common.CommonUtils
import app.logging.StringUtils
import app.gcm.GcmRegistrationService
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

class RootCheckResult(
    private var crashlyticsRooted: Boolean = false,
    private var rootedPackages: String? = null,
    private var suBinaries: String? = null,
    private var buildProps: String? = null,
    private var googleServicesAvailable: Boolean = false
) {

    companion object {
        /**
         * Delegates straight to the device info object's own package lookup.
         */
        fun isPackageInstalled(deviceInfo: DebitCardEntry, packageName: String)  = deviceInfo.isPackageInstalled(packageName)

        /**
         * findSuBinary checks these paths in this order, and the first one that exists wins.
         */
        @JvmStatic
        val suPaths = arrayOf(
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
        )
        /** Command line that looks up the su binary. */
        @JvmStatic
        val suPaths2 = arrayOf("/system/xbin/which", "su")

        /**
         * Matched as a substring of Build.TAGS, and stored as is when found.
         */
        @JvmStatic
        val testKeysTag = "test-keys"

        /**
         * One package name appears twice here; findRootPackages merges the lists into a
         * LinkedHashSet, so it is checked and reported once.
         */
        @JvmStatic
        val superuserPackages = listOf("com.noshufou.android.su", "com.noshufou.android.su.elite", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su", "com.zachspong.temprootremovejb", "com.ramdroid.appquarantine",
            "eu.chainfire.supersu")

        @JvmStatic
        val dangerousPackages = listOf("com.koushikdutta.rommanager", "com.koushikdutta.rommanager.license", "com.dimonvideo.luckypatcher",
            "com.chelpus.lackypatch", "com.ramdroid.appquarantine", "com.ramdroid.appquarantinepro")

        /**
         * Holds the same names as dangerousPackages; the merge in findRootPackages keeps one copy
         * of each.
         */
        @JvmStatic
        val rootManagerPackages = listOf( "com.koushikdutta.rommanager", "com.koushikdutta.rommanager.license", "com.dimonvideo.luckypatcher",
        "com.chelpus.lackypatch", "com.ramdroid.appquarantine", "com.ramdroid.appquarantinepro")

        /**
         * Simply applies s to t.
         */
        fun matchesPredicate(s: (t:String) -> Boolean, t: String) = s(t)

        @JvmStatic
        fun detect(deviceInfo: DebitCardEntry) : RootCheckResult {
            return Detector.inspect(deviceInfo)
        }
    }

    val buildInfo: String?
        get() = buildProps

    val isCrashlyticsRooted: Boolean
        get() = crashlyticsRooted

    val isGoogleServicesAvailable: Boolean
        get() = googleServicesAvailable

    val detectedRootTypes: String?
        get() = rootedPackages

    val detectedSuBinaries: String?
        get() = suBinaries

    /**
     * Google services availability is only reported and never makes the result vulnerable.
     */
    val isVulnerable: Boolean
        get() = crashlyticsRooted || StringUtils.isNotEmpty(rootedPackages) || StringUtils.isNotEmpty(suBinaries) || StringUtils.isNotEmpty(buildProps)

    /**
     * Codes follow a fixed order; for example, crashlyticsRooted true and suBinaries "/sbin/su"
     * give "crsh,su". Returns null when nothing was found.
     */
    val detectionTypes: String?
        get() {
            if (!isVulnerable) {
                return null
            }
            val list: MutableList<String> = ArrayList()
            if (crashlyticsRooted) {
                list.add("crsh")
            }
            if (StringUtils.isNotEmpty(rootedPackages)) {
                list.add("apk")
            }
            if (StringUtils.isNotEmpty(suBinaries)) {
                list.add("su")
            }
            if (StringUtils.isNotEmpty(buildProps)) {
                list.add("prop")
            }
            return list.joinToString(",")
        }

    fun setBuildProps(buildInfo: String?): RootCheckResult {
        buildProps = buildInfo
        return this
    }

    fun setCrashlyticsRooted(crashlyticsRooted: Boolean): RootCheckResult {
        this.crashlyticsRooted = crashlyticsRooted
        return this
    }

    fun setRootedPackages(rootManagement: String?): RootCheckResult {
        rootedPackages = rootManagement
        return this
    }

    fun setGoogleServicesAvailable(googleServicesAvailable: Boolean) {
        this.googleServicesAvailable = googleServicesAvailable
    }

    fun setSuBinaries(suBinaryPath: String?): RootCheckResult {
        suBinaries = suBinaryPath
        return this
    }

    /**
     * Each present finding is followed by a comma, so a Crashlytics-only result reads "detected
     * vulnerability:CrashlyticsRooted,".
     */
    override fun toString(): String {
        val vulnerable = isVulnerable
        val st = StringBuilder(if (vulnerable) "detected vulnerability" else "NO vulnerability detected")
        // Appended straight after the opening phrase, with no space.
        if (!googleServicesAvailable) {
            st.append("(No Google services available)")
        }
        if (vulnerable) {
            st.append(":")
            if (crashlyticsRooted) {
                st.append("CrashlyticsRooted")
                st.append(",")
            }
            if (StringUtils.isNotEmpty(rootedPackages)) {
                st.append("Rooted packages detected($rootedPackages)")
                st.append(",")
            }
            if (StringUtils.isNotEmpty(suBinaries)) {
                st.append("SU binaries detected($suBinaries)")
                st.append(",")
            }
            if (StringUtils.isNotEmpty(buildProps)) {
                st.append("Build properties detected ($buildProps)")
                st.append(",")
            }
        }
        return st.toString()
    }

    object Detector {

        fun checkTestKeys(): String? {
            val buildTags = Build.TAGS
            return if (buildTags != null && buildTags.contains(testKeysTag)) testKeysTag else null
        }

        /**
         * Returns the first existing path, or null if none exist.
         */
        fun findSuBinary(): String? {
            for (path in suPaths) {
                if (File(path).exists()) {
                    return path
                }
            }
            return null
        }

        /*
		 * Runs the "which su" command; returns the command when it prints a result.
		 */
        fun runWhichSu(): String? {
            // A missing which binary makes exec throw; the catch below turns that into a null
            // result.
            var result: String? = null
            var inp: BufferedReader? = null
            var process: Process? = null
            try {
                // Runs the which binary with "su" as its argument; any output line counts as a hit
                // and yields "/system/xbin/which;su".
                process = Runtime.getRuntime().exec(suPaths2)
                inp = BufferedReader(InputStreamReader(process.inputStream))
                if (inp.readLine() != null) {
                    result = suPaths2.joinToString(";")
                }
            } catch (t: Throwable) {
                /* forget it, root cannot be checked */
            } finally {
                // Runs on success and failure alike, so the stream is closed and the child process
                // ended either way.
                inp?.close()
                process?.destroy()
            }
            return result
        }

        /**
         * Keeps the order superuser, root manager, then dangerous names, and returns an empty
         * string when none are installed.
         */
        fun findRootPackages(deviceInfo: DebitCardEntry) : String {
            val pkgs = LinkedHashSet<String>()
            pkgs.addAll(superuserPackages)
            pkgs.addAll(rootManagerPackages)
            pkgs.addAll(dangerousPackages)

            // matchesPredicate only applies the lambda, so this keeps names for which
            // deviceInfo.isPackageInstalled is true.
            val installed = pkgs.filter { matchesPredicate({ (deviceInfo.isPackageInstalled(it)) }, it) }
            return installed.joinToString(";")
        }

        fun inspect(deviceInfo: DebitCardEntry): RootCheckResult {
            val rootedResult = RootCheckResult()
            // Set first because the Crashlytics check below runs only when services are available;
            // otherwise crashlyticsRooted stays false.
            rootedResult.setGoogleServicesAvailable(GcmRegistrationService.checkPlayServices())

            val deviceRisks = isCompromisedDevice(deviceInfo)
            if (rootedResult.isGoogleServicesAvailable) {
                rootedResult.setCrashlyticsRooted(deviceRisks || CommonUtils.isRooted())
            }
            rootedResult.setBuildProps(checkTestKeys())

            // Joins both su findings, e.g. "/sbin/su,/system/xbin/which;su"; if both are null the
            // empty string counts as no finding.
            rootedResult
                .setSuBinaries(listOfNotNull(findSuBinary(), runWhichSu())
                .joinToString(","))

            // On a simulated rooted device the su finding is replaced by the first superuser
            // package name and the package scan is skipped, so rootedPackages stays null.
            if (deviceRisks) {
                rootedResult.setSuBinaries(superuserPackages[0])
            } else {
                rootedResult.setRootedPackages(findRootPackages(deviceInfo))
            }
            return rootedResult
        }

        /**
         * Both conditions must hold, so the simulated-root setting has no effect on a device that
         * is not a debug device.
         */
        fun isCompromisedDevice(deviceInfo: DebitCardEntry): Boolean = deviceInfo.isDebugDevice() && ConfigStorage.ChartPreferencesHolder.simulateRootedDevice()
    }

}
