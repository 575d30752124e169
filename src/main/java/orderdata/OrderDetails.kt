package orderdata

import app.contracts.ComboContract

/**
 * The contract side of an order as the order lists describe it: symbol, security type, the
 * contract's description lines, the company name, the contract (with its legs) and whether it is
 * an event-trading order. Each may be missing.
 */
interface OrderDetails {
    val symbol: String?
    val secType: String?
    val contractDescription1: String?
    val contractDescription2: String?
    val contractDescription4: String?
    val companyName: String?
    val conIdExContract: ComboContract?
    val isEventTrading: Boolean?
}
