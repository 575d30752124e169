/*
 * Returns the localized text for StringIds.defaultText from StringResources.
 */
package sharedtext

import app.resources.StringIds
import resources.StringResources

object TextResolver {

    fun getText(): String {
        return StringResources.getString(StringIds.defaultText).let {
            return it
        }
    }
}
