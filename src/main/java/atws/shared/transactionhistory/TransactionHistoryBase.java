/*
 * Declares an empty abstract type that holds no state or behaviour of its own.
 */
package atws.shared.transactionhistory;

public abstract class TransactionHistoryBase {}
