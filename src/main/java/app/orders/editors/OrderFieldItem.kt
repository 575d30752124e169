package app.orders.editors

import atws.shared.activity.orders.OrderEditorParams
import atws.shared.activity.orders.oe2.Oe2EditorType
import app.orders.ui.OrderEntryFieldBinder

/**
 * An open subclass that adds no behaviour to OrderFieldBase.
 */
open class OrderFieldItem(
    editorType: Oe2EditorType,
    orderParamItem: OrderEntryFieldBinder,
    params: OrderEditorParams?
) : OrderFieldBase(editorType, orderParamItem, params)
