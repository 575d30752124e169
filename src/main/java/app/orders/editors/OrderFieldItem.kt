package app.orders.editors

import atws.shared.activity.orders.OrderEditorParams
import atws.shared.activity.orders.oe2.Oe2EditorType
import app.orders.ui.OrderEntryFieldBinder
import app.orders.ui.OrderFieldHolder

/**
 * An open subclass that adds no behaviour to OrderFieldHolder.
 */
open class OrderFieldItem(
    editorType: Oe2EditorType,
    orderParamItem: OrderEntryFieldBinder,
    params: OrderEditorParams?
) : OrderFieldHolder(editorType, orderParamItem, params)
