package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Static state machine for the two-device link: 0 scans for a host, 1 picks a phone, 2 waits for
 * the host's cat; 5 hosts and waits for a client, 6 waits for the client's cat. Codes 3 and 4 do
 * nothing.
 */
public final class GameSync {
	public static byte state = -1;
	private static SearchScreen session;
	private static BluetoothServer server;
	private static BluetoothScanner client;
	private static Menu phoneList;
	public static GameState cat;
	/**
	 * Drops every link object before building new ones, so only the states 0 and 5 own a session;
	 * any other code leaves update() with a null session.
	 */
	public static void setState (final byte stateCode) {
		state = stateCode;
		session = null;
		server = null;
		client = null;
		phoneList = null;
		if (stateCode == 0) {
			session = new SearchScreen ();
			client = new BluetoothScanner (session);
		} else if (stateCode == 5) {
			session = new SearchScreen ();
			server = new BluetoothServer (session);
		}
	}
	public static void update () {
		if (state == 0) {
			// The scan is finished only when the host is ready with no error and no client link is
			// open yet; cancelling stops further discovery.
			if (session.serverReady && session.statusMessage == null && session.searching && !session.cancelled) {
				client.cancel ();
				state = 1;
				GameEngine.needsRepaint = true;
			}
		} else if (state == 1) {
			// The menu is rebuilt whenever more phone names have arrived, so a list that grows
			// across frames is shown in full. Name keys are Integer indexes 0 to size-1, and a
			// missing key makes the name null.
			if (session.serviceNames != null && (phoneList == null || session.serviceNames.size () > phoneList.size ())) {
				MediaItem[] phones;
				{
					phones = new MediaItem [session.serviceNames.size ()];
					for (int i = 0; i < phones.length; ++i) {
						 final String name = (String) session.serviceNames.get (new Integer (i));
						phones [i] = new MediaItem (name.toLowerCase ()) ;
					}
				}
				final Menu menu = new Menu (phones);
				// Negative anchor values are passed through as given to Menu.
				menu.setOffset (-1, -2);
				phoneList = menu;
				GameEngine.needsRepaint = true;
			}
			if (phoneList != null) {
				if (KeyState.down) {
					KeyState.reset ();
					phoneList.focusNext ();
				} else if (KeyState.up) {
					KeyState.reset ();
					phoneList.focusPrevious ();
				}
				// Choosing needs a non-empty list and a ready session; the cat is serialized
				// before its name is handed on, so session.sentData is set when the transfer runs.
				if (phoneList.size () > 0 && KeyState.select && session.finished) {
					KeyState.reset ();
					serializeCat ();
					final String phoneName = (String) session.serviceNames.get (new Integer (phoneList.focusIndex));
					client.setTargetName (phoneName);
					state = 2;
					GameEngine.needsRepaint = true;
				}
			}
		} else if (state == 2) {
			// Received data is the signal that the transfer finished. The game is entered even
			// when loading throws, with whatever Game.cat held before.
			if (session.recvData != null) {
				try {
					if (client != null) {
						client.stop ();
						client = null;
					}
					
					loadCat ();
				} catch (final IOException error) {
					error.printStackTrace ();
				}
				Game.addEvent ((short) 19);
				GameController.saveRecords (false);
				Game.changeState ((byte) 1);
			}
		} else if (state == 4) {
		
		} else if (state == 5) {
			if (session.serverReady && session.connected) {
				state = 6;
				GameEngine.needsRepaint = true;
			}
		} else if (state == 6) {
			if (session.recvData != null) {
				// The server is stopped before loading so that its threads no longer touch the
				// session while the cat is built.
				if (server != null) {
					server.stop ();
					server = null;
				}
				try {
					loadCat ();
				} catch (final IOException error) {
					error.printStackTrace ();
				}
				Game.addEvent ((short) 19);
				GameController.saveRecords (false);
				Game.changeState ((byte) 1);
			}
		}
		// Back works in every state: it stops whichever link is open and leaves to game state 12.
		if (KeyState.back) {
       	   KeyState.reset ();
       	   if (client != null) {
				client.stop ();
				client = null;
           }
           if (server != null) {
		        server.stop ();
		        server = null;
           }
           Game.changeState ((byte) 12);
        }
	}
	public static void render (final Graphics graphics) {
		if (state == 0) {
			final int cancelText = 12;
			// The header's vertical offset centres a four-line block between the side bars; for a
			// 320 screen, bars of 20 and 20 and lineHeight 16 it is (320-40-64)>>1 = 108.
			GameEngine.drawPanel (graphics,  (Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - 4 * MediaItem.lineHeight) >> 1, -1);

			GameEngine.texts[98].drawCentered (graphics, -199, (Config.screenHeight >> 1) - 2 * MediaItem.lineHeight);
			GameEngine.drawSoftKeys (graphics, -1, cancelText);
		} else if (state == 1) {
			if (phoneList != null) {
				final int cancelText = 12;
				// The phoneList width is taken out of the same centring, so header and labels move
				// up by half the menu's extent.
				GameEngine.drawPanel (graphics,  (Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - 4 * MediaItem.lineHeight - phoneList.getContentHeight ()) >> 1, -1);

				GameEngine.texts[99].drawCentered (graphics, -199, ((Config.screenHeight - phoneList.getContentHeight ()) >> 1) - 2 * MediaItem.lineHeight);
				
				phoneList.paint (graphics);
				if (phoneList.isBusy ()) GameEngine.needsRepaint = true;
				
				if (session.finished) {
					GameEngine.drawSoftKeys (graphics, 7, cancelText);
				} else {
					GameEngine.texts[98].drawCentered (graphics, -199, (Config.screenHeight + phoneList.getContentHeight ()) >> 1);
					GameEngine.drawSoftKeys (graphics, -1, cancelText);
				}
			} else {
				final int cancelText = 12;

				GameEngine.drawPanel (graphics,  (Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - 4 * MediaItem.lineHeight) >> 1, -1);

				GameEngine.texts[99].drawCentered (graphics, -199, (Config.screenHeight >> 1) - 2 * MediaItem.lineHeight);
				GameEngine.texts[98].drawCentered (graphics, -199, Config.screenHeight >> 1);
				GameEngine.drawSoftKeys (graphics, -1, cancelText);
			}
		} else if (state == 2) {
			final int cancelText = 12;
			GameEngine.drawPanel (graphics,  (Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - 4 * MediaItem.lineHeight) >> 1, -1);

			GameEngine.texts[100].drawCentered (graphics, -199, (Config.screenHeight >> 1) - 2 * MediaItem.lineHeight);
			GameEngine.texts[101].drawCentered (graphics, -199, Config.screenHeight >> 1);
			GameEngine.drawSoftKeys (graphics, -1, cancelText);
		} else if (state == 4) {
		
		} else if (state == 5) {
			final int cancelText = 12;
			GameEngine.drawPanel (graphics,  (Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - 4 * MediaItem.lineHeight) >> 1, -1);

			GameEngine.texts[100].drawCentered (graphics, -199, (Config.screenHeight >> 1) - 2 * MediaItem.lineHeight);
			if (!session.serverReady) {
				GameEngine.texts[102].drawCentered (graphics, -199, Config.screenHeight >> 1);
			} else {
				GameEngine.texts[103].drawCentered (graphics, -199, Config.screenHeight >> 1);
			}
			GameEngine.drawSoftKeys (graphics, -1, cancelText);
		} else if (state == 6) {
			final int cancelText = 12;
			GameEngine.drawPanel (graphics,  (Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - 4 * MediaItem.lineHeight) >> 1, -1);

			GameEngine.texts[100].drawCentered (graphics, -199, (Config.screenHeight >> 1) - 2 * MediaItem.lineHeight);
			GameEngine.texts[101].drawCentered (graphics, -199, Config.screenHeight >> 1);
			GameEngine.drawSoftKeys (graphics, -1, cancelText);
		}
	}
	/**
	 * Writes the current cat into session.sentData. A write error is only printed, and data then
	 * holds whatever bytes were written before it.
	 */
	public static final void serializeCat () {
		final ByteArrayOutputStream byteOut = new ByteArrayOutputStream ();
		final DataOutputStream dataOut = new DataOutputStream (byteOut);
		try {
			Game.cat.save (dataOut, true);
			dataOut.close ();
		} catch (final IOException error) {
			error.printStackTrace ();
		}
		session.sentData = byteOut.toByteArray ();
	}
	/**
	 * Reads the received cat as the new level, then clears the cached frame tables so the garbage
	 * collector can free them before object data is loaded again.
	 */
	private static final void loadCat () throws IOException {
		final ByteArrayInputStream byteIn = new ByteArrayInputStream (session.recvData);
		final DataInputStream dataIn = new DataInputStream (byteIn);
		cat = new GameState ();
		cat.load (dataIn, true, (byte) 2);
		Game.cat = cat;
		
		// Device limits in the config override what the peer sent.
		if (Config.noFemale) Game.cat.isAlternate = false;
		if (Config.noPallete) Game.cat.skin = 0;
		
		GameState.altFrames = null;
		GameState.altFrameSets = null;
		GameState.normalFrames = null;
		GameState.normalFrameSets = null;
		System.gc ();
		

		Game.loadObjectData (true);
		Game.cat.refreshSprites ();
		GameController.saveRecords (false);
	}
	/**
	 * Probes for each Bluetooth and connection class by name, so the game can run on phones
	 * without that API; one missing class gives false.
	 */
	public final static boolean hasBluetooth () {
		try {
			Class.forName ("javax.bluetooth.LocalDevice");
			Class.forName ("javax.bluetooth.BluetoothStateException");
			Class.forName ("javax.bluetooth.DeviceClass");
			Class.forName ("javax.bluetooth.DiscoveryAgent");
			Class.forName ("javax.bluetooth.DiscoveryListener");
			Class.forName ("javax.bluetooth.LocalDevice");
			Class.forName ("javax.bluetooth.RemoteDevice");
			Class.forName ("javax.bluetooth.ServiceRecord");
			Class.forName ("javax.bluetooth.UUID");
			Class.forName ("javax.microedition.io.Connector");
			Class.forName ("javax.microedition.io.StreamConnection");
			Class.forName ("javax.microedition.io.StreamConnectionNotifier");
			return true;
		}
		catch (final ClassNotFoundException err) {
			return false;
		}
	}
}
