package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import phone.Midlet;

/**
 * Holds the SMS target numbers, prices and message text, read from application properties, and
 * sends one text message.
 */
public final class SmsSender {

    public static String smsNumberKey = "SMS-Number";
    public static String smsContentKey = "SMS-Content";
    public static String smsPriceKey = "SMS-Price";
    public static String[] smsNumbers = new String[]{"123", "123", "123"};
    public static String smsPort = "0";
    public static String defaultContent = "";
    public static String[] prices = new String[]{"$2.99", "$1.99", "$0.99"};
    public static String[] smsUrls = null;
    public static String smsContent = defaultContent;
    /**
     * Uses 1 before or during a send, 0 after a success and -1 after the second attempt fails.
     */
    public static byte sendStatus = 1;
    public static int jarSize = -1;

    public static void loadProperties() {
        String jarSizeStr;
        // Property values are read only if a positive jar size is found. Otherwise the built-in
        // numbers and prices stay as they are.
        if ((jarSizeStr = ((MIDlet) Midlet.instance).getAppProperty("MIDlet-Jar-Size")) != null && jarSizeStr != "") {
            try {
                jarSize = Integer.parseInt(jarSizeStr);
            } catch (Exception ignored) {
            }
        }

        if (jarSize > 0) {
            String prop;

            // These three properties can rename the keys used for the lookups below.
            if ((prop = ((MIDlet) Midlet.instance).getAppProperty("Property-SMS-Number")) != null && prop != "") {
                smsNumberKey = prop;
            }

            if ((prop = ((MIDlet) Midlet.instance).getAppProperty("Property-SMS-Content")) != null && prop != "") {
                smsContentKey = prop;
            }

            if ((prop = ((MIDlet) Midlet.instance).getAppProperty("Property-SMS-Price")) != null && prop != "") {
                smsPriceKey = prop;
            }

            // numbers are stored encoded; property values are decoded with the jar size
            int[] defaultNumbers = new int[]{12522, 55208, 127377};
            if ((prop = ((MIDlet) Midlet.instance).getAppProperty(smsNumberKey)) != null && prop != "") {
                // Addition binds before XOR and the shift before XOR, giving (value + 54321) ^
                // (jarSize << 2). For example, a jar size of 1000 XORs with 4000. A non-numeric
                // value makes parseInt throw out of this method.
                smsNumbers[0] = "" + (Integer.parseInt(prop) + 54321 ^ jarSize << 2);
            } else {
                smsNumbers[0] = "" + (defaultNumbers[0] ^ 0x267b);
            }

            // Unlike the first key, the second and third keys are used whenever present, even when
            // empty.
            if ((prop = ((MIDlet) Midlet.instance).getAppProperty(smsNumberKey + "2")) != null) {
                smsNumbers[1] = "" + (Integer.parseInt(prop) + 54321 ^ jarSize << 2);
            } else {
                smsNumbers[1] = "" + (defaultNumbers[1] ^ 0xc0c7);
            }

            if ((prop = ((MIDlet) Midlet.instance).getAppProperty(smsNumberKey + "3")) != null) {
                smsNumbers[2] = "" + (Integer.parseInt(prop) + 54321 ^ jarSize << 2);
            } else {
                smsNumbers[2] = "" + (defaultNumbers[2] ^ 0x1e7b3);
            }

            if ((prop = ((MIDlet) Midlet.instance).getAppProperty(smsPriceKey)) != null && prop != "") {
                // Prices are stored in lower case.
                prices[0] = prop.toLowerCase();
            }

            if ((prop = ((MIDlet) Midlet.instance).getAppProperty(smsPriceKey + "2")) != null) {
                prices[1] = prop.toLowerCase();
            }

            if ((prop = ((MIDlet) Midlet.instance).getAppProperty(smsPriceKey + "3")) != null) {
                prices[2] = prop.toLowerCase();
            }

            if ((prop = ((MIDlet) Midlet.instance).getAppProperty(smsContentKey)) != null && prop != "") {
                defaultContent = prop;
            }
        }

        // Always targets the first number. Call setTarget again to use another.
        setTarget(smsNumbers[0], defaultContent);
        System.gc();
    }

    /**
     * Builds two candidate URLs: index 0 without a port and index 1 with smsPort.
     */
    public static void setTarget(String number, String text) {
        smsUrls = new String[]{"sms://" + number, "sms://" + number + ":" + smsPort};
        smsContent = text;
    }

    public static boolean sendSms() {
        sendStatus = 1;
        MessageConnection connection = null;
        TextMessage message = (TextMessage) null;

        // Tries the two URLs in the order given by GameController.columnOrder and stops at the
        // first send that succeeds.
        for (int i = 0; i < 2; i++) {
            try {
                if (smsUrls[GameController.columnOrder[i]] != null) {
                    connection = null;
                    connection = (MessageConnection) Connector.open(smsUrls[GameController.columnOrder[i]]);
                    message = (TextMessage) connection.newMessage("text");
                    message.setPayloadText(smsContent);
                    connection.send(message);

                    // remember the URL that worked so it is tried first next time
                    if (i > 0) {
                        int temp = GameController.columnOrder[0];
                        GameController.columnOrder[0] = GameController.columnOrder[i];
                        GameController.columnOrder[i] = temp;
                    }
                    sendStatus = 0;
                    break;
                }
            } catch (Exception ignored) {
                // Only a failure on the second attempt marks the send as failed. A failure on the
                // first attempt moves on to the next URL.
                if (i == 1) {
                    sendStatus = -1;
                }
            } finally {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (Exception ignored) {
                    }
                }
                connection = null;
                message = (TextMessage) null;
                System.gc();
            }
        }

        // Reports success only if some send completed.
        return sendStatus == 0;
    }
}
