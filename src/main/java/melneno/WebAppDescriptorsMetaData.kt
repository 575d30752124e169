/*
 * Each enum entry names one webapp descriptor file kept in shared persistent storage and knows
 * which consumer parses its text. Files are stored under a key made from fileName plus a suffix
 * derived from the app version, except CRYPTO, which uses its bare name. readFile turns every
 * failure into an empty string, which each loader treats as "log a warning and skip". filePayload
 * reports a stored version only when the content parses as a JSON object, so listPayloads yields a
 * null version for missing or malformed files. Storage must be initialized first; otherwise reads
 * return empty text and saves only log.
 */
package melneno

import crypto.CryptoBadgeDescriptors
import app.quoteinfo.ui.QuoteInfoPermissions
import atws.shared.persistent.CdSectionWrapperId
import atws.shared.persistent.SharedPersistentStorage
import column.WebAppColumnsDescriptorWrapper
import control.Control
import org.json.JSONObject
import app.logging.StringUtils
import utils.AppFacade
import utils.PrefixedLogger2
import utils.CryptUtils

/**
 * Map of all webapp descriptor files that the client will load from files system (persistence).
 * This is a central point for file names and descriptor update functions.
 *
 * Any file name should be defined here and nowhere else.
 * After adding a file only loadFromPersistence( ) method should be implemented.
 */
enum class WebAppDescriptorsMetaData(val fileName: String) {
    COLUMNS("columns.json") {
        override fun loadFromPersistence() {
            val txt = readFile()
            if (StringUtils.isNotEmpty(txt)) {
                WebAppColumnsDescriptorWrapper.load(txt)
                // CD sections are initialized only after the columns wrapper has loaded, and only
                // when two-factor is enabled.
                if (Control.getInstance().authStore.isTwoFactorEnabled())
                    CdSectionWrapperId.initAllSections()
            } else {
                logger.warn(".loadFromPersistence Cannot initialize columns wrapper. Content: '$txt'")
            }
        }
    },
    QUOTE_INFO("quote_info.json") {
        override fun loadFromPersistence() {
            val txt = readFile()
            if (StringUtils.isNotEmpty(txt)) {
                QuoteInfoPermissions.initialize(txt)
            } else {
                logger.warn(".loadFromPersistence Quote info and permission data cannot be initialized. Content: '$txt'")
            }
        }
    },
    CRYPTO("crypto.json") {
        // Crypto descriptor is shared and not bound to the user
        override fun encryptUserFileName(): String = fileName

        override fun loadFromPersistence() {
            val txt = readFile()
            if (StringUtils.isNotEmpty(txt)) {
                CryptoBadgeDescriptors.load(txt)
            } else {
                logger.warn(".loadFromPersistence Crypto badge descriptor cannot be initialized. Content: '$txt'")
            }
        }
    },
    WEBAPPS("webapps.json") {
        override fun loadFromPersistence() {
            val txt = readFile()
            if (StringUtils.isNotEmpty(txt)) {
                RestWebAppDescriptor.createDescriptors(txt)
            } else {
                logger.warn(".loadFromPersistence webapps descriptors cannot be initialized. Content: '$txt'")
            }
        }
    },
    QD_SECTIONS("qd_sections.json") {
        override fun loadFromPersistence() {
            val txt = readFile()
            if (StringUtils.isNotEmpty(txt)) {
                WebAppWidget.parseSections(txt, logger)
            } else {
                logger.warn(".loadFromPersistence Webapp CD sections cannot be initialized. Content: '$txt'")
            }
        }
    };

    abstract fun loadFromPersistence()

    /**
     * True only for non-empty text that org.json accepts as a JSON object; a JSON array or broken
     * text throws in the constructor and yields false.
     */
    private fun isFileValid(): Boolean {
        val txt = readFile()
        if (StringUtils.isEmpty(txt))
            return false

        return try {
            JSONObject(txt)
            true
        } catch (e: Exception) {
            logger.warn(".file in  persistence has wrong format. Original file name: $fileName. Encrypted file name: ${encryptUserFileName()}. Exception: ${e.message}")
            false
        }
    }

    /**
     * With fileName "columns.json" and a non-null version, the key is "columns.json_" followed by
     * CryptUtils.encryptSmart(version); with a null version it is just "columns.json". A new app
     * version therefore gives a new key, so files saved under an earlier version are not found.
     */
    open fun encryptUserFileName(): String {
        val versionNumber = AppFacade.getVersion()

        return if (versionNumber != null) "${fileName}_${CryptUtils.encryptSmart(versionNumber)}" else fileName
    }

    fun filePayload(): FilePayload {
        // The stored version is sent only for a valid file; an empty or malformed file reports
        // null.
        return FilePayload(fileName, if (isFileValid()) fileVersion() else null)
    }

    /**
     * Looked up under the same key as the file text, and null when storage is not initialized.
     */
    fun fileVersion(): String? = SharedPersistentStorage.getInstance()?.getWebAppValue(encryptUserFileName())

    /**
     * Missing storage is thrown and then caught like any read error, so callers test for ""
     * instead of catching exceptions.
     */
    fun readFile(): String {
        return try {
            val storage = SharedPersistentStorage.getInstance()
                ?: throw IllegalStateException("Storage was not initialized")
            storage.readWebAppFile(encryptUserFileName())
        } catch (e: Exception) {
            logger.warn(".readFile can't read file from persistence. Original file name: $fileName. Encrypted file name: ${encryptUserFileName()}. Exception: ${e.message}")
            ""
        }
    }

    /**
     * Saves version and text under the key that fileVersion and readFile use; with no storage
     * nothing is saved.
     */
    fun saveFile(version: String, content: String) {
        SharedPersistentStorage.getInstance()?.saveWebAppText(encryptUserFileName(), version, content)
            ?: logger.warn(".saveFile Storage was not initialized")
    }

    companion object {
        private val logger = PrefixedLogger2("WebAppDescriptorsMetaData")

        /**
         * Matches the plain fileName, not the versioned storage key; null when no entry matches.
         */
        fun findByFileName(fileName: String): WebAppDescriptorsMetaData? = WebAppDescriptorsMetaData.entries.find { it.fileName == fileName }

        fun listPayloads(): List<FilePayload> = WebAppDescriptorsMetaData.entries.map { it.filePayload() }

        /**
         * Runs in declaration order; an entry with empty text only logs, so later entries still
         * load.
         */
        fun loadAll() {
            WebAppDescriptorsMetaData.entries.forEach { it.loadFromPersistence() }
        }

        /**
         * Returns false at the first entry whose file is empty or not a JSON object.
         */
        fun allFilesValid(): Boolean {
            WebAppDescriptorsMetaData.entries.forEach {
                if (!it.isFileValid())
                    return false

                if (it.readFile() == "")
                    return false
            }

            return true
        }
    }
}
