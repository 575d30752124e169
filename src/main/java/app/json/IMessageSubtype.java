package app.json;

import messaging.MessageType;

/**
 * The subtype of a message (which request of its type it is); written like a message type.
 */
public interface IMessageSubtype extends MessageType {
}
