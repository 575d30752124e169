/*
 * Formats order rows for display and keeps OCA orders together. An order's group comes from an
 * "oco-" tag. propagateOcaParentIds copies the settlementCurrency found at the end of each order's
 * orderId chain into extraTag. updateOcaGroups and setOcaRowFlags turn group membership into
 * position metadata on each order, and sortRowsWithOcaGroups keeps each group's rows together
 * behind one header row. Group colours are cached in the shared ocaGroupColorIndex map. The
 * remaining helpers build the status dot, bullet text and the size, price, title and description
 * strings shown for an order.
 */
package app.activity.base

import android.content.Context
import android.content.res.ColorStateList
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BulletSpan
import android.text.style.ImageSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.widget.ImageViewCompat
import app.contracts.SecurityType
import app.resources.ColorIds
import app.resources.ColorIds2
import app.resources.DimenRes
import app.resources.ResourceIds
import atws.activity.orders.AttachedOrderType
import jaltavio.LiveOrderRow
import jaltavio.JaltaVioAdapter
import jaltavio.JaltaVioOCAGroupRow
import jaltavio.RecurringInvestmentRow
import atws.shared.activity.jaltavio.StatusView
import atws.shared.orders.OrderStatus
import atws.shared.persistent.ConfigStorage
import atws.shared.util.BaseUIUtil
import common.TextHelper
import control.TradeAction
import orderdata.OrderDetails
import app.base3.BaseOrderRow
import orders.JaltaVioStorage
import orders.OrderItem
import orders.OrderItemGroupMetadata
import orders.OrderRecord
import ui.color.Color2
import resources.ResourceUtils
import utils.NumberUtils
import utils.OrderUiUtils
import utils.StringUtils
import utils.addToList

object OrderDisplayUtils {

    /**
     * Thirteen theme colour attributes picked by OCA group number modulo the array size, so groups
     * 2 and 15 get the same colour.
     */
    @JvmField
    val ocaGroupColorIds = arrayOf(
        ColorIds.ocaGroupColor1,
        ColorIds.ocaGroupColor2,
        ColorIds.ocaGroupColor3,
        ColorIds.ocaGroupColor4,
        ColorIds.ocaGroupColor5,
        ColorIds.ocaGroupColor6,
        ColorIds.ocaGroupColor7,
        ColorIds.ocaGroupColor8,
        ColorIds.ocaGroupColor9,
        ColorIds.ocaGroupColor10,
        ColorIds.ocaGroupColor11,
        ColorIds.ocaGroupColor12,
        ColorIds.ocaGroupColor13
    )

    /**
     * Insertion-ordered cache from top-level OCA group id to an index into ocaGroupColorIds,
     * filled lazily by getOcaGroupColor; nothing here removes entries.
     */
    @JvmField
    val ocaGroupColorIndex: MutableMap<String, Int> = LinkedHashMap()

    /**
     * Shows a status dot coloured from a hex string; a null colour becomes white and takes the
     * tinted-dot branch.
     */
    @JvmStatic
    fun applyStatusIcon(ivStatus: ImageView, statusColor: String?) {
        val color = if (statusColor == null) Color2.WHITE else Color2.parseHex(statusColor)
        var icon: Int
        var iconTintStateList: ColorStateList?
        when {
            // Red uses a dot drawable that carries its own colour, so no tint is set; black
            // follows the theme's icon tint colour; any other colour tints the generic dot with
            // itself.
            color == StatusView.RED_COLOR -> {
                icon = ResourceIds.statusDotUntinted
                iconTintStateList = null
            }
            color == StatusView.BLACK_COLOR -> {
                icon = ResourceIds.statusDotThemed
                iconTintStateList = ColorStateList.valueOf(BaseUIUtil.getThemeColor(ivStatus.context, ColorIds.iconTintColor))
            }
            else -> {
                icon = ResourceIds.statusDotTinted
                iconTintStateList = ColorStateList.valueOf(color)
            }
        }

        // The tint is set on every call, including to null, so a reused ImageView does not keep
        // the tint from an earlier status.
        ImageViewCompat.setImageTintList(ivStatus, iconTintStateList)
        ivStatus.setImageResource(icon)
    }

    /**
     * Returns a themed colour for a group id such as "oco-15": the prefix is dropped, 15 % 13 = 2
     * is cached, and ocaGroupColor3 is resolved for the context.
     */
    @JvmStatic
    fun getOcaGroupColor(topLevelOcaGroupId: String, context: Context): Int {
        if (ocaGroupColorIndex.containsKey(topLevelOcaGroupId)) {
            val colorIndex = ocaGroupColorIndex[topLevelOcaGroupId]!!
            return BaseUIUtil.getThemeColor(context, ocaGroupColorIds[colorIndex])
        }
        // removePrefix only strips a leading "oco-", so an id without it must itself parse as an
        // integer to be cached.
        val groupId = topLevelOcaGroupId.removePrefix("oco-").toIntOrNull()
        if (groupId != null) {
            ocaGroupColorIndex[topLevelOcaGroupId] = groupId % ocaGroupColorIds.size
            val colorIndex = ocaGroupColorIndex[topLevelOcaGroupId]!!
            return BaseUIUtil.getThemeColor(context, ocaGroupColorIds[colorIndex])
        }
        // Ids that do not parse are not cached and always get the first group colour.
        return BaseUIUtil.getThemeColor(context, ColorIds.ocaGroupColor1)
    }

    /**
     * Builds one header row with an empty leg list per distinct OCA tag. Tags are the
     * settlementCurrency values containing "oco-" on orders whose orderId is null, and rows
     * without an order are skipped. toSet keeps first-seen order while dropping duplicates.
     */
    @JvmStatic
    fun buildOcaGroupRows(orderRowList: List<BaseOrderRow>): List<JaltaVioOCAGroupRow> {
        return orderRowList.mapNotNull { it.order?.takeIf { order -> order.orderId == null }?.settlementCurrency }
            .filter { it.contains("oco-") }
            .toSet()
            .toList()
            .map { JaltaVioOCAGroupRow(it, emptyList()) }
            .toList()
    }

    /**
     * Text for the filled column. A non-zero filledQuantity is formatted with its unit, and a zero
     * filledQuantity keeps filledQuantityDisplay. A non-zero avgFillPrice is used only when
     * filledQuantity is null. Example: (null, "n/a", null, 12.5) gives the display string of 12.5,
     * while (0.0, "n/a", null, 12.5) gives "n/a". A null display string with nothing else gives
     * "".
     */
    @JvmStatic
    fun formatFilledQuantity(filledQuantity: Double?, filledQuantityDisplay: String?, unit: String?, avgFillPrice: Double?): String {
        var result = filledQuantityDisplay ?: ""
        if (filledQuantity != null) {
            if (filledQuantity != 0.0) {
                result = OrderUiUtils.formatPriceText(unit, NumberUtils.toDisplayStringAvoidExponential(filledQuantity)).toString()
            }
        } else if (avgFillPrice != null && avgFillPrice != 0.0) {
            result = NumberUtils.toDisplayStringAvoidExponential(avgFillPrice)
        }
        return result
    }

    // Sorts the rows, placing each OCA group header right before its sorted rows
    @JvmStatic
    fun sortRowsWithOcaGroups(rowsForSorting: List<LiveOrderRow>, sortModel: JaltaVioAdapter.OrderSortAdapter): List<BaseOrderRow> {
        // Rows are bucketed by symbol. Header rows are held aside, other rows with a symbol form
        // groups, and rows without a symbol are sorted individually. A header whose symbol has no
        // other row never reaches the output.
        val rowsWithoutGroup = mutableListOf<LiveOrderRow>()
        val groupedChildRows = LinkedHashMap<String, MutableList<LiveOrderRow>>()
        val ocaGroupRows = LinkedHashMap<String, JaltaVioOCAGroupRow>()

        for (row in rowsForSorting) {
            val symbol = row.symbol
            if (symbol != null) {
                if (row.isOcaGroupRow()) {
                    ocaGroupRows[symbol] = row as JaltaVioOCAGroupRow
                    continue
                }
                val children = groupedChildRows[symbol]
                if (children != null) {
                    children.add(row)
                    continue
                }
                groupedChildRows[symbol] = mutableListOf(row)
                continue
            }
            rowsWithoutGroup.add(row)
        }

        // Each group is sorted with the same sort model, so afterwards its first element is the
        // row that represents the group.
        for (entry in groupedChildRows.entries) {
            @Suppress("UNCHECKED_CAST")
            groupedChildRows[entry.key] = sortModel.sortRows(entry.value) as MutableList<LiveOrderRow>
        }

        // The first row of each group stands for the whole group while sorting.
        val groupByFirstOrderId = LinkedHashMap<Long?, String>()
        val groupLeaders = groupedChildRows.entries.map { entry ->
            val first = entry.value.first()
            groupByFirstOrderId[first.orderId()] = entry.key
            first
        }

        // Ungrouped rows and group leaders are sorted together, so each whole group lands where
        // its leader would.
        val rowsForSorting2 = mutableListOf<LiveOrderRow>()
        rowsForSorting2.addAll(rowsWithoutGroup)
        rowsForSorting2.addAll(groupLeaders)

        @Suppress("UNCHECKED_CAST")
        val sortedRows: MutableList<LiveOrderRow> = sortModel.sortRows(rowsForSorting2) as MutableList<LiveOrderRow>

        val sortedOcaRows = mutableListOf<BaseOrderRow>()

        // A leader row is replaced by its header, if one exists, followed by the whole sorted
        // group; any other row is emitted as is.
        for (row in sortedRows) {
            val orderTag = groupByFirstOrderId[row.orderId()]
            if (orderTag != null) {
                val children = groupedChildRows[orderTag]
                if (children != null) {
                    val ocaRow = ocaGroupRows[orderTag]
                    if (ocaRow != null) {
                        // The header copy lists display names only for group rows without a parent
                        // order, so attached child orders are left out of the leg list.
                        sortedOcaRows.add(ocaRow.copy(ocaLegSymbolList = children.mapNotNull { item -> if (item.parentOrderId() == null) getRowDisplayName(item) else null }))
                    }
                    sortedOcaRows.addAll(children)
                }
                // The leader is already in children, so skipping here keeps it from appearing
                // twice.
                continue
            }
            sortedOcaRows.add(row)
        }
        return sortedOcaRows
    }

    /**
     * Locked orders show their trigger text instead of the row's display name; a row without an
     * order gives "".
     */
    @JvmStatic
    fun getRowDisplayName(liveOrderRow: BaseOrderRow): String {
        return liveOrderRow.order?.let { order ->
            TextHelper.notNull(
                if (order.isLocked) order.trigger else liveOrderRow.displayName,
            )
        } ?: ""
    }

    /**
     * Whether modifying the order will produce a conflict with OCA orders
     */
    @JvmStatic
    fun isOcaGroupConflict(master: List<OrderRecord>?, modified: OrderRecord?): Boolean {
        // No data set.
        if (master == null || master.isEmpty()) {
            return false
        }

        // No modified order item.
        if (modified == null) {
            return false
        }

        // The group tag is read from extraTag, which propagateOcaParentIds fills from the end of
        // the orderId chain.
        val modifiedSettlementCurrency = modified.extraTag

        // Check for active orders of other accounts within the same OCA group.
        var conflict = modifiedSettlementCurrency != null && modifiedSettlementCurrency.contains("oco-") && master.any {
            // A match needs a different accountName and an active hedgeType per
            // OrderStatus.isActive, so records of the same account never conflict.
            it.extraTag == modifiedSettlementCurrency && it.accountName != modified.accountName && OrderStatus.isActive(it.hedgeType)
        }

        // Proceed with parentOrderId.
        val modifiedParentOrderId = modified.orderId
        // This check runs only when the tag check found nothing. It matches records whose orderId
        // equals the modified record's orderId, with the same account and status rules.
        if (!conflict && modifiedParentOrderId != null) {
            conflict = master.any { it.orderId == modifiedParentOrderId && it.accountName != modified.accountName && OrderStatus.isActive(it.hedgeType) }
        }

        return conflict
    }

    // Shows the text as a bullet item followed by the attached order type icon
    @JvmStatic
    fun setAttachedOrderText(view: TextView?, s: String?, order: OrderItem?, attachedOrderType: AttachedOrderType) =
        view.setAttachedOrderText(s, order, attachedOrderType)

    @JvmName("setAttachedOrderTextOn")
    fun TextView?.setAttachedOrderText(
        s: String?,
        order: OrderItem?,
        attachedOrderType: AttachedOrderType,
    ) {
        // A null view is ignored; empty text or a null order hides the view and clears its text.
        if (this == null) return
        if (TextHelper.isNotEmpty(s) && order != null) {
            // The bullet gap is the bulletGap dimension minus 4 pixels.
            val bulletSpacing = ResourceUtils.getDimensionPixelSize(DimenRes.bulletGap) - 4
            visibility = View.VISIBLE
            val spannableString = SpannableStringBuilder()
            // Highlighting depends on the trade action decoded from the order's prefix.
            val message = OrderUiUtils.highlightMatches(context, s, TradeAction.fromCode(order.prefix))
            spannableString.append(message)
            val endOfText = spannableString.length
            // Three spaces are appended. The image span covers the last two, leaving one plain
            // space between the text and the icon.
            spannableString.append("   ")

            // The drawable is forced non-null, so iconResId must resolve to a drawable.
            val icon = AppCompatResources.getDrawable(context, attachedOrderType.iconResId)!!.apply {
                val themeColor: Int = BaseUIUtil.getThemeColor(context, ColorIds.iconTintColor)
                setTint(themeColor)
                // The icon is 80% of the text size in pixels, so 40 px text gives a 32 px square.
                // ImageSpan needs these bounds to draw.
                val iconSize = (textSize * 0.8).toInt()
                setBounds(0, 0, iconSize, iconSize)
            }
            val imageSpan = ImageSpan(icon, ImageSpan.ALIGN_BASELINE)
            spannableString.setSpan(imageSpan, endOfText + 1, spannableString.length, 0)
            val bulletSpan = BulletSpan(bulletSpacing)
            // The bullet span covers the whole text, icon included. Unlike setBulletText, it uses
            // BulletSpan's default colour.
            spannableString.setSpan(bulletSpan, 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            text = spannableString
        } else {
            visibility = View.GONE
            text = null
        }
    }

    // Shows the text as a bullet item
    @JvmStatic
    fun setBulletText(view: TextView?, s: String?) = view.setBulletText(s)

    @JvmName("setBulletTextOn")
    fun TextView?.setBulletText(s: String?) {
        // Same visibility rules as setAttachedOrderText: a null view is ignored, and empty text
        // hides the view and clears its text.
        if (this == null) return
        if (TextHelper.isNotEmpty(s)) {
            val bulletSpacing = ResourceUtils.getDimensionPixelSize(DimenRes.bulletGap) - 4
            visibility = View.VISIBLE
            val spannableString = SpannableStringBuilder()
            spannableString.append(s)
            // The bullet is coloured with ColorIds2.bulletColor and uses the same
            // bulletGap-minus-4 gap.
            val bulletSpan = BulletSpan(bulletSpacing, ResourceUtils.getColor(ColorIds2.bulletColor))
            spannableString.setSpan(bulletSpan, 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            text = spannableString
        } else {
            visibility = View.GONE
            text = null
        }
    }

    /**
     * True when extraTag contains "oco-" anywhere; a null tag means not OCA.
     */
    @JvmStatic
    fun isOcaOrder(record: OrderRecord): Boolean {
        val extraTag = record.extraTag
        return extraTag != null && extraTag.contains("oco-")
    }

    /**
     * Updates given rows with flags that denotes position (after / before) within the OCA group
     */
    @JvmStatic
    fun updateOcaGroups(rowsToUpdate: List<LiveOrderRow>) {
        // Group the rows by OCA group id or parent order id.
        val ocaGroups = LinkedHashMap<String, MutableList<LiveOrderRow>>()

        // Carried across loop passes. Rows without a tag join the group of the last non-completed
        // row seen before them, or key "-1" if none came earlier.
        var parentId: Long = -1

        // Selectable rows and recurring investment rows are left out of grouping and get no
        // metadata here.
        for (row in rowsToUpdate.filter { !it.isSelectable && it !is RecurringInvestmentRow }) {
            val id = row.order?.extraTag
            // In case the row is not completed then treat orderId as parent.
            if (!row.isCompleted) {
                parentId = row.orderId()
            }
            // Example: a non-completed untagged row with orderId 42 is keyed "42", and a following
            // completed untagged row also goes under "42". A tagged non-completed row still moves
            // parentId.
            val key = id ?: parentId.toString() // Use as a key placeholder.
            ocaGroups.addToList(key, row)
        }

        // Groups are flagged independently, in order of first appearance.
        for (v in ocaGroups.values) {
            setOcaRowFlags(v)
        }
    }

    /**
     * Computes position metadata for one group in two passes. Pass one numbers sub-groups: each
     * sequence-0 row opens a new group index. Sequence-1 rows record the first and last child
     * orderId and the last child list index for the current index. Pass two repeats the numbering
     * and stores an OrderItemGroupMetadata on each row's order. Rows before the first sequence-0
     * row use index 0.
     */
    fun setOcaRowFlags(list: List<LiveOrderRow>) {

        var currentGroupIndex = 0
        var firstOrderId: Long? = null
        var lastOrderId: Long? = null
        var lastOcaIndex = 0
        var lastChildIndexInGroup = LinkedHashMap<Int, Int>()

        val firstChildIndexInGroup = LinkedHashMap<Int, Long>()
        val lastChildInGroup = LinkedHashMap<Int, Long>()

        for ((listIndex, row) in list.withIndex()) {

            // firstOrderId and lastOrderId are the first and last sequence-0 rows of the whole
            // list, and lastOcaIndex is the list index of the last one. Other sequence values
            // change nothing here.
            when (row.sequence) {
                0 -> {
                    currentGroupIndex++
                    lastOrderId = row.orderId()
                    if (firstOrderId == null) {
                        firstOrderId = row.orderId()
                    }

                    lastOcaIndex = listIndex
                }
                1 -> {
                    lastChildIndexInGroup[currentGroupIndex] = listIndex

                    if (!firstChildIndexInGroup.containsKey(currentGroupIndex)) {
                        firstChildIndexInGroup[currentGroupIndex] = row.orderId()
                    }
                    lastChildInGroup[currentGroupIndex] = row.orderId()
                }
            }
        }

        // Reset so that pass two reproduces the group numbers assigned in pass one.
        currentGroupIndex = 0

        // Assign flags for rows within the group.
        for ((listIndex, row) in list.withIndex()) {

            if (row.sequence == 0) {
                currentGroupIndex++
            }

            val lastChildInGroup = lastChildInGroup[currentGroupIndex]
            val firstChildInGroup = firstChildIndexInGroup[currentGroupIndex]
            // listSize holds the first row's orderId, not a count; together with lastListId it
            // marks the list's first and last rows.
            val listSize = list.first().orderId()
            val lastListId = list.last().orderId()

            val rowOrderId = row.orderId()
            // For sequence 0 or 1 rows, the first two values say whether the row is the list's
            // first or last top-level row or its group's first or last child; rows with a higher
            // sequence get null. Next come "before the last top-level row" and "before the group's
            // last child" (false when the group has none). Then "first or last row of the list"
            // and whether the next row's parentOrderId is this orderId. Example: in [A(0), B(1),
            // C(1)], A and B are before the last child and C is not.
            row.order?.apply {
                parentOrder = OrderItemGroupMetadata(
                    if (row.sequence <= 1) (rowOrderId == firstOrderId || rowOrderId == firstChildInGroup) else null,
                    if (row.sequence <= 1) (rowOrderId == lastOrderId || rowOrderId == lastChildInGroup) else null,
                    listIndex < lastOcaIndex,
                    listIndex < lastChildIndexInGroup[currentGroupIndex] ?: 0,
                    rowOrderId == listSize,
                    rowOrderId == lastListId,
                    (list.size > listIndex + 1 && list[listIndex + 1].parentOrderId() == row.orderId())
                )
            }
        }
    }

    /**
     * Recomputes extraTag for every order in the storage map; a null map leaves everything
     * untouched. Orders with a settlementCurrency follow orderId keys through the map until a link
     * is null. They take the settlementCurrency of the record reached, or null if a key is absent.
     */
    @JvmStatic
    fun propagateOcaParentIds(storage: JaltaVioStorage) {
        val orderMap = storage.orderMap ?: return
        val orders = orderMap.values
        for (current in orders) {
            // Clearing first means orders without a settlementCurrency lose any earlier tag.
            current.extraTag = null
            if (current.settlementCurrency != null) {
                var updatedItem: OrderRecord? = current
                var parentId = updatedItem?.orderId
                while (parentId != null) {
                    updatedItem = orderMap[parentId]
                    parentId = updatedItem?.orderId
                }
                current.extraTag = updatedItem?.settlementCurrency
            }
        }
    }

    /** "size @ price": the limit price, else the given price; a stop (aux) price follows after "/". */
    @JvmStatic
    fun formatSizeAndPrice(quantity: Number?, limitPrice: Double?, auxPrice: Double?, price: Double?): String {
        // A missing quantity shows "--". auxPrice is still appended when no price is shown, giving
        // "-- / " plus the aux text.
        val size = quantity?.let { NumberUtils.toDisplayStringAvoidExponential(it.toDouble()) } ?: "--"
        val shownPrice = limitPrice ?: price
        var text = if (shownPrice != null) "$size @ ${NumberUtils.toDisplayStringAvoidExponential(shownPrice)}" else size
        if (auxPrice != null) {
            text += " / " + NumberUtils.toDisplayStringAvoidExponential(auxPrice)
        }
        return text
    }

    /** The order's flag text shown after its size and price ("" when none). */
    @JvmStatic
    fun getExtraText(row: BaseOrderRow): String = row.order?.flagText ?: ""

    /**
     * Falls back from contractDescription2 to contractDescription1 for futures, then to
     * companyName when the config enables company names; empty strings count as missing. Crypto
     * security types return null whatever was found, and the result may otherwise still be null or
     * empty.
     */
    fun getOrderTitle(orderRecord: OrderDetails): String? {
        var orderTitle = orderRecord.contractDescription2
        val secType = orderRecord.secType

        if ((orderTitle == null || orderTitle!!.isEmpty()) && SecurityType.isFutureCode(secType)) {
            orderTitle = orderRecord.contractDescription1
        }

        if ((orderTitle == null || orderTitle!!.isEmpty()) && ConfigStorage.instance.showCompanyName()) {
            orderTitle = orderRecord.companyName
        }

        return if (secType != null && SecurityType.isCrypto(SecurityType.fromCode(secType))) {
            null
        } else {
            orderTitle
        }
    }

    /**
     * Event-trading orders show only their symbol, and a null secType gives "". Futures use the
     * symbol. Other types try the short description from contractDescription1, then
     * contractDescription1 itself, then the symbol.
     */
    fun getOrderDescription(orderRecord: OrderDetails): String {
        if (orderRecord.isEventTrading == true) {
            return orderRecord.symbol ?: ""
        }

        var orderDesc = ""
        val secType = orderRecord.secType ?: return orderDesc

        if (SecurityType.isFutureCode(secType)) {
            orderDesc = orderRecord.symbol ?: ""
        } else {
            val shortDescription = StringUtils.extractShortDescription(secType, orderRecord.contractDescription1)
            if (shortDescription == null || shortDescription.isEmpty()) {
                val contractDesc = orderRecord.contractDescription1
                if (contractDesc != null && contractDesc.isNotEmpty()) {
                    orderDesc = contractDesc
                } else {
                    orderDesc = orderRecord.symbol ?: ""
                }
            } else {
                orderDesc = shortDescription
            }
        }

        val contract = orderRecord.conIdExContract
        // For contracts with legs, a non-empty contractDescription4 is appended after one space.
        if (null != contract && contract.hasLegs()) {
            val contractDescription4 = orderRecord.contractDescription4
            if (null != contractDescription4 && contractDescription4.isNotEmpty()) {
                orderDesc = StringUtils.concatAll(orderDesc, " ", contractDescription4)
            }
        }
        return orderDesc
    }
}
