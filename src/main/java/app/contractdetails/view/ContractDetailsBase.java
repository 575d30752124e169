/*
 * Abstract base type with no members, state or behaviour of its own.
 */
package app.contractdetails.view;

public abstract class ContractDetailsBase {

}
