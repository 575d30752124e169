/*
 * Holds what is needed to show one dialog: an id, a priority, a title, a message and an optional
 * Logger attached as its action. Builder is a concrete subclass that adds labels and Runnable
 * actions for positive, negative and neutral buttons. Its setters return the same instance, so
 * calls can be chained. DialogsQueue orders these items by priority, highest first.
 */
package app.dialogs;

import app.logging.Logger;

/** Item that represents a particular dialog state i.e. a dialog which should be shown */
public abstract class DialogItem
{
    /**
     * The only mutable base field. It is public and can also be set through setAction, so it stays
     * null until one of them assigns it.
     */
    public Logger action;
    public final int dialogId;
    /**
     * DialogsQueue compares items by this value alone and polls higher values first. Its skip-list
     * set therefore treats two items with equal priority as equal: enqueuing the second returns
     * false and the item is dropped.
     */
    public final int priority;
    public final String title;
    public final String message;

    public DialogItem( int dialogId, int priority, String title, String message, DialogTag dialogTypeTag )
    {
        this.dialogId = dialogId;
        this.priority = priority;
        this.title = title;
        this.message = message;
    }

    public DialogItem( int dialogId, int priority, String title, String message )
    {
        this.dialogId = dialogId;
        this.priority = priority;
        this.title = title;
        this.message = message;
    }

    public int getDialogId()
    {
        return dialogId;
    }

    public Logger getAction() {
        return action;
    }

    /**
     * This returns DialogItem, not Builder, so in a Builder chain call it last or cast the result
     * back.
     */
    public DialogItem setAction( Logger action ) {
        this.action = action;
        return this;
    }

    public String getMessage()
    {
        return message;
    }

    public int getPriority()
    {
        return priority;
    }

    public String getTitle()
    {
        return title;
    }

    /** A concrete dialog item with labels and actions for its positive, negative and neutral buttons */
    static public class Builder extends DialogItem
    {
        public String positiveLabel;
        public Runnable positiveAction;
        public String negativeLabel;
        public Runnable negativeAction;
        public String neutralLabel;
        public Runnable neutralAction;

        /**
         * Passes a null tag to the base constructor; every button label and action starts as null
         * until its setter is called.
         */
        public Builder( int dialogId, int priority, String title, String message  )
        {
            super( dialogId, priority, title, message, null );
        }

        public Runnable getNegativeAction()
        {
            return negativeAction;
        }

        public String getNegativeLabel()
        {
            return negativeLabel;
        }

        public Builder setNegativeLabel( String negativeLabel )
        {
            this.negativeLabel = negativeLabel;
            return this;
        }

        public Runnable getNeutralAction()
        {
            return neutralAction;
        }

        public Builder setNeutralAction( Runnable neutralAction )
        {
            this.neutralAction = neutralAction;
            return this;
        }

        public String getNeutralLabel()
        {
            return neutralLabel;
        }

        public Builder setNeutralLabel( String neutralLabel )
        {
            this.neutralLabel = neutralLabel;
            return this;
        }

        public Runnable getPositiveAction()
        {
            return positiveAction;
        }

        public Builder setPositiveAction( Runnable positiveAction )
        {
            this.positiveAction = positiveAction;
            return this;
        }

        public String getPositiveLabel()
        {
            return positiveLabel;
        }

        public Builder setPositiveLabel( String positiveLabel )
        {
            this.positiveLabel = positiveLabel;
            return this;
        }
    }
}
