package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import phone.Midlet;

/**
 * Worker that discovers nearby devices, searches each for the serial-port or custom service, lets
 * the user pick one by name, then sends host.sentData and reads back a seed. Control between this
 * thread and the UI runs through host.searching: the worker sets it and spins, and any caller
 * clears it to resume.
 */
public final class BluetoothScanner implements Runnable, DiscoveryListener
{
	/**
	 * Static, so the five-second service-search timeout is shared across instances and measured
	 * against Midlet.frameStart, not wall time.
	 */
	private static long lastSearchTime = 0;
	
	private static final UUID serviceUuid = new UUID( "F0E0D0C0B0A000908070605040303545",false );

	private DiscoveryAgent discoveryAgent;
	private SearchScreen host;
	
	// worker state
	private volatile boolean stopped;
	private Thread worker;

	// found bluetooth devices
	private Vector devices = new Vector();

	// found service records
	private Vector services = new Vector();

	// search
	private int searchIndex = 0;
	/**
	 * Replaced rather than mutated; the code that reads or replaces it synchronizes on this
	 * scanner, not on the Boolean.
	 */
	private Boolean searchLock = new Boolean( false );
	private int inquiryResult;
	/**
	 * Parallel to devices: entry i is the pending service-search transaction for device i, or -1
	 * when none is running.
	 */
	private Vector transactionIds = new Vector();

	// selected device name
	private String targetName;

	// service records by device name
	private Hashtable recordsByName = new Hashtable();
	/**
	 * Set by stop() so exchangeData returns before opening a connection; cleared at the start of
	 * each selection round.
	 */
	private boolean skipConnect;

	private UUID[] searchUuids;
	private int[] attrIds;

	// <constructors>
	public BluetoothScanner(SearchScreen host)
	{
		this.host = host;

		// The thread starts inside the constructor, so host must already be usable when this
		// object is built.
		worker = new Thread( this );
		worker.start();
	}
	// </constructors>

	// <interface Runnable>
	public final void run()
	{
		boolean retVal;

		try
		{
			discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();

			// Read only for the local message, which is never shown; the value does not affect the
			// search.
			String max = LocalDevice.getProperty( "bluetooth.sd.trans.max" );
			String message = "max = " + max;

			retVal = true;
		}
		catch (Exception ex)
		{
			retVal = false;
			host.statusMessage = "Can't initialize bluetooth: " + ex;
		}

		// Initialization failed: the thread ends and host.serverReady is never set.
		if (!retVal)
		{
			return;
		}

		// create search uuids
		searchUuids = new UUID[2];
		// Standard Serial Port Profile UUID; records matching either this or the custom service
		// UUID are returned.
		searchUuids[0] = new UUID( 0x1101 );
		searchUuids[1] = BluetoothScanner.serviceUuid;

		// attribute ids to request
		attrIds = new int[1];

		// enable controls
		host.serverReady = true;

		runScanLoop();
	}
	// </interface Runnable>

	// <interface DiscoveryListener>
	public final void deviceDiscovered(RemoteDevice device, DeviceClass devClass)
	{
		synchronized (devices)
		{
			// Inquiry may report the same device more than once; duplicates would get a second
			// transaction slot.
			if (devices.indexOf( device ) == -1)
			{
				devices.addElement( device );
				transactionIds.addElement( new Integer( -1 ) );
			}
		}

		// Starts service searches while the inquiry is still running; the scan loop picks up any
		// devices left after it.
		searchNextDevice();
	}

	public final void inquiryCompleted(int result)
	{
		inquiryResult = result;

		// unlock blocked thread. it gets the result from inquiryResult field
		host.searching = false;
	}

	public final void servicesDiscovered(int transId, ServiceRecord[] servRecord)
	{
		synchronized (this)
		{
			for (int i = 0; i < servRecord.length; i++)
			{
				// add new services
				services.addElement( servRecord[i] );

				String message;

				try
				{
					message = "find-srv " + servRecord[i].getHostDevice().getFriendlyName( false );
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}

			// Rebuilds the name map after each batch, so the list on screen grows as results
			// arrive.
			buildRecordMap();
		}
	}

	public final synchronized void serviceSearchCompleted(int transId, int respCode)
	{
		int index = -1;

		// unblock search lock
		for (int i = 0; i < transactionIds.size(); i++)
		{
			int transaction = ((Integer) transactionIds.elementAt( i )).intValue();
			if (transaction == transId)
			{
				index = i;
				break;
			}
		}
		if (index == -1)
		{
			host.statusMessage = "Unexpected transaction index: " + transId;
		}
		else
		{
			// Marks this slot as finished so the completion check below can pass.
			transactionIds.setElementAt( new Integer( -1 ), index );
		}

		// Frees the one-search-at-a-time gate once per search, with or without records, so
		// searchNextDevice can move on to the next device; a search cancelled on its timeout has
		// already been moved past.
		if (respCode != DiscoveryListener.SERVICE_SEARCH_TERMINATED)
		{
			searchLock = new Boolean( false );
			searchIndex++;
		}

		// check search completion
		for (int i = 0; i < transactionIds.size(); i++)
		{
			int transaction = ((Integer) transactionIds.elementAt( i )).intValue();
			if (transaction != -1)
			{
				return;
			}
		}
	}
	// </interface DiscoveryListener>

	public final void cancel()
	{
		host.cancelled = true;
		// Clears searching so a thread blocked in waitWhilePaused notices the cancellation.
		host.searching = false;
	}

	public final void setTargetName(String value)
	{
		targetName = value;

		// Waking the worker with a non-null name makes runScanLoop call exchangeData.
		host.searching = false;
	}

	public final void stop()
	{
		stopped = true;
		skipConnect = true;

		host.searching = false;

		try
		{
			// Blocks the caller until the worker returns; a worker inside a blocking connect or
			// read delays this.
			worker.join();
		}
		catch (InterruptedException ex)
		{
		}
	}

	// <implementation>
	private void runScanLoop()
	{
		while (!stopped)
		{
			// Pauses before every inquiry until the UI clears searching.
			host.searching = true;
			waitWhilePaused();
			if (stopped)
			{
				break;
			}

			startInquiry();

			// build map and fill list
			if (!buildRecordMap())
			{
				// When the host rejects the records, a new inquiry begins.
				continue;
			}

			// Selection loop: each wake-up with a target name runs one exchange; a wake-up with a
			// null name goes back to scanning.
			while (true)
			{
				skipConnect = false;
				
				host.searching = true;
				waitWhilePaused();

				if (stopped)
				{
					break;
				}

				if (targetName != null)
				{
					exchangeData();
					if (stopped)
					{
						return;
					}

					if (skipConnect)
					{
					}
				}
				else
				{
					break;
				}
			}
		} // while (!stopped)
	}

	private boolean startInquiry()
	{
		devices.removeAllElements();
		services.removeAllElements();
		transactionIds.removeAllElements();
		searchIndex = 0;
		searchLock = new Boolean( false );
		try
		{
			discoveryAgent.startInquiry( DiscoveryAgent.GIAC, this );
		}
		catch (BluetoothStateException ex)
		{
			host.statusMessage = "Can't start device search. Can't start inquiry now: " + ex;
			// Returns true even on failure, but the caller ignores the result.
			return true;
		}
		// block until the inquiry completes
		host.searching = true;
		waitWhilePaused();
		if (stopped)
		{
			return false;
		}

		switch (inquiryResult)
		{
			// all devices were discovered
			case DiscoveryListener.INQUIRY_COMPLETED:
				if (devices.size() == 0)
				{
					host.statusMessage = "No devices in range";
				}
				break;

			case DiscoveryListener.INQUIRY_ERROR:
				host.statusMessage = "Device discovering error...";
			// interrupted. coming if failed or deliberate cancellation
			case DiscoveryListener.INQUIRY_TERMINATED:
				devices.removeAllElements(); // rollback condition 
				break;

			default:
				host.statusMessage = "system error: unexpected device discovery code: " + inquiryResult;
				return false;
		}

		// search next devices services
		while (searchIndex < devices.size())
		{
			searchNextDevice();
			try
			{
				Thread.sleep( 50 );
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
		}
		host.finished = true;
		return true;
	}

	private void searchNextDevice()
	{
		// Syncs on this scanner, as the discovery callbacks do, so the gate and the index move
		// under one lock.
		synchronized (this)
		{
			if (searchLock.booleanValue())
			{
				// give up on a service search running longer than 5 seconds
				if( Midlet.frameStart - BluetoothScanner.lastSearchTime > 5000 )
				{
					discoveryAgent.cancelServiceSearch( ((Integer)transactionIds.elementAt( searchIndex )).intValue() );
					searchLock = new Boolean( false );
					transactionIds.setElementAt( new Integer( -1 ), searchIndex );
					searchIndex++;
				}
				
				return;
			}

			BluetoothScanner.lastSearchTime = Midlet.frameStart;
			
			RemoteDevice device;
			synchronized (devices)
			{
				if (searchIndex >= devices.size())
				{
					return;
				}

				device = (RemoteDevice) devices.elementAt( searchIndex );
				if (device == null)
				{
					return;
				}

				int transId;
				try
				{
					String message;
					try
					{
						message = "search-srv-start " + device.getFriendlyName( false );
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
					}

					searchLock = new Boolean( true );
					transId = discoveryAgent.searchServices( attrIds, searchUuids, device, this );
					// The slot stores the id so serviceSearchCompleted and the timeout can find
					// it.
					transactionIds.setElementAt( new Integer( transId ), devices.indexOf( device ) );
				}
				catch (BluetoothStateException ex)
				{
					host.statusMessage = "Can't search services for: " + device.getBluetoothAddress() + " due to " + ex;
					transactionIds.setElementAt( new Integer( -1 ), searchIndex );
				}
			}
		}
	}

	private synchronized boolean buildRecordMap()
	{
		recordsByName.clear();

		for (int i = 0; i < services.size(); i++)
		{
			ServiceRecord rec = (ServiceRecord) services.elementAt( i );
			String devName = null;
			try
			{
				devName = rec.getHostDevice().getFriendlyName( false );
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				devName = rec.getHostDevice().getBluetoothAddress();
			}

			// A repeated friendly name gets the map size appended. For example, a second "Phone"
			// found with 1 entry already in the map becomes "Phone1". A device whose name lookup
			// fails is listed under its address.
			if (!recordsByName.containsKey( devName ))
			{
				recordsByName.put( devName, rec );
			}
			// create new key from host name
			else
			{
				// new name
				devName = devName + recordsByName.size();
				recordsByName.put( devName, rec );
			}
		}

		boolean retVal = host.collectServiceNames( recordsByName );
		return retVal;
	}

	private void exchangeData()
	{
		ServiceRecord rec = null;
		Object tmp;

		byte[] payload = host.sentData;

		// get record for selected name
		if ((tmp = recordsByName.get( targetName )) == null)
		{
			host.statusMessage = "Error: no record for: " + targetName;
			return;
		}

		if (tmp instanceof ServiceRecord)
		{
			rec = (ServiceRecord) tmp;
		}

		// create connection and send data
		StreamConnection conn = null;
		{
			String url = null;

			// skip connecting when requested
			if (skipConnect)
			{
				// Checked before opening, so a stop() during selection avoids a connect.
				return;
			}

			// open connection
			try
			{
				url = rec.getConnectionURL( ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false );
				conn = (StreamConnection) Connector.open( url );
			}
			catch (IOException ex)
			{
				host.statusMessage = "Note: can't connect to: " + url;
				return;
			}
		}

		OutputStream outputStream = null;
		{
			// send length and data
			try
			{
				outputStream = conn.openOutputStream();

				// Two-byte big-endian length prefix. For example, 300 bytes gives 0x01 then 0x2C;
				// only the low 16 bits of the length are sent.
				outputStream.write( payload.length >> 8 );
				outputStream.write( payload.length & 0xff );
				outputStream.write( payload );

				outputStream.flush();
			}
			catch (IOException ex)
			{
				host.statusMessage = "Can't send data: " + ex.getMessage();
			}

			if (outputStream != null)
			{
				// close output stream in any case
				try
				{
					outputStream.close();
				}
				catch (IOException ex)
				{
				}
			}
		}

		InputStream is = null;
		try
		{
			// Set before reading, so the host sees connected even if the reply fails.
			host.connected = true;

			is = conn.openInputStream();

			// get length
			int length = is.read() << 8 | is.read();
			if (length <= 0)
			{
				throw new IOException( "Can't read a length" );
			}

			// get data
			byte[] data = new byte[length];
				
			// read may return fewer bytes than asked, so the loop continues until the buffer is
			// full.
			for (int count, i = 0; i != data.length; i += count)
			{
				count = is.read( data, i, data.length - i );
				if (count == -1)
				{
					throw new IOException( "Can't read a data" );
				}
			}
				
			host.recvData = data;
		}
		catch (IOException ex)
		{
			host.statusMessage = "Can't read seed: " + ex.getMessage();
		}
		finally
		{
			try
			{
				if (is != null)
				{
					is.close();
				}
			}
			catch (IOException ex1)
			{
			}
			try
			{
				conn.close();
			}
			catch (IOException ex1)
			{
			}
		}
	}

	/**
	 * Sleep-polls host.searching every 100 ms, until it is cleared or stop() is called; there is
	 * no wait/notify. An interrupt is only logged and polling goes on.
	 */
	private void waitWhilePaused()
	{
		while (host.searching && !stopped)
		{
			try
			{
				Thread.sleep( 100 );
			}
			catch (InterruptedException ex)
			{
				host.statusMessage = "Process pause: " + ex;
				ex.printStackTrace();
			}
		}
	}
	// </implementation>
}
