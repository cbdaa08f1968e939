/*
 * Stand-in glue, not part of the game: MicroEmulator's Connector looks a protocol up as
 * org.microemu.cldc.<protocol>.Connection and knows no btspp://, so this hands btspp:// on to
 * BlueCove's own connector (with -Dbluecove.stack=emulator, its emulated radio).
 */
package org.microemu.cldc.btspp;

import java.io.IOException;

import com.intel.bluetooth.MicroeditionConnector;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        return MicroeditionConnector.open(name, mode, timeouts);
    }
}
