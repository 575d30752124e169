package app.contractdetails.jaltavio

import app.contract.selection.ContractSelectedParcelable
import control.Record

/**
 * Gives the contract a contract-details row stands for: its market data record and the selection
 * that opened the screen. Implementations read them on every call, so they follow the screen.
 */
interface RecordProvider {
    fun getRecord(): Record

    fun getSelection(): ContractSelectedParcelable
}
