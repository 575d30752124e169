/*
 * Derives per-use-case workflow settings: an optional numeric code and an on/off flag.
 */
package app.capture.renbedex

import com.lanlazo.renbedex.core.RenbeDexSettings
import com.lanlazo.renbedex.core.RenbeDexSettings.UseCase.*

internal fun RenbeDexSettings.Workflow.getUseCaseCode(useCase: RenbeDexSettings.UseCase): Int? =
        d() ?: when (useCase) {
            // Reached only when d() returns null; face, NFC and voice share code 12.
            FACE, NFC, VOICE -> 12
            CHECK_FRONT, CHECK_BACK -> 11
            else -> null
        }

internal fun RenbeDexSettings.Workflow.isWorkflowFlagEnabled(useCase: RenbeDexSettings.UseCase): Boolean =
        when (useCase) {
            // Document use cases take e(), falling back to false when it is null.
            CHECK_FRONT, CHECK_BACK,
            PASSPORT,
            ID_FRONT, ID_BACK,
            GENERIC_DOCUMENT -> e() ?: false
            else -> false
        }
