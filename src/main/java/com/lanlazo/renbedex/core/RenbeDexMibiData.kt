package com.lanlazo.renbedex.core

import kotlinx.serialization.Serializable

/**
 * The session data that goes with a finished capture: the whole record as JSON, the device and
 * the per-capture session infos.
 */
@Serializable
class RenbeDexMibiData(
    val mibiJson: String,
    val deviceInfo: MibiData.DeviceInfo,
    val sessionInfo: List<MibiData.SessionInfo>,
)
