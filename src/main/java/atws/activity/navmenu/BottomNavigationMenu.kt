/*
 * Drives a bottom navigation bar from a persisted, comma-joined list of item codes. refresh()
 * reconciles the stored list with the defaults and marks the item that matches the current screen.
 * It rebuilds the menu only when the list, its hash or its validity has changed, detaching the
 * selection listener meanwhile. Taps go through the item map to navigateOnReady, and a long press
 * on any tab opens the editor activity. Persisted settings and the shared hintShown flag gate two
 * hints: a one-time popup, then an animated label hint limited to five showings.
 */
package atws.activity.navmenu

import resources.StringResources

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.transition.TransitionManager

import app.logging.StringUtils

import atws.activity.base.FragmentHostActivity
import atws.activity.main.UiPoster
import atws.activity.tradelaunchpad.TwsTradeLaunchpadFragment
import atws.app.R
import atws.shared.app.BaseClient
import atws.shared.persistent.PersistentSettings
import atws.shared.persistent.UserPersistentStorage
import atws.shared.util.ActivityRequestCodes
import atws.shared.util.BaseUIUtil

import com.google.android.material.bottomnavigation.BottomNavigationView

import kotlin.math.min

import utils.TwsLocalBroadcastObserver

class BottomNavigationMenu(contentView: View, context: AppCompatActivity) : NavMenuHandler(context, true) {

  /**
   * Comma-joined codes that were actually added to the view at the last rebuild; refresh compares
   * against it to skip needless rebuilds.
   */
  private var lastMenuKey: String? = null
  /**
   * Index into m_menu of the item matching the current screen, or -1; it doubles as a menu item id
   * because items are added with id equal to their m_menu index.
   */
  private var selectedIndex: Int = -1
  /**
   * Assigned by refresh() during init, so it is set before any other member can read it.
   */
  lateinit var m_menu: ArrayList<String>
  private var menuHash = 0
  private val bottomNavigation: BottomNavigationView = contentView.findViewById<BottomNavigationView>(R.id.bottomNavigation)
  private val hintView: TextView? = contentView.findViewById(R.id.bottomNavigationHint)
  /**
   * Kept in a field so refresh() can detach it during a rebuild and reattach the same instance
   * afterwards.
   */
  private var itemSelectedListener: BottomNavigationView.OnNavigationItemSelectedListener? = null

  init {
    // Created before refresh() runs, because refresh() reinstalls this listener as its last setup
    // step.
    itemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
      onItemSelected(this, item)
    }
    refresh()
    scheduleHintCheck()
  }

  override fun onShow() {
    super.onShow()
    val current = UserPersistentStorage.current()?.getBottomNavigationMenu()
    // Reloads only when the stored string differs from the in-memory order, for example after the
    // editor saved a new order.
    if (current != joinMenuIds(m_menu)) {
      refresh()
    }
  }

  private val hintText: CharSequence
    get() = if (m_menu.contains("TRANSACTION_HISTORY")) {
      StringResources.getString(R.string.NAVMENU_BOTTOM_HINT_ORDER)
    } else {
      StringResources.getString(R.string.NAVMENU_BOTTOM_HINT_ADD_ORDER_MANAGEMENT_)
    }

  /**
   * Persists both the joined order and the TRANSACTION_HISTORY flag, so storage agrees with
   * m_menu.
   */
  fun initDefaultMenuItems(items: ArrayList<String>, persistentSettings: PersistentSettings?) {
    m_menu = items
    val itemsString = joinMenuIds(items)
    persistentSettings?.setBottomNavigationMenu(itemsString)
    persistentSettings?.setTransactionHistoryInBottomNav(items.contains("TRANSACTION_HISTORY"))
    logger.log("BottomNavMenu initDefaultMenuItems(), items: $itemsString", true)
  }

  override fun isHandled(itemCodeName: String): Boolean {
    return m_menu.contains(itemCodeName)
  }

  private fun isMenuValid(itemMap: Map<String, NavMenuItem2>): Boolean {
    // An empty menu counts as valid; otherwise every code must exist in the item map.
    if (!m_menu.isEmpty()) {
      for (itemCodeName in m_menu) {
        if (!itemMap.containsKey(itemCodeName)) {
          logger.log("BottomNavigationMenu is invalid because of menu item: $itemCodeName", true)
          return false
        }
      }
    }
    return true
  }

  fun openEditor() {
    val intent = BaseUIUtil.createIntentForClass(activity, BottomNavigationEditorActivity::class.java)
    activity.startActivityForResult(intent, ActivityRequestCodes.BOTTOM_NAVIGATION_EDITOR)
  }

  fun setLongClickListeners(container: ViewGroup) {
    for (i in 0 until container.childCount) {
      val child = container.getChildAt(i)
      // Only direct children get the listener; null children are skipped.
      child?.setOnLongClickListener { view -> onHintLongClick(this, view) }
    }
  }

  override fun refresh() {
    val currentUserPersistentStorage = UserPersistentStorage.current()
    val persistedValue = currentUserPersistentStorage?.getBottomNavigationMenu()
    // Detached so that clearing, re-adding and setSelectedItemId below cannot trigger navigation.
    bottomNavigation.setOnNavigationItemSelectedListener(null)
    val defaultItems = getDefaultMenu(activity)
    if (persistedValue != null) {
      val persistedOrder = parseMenuList(persistedValue)
      // A stored order without HOMEPAGE is replaced by the defaults whenever the defaults offer
      // HOMEPAGE.
      if (!persistedOrder.contains("HOMEPAGE") && defaultItems.contains("HOMEPAGE")) {
        initDefaultMenuItems(defaultItems, currentUserPersistentStorage)
      } else {
        m_menu = persistedOrder
      }
    } else {
      initDefaultMenuItems(defaultItems, currentUserPersistentStorage)
    }
    // selectedIndex carries over from the previous refresh, and the last matching item wins. A
    // non-matching item clears it only if it held that index. Example: [HOMEPAGE, PORTFOLIO,
    // TRADE] on the portfolio screen gives 1.
    for (itemCodeName in m_menu) {
      val navMenuItem = loadItemMap(activity)[itemCodeName]
      val isValidItem = navMenuItem != null && navMenuItem.matchesActivityClass(activity)
      val isOpened = isValidItem || (
          (itemCodeName == "TRADE" || itemCodeName == "SEARCH")
              && (activity as? FragmentHostActivity)?.getMainFragment()?.javaClass?.name == TwsTradeLaunchpadFragment::class.java.name
          )
      // indexOf returns the first occurrence, so a duplicated code always maps to its first slot.
      val itemIndex = m_menu.indexOf(itemCodeName)
      if (isOpened) {
        selectedIndex = itemIndex
      } else {
        if (selectedIndex == itemIndex) {
          selectedIndex = -1
        }
      }
    }
    // The list may be shorter than it was at the previous refresh, leaving a stale index.
    if (selectedIndex >= m_menu.size) {
      selectedIndex = -1
    }
    // TRADE and SEARCH share one slot. If it is selected it shows SEARCH, otherwise it reverts to
    // TRADE. Example: [HOMEPAGE, SEARCH, QUOTES] with no selection becomes [HOMEPAGE, TRADE,
    // QUOTES].
    if (selectedIndex != -1 && (StringUtils.equals(m_menu[selectedIndex], "TRADE") || StringUtils.equals(m_menu[selectedIndex], "SEARCH"))) {
      m_menu[selectedIndex] = "SEARCH"
    } else {
      if (m_menu.contains("SEARCH")) {
        m_menu[m_menu.indexOf("SEARCH")] = "TRADE"
      }
    }
    val itemsMap = loadItemMap(activity)
    // Rebuilds when shown codes differ, a code is unknown, the view is empty, or m_menu was
    // changed in place since the last rebuild.
    if (joinMenuIds(m_menu) != lastMenuKey || !isMenuValid(itemsMap) || bottomNavigation.menu.size() == 0 || menuHash != m_menu.hashCode()) {
      bottomNavigation.menu.clear()
      val allAvailable = getAvailableItems(activity)
      val menuKeyList = mutableListOf<String>()
      val maxCount = m_menu.size
      var i = 0
      // Unknown codes are removed without advancing i. Once i reaches the shortened end, free
      // slots are filled from available items other than TRADE and SEARCH. Example: [HOMEPAGE, X,
      // QUOTES] drops X, then appends PORTFOLIO and the next pass adds it.
      while (bottomNavigation.menu.size() < maxCount && i < m_menu.size) {
        val itemCodeName = m_menu[i]
        val item = itemsMap[itemCodeName]
        if (item != null) {
          menuKeyList.add(itemCodeName)
          // The id is the item's m_menu index, which onItemSelected uses to look the code back up.
          val menuItem = bottomNavigation.menu.add(0, m_menu.indexOf(itemCodeName), 0, item.displayName)
          item.iconRes?.let { iconRes -> menuItem.setIcon(iconRes) }
          i++
        } else {
          m_menu.remove(itemCodeName)
        }

        // Fill the free places with available items that are not in the menu yet
        if (i == m_menu.size && i < maxCount) {
          var count = 0
          for (availableItem in allAvailable) {
            if (count < (maxCount - i)) {
              if (!m_menu.contains(availableItem) && availableItem != "TRADE" && availableItem != "SEARCH") {
                m_menu.add(availableItem)
                count++
              }
            } else {
              break
            }
          }
        }
      }
      menuHash = m_menu.hashCode()
      // Built from the codes actually added, not from m_menu, which may hold appended entries.
      lastMenuKey = joinMenuIds(menuKeyList)
      logger.log("Performed refreshMenuItems(), current items: $lastMenuKey", true)
    }
    // Menu position i is assumed to match m_menu[i]. The selected item gets its trailing icon and
    // the others are unchecked with normal icons. setSelectedItemId works with the index because
    // ids equal indices.
    if (selectedIndex != -1 && selectedIndex < bottomNavigation.menu.size()) {
      val navMenuSize = bottomNavigation.menu.size()
      for (i in 0 until navMenuSize) {
        val navMenuItem = itemsMap[m_menu[i]]
        val menuItem = bottomNavigation.menu.getItem(i)
        if (i == selectedIndex) {
          navMenuItem?.getTrailingIconRes()?.let { iconRes -> menuItem.setIcon(iconRes) }
        } else {
          menuItem.setChecked(false)
          navMenuItem?.iconRes?.let { iconRes -> menuItem.setIcon(iconRes) }
        }
      }
      bottomNavigation.setSelectedItemId(selectedIndex)
    } else {
      // Without a selection every item is unchecked and shows its normal icon.
      bottomNavigation.menu.setGroupCheckable(0, true, false)
      val navMenuSize = bottomNavigation.menu.size()
      for (i in 0 until navMenuSize) {
        val menuItem = bottomNavigation.menu.getItem(i)
        menuItem.setChecked(false)
        itemsMap.get(m_menu[i])?.iconRes?.let { iconRes -> menuItem.setIcon(iconRes) }
      }
    }
    bottomNavigation.setOnNavigationItemSelectedListener(itemSelectedListener)
    val menuView = bottomNavigation.getChildAt(0)
    // The first child of the navigation view is cast to ViewGroup and its running transitions are
    // ended.
    TransitionManager.endTransitions(menuView as ViewGroup)
    val bottomNav = bottomNavigation.getChildAt(0) as ViewGroup?
    if (bottomNav != null) {
      // Posted so the item views exist before long-click listeners are attached.
      bottomNav.post {
        setupLongClicksLater(this, bottomNav)
      }
    }
    showHintAfterLayout()
  }

  fun rescheduleHints() {
    scheduleHintCheck()
    showHintAfterLayout()
  }

  private fun showHintPopup(anchorView: View) {
    // Skipped when the anchor is detached, the activity is finishing or the bottom sheet is to be
    // shown.
    if (!anchorView.isAttachedToWindow || activity.isFinishing || BaseClient.getInstance().shouldShowBottomSheet()) {
      return
    }
    val displaySize = Point()
    val display = anchorView.getDisplay()

    display.getRealSize(displaySize)

    val anchorLocation = IntArray(2)
    anchorView.getLocationOnScreen(anchorLocation)

    val popupWindow = PopupWindow(anchorView.context, null, R.attr.popupMenuStyle).apply {
      isFocusable = true
    }

    val contentView = LayoutInflater.from(anchorView.context).inflate(R.layout.bottom_nav_hint_popup, null)
    val generalGap = StringResources.getDimension(R.dimen.general_gap)
    // Inset by one gap on each side of the anchor.
    popupWindow.width = anchorView.width - 2 * generalGap
    popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
    popupWindow.contentView = contentView
    popupWindow.setBackgroundDrawable(AppCompatResources.getDrawable(anchorView.context, R.color.rules_gray_dark))

    val posX = anchorLocation[0] + generalGap
    // With BOTTOM gravity, y is measured up from the display bottom. Example: display height 2000,
    // anchor top 1850 and gap 16 give 166, so the popup ends one gap above the anchor.
    val posY = displaySize.y - anchorLocation[1] + generalGap

    popupWindow.showAtLocation(anchorView, Gravity.BOTTOM or Gravity.START, posX, posY)
    contentView?.findViewById<TextView>(R.id.message)?.let { textView ->
      textView.text = hintText
    }

    val persistentSettings = UserPersistentStorage.current()
    // Recording the popup as shown stops showHintIfNeeded from showing it again and lets label
    // hints run later.
    persistentSettings?.setBottomNavHintShown(true)
    hintShown = true
  }

  /**
   * Posted so the popup check runs after the pending layout of the navigation view.
   */
  private fun scheduleHintCheck() {
    val bottomNav = bottomNavigation.getChildAt(0)
    if (bottomNav != null) {
      bottomNav.post {
        showHintIfNeeded(this)
      }
    }
  }

  private fun showHintAfterLayout() {
    if (BaseClient.getInstance().shouldShowBottomSheet()) {
      return
    }

    val persistentSettings = UserPersistentStorage.current()
    // While the popup is still unrecorded, hintShown is set so that the label animation does not
    // run in this process.
    if (persistentSettings != null && !persistentSettings.isBottomNavHintShown()) {
      hintShown = true
      return
    }

    if (!hintShown) {
      val bottomNav = bottomNavigation.getChildAt(0) as ViewGroup?
      if (bottomNav != null) {
        bottomNav.post {
          showHintOnLayout(persistentSettings, this, bottomNav)
        }
      }
    }
  }

  companion object {

    /**
     * Joins the codes with commas and no spaces; parseMenuList reverses this.
     */
    fun joinMenuIds(ids: List<String>): String {
      val sb = StringBuilder()
      for (i in ids.indices) {
        if (i > 0) {
          sb.append(",")
        }
        sb.append(ids[i])
      }
      return sb.toString()
    }

    private fun loadItemMap(context: Context): Map<String, NavMenuItem2> {
      return DefaultNavMenu.getMenuItems(context)
    }

    /**
     * A null string gives an empty list. Entries are neither validated nor de-duplicated.
     */
    fun parseMenuList(menuString: String?): ArrayList<String> {
      val validItemsList = ArrayList<String>()
      if (menuString == null) {
        return validItemsList
      }
      for (menuId in menuString.split(",").toTypedArray()) {
        validItemsList.add(menuId)
      }
      return validItemsList
    }

    /**
     * Reading the previous order also clears it, so only the first call can return the six-item
     * list that includes TRANSACTION_HISTORY.
     */
    fun getDefaultMenu(context: Context): ArrayList<String> {
      val currentUserPersistentStorage = UserPersistentStorage.current()
      return if (loadItemMap(context).containsKey("HOMEPAGE")) {
        val previousMenuString = currentUserPersistentStorage?.getPreviousBottomNavigationMenu()
        currentUserPersistentStorage?.setPreviousBottomNavigationMenu(null)
        if (!StringUtils.isNull(previousMenuString) && parseMenuList(previousMenuString).contains("TRANSACTION_HISTORY")) {
          arrayListOf(
            "HOMEPAGE",
            "PORTFOLIO",
            "TRADE",
            "QUOTES",
            "TRANSACTION_HISTORY",
            "MARKETS"
          )
        } else {
          arrayListOf(
            "HOMEPAGE",
            "PORTFOLIO",
            "TRADE",
            "QUOTES",
            "MARKETS"
          )
        }
      } else {
        arrayListOf(
          "PORTFOLIO",
          "TRANSACTION_HISTORY",
          "TRADE",
          "QUOTES",
          "MARKETS"
        )
      }
    }

    private fun addIfAvailable(itemMap: Map<String, NavMenuItem2>, allAvailable: ArrayList<String>, itemCodeName: String) {
      if (itemMap.containsKey(itemCodeName)) {
        allAvailable.add(itemCodeName)
      }
    }

    /**
     * The fixed order here decides which items refresh() appends first when filling empty slots.
     */
    fun getAvailableItems(context: Activity): ArrayList<String> {
      val itemMap = loadItemMap(context)
      val allAvailable = ArrayList<String>()

      addIfAvailable(itemMap, allAvailable, "HOMEPAGE")
      addIfAvailable(itemMap, allAvailable, "PORTFOLIO")
      addIfAvailable(itemMap, allAvailable, "TRADE")
      addIfAvailable(itemMap, allAvailable, "SEARCH")
      addIfAvailable(itemMap, allAvailable, "QUOTES")
      addIfAvailable(itemMap, allAvailable, "MARKETS")
      addIfAvailable(itemMap, allAvailable, "TRANSACTION_HISTORY")

      return allAvailable
    }

    /**
     * Shared by all instances, so a hint shown for one menu suppresses the label hint for others.
     */
    var hintShown: Boolean = false
  }

  /**
   * Every path returns false, so the view does not mark the tapped item as checked itself;
   * refresh() sets the checked state instead. Tapping the selected item broadcasts scroll-up,
   * unless it is SEARCH, which navigates again.
   */
  private fun onItemSelected(
    m: BottomNavigationMenu,
    item: MenuItem
  ): Boolean {
    val currentMenuItems = m.m_menu

    if (m.selectedIndex == item.itemId) {
      if (currentMenuItems[item.itemId] != "SEARCH") {
        // Scroll up if already on the current fragment
        TwsLocalBroadcastObserver.broadcastWithParams("atws.SCROLL_UP_ACTION")
        return false
      }
    }

    val navKey = currentMenuItems[item.itemId]
    val menuMap = BottomNavigationMenu.loadItemMap(m.activity)
    val navItem = menuMap[navKey]

    if (navItem != null) {
      m.navigateOnReady(navItem)
    } else {
      m.logger.err("Click on invalid bottom nav menu item: $navKey (menu items count=${menuMap.size})")
    }

    return false
  }

  private fun setupLongClicksLater(
    m: BottomNavigationMenu,
    bottomNav: ViewGroup
  ) {
    m.setLongClickListeners(bottomNav)
  }

  private fun onHintLongClick(
    m: BottomNavigationMenu,
    view: View
  ): Boolean {
    val activity = m.activity
    // For a UiPoster the editor is opened through post2, otherwise directly; the long click is
    // always consumed.
    if (activity is UiPoster) {
      activity.post2 {
        openEditorLater(m)
      }
    } else {
      m.openEditor()
    }
    return true
  }

  private fun openEditorLater(m: BottomNavigationMenu) {
    m.openEditor()
  }

  private fun showHintIfNeeded(
    m: BottomNavigationMenu
  ) {
    val persistentSettings = UserPersistentStorage.current()
    // Shows the popup only while settings record it as not yet shown; without settings nothing is
    // shown.
    if (persistentSettings != null && !persistentSettings.isBottomNavHintShown()) {
      m.showHintPopup(m.bottomNavigation)
    }
  }

  private fun showHintOnLayout(
    persistentSettings: PersistentSettings?,
    m: BottomNavigationMenu,
    bottomNav: ViewGroup
  ) {
    if (!BottomNavigationMenu.hintShown) {
      val itemOrderChangeDetected = persistentSettings?.isBottomNavOrderChanged() ?: false
      val previouslyShownCount = persistentSettings?.getBottomNavHintCount() ?: 0
      val isDdeMode = BaseClient.getInstance().shouldShowBottomSheet()

      // Skipped after the user reordered items, in bottom-sheet mode or after five showings.
      // Example: a stored count of 4 shows the hint and stores 5, so later checks skip it.
      if (itemOrderChangeDetected || isDdeMode || previouslyShownCount >= 5) {
        // Do not show the hint
        return
      }

      m.hintView?.text = m.hintText

      NavMenuHintAnimator.animateLabels(bottomNav, m.hintView)
      BottomNavigationMenu.hintShown = true
      // The stored count is capped at 5, matching the limit checked above.
      persistentSettings?.setBottomNavHintCount(min(previouslyShownCount + 1, 5))
    }
  }
}
