/*
 * Holds a list, its header list, column widths and the last row click.
 */
package layout.debug

import app.grid.ColumnWidthData

data class LayoutManagerDebugState(val list: List<*>, val headerList: List<*>, val columnWidthData: ColumnWidthData,
        var rowClickedEvent: ClickMessage?)
