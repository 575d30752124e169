package carousel

import atws.app.R

/**
 * The pages of the carousel on the welcome and login screens: a picture with a title and a line
 * of text, in the order they are shown.
 */
enum class LoginCarouselPage(val resId: Int, val titleRes: Int, val descriptionRes: Int) {
    TRADE(R.drawable.carousel_page_trade, R.string.CAROUSEL_TRADE_TITLE, R.string.CAROUSEL_TRADE_DESCRIPTION),
    INVEST(R.drawable.carousel_page_invest, R.string.CAROUSEL_INVEST_TITLE, R.string.CAROUSEL_INVEST_DESCRIPTION),
    TRACK(R.drawable.carousel_page_track, R.string.CAROUSEL_TRACK_TITLE, R.string.CAROUSEL_TRACK_DESCRIPTION);

    companion object {
        @JvmStatic
        fun getPages(): List<LoginCarouselPage> = entries.toList()
    }
}
