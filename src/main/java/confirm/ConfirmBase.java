/*
 * An empty abstract type; ConfirmDialogData accepts one in a constructor that ignores it.
 */
package confirm;

public abstract class ConfirmBase {
    
    
}
