/*
 * Shows a bottom sheet that explains an event contract and can play an intro video. The launcher
 * packs the question, currency, yes and no bid prices and a payout flag into the arguments.
 * onViewCreated reads them to fill the texts, colour the yes and no lines and set up the
 * learn-more link. The video starts only on a tap: the link is resolved asynchronously, then on
 * the UI thread initPlayer builds one looping ExoPlayer. The player and pausedByUser are shared by
 * the click toggle, the window-focus listener and releasePlayer, which runs in onDestroyView.
 */
package atws.activity.contractdetails4

import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import atws.app.R
import atws.shared.activity.orders.OrderUtils
import atws.shared.app.BaseClient
import atws.shared.control.AEventSide
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import control.AppType
import control.LinksCache
import links.LinkAvailabilityListener
import links.LinkInfo
import links.LinkType
import resources.StringResources
import utils.FeaturesHelper

abstract class BaseEventContractInfoBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {
    /**
     * Each view is bound in createContentView, so none of them may be touched before that call.
     */
    private lateinit var titleView: TextView
    private lateinit var line1View: TextView
    private lateinit var questionView: TextView
    private lateinit var yesView: TextView
    private lateinit var noView: TextView
    private lateinit var payoutView: TextView
    private lateinit var videoTitleView: TextView
    private lateinit var learnMoreButton: Button

    private lateinit var videoPlayer: PlayerView
    private lateinit var videoThumbnail: ImageView
    private lateinit var videoPlayButton: ImageView
    private lateinit var videoContainer: ViewGroup
    /**
     * Null until the first initPlayer and again after releasePlayer; initPlayer checks it to keep
     * one player per view.
     */
    private var player: ExoPlayer? = null
    /**
     * Set only by the play or pause toggle, so that regaining window focus does not restart a
     * video the user paused.
     */
    private var pausedByUser = false

    override fun getFragmentName(): String = "EventContractInfoBottomSheetDialogFragment"

    /**
     * The layout must contain every id looked up in createContentView.
     */
    @LayoutRes
    protected abstract fun getLayoutResId(): Int

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(getLayoutResId(), container, false)
        titleView = view.findViewById(R.id.forecast_info_title)
        line1View = view.findViewById(R.id.forecast_info_line_1)
        questionView = view.findViewById(R.id.question)
        yesView = view.findViewById(R.id.yes)
        noView = view.findViewById(R.id.no)
        payoutView = view.findViewById(R.id.payout)
        videoTitleView = view.findViewById(R.id.video_title)
        learnMoreButton = view.findViewById(R.id.learn_more)
        // requireViewById throws when the id is absent, so a layout without the video views fails
        // at inflation time.
        videoPlayer = view.requireViewById(R.id.video_player)
        videoThumbnail = view.requireViewById(R.id.video_thumbnail)
        videoPlayButton = view.requireViewById(R.id.video_play)
        videoContainer = view.requireViewById(R.id.player_container)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireArguments throws if the fragment was not given a bundle; every value read from it
        // below may still be null.
        val args = requireArguments()
        val currency = args.getString("Currency")
        val forecastLabel = FeaturesHelper.ABStrings.ForecastTraderLabels.FORECAST_LABEL.get()

        titleView.text = StringResources.getString(R.string.FORECAST_INFO_TITLE_, forecastLabel)
        line1View.text = StringResources.getString(R.string.FORECAST_INFO_LINE_1_, forecastLabel)

        // A null question becomes empty text; the question is parsed as HTML, so its markup is
        // rendered.
        val questionHtml = args.getString("EventQuestion") ?: ""
        questionView.text = Html.fromHtml(questionHtml, Html.FROM_HTML_MODE_LEGACY)

        val eventYesBidPrice = args.getString("EventYesBidPrice")
        val yesString = StringResources.localize(AEventSide.YES.displayName)
        val noString = StringResources.localize(AEventSide.NO.displayName)

        // With a bid price, the price is formatted in the currency, placed into
        // FORECAST_INFO_LINE_2_3 and parsed as HTML; with a null price, the ALTER string holding
        // only the side name is used as plain text.
        val yesSpanned = eventYesBidPrice?.let {
            val formattedPrice = OrderUtils.formatCurrencyAmount(currency, true, it, "")
            val yesText = StringResources.getString(R.string.FORECAST_INFO_LINE_2_3, yesString, formattedPrice)
            Html.fromHtml(yesText, Html.FROM_HTML_MODE_LEGACY)
        } ?: StringResources.getString(R.string.FORECAST_INFO_LINE_2_3_ALTER, yesString)

        // The span runs from 0 to length, so the whole line, price included, takes the yes colour;
        // EXCLUSIVE_EXCLUSIVE keeps it from spreading to text inserted at either edge.
        val yesSpannable = SpannableString(yesSpanned).apply {
            setSpan(
                ForegroundColorSpan(AEventSide.YES.color(requireContext())),
                0,
                length,
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        yesView.text = yesSpannable

        val eventNoBidPrice = args.getString("EventNoBidPrice")
        // Same rule as the yes line, using the no price, the no name and the no colour.
        val noSpanned = eventNoBidPrice?.let {
            val formattedPrice = OrderUtils.formatCurrencyAmount(currency, true, it, "")
            val noText = StringResources.getString(R.string.FORECAST_INFO_LINE_2_3, noString, formattedPrice)
            Html.fromHtml(noText, Html.FROM_HTML_MODE_LEGACY)
        } ?: StringResources.getString(R.string.FORECAST_INFO_LINE_2_3_ALTER, noString)

        val noSpannable = SpannableString(noSpanned).apply {
            setSpan(
                ForegroundColorSpan(AEventSide.NO.color(requireContext())),
                0,
                length,
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        noView.text = noSpannable

        videoTitleView.text = StringResources.getString(R.string.FORECAST_INFO_LINE_5_2_, forecastLabel)

        val payout = args.getString("Payout")
        // The payout row shows only when the argument is exactly "1"; null or any other value
        // hides it as gone.
        BaseUIUtil.setVisibleOrGone(payoutView, payout == "1")

        // The link is read once from the cache; without a LEARN_MORE url the button is hidden.
        val link = LinksCache.getInstance().findLink(LinkType.LEARN_MORE)?.url()
        learnMoreButton.isVisible = link != null
        learnMoreButton.setOnClickListener {
            BaseClient.getInstance().sendSso(link)
        }

        // The container height is set before any playback and set again on each configuration
        // change.
        updateVideoContainerHeight()

        // Shared by both tap targets; each tap starts a new link request, but once a player exists
        // initPlayer ignores later results.
        val init = {
            resolveVideoLink()
            videoThumbnail.isVisible = false
            videoPlayer.isVisible = true
        }
        videoPlayButton.setOnClickListener { init() }
        videoThumbnail.setOnClickListener { init() }

        // Losing window focus pauses and regaining it resumes through resumePlayback's checks;
        // before a player exists both do nothing.
        view.viewTreeObserver.addOnWindowFocusChangeListener {
            if (it) resumePlayback() else pausePlayback()
        }
    }

    override fun onDestroyView() {
        // Released before super so the player is freed while the view still exists.
        releasePlayer()
        super.onDestroyView()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateVideoContainerHeight()
    }

    private fun updateVideoContainerHeight() {
        val metrics = videoContainer.resources.displayMetrics
        // The container takes 75% of the display height in pixels, e.g. 2400 px gives 1800; the
        // metrics change on rotation, hence the call from onConfigurationChanged.
        val maxAllowedHeight = (metrics.heightPixels * 0.75).toInt()

        videoContainer.layoutParams.height = maxAllowedHeight
        videoContainer.requestLayout()
    }

    /**
     * Both callbacks switch to the UI thread before touching views. Failure and a null or empty
     * url both fall back to FAILOVER_VIDEO_URL, so either callback ends in initPlayer.
     */
    private fun resolveVideoLink() {
        LinksCache.getInstance().requestLinks(
            LinkType.INTRO_VIDEO,
            object : LinkAvailabilityListener {
                override fun onFailure(error: String?) {
                    logger.log(".resolveVideoLinkAndInitPlayer link resolution failed. Use failover URL: ${FAILOVER_VIDEO_URL}")
                    BaseUIUtil.runOnUiThread { initPlayer(FAILOVER_VIDEO_URL) }
                }

                override fun onLinksReceived(linkMap: Map<String, List<LinkInfo>>) {
                    val url = LinksCache.findLinks(LinkType.INTRO_VIDEO, linkMap)?.url()
                    BaseUIUtil.runOnUiThread {
                        if (url.isNullOrEmpty()) {
                            logger.log(".resolveVideoLinkAndInitPlayer link data was not found in cache. Use failover URL: ${FAILOVER_VIDEO_URL}")
                            initPlayer(FAILOVER_VIDEO_URL)
                        } else initPlayer(url)
                    }
                }
            })
    }

    private fun initPlayer(url: String) {
        // This early return keeps repeated taps or late link results from building a second
        // player.
        if (player != null) return

        player = ExoPlayer.Builder(requireContext()).build().apply {
            // playWhenReady and play start the video at once, and REPEAT_MODE_ALL loops the single
            // item.
            playWhenReady = true
            repeatMode = ExoPlayer.REPEAT_MODE_ALL
            videoPlayer.player = this
            setMediaItem(MediaItem.fromUri(Uri.parse(url)))
            prepare()
            play()
        }
        // Hidden at once; the listener below shows the button again whenever the player is not
        // playing.
        videoPlayButton.isVisible = false

        player?.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                super.onIsPlayingChanged(isPlaying)
                updatePlayButton()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                super.onPlaybackStateChanged(playbackState)
                updatePlayButton()
            }
        })

        // After setup, taps on the button or the video toggle playback instead of running init
        // again; this replaces the button's earlier listener.
        val toggle = View.OnClickListener {
            player?.let {
                if (it.isPlaying) {
                    it.pause()
                    pausedByUser = true
                } else {
                    it.play()
                    pausedByUser = false
                }
            }
        }
        videoPlayButton.setOnClickListener(toggle)
        videoPlayer.setOnClickListener(toggle)
    }

    private fun updatePlayButton() {
        player?.let {
            // The button is visible exactly while the player is not playing, including while it
            // buffers or after it ends.
            BaseUIUtil.setVisibleOrGone(videoPlayButton, !it.isPlaying)
        }
    }

    private fun resumePlayback() {
        player?.let {
            // Resumes only when the player is idle, not loading and not paused by the user.
            if (!it.isPlaying && !it.isLoading && !pausedByUser) {
                it.play()
            }
        }
    }

    private fun pausePlayback() {
        player?.pause()
    }

    private fun releasePlayer() {
        // Clearing the reference lets a later initPlayer build a new player; the view is detached
        // even if no player was ever created.
        player?.let {
            it.pause()
            it.clearMediaItems()
            it.release()
            player = null
        }
        videoPlayer.player = null
    }

    companion object launcher {
        private const val FAILOVER_VIDEO_URL = "https://media.example/mtws/assets/ft/intro-v1.mp4"

        fun show(
            fragmentManager: FragmentManager,
            eventQuestion: String?,
            currency: String?,
            eventYesBidPrice: String?,
            eventNoBidPrice: String?,
            payout: String?
        ) {
            // AppType.impact() picks the subclass; both read the same argument keys in
            // onViewCreated.
            val bsdf = if (AppType.impact()) {
                ImpactEventContractInfoBottomSheetDialogFragment()
            } else {
                EventContractInfoBottomSheetDialogFragment()
            }

            val args = Bundle().apply {
                putString("EventQuestion", eventQuestion)
                putString("EventYesBidPrice", eventYesBidPrice)
                putString("EventNoBidPrice", eventNoBidPrice)
                putString("Currency", currency)
                putString("Payout", payout)
            }
            bsdf.arguments = args
            bsdf.show(fragmentManager, "EventContractInfoBottomSheetDialogFragment")
        }
    }
}
