package localization

import resources.StringResources

/** The text of this string resource. */
fun Int.localizedString(): String = StringResources.getString(this)

/** The text of this string resource with the tag replaced by this build's value. */
fun Int.localizedStringWithTag(tag: String): String = StringResources.getString(this, tag)
