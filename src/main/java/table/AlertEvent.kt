package table

/**
 * The colour rank data of a table cell, under the name the cells use.
 */
typealias AlertEvent = ColorRankData
