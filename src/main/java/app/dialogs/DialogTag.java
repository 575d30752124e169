package app.dialogs;

/**
 * Base class for dialog type tags
 */
abstract public class DialogTag
{
}
