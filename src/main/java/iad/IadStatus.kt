package iad

/**
 * Why the photo has no liveness record (yet): the record is ready or complete, waits for frames,
 * cannot be made, or the photo is invalid or corrupt.
 */
enum class IadStatus {
    Ready,
    Complete,
    Pending,
    Unavailable,
    Invalid,
    Corrupt,
}
