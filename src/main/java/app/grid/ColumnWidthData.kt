/*
 * Base column widths, plus flags that keep the first or last column unstretched.
 */
package app.grid

data class ColumnWidthData(val columnWidthList: List<Int>, val isFirstColumnMargin: Boolean, val isLastColumnMargin: Boolean)
