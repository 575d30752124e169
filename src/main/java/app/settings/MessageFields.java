package app.settings;

/**
 * Setting of the local message catalog: while disabled, messages show the texts the server sends
 * instead of the catalog's titles and descriptions.
 */
public class MessageFields {

    public static volatile boolean disabled;
}
