package orders

/**
 * Structure holding the information required to display order group indicators
 */
data class OrderItemGroupMetadata(
    val isConnectorStart: Boolean?,
    val isConnectorEnd: Boolean?,
    val hasSubsequentFirstLevelOrderInGroup: Boolean,
    val hasSubsequentSecondLevelOrderInGroupUntilNextNonBracketOrder: Boolean,
    val isFirstInGroup: Boolean,
    val isLastOrderInGroup: Boolean,
    val hasDirectChildren: Boolean
) {

    data class ConnectorLineVisibilityInfo(
        val showStatusIconConnectorTop: Boolean,
        val showStatusIconConnectorBottom: Boolean,
        val showConnectorLevel1: Boolean,
        val showConnectorLevel2: Boolean
    )

    /**
     * Compute bracket order connector lines visibilities
     * @param level - bracket order level
     * @return ConnectorLineVisibilityInfo - info about visibility of every kind of connector line
     */
    fun computeConnectorVisibility(level: Int): ConnectorLineVisibilityInfo {
        val isStartConnector = isConnectorStart == true
        val isEndConnector = isConnectorEnd == true
        /**
         * Null flags count as false, so an order with neither flag is treated as standalone.
         */
        val isSingleOrder = !isEndConnector && !isStartConnector

        /**
         * Status icon connectors appear only at level 1 or below. The top one shows when the order
         * ends a connector, the bottom one when it starts one, and both show for a standalone
         * order. Example: level 2 with both flags gives no icon connectors, and the level 2 line
         * shows only if hasSubsequentSecondLevelOrderInGroupUntilNextNonBracketOrder is true.
         */
        return ConnectorLineVisibilityInfo(
            showStatusIconConnectorTop = level <= 1 && (isEndConnector && !isStartConnector || isSingleOrder),
            showStatusIconConnectorBottom = level <= 1 && (isStartConnector && !isEndConnector || isSingleOrder),
            showConnectorLevel1 = level >= 1 && hasSubsequentFirstLevelOrderInGroup,
            showConnectorLevel2 = level > 1 && hasSubsequentSecondLevelOrderInGroupUntilNextNonBracketOrder,
        )
    }
}
