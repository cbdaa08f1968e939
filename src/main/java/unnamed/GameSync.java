package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Static state machine for the two-device link: 0 scans for a host, 1 picks a song, 2 waits for
 * the host's seed; 5 hosts and waits for a client, 6 waits for the seed. Codes 3 and 4 do nothing.
 */
public final class GameSync {
	public static byte state = -1;
	private static SearchScreen session;
	private static BluetoothServer server;
	private static BluetoothScanner client;
	private static Menu playlist;
	public static GameState world;
	/**
	 * Drops every link object before building new ones, so only the states 0 and 5 own a session;
	 * any other code leaves update() with a null session.
	 */
	public static void setState (final byte stateCode) {
		state = stateCode;
		session = null;
		server = null;
		client = null;
		playlist = null;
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
			// The menu is rebuilt whenever more song names have arrived, so a list that grows
			// across frames is shown in full. Song keys are Integer indexes 0 to size-1, and a
			// missing key makes the name null.
			if (session.serviceNames != null && (playlist == null || session.serviceNames.size () > playlist.size ())) {
				MediaItem[] songs;
				{
					songs = new MediaItem [session.serviceNames.size ()];
					for (int i = 0; i < songs.length; ++i) {
						 final String name = (String) session.serviceNames.get (new Integer (i));
						songs [i] = new MediaItem (name.toLowerCase ()) ;
					}
				}
				final Menu menu = new Menu (songs);
				// Negative anchor values are passed through as given to Menu.
				menu.setOffset (-1, -2);
				playlist = menu;
				GameEngine.needsRepaint = true;
			}
			if (playlist != null) {
				if (KeyState.down) {
					KeyState.reset ();
					playlist.focusNext ();
				} else if (KeyState.up) {
					KeyState.reset ();
					playlist.focusPrevious ();
				}
				// Choosing needs a non-empty list and a ready session; the level is serialized
				// before the title is handed on, so session.sentData is set when the transfer runs.
				if (playlist.size () > 0 && KeyState.select && session.finished) {
					KeyState.reset ();
					serializeSession ();
					final String title = (String) session.serviceNames.get (new Integer (playlist.focusIndex));
					client.setTargetName (title);
					state = 2;
					GameEngine.needsRepaint = true;
				}
			}
		} else if (state == 2) {
			// A non-null seed is the signal that the transfer finished. The game is entered even
			// when loading throws, with whatever Game.level held before.
			if (session.recvData != null) {
				try {
					if (client != null) {
						client.stop ();
						client = null;
					}
					
					loadWorld ();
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
				// session while the world is built.
				if (server != null) {
					server.stop ();
					server = null;
				}
				try {
					loadWorld ();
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
			final int textY = 12;
			// The header's vertical offset centres a four-line block between the side bars; for a
			// 320 screen, bars of 20 and 20 and lineHeight 16 it is (320-40-64)>>1 = 108.
			GameEngine.drawPanel (graphics,  (Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - 4 * MediaItem.lineHeight) >> 1, -1);

			GameEngine.texts[98].drawCentered (graphics, -199, (Config.screenHeight >> 1) - 2 * MediaItem.lineHeight);
			GameEngine.drawSoftKeys (graphics, -1, textY);
		} else if (state == 1) {
			if (playlist != null) {
				final int textY = 12;
				// The playlist width is taken out of the same centring, so header and labels move
				// up by half the menu's extent.
				GameEngine.drawPanel (graphics,  (Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - 4 * MediaItem.lineHeight - playlist.getContentHeight ()) >> 1, -1);

				GameEngine.texts[99].drawCentered (graphics, -199, ((Config.screenHeight - playlist.getContentHeight ()) >> 1) - 2 * MediaItem.lineHeight);
				
				playlist.paint (graphics);
				if (playlist.isBusy ()) GameEngine.needsRepaint = true;
				
				if (session.finished) {
					GameEngine.drawSoftKeys (graphics, 7, textY);
				} else {
					GameEngine.texts[98].drawCentered (graphics, -199, (Config.screenHeight + playlist.getContentHeight ()) >> 1);
					GameEngine.drawSoftKeys (graphics, -1, textY);
				}
			} else {
				final int textY = 12;

				GameEngine.drawPanel (graphics,  (Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - 4 * MediaItem.lineHeight) >> 1, -1);

				GameEngine.texts[99].drawCentered (graphics, -199, (Config.screenHeight >> 1) - 2 * MediaItem.lineHeight);
				GameEngine.texts[98].drawCentered (graphics, -199, Config.screenHeight >> 1);
				GameEngine.drawSoftKeys (graphics, -1, textY);
			}
		} else if (state == 2) {
			final int textY = 12;
			GameEngine.drawPanel (graphics,  (Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - 4 * MediaItem.lineHeight) >> 1, -1);

			GameEngine.texts[100].drawCentered (graphics, -199, (Config.screenHeight >> 1) - 2 * MediaItem.lineHeight);
			GameEngine.texts[101].drawCentered (graphics, -199, Config.screenHeight >> 1);
			GameEngine.drawSoftKeys (graphics, -1, textY);
		} else if (state == 4) {
		
		} else if (state == 5) {
			final int textY = 12;
			GameEngine.drawPanel (graphics,  (Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - 4 * MediaItem.lineHeight) >> 1, -1);

			GameEngine.texts[100].drawCentered (graphics, -199, (Config.screenHeight >> 1) - 2 * MediaItem.lineHeight);
			if (!session.serverReady) {
				GameEngine.texts[102].drawCentered (graphics, -199, Config.screenHeight >> 1);
			} else {
				GameEngine.texts[103].drawCentered (graphics, -199, Config.screenHeight >> 1);
			}
			GameEngine.drawSoftKeys (graphics, -1, textY);
		} else if (state == 6) {
			final int textY = 12;
			GameEngine.drawPanel (graphics,  (Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - 4 * MediaItem.lineHeight) >> 1, -1);

			GameEngine.texts[100].drawCentered (graphics, -199, (Config.screenHeight >> 1) - 2 * MediaItem.lineHeight);
			GameEngine.texts[101].drawCentered (graphics, -199, Config.screenHeight >> 1);
			GameEngine.drawSoftKeys (graphics, -1, textY);
		}
	}
	/**
	 * Writes the current level into session.sentData. A write error is only printed, and data then
	 * holds whatever bytes were written before it.
	 */
	public static final void serializeSession () {
		final ByteArrayOutputStream byteOut = new ByteArrayOutputStream ();
		final DataOutputStream dataOut = new DataOutputStream (byteOut);
		try {
			Game.level.save (dataOut, true);
			dataOut.close ();
		} catch (final IOException error) {
			error.printStackTrace ();
		}
		session.sentData = byteOut.toByteArray ();
	}
	/**
	 * Reads the received seed as the new level, then clears the cached frame tables so the garbage
	 * collector can free them before object data is loaded again.
	 */
	private static final void loadWorld () throws IOException {
		final ByteArrayInputStream byteIn = new ByteArrayInputStream (session.recvData);
		final DataInputStream dataIn = new DataInputStream (byteIn);
		world = new GameState ();
		world.load (dataIn, true, (byte) 2);
		Game.level = world;
		
		// Device limits in the config override what the peer sent.
		if (Config.noFemale) Game.level.isAlternate = false;
		if (Config.noPallete) Game.level.skin = 0;
		
		GameState.altFrames = null;
		GameState.altFrameSets = null;
		GameState.normalFrames = null;
		GameState.normalFrameSets = null;
		System.gc ();
		

		Game.loadObjectData (true);
		Game.level.refreshSprites ();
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
