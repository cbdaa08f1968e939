/*
 * Stand-in for the phone's WMA (JSR-120) API, javax.wireless.messaging, which no registry serves.
 * Only the members the game's SMS code and the message types need are declared, with the shape of
 * the real API; the phone (here the stand-in org.microemu.cldc.sms.Connection) implements them.
 */
package javax.wireless.messaging;

/**
 * A message sent or received through a MessageConnection.
 */
public interface Message {
}
