/*
 * Stand-in for the phone's WMA (JSR-120) API, javax.wireless.messaging, which no registry serves.
 * Only the members the game's SMS code and the message types need are declared, with the shape of
 * the real API; the phone (or a later sms connection) provides the implementation.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

/**
 * The connection Connector.open returns for an "sms://" URL.
 */
public interface MessageConnection extends Connection {

    /**
     * Message type for newMessage: a TextMessage.
     */
    String TEXT_MESSAGE = "text";

    /**
     * Creates a message of the given type. When the connection was opened with an address, the
     * message carries that address.
     */
    Message newMessage(String type);

    /**
     * Sends the message.
     */
    void send(Message msg) throws IOException, InterruptedIOException;
}
