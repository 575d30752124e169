/*
 * Declares an empty abstract class with no fields or methods.
 */
package app.contractsearch;

abstract public class AbstractContractRow { }
