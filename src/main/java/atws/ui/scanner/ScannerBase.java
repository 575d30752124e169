/*
 * Empty abstract base class with no members or behavior.
 */
package atws.ui.scanner;

@SuppressWarnings("UnusedDeclaration")
public abstract class ScannerBase {
}
