package app.table

/**
 * The content of a table cell: the default cell data, under the name the cell adapters use.
 */
typealias TableCellData = DefaultTableCellData
