/*
 * An item's title, description and icon; the context-taking icon getter defaults to the plain
 * icon.
 */
package app.orders.ui

import android.content.Context

interface DescribedItem {
    val title: String?
    val descriptionResource: Int
    val iconResource: Int
    fun getIconResource(context: Context): Int = iconResource
}
