/*
 * State for a dialog. The text and flags are fixed, but the last three fields are vars, so the
 * suppress text and both event slots can be set or cleared later.
 */
package app.dialog4

import androidx.annotation.AttrRes

internal data class TwsDialogFragmentViewState(
    val isNeverShowAgainChecked: Boolean,
    val isSuppressible: Boolean,
    val title: String?,
    val desc: String?,
    val okText: String,
    val cancelText: String?,
    @param:AttrRes val alternativeOkColorAttr: Int?,
    var alternativeSuppressText: String?,
    var dismissTwsDialogEvent: Marker?,
    var prefillInputEvent: PrefillInputEvent?,
)
