/*
 * Empty abstract base type, referenced by a PermissionDescriptor constructor parameter.
 */
package app.quoteinfo.ui;

public abstract class QuoteInfoBase {}
