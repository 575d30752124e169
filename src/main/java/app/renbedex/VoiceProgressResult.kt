/*
 * Pairs an error flag with a list of integer voice recordings.
 */
package app.renbedex

data class VoiceProgressResult(
    val error: Boolean,
    val voiceRecordings: List<Int>
)
