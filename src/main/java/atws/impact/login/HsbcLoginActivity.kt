/*
 * Shows a swipeable login carousel with a region selector on top of the shared Impact login
 * screen. A ViewPager2 and a TabLayout indicator are linked by TabLayoutMediator, and tab
 * selection is the single path that updates currentIndex and the chevron colours. Page images are
 * built lazily on first bind: each is decoded, mirrored for right-to-left layouts and overlaid
 * with a white polygon mask, then cached for all later binds. The region row appears only once a
 * region is stored in ConfigStorage, and region picks go through regionListener, which saves the
 * region and restarts the login check.
 */
package atws.impact.login

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.core.graphics.Insets
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.attrs.Client
import app.tst.access.Region
import atws.activity.config.LoginOptionsActivity
import atws.app.R
import atws.shared.activity.login.SelectRegionBottomSheetDialogFragment
import atws.shared.persistent.ConfigStorage
import atws.shared.ui.component.ChevronView
import atws.shared.util.BaseUIUtil
import carousel.LoginCarouselPage
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import resources.AndroidResources
import ui.color.Color2
import utils.CommonUtils2
import utils.inflateView

internal class HsbcLoginActivity: ImpactLoginActivity() {

    private lateinit var viewPager: ViewPager2
    private lateinit var adapter: PageAdapter
    private lateinit var indicator: TabLayout
    private lateinit var startChevron: ChevronView
    private lateinit var endChevron: ChevronView
    private lateinit var selectedRegion: TextView
    /**
     * Theme colours are resolved in onCreateContent, which must run before updateChevrons reads
     * them.
     */
    private var strongColor: Int = 0
    private var disabledColor: Int = 0
    private var currentIndex = 0
    /**
     * Filled by getPageBitmap on first use, one bitmap per carousel page in page order.
     */
    var cachedBitmaps=ArrayList<Bitmap>()


    override fun getSubscriptionName(): String = "HsbcLoginActivity"


    override fun getLayoutResId(): Int = R.layout.hsbc_login_activity
    override fun shouldSkipDecorView(): Boolean = false

    override fun onCreateContent(savedInstanceState: Bundle?) {
        super.onCreateContent(savedInstanceState)

        strongColor = BaseUIUtil.getThemeColor(this, R.attr.impact_fg_strong)
        disabledColor = BaseUIUtil.getThemeColor(this, R.attr.impact_fg_disabled)

        viewPager = requireViewById(R.id.view_pager)
        indicator = requireViewById(R.id.indicator)
        startChevron = requireViewById(R.id.chevron_start)
        endChevron = requireViewById(R.id.chevron_end)
        selectedRegion = requireViewById(R.id.selected_region)

        adapter = PageAdapter()
        viewPager.adapter = adapter

        // Tab views are made non-clickable, so pages change only by swiping or by the chevrons.
        TabLayoutMediator(indicator, viewPager) { tab, _ ->
            tab.view.isClickable = false
        }.attach()

        // Restored from the saved state so the chevrons start with the right colours after
        // recreation.
        currentIndex = savedInstanceState?.getInt(INTENT_KEY_CURRENT_INDEX) ?: 0

        indicator.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                currentIndex = tab.position
                updateChevrons()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // Chevrons select the neighbouring tab instead of moving the pager, so onTabSelected
        // updates currentIndex and the colours in one place.
        startChevron.setOnClickListener {
            if (currentIndex > 0) {
                indicator.getTabAt(currentIndex-1)?.select()
            }
        }

        endChevron.setOnClickListener {
            if (currentIndex+1 < indicator.tabCount) {
                indicator.getTabAt(currentIndex+1)?.select()
            }
        }



        updateChevrons()
        refreshRegionSelector()

    }

    /**
     * Does not call the base implementation. The banner's top padding is the top system-bar inset
     * plus the impact_s dimension, and the root's top padding is zero, so the content extends
     * under the top system bar.
     */
    override fun applyWindowInsets(parentView: View, systemBars: Insets, ime: Insets, animate: Boolean) {
        maintenanceBanner?.let { banner ->
            banner.setPadding(
                banner.paddingLeft,
                systemBars.top + AndroidResources.getDimension(R.dimen.impact_s),
                banner.paddingRight,
                banner.paddingBottom
            )
        }

        parentView.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom)
    }

    override fun setupToolbar(@IdRes toolbarId: Int) { }


    override fun getThemeResId(): Int =
        R.style.Theme_ImpactBase_Light_HSBC


    /**
     * A chevron is coloured strong when a page exists in its direction and disabled otherwise. For
     * example, with 3 tabs and currentIndex 2, the check 2+1 < 3 fails, so the end chevron is
     * disabled.
     */
    private fun updateChevrons() {
        if (currentIndex > 0) {
            startChevron.setColor(strongColor)
        } else {
            startChevron.setColor(disabledColor)
        }
        if(currentIndex+1 < indicator.tabCount) {
            endChevron.setColor(strongColor)
        } else {
            endChevron.setColor(disabledColor)
        }
    }


    override fun onResumeSetup() {
        super.onResumeSetup()
        refreshRegionSelector()
    }

    /**
     * Runs on create and on every resume, so the row appears as soon as a region has been stored.
     */
    private fun refreshRegionSelector() {
        val isHsbcRegionSet = ConfigStorage.instance.isHsbcRegionSet
        findViewById<View?>(R.id.select_region_container)?.setVisibility(if (isHsbcRegionSet) View.VISIBLE else View.GONE)
        if(isHsbcRegionSet) {
            selectedRegion.text = Region.getDefault().displayName
            findViewById<View>(R.id.change_region)?.setOnClickListener {
                showRegionDialog()
            }
            (supportFragmentManager.findFragmentByTag("SELECT.REGION.BOTTOM.SHEET.DIALOG.FRAGMENT") as SelectRegionBottomSheetDialogFragment?)?.listener = regionListener
        }
    }

    override fun createLoginController(): ImpactLoginActionLogic = ImpactLoginActionLogic(this)

    override fun onSaveStateHook(outState: Bundle?) {
        super.onSaveStateHook(outState)
        outState?.putInt(INTENT_KEY_CURRENT_INDEX, currentIndex)
    }

    override fun showRegionDialog() {
        val sheet = SelectRegionBottomSheetDialogFragment.create()
        sheet.listener = regionListener
        sheet.show(supportFragmentManager, "SELECT.REGION.BOTTOM.SHEET.DIALOG.FRAGMENT")
    }


    private val regionListener = object : SelectRegionBottomSheetDialogFragment.RegionSelectListener {
        // A null selection changes nothing. Otherwise the region code is stored, the label is
        // updated and a new login check starts.
        override fun onRegionSelected(region: Region?) {
            if (region == null) {
                return
            }
            ConfigStorage.instance.hsbcRegion = region.regionCode
            selectedRegion.text = region.displayName
            Client.getInstance2().loginSubscription.startLoginCheck()
            CommonUtils2.logWithFlag("Acme region changed to " + region, true)
        }
    }


    /**
     * Builds one bitmap for each entry in pages, in order, which keeps list indices equal to pager
     * positions.
     */
    private fun createPageBitmaps(): ArrayList<Bitmap> {
        val result = ArrayList<Bitmap>()
        val isRtl = BaseUIUtil.isRtlLayout()
        val maskPath = buildMaskPath(isRtl)
        val maskPaint = Paint().apply {
            style = Paint.Style.FILL
            color = Color2.WHITE
        }

        pages.forEach { p: LoginCarouselPage ->
            val srcBitmap = BaseUIUtil.decodeSampledBitmap(resources, p.resId, IMAGE_WIDTH, IMAGE_HEIGHT)
            val pageBitmap:Bitmap = if (isRtl) {
                // Horizontal flip for RTL
                val matrix = Matrix().apply { preScale(-1f, 1f) }
                // A scale of (-1, 1) mirrors the image horizontally.
                Bitmap.createBitmap(srcBitmap, 0, 0, IMAGE_WIDTH, IMAGE_HEIGHT, matrix, false)
            } else {
                // Canvas needs a mutable bitmap, so a mutable ARGB_8888 copy is made before
                // drawing.
                srcBitmap.copy(Bitmap.Config.ARGB_8888, true)
            }

            val canvas = Canvas(pageBitmap)
            // Paints the white mask polygon over the image.
            canvas.drawPath(maskPath, maskPaint)
            result.add(pageBitmap)
        }
        return result
    }


    /**
     * Returns null for a position outside the cached list, which leaves the ImageView empty.
     */
    private fun getPageBitmap(position: Int): Bitmap? {
        synchronized(cachedBitmaps) {
            if (cachedBitmaps.isEmpty()) {
                cachedBitmaps = createPageBitmaps()
            }
            return if (position !in cachedBitmaps.indices) null else cachedBitmaps[position]
        }
    }

    /**
     * In the left-to-right case the path starts at the origin (0,0), and its literal coordinates
     * 780 and 1028 equal IMAGE_WIDTH and IMAGE_HEIGHT. The right-to-left branch mirrors each x
     * value as w - x. For example, with w = 780, 2w/3 = 520 = 780 - 260.
     */
    private fun buildMaskPath(isRtl: Boolean) = Path().apply {
        if (isRtl) {
            val w = IMAGE_WIDTH.toFloat()
            val h = IMAGE_HEIGHT.toFloat()
            moveTo(w, 0f)
            lineTo(2*w/3, 0f)
            lineTo(w, 260f)
            lineTo(0f, h)
            lineTo(w, h)
        } else {
            lineTo(260f, 0f)
            lineTo(0f, 260f)
            lineTo(780f, 1028f)
            lineTo(0f, 1028f)
        }
        close()
    }

    inner class PageViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {
        val titleText: TextView = view.findViewById(R.id.title_text)
        val descriptionText: TextView = view.findViewById(R.id.title_description)
        val backgroundImage: ImageView = view.findViewById(R.id.background_image)

        /**
         * Applies the logo once for each created holder, not on each bind.
         */
        init {
            LoginOptionsActivity.applyWlLogo(view.findViewById(R.id.wl_logo))
        }
        fun bind(position: Int) {
            if (position !in pages.indices) return
            titleText.text = AndroidResources.getString(pages[position].titleRes)
            descriptionText.text = AndroidResources.getString(pages[position].descriptionRes)
            backgroundImage.setImageBitmap(getPageBitmap(position))
        }
    }

    internal companion object {
        /**
         * Loaded once for the class and shared by the adapter, the holders and the bitmap cache.
         */
        private val pages = LoginCarouselPage.getPages()

        @Suppress("ktlint:standard:property-naming")
        private const val INTENT_KEY_CURRENT_INDEX = "intent_key_current_index"

        @Suppress("ktlint:standard:property-naming")
        private const val IMAGE_WIDTH = 780

        @Suppress("ktlint:standard:property-naming")
        private const val IMAGE_HEIGHT = 1028
    }

    inner class PageAdapter() : RecyclerView.Adapter<PageViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
            return PageViewHolder(parent.inflateView(R.layout.hsbc_login_carousel_page))
        }

        override fun getItemCount(): Int = pages.size
        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            holder.bind(position)
        }
    }
}
