/*
 * Stand-in for the phone's WMA (JSR-120) API, javax.wireless.messaging, which no registry serves.
 * Only the members the game's SMS code and the message types need are declared, with the shape of
 * the real API; the phone (or a later sms connection) provides the implementation.
 */
package javax.wireless.messaging;

/**
 * A message sent or received through a MessageConnection.
 */
public interface Message {

    /**
     * Returns the address, for example "sms://+15551234", or null when none is set.
     */
    String getAddress();

    /**
     * Sets the address the message is sent to.
     */
    void setAddress(String addr);
}
