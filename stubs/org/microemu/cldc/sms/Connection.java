/*
 * Stand-in for the operator's SMS network, not part of the game. MicroEmulator's Connector opens
 * sms://number[:port] through this class. A message to a subscriber number ("+" and digits) is
 * delivered: it is written as a line "number<TAB>text" to the outbox file, target/sms-outbox.txt.
 * A message to a short service number is billing, and no operator bills here: that send fails.
 * Only a test may set `billing` to take such a message as paid.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.function.Consumer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    public static final File OUTBOX = new File("target", "sms-outbox.txt");
    /** Takes a message to a service number as paid; null outside tests, so such a send fails. */
    public static Consumer<TextMessage> billing;

    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection connection = new Connection();
        String address = name.substring("sms://".length());
        int port = address.indexOf(':');
        connection.number = port < 0 ? address : address.substring(0, port);
        return connection;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        TextMessage text = (TextMessage) message;
        if (number.matches("\\+[0-9]+")) {
            OUTBOX.getParentFile().mkdirs();
            try (Writer out = new FileWriter(OUTBOX, true)) {
                out.write(number + "\t" + text.getPayloadText() + "\n");
            }
        } else if (billing != null) {
            billing.accept(text);
        } else {
            throw new IOException("no operator bills a message to " + number + " here");
        }
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String payload;

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String payload) {
            this.payload = payload;
        }
    }
}
