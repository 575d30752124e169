package iad

/**
 * Why a frame could not go into the liveness record.
 */
enum class IadError {
    NoFace,
    Cancelled,
    NoTimestamp,
    Sdk,
    Dark,
    Other,
}
