package dialogs;

/**
 * A dialog with one on/off state of its own (a "don't show again" box, a section left open...)
 * that its owner keeps while the dialog is rebuilt.
 */
public interface StatefulDialog {
    boolean getState();
}
