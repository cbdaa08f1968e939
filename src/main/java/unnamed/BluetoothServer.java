/*
 * Runs a Bluetooth serial-port server on its own thread and answers each client with one
 * length-prefixed exchange. The accept thread opens the notifier, reports the result in
 * session.serverReady, then passes each accepted connection to a ClientHandler worker. The worker
 * reads the client's bytes into session.recvData, has GameSync.serializeCat fill session.sentData,
 * and writes those bytes back. Both threads share the volatile stopped flag; stop() raises it,
 * closes the notifier and joins the threads in turn.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothServer implements Runnable {
	private LocalDevice			localDevice;
	private StreamConnectionNotifier	notifier;
	private SearchScreen			session;
	private volatile boolean		stopped;
	private Thread				acceptThread;
	private static final UUID			serviceUuid = new UUID ("F0E0D0C0B0A000908070605040303545", false);
	private ClientHandler clientHandler;
	
	public BluetoothServer (final SearchScreen session) {
		this.session = session;
		acceptThread = new Thread (this);
		acceptThread.start ();
	}
	@Override
  	public final void run () {
		boolean	ok = false;
		
		try {
			localDevice = LocalDevice.getLocalDevice ();
			localDevice.setDiscoverable (DiscoveryAgent.GIAC);
			final StringBuffer	url = new StringBuffer ("btspp://");
			url .append ("localhost").append (':')
			.append (serviceUuid.toString ());
			url .append (";name=CatSimBT");
			url .append (";authorize=false");
			notifier = (StreamConnectionNotifier) Connector.open (url.toString ());
			ok = true;
		}
		catch (final Exception e) {
			System.err.println ("Can't initialize bluetooth: " + e);
		}
		// serverReady is written whether setup worked or not, so a watcher sees false after a
		// failure, and the thread then ends without starting a handler.
		session.serverReady = ok;
		if ( !ok) return;

		clientHandler = new ClientHandler ();
		while ( !stopped) {
			StreamConnection	connection = null;
			try {
				connection = notifier.acceptAndOpen ();
			}
			catch (final IOException e) {
				// This is also reached once stop() closes the notifier; the loop then rechecks
				// stopped and exits.
				continue;
			}

			clientHandler.offer (connection);
		}
	}
	/**
	 * The notifier is closed before the join so that a blocked acceptAndOpen throws and the accept
	 * thread can end; the handler is shut down only after that, when nothing new can be offered.
	 */
	public final void stop () {
		stopped = true;
		if (notifier != null) {
			try {
				notifier.close ();
			}
			catch (final IOException e) {}
		}
		try {
			acceptThread.join ();
		}
		catch (final InterruptedException e) {}
		if (clientHandler != null)
			clientHandler.shutdown ();
		clientHandler = null;
	}
	private void handleConnection (final StreamConnection connection) {

		try {
			session.connected = true;
			final InputStream is = connection.openInputStream ();
			int length = 0;
			// The length is two bytes, big-endian: bytes 1 and 44 give 300. At end of stream both
			// reads return -1, which gives -1, and the check below rejects it.
			length = is.read () << 8 | is.read ();
			if (length <= 0) throw new IOException ("Can't read a length");
			final byte[] data = new byte [length];
			for (int read = 0; read != data.length;) {
				final int	n = is.read (data, read, data.length - read);
				if (n == -1) throw new IOException ("Can't read a data");
				read += n;
			}
			session.recvData = data;
			is.close ();
		}
		catch (final IOException e) {
			session.statusMessage = "Can't read seed: " + e.getMessage ();
		}
		// The reply is built and sent even when reading failed.
		GameSync.serializeCat ();
		OutputStream	os = null;
		final byte[] data = session.sentData;
		try {
			os = connection.openOutputStream ();
			// This uses the same two-byte header as the request, so a length of 300 goes out as 1
			// and then 44.
			os.write (data.length >> 8);
			os.write (data.length & 0xFF);
			os.write (data);
			os.flush ();
		}
		catch (final IOException e) {
			session.statusMessage = "Can't send data: " + e.getMessage ();
		}
		if (os != null) {
			try {
				os.close ();
			}
			catch (final IOException e) {}
		}
		try {
			connection.close ();
		}
		catch (final IOException e) {}
	}
	/**
	 * Hands connections from the accept thread to one worker through a single pendingConnection
	 * slot, guarded by this object's monitor.
	 */
	private final class ClientHandler implements Runnable {
		private Thread		worker;
		public StreamConnection	pendingConnection	= null;
		ClientHandler () {
			worker = new Thread (this);
			worker.start ();
		}
		public final void run () {
			while ( !stopped) {
				synchronized (this) {
					if (pendingConnection == null)
						try {
							this.wait ();
						}
						catch (final InterruptedException e) {
							session.statusMessage = "Unexpected exception: " + e;
							shutdown ();
							return;
						}
				}
				final StreamConnection	connection;
				synchronized (this) {
					// Rechecked under the lock because shutdown() notifies the worker so that it
					// leaves instead of handling a connection.
					if (stopped)
						return;
					connection = pendingConnection;
					pendingConnection = null;
				}
				// The transfer runs outside the lock, so offer() never waits for it.
				handleConnection (connection);
			}
		}
		public final void offer (final StreamConnection connection) {
			synchronized (this) {
				// Only one connection is held at a time; one offered while another is pending is
				// closed and dropped.
				if (pendingConnection == null) pendingConnection = connection;
				else try {
					connection.close ();
				}
				catch (final IOException e) {}
				this.notify ();
			}
		}
		/**
		 * Sets the shared stopped flag, which also ends the accept loop. It then wakes the worker,
		 * closes any connection still waiting and waits for the worker to finish.
		 */
		public final void shutdown () {
			stopped = true;
			synchronized (this) {
				this.notify ();
				if (pendingConnection != null) try {
					pendingConnection.close ();
				}
				catch (final IOException e) {}
			}
			try {
				worker.join ();
			}
			catch (final InterruptedException e) {}
		}
	}
}
