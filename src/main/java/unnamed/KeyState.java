/*
 * Keeps the input state as static flags that the game loop polls and clears. setKey turns a raw
 * key code into flags by checking fixed keys, configured softkeys and then the canvas game action,
 * and stops at the first match. The pointer handlers record a mode and a position and request a
 * repaint. reset() clears every key flag at once, which callers use to consume a press.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyState {

	public static GameCanvas canvas = null;

	public static boolean fire = false;
	public static boolean up = false;
	public static boolean down = false;
	public static boolean left = false;
	public static boolean right = false;
	public static boolean star = false;
	
	public static boolean select = false;
	public static boolean back = false;
	public static boolean deletePressed = false;
	
	/**
	 * Set only on presses; releases leave lastKey pointing at the key that was last pressed.
	 */
	public static boolean anyKeyPressed = false;
	public static int lastKey = 0;

	public static final void reset () {
		fire = false;
		up = false;
		down = false;
		left = false;
		right = false;
		star = false;
		select = false;
		back = false;
		deletePressed = false;
		anyKeyPressed = false;
		lastKey = 0;
	}

	/**
	 * Softkey and delete codes come from Config and are checked before the digit codes. So if a
	 * configured code equals KEY_NUM2, for example, it sets select or back rather than up.
	 */
	public static final void setKey (final int keyCode, final boolean state) {
		if (state) {
			lastKey = keyCode;
			anyKeyPressed = true;
		}
		if (keyCode == Canvas.KEY_NUM5) {
			KeyState.select = state;
			KeyState.fire = state;
			return;
		}
		if (keyCode == Config.softkey1Code || keyCode == Config.softkey11Code || keyCode == Config.softkey3Code) {
			KeyState.select = state;
			
			return;
		}
		if (keyCode == Config.softkey2Code || keyCode == Config.softkey22Code) {
			back = state;
			
			return;
		}
		if (keyCode == Config.deleteKeyCode) {
			back = state;
			deletePressed = state;
			return;
		}
		if (keyCode == Canvas.KEY_NUM2) {
			up = state;
			return;
		}
		if (keyCode == Canvas.KEY_NUM4) {
			left = state;
			return;
		}
		if (keyCode == Canvas.KEY_NUM6) {
			right = state;
			return;
		}
		if (keyCode == Canvas.KEY_NUM8) {
			down = state;
			return;
		}
		// Keys 1, 3, 7 and 9 are consumed here without setting a flag, although a press still
		// updates lastKey and anyKeyPressed.
		if (keyCode == Canvas.KEY_NUM1) {

			return;
		}
		if (keyCode == Canvas.KEY_NUM3) {

			return;
		}
		if (keyCode == Canvas.KEY_NUM7) {

			return;
		}
		if (keyCode == Canvas.KEY_NUM9) {

			return;
		}
		if (keyCode == Canvas.KEY_STAR) {
			KeyState.star = state;
			KeyState.select = state;
			
			return;
		}
		if (keyCode == Canvas.KEY_POUND) {
			KeyState.back = state;
			
			return;
		}
		// Reached only by codes no earlier branch matched. canvas must be set by then, or this
		// call throws NullPointerException.
		int gameKey = canvas.getGameAction (keyCode);
		switch (gameKey) {
			case Canvas.UP:
				up = state;
				break;
			case Canvas.DOWN:
				down = state;
				break;
			case Canvas.LEFT:
				left = state;
				break;
			case Canvas.RIGHT:
				right = state;
				break;
			case Canvas.FIRE:
				KeyState.select = state;
				KeyState.fire = state;
				break;
		}
	}
	/**
	 * @param canvas
	 *            the canvas to set
	 */
	public static void setCanvas (GameCanvas canvas) {
		KeyState.canvas = canvas;
	}
	
	/**
	 * pointerMode is 0 at start; the handlers below set 1 on press, 3 on drag and 2 on release.
	 */
	public static byte pointerMode = 0;
	public static int pointerX = 0;
	public static int pointerY = 0;
	/**
	 * setKey is called with false, so lastKey is not replaced, and the flags cleared are the ones
	 * that key had set.
	 */
	public static void releaseLastKey () {
		anyKeyPressed = false;
		setKey (lastKey, false);
	}
	
	
	public static void pointerPressed (int x, int y) {
		pointerMode = 1;
		pointerX = x;
		pointerY = y;
		GameEngine.needsRepaint = true;
	}
	public static void pointerDragged (int x, int y) {
		pointerMode = 3;
		pointerX = x;
		pointerY = y;
		GameEngine.needsRepaint = true;
	}
	public static void pointerReleased (int x, int y) {
		pointerMode = 2;
		pointerX = x;
		pointerY = y;
		GameEngine.needsRepaint = true;
	}
	
	/**
	 * Thirty rows of three character codes each, stored as shorts.
	 */
	private static final short[][] palette = {
		new short[] { '9', '9', '9' },
		new short[] { '8', '8', '8' },
		new short[] { '7', '7', '7' },
		new short[] { '6', '6', '6' },
		new short[] { '0', '0', '0' },
		new short[] { '0', '0', '1' },
		new short[] { '0', '0', '2' },
		new short[] { '0', '0', '3' },
		new short[] { '0', '0', '4' },
		new short[] { '0', '0', '5' },
		new short[] { '0', '0', '6' },
		new short[] { '0', '0', '7' },
		new short[] { '0', '0', '8' },
		new short[] { '0', '0', '9' },
		new short[] { '0', '1', '0' },
		new short[] { '0', '1', '1' },
		new short[] { '0', '1', '2' },
		new short[] { '0', '1', '3' },
		new short[] { '0', '1', '4' },
		new short[] { '0', '1', '5' },
		new short[] { '0', '1', '6' },
		new short[] { '0', '1', '7' },
		new short[] { '0', '1', '8' },
		new short[] { '7', '7', '1' },
		new short[] { '7', '7', '2' },
		new short[] { '7', '7', '5' },
		new short[] { '7', '7', '8' },
		new short[] { '8', '8', '1' },
		new short[] { '8', '8', '2' },
		new short[] { '5', '5', '5' },
	};
	
	/**
	 * Has one flag per palette row, and all of them start false.
	 */
	public static final boolean[] paletteUsed = new boolean [palette.length];
}
