/*
 * Holds what a request-state row shows: an icon, an image size, a title, an optional description
 * and an optional action button. The companion factories build the usual states: loading, empty,
 * error with retry, action required and end of feed. Each factory takes the icon from the
 * context's theme and the text from string resources at call time. Only the retry, action and
 * end-of-feed factories can attach a button.
 */
package atws.shared.ui

import resources.StringResources
import android.content.Context
import androidx.annotation.DrawableRes
import app.resources.ColorIds
import app.resources.StringIds
import atws.shared.util.BaseUIUtil

data class RequestStateViewHolderBindParams(
    @DrawableRes val iconResId: Int,
    val imageType: ImageType = ImageType.NORMAL,
    val title: String,
    val description: String? = null,
    val actionButtonBindParams: RequestStateViewHolderActionButtonBindParams? = null
) {

    /**
     * NORMAL is the default, and only createLarge picks LARGE.
     */
    enum class ImageType {
        NORMAL,
        LARGE
    }

    companion object {
        /**
         * Loading state, with no description and no button.
         */
        fun createDefault(context: Context) = RequestStateViewHolderBindParams(
            iconResId = BaseUIUtil.getThemeResourceId(context, ColorIds.t1IconPrimary),
            imageType = ImageType.NORMAL,
            title = StringResources.getString(StringIds.LoadingData)
        )

        /**
         * Same as createDefault apart from the title; imageType falls back to NORMAL.
         */
        fun createEmpty(context: Context) = RequestStateViewHolderBindParams(
            iconResId = BaseUIUtil.getThemeResourceId(context, ColorIds.t1IconPrimary),
            title = StringResources.getString(StringIds.NoDataAvailable)
        )


        /**
         * Uses the loss-tinted icon and wraps the caller's callback in a new lambda, so each click
         * calls it.
         */
        fun createWithRetry(context: Context, onActionButtonClicked: () -> Unit) = RequestStateViewHolderBindParams(
            iconResId = BaseUIUtil.getThemeResourceId(context, ColorIds.t1IconPrimaryLoss),
            title = StringResources.getString(StringIds.ErrorLoadingData),
            actionButtonBindParams = RequestStateViewHolderActionButtonBindParams(
                actionText = StringResources.getString(StringIds.TwsRetryCaps),
                onActionButtonClicked = { onActionButtonClicked() }
            )
        )

        /**
         * Passes the callback straight through, and the button shows the same retry text as
         * createWithRetry.
         */
        fun createWithAction(context: Context, onActionButtonClicked: () -> Unit) = RequestStateViewHolderBindParams(
            iconResId = BaseUIUtil.getThemeResourceId(context, ColorIds.t1IconPrimaryLoss),
            title = StringResources.getString(StringIds.ActionRequired),
            actionButtonBindParams = RequestStateViewHolderActionButtonBindParams(
                actionText = StringResources.getString(StringIds.TwsRetryCaps),
                onActionButtonClicked = onActionButtonClicked
            )
        )

        /**
         * Bind params used to signify to the end user that they've reached the last page of a vertical feed
         *
         * @param context to various resources within
         * @param hasActionButton whether an action button is shown
         * @param action for the click listener for any button. Leave null if no button is required
         */
        fun createLarge(context: Context, hasActionButton: Boolean, action: (() -> Unit)?) =
            RequestStateViewHolderBindParams(
                iconResId = BaseUIUtil.getThemeResourceId(context, ColorIds.t2IconEndOfFeedEmptyState),
                imageType = ImageType.LARGE,
                title = StringResources.getString(StringIds.EndOfFeed),
                description = StringResources.getString(StringIds.NoMoreDataToLoad),
                actionButtonBindParams = if (hasActionButton && action != null) {
                    // Built only when hasActionButton is true and action is non-null; true with a
                    // null action gives no button. Only this button sets isMarginSet.
                    RequestStateViewHolderActionButtonBindParams(
                        actionText = StringResources.getString(StringIds.Done),
                        isMarginSet = true,
                        onActionButtonClicked = action
                    )
                } else {
                    null
                }
            )
    }
}
