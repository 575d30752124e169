/*
 * Empty abstract class; RetryTask's three-argument constructor accepts one and ignores it.
 */
package atws.shared.web;

public abstract class WebDataBase {}
