/*
 * Wraps a single contract name string in a read-only holder object.
 */
package atws.activity.quotes.simplified

class ContractNameHolder(val contractName: String)
