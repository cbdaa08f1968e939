/*
 * Holds the state of a service search: byte buffers for sent and received data, flags for
 * searching, connection, cancellation, completion and error, and a status message.
 * collectServiceNames, synchronized on this object, sets a status message and returns false when
 * the found-services table has no keys; otherwise it builds a new table from the key strings,
 * stores it in serviceNames and returns true.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class SearchScreen {

    public byte[] sentData = null;
    public byte[] recvData = null;

    public boolean searching = false;
    public String statusMessage = null;
    public Hashtable serviceNames = null;

    public boolean connected = false;

    public boolean cancelled = false;
    public boolean finished = false;
    public boolean error = false;
    /**
     * Set once the local Bluetooth device is usable, by the scanner on the client side and by the
     * server on the host side.
     */
    public boolean serverReady = false;

    public final synchronized boolean collectServiceNames(Hashtable services) {
        Enumeration keys;

        keys = services.keys();

        if (!keys.hasMoreElements()) {
            statusMessage = "BluetoothDataWrapper : No servers names in found services";
            return false;
        }

        Hashtable results = new Hashtable();
        while (keys.hasMoreElements()) {
            String connectionURL = (String) keys.nextElement();
            results.put(new Integer(results.size()), connectionURL);
        }

        serviceNames = results;

        return true;
    }

}
