/*
 * Builds Gson instances; by default HTML escaping is off, so characters such as < stay unescaped.
 */
package utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonFactory {
    @JvmStatic
    fun createGson(disableHtmlEscaping: Boolean = true): Gson {
        val builder = GsonBuilder()

        if (disableHtmlEscaping) {
            builder.disableHtmlEscaping()
        }

        return builder.create()
    }
}
