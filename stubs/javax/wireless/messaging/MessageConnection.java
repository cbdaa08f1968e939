/*
 * Stand-in for the phone's WMA (JSR-120) API, javax.wireless.messaging, which no registry serves.
 * Only the members the game's SMS code and the message types need are declared, with the shape of
 * the real API; the phone (here the stand-in org.microemu.cldc.sms.Connection) implements them.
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
     * Creates a message of the given type, "text" for a TextMessage, to be sent to the address the
     * connection was opened with.
     */
    Message newMessage(String type);

    /**
     * Sends the message.
     */
    void send(Message msg) throws IOException, InterruptedIOException;
}
