/*
 * Empty abstract base; SecTypeFilter accepts one only as an ignored argument.
 */
package app.contracts;

public abstract class ContractFilterBase {
}
