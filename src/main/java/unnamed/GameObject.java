/*
 * Models one placed room object of a numbered type. The constructor derives its hit box from the
 * static size table and edits GameScreen.walkable. initSprite loads and configures its sprite, and
 * update runs that type's per-tick behaviour: timed animation, purchase prompts, physics for
 * thrown toys and steering for the fly and helicopter. The phone and bowl open a radial menu
 * through buildMenu; handleInput then drives that menu, a second-level item list and the aquarium
 * or fridge Menu, and combineItem places items into the bowl. The contents Vector is per-type
 * state shared by update, initSprite, the menus and serialization: a Byte frame, a Long start time
 * or Effect entries, depending on type, which read and write persist in matching layouts.
 * Construction or read must be followed by initSprite before update or any draw call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * Every instance reads the static tables below by its type, so type must stay between 1 and 65:
 * imageNames is indexed by type - 1, while sizes, frameTable and frameSlots are indexed by type
 * itself.
 */
public final class GameObject
{
	/**
	 * Stays null until initSprite runs. update, drawSprite and most animation steps dereference
	 * it, so initSprite must be called after construction or read and before the first update or
	 * draw.
	 */
	public Sprite sprite = null;

	/**
	 * Selects the behaviour branch in the constructor, initSprite, update, buildMenu, handleInput,
	 * read, write and drawSprite; it is set once in the constructor and not changed afterwards in
	 * this class.
	 */
	public byte            type =  0;

	/**
	 * Per-type frame data for multi-frame images, sized 66 so that type 65 is a valid index.
	 * initSprite uses the frame-table Sprite constructor only when both this entry and the
	 * matching frameSlots entry are non-null; otherwise the whole image becomes one frame.
	 */
	public static short [][][] frameTable = new short [66][][];
	/**
	 * Companion to frameTable with the same indexing; both are static, so every instance of a type
	 * shares them.
	 */
	public static short [][][][] frameSlots = new short [66][][][];

	/**
	 * Time of the last frame step. Animations advance only when more than 83 ms have passed since
	 * then, which is about twelve steps per second.
	 */
	private long animTimer  = 0;
	/**
	 * Time base for movement: each moving branch multiplies Midlet.now - lastUpdate by speed and
	 * then resets it, so a stale value would make the next step jump by the whole gap.
	 */
	public long lastUpdate  = Midlet.now;

	// image name of every object type, indexed by type - 1
	public static final String [] imageNames = {
		"sofa",				// 1
		"pot",				// 2
		"chest_cupboard_kitchen",		// 3
		"table",			// 4
		"chandelier",		// 5
		"aq",				// 6
		"glasses",				// 7
		"phone",				// 8
		"candle",			// 9
		"picture",			// 10
		"birdcage",			// 11
		"books",			// 12
		"sofa",				// 13
		"clock",			// 14
		"kashpo",			// 15
		"lamp",				// 16
		"chest_cupboard_kitchen",		// 17
		"cat_statue",		// 18
		"owl",				// 19
		"fridge",			// 20
		"chest_cupboard_kitchen",		// 21
		"range",			// 22
		"kettle",			// 23
		"cupping-glass",	// 24
		"whiskey",			// 25
		"bowl",				// 26
		"toilet",			// 27
		"tray",				// 28
		"ball",				// 29
		"bath",				// 30
		"sweet",			// 31
		"bear",				// 32
		"traces",			// 33
		"claws-sharpener",	// 34
		"clew",				// 35
		"comb",				// 36
		"feed",				// 37
		"fly",				// 38
		"chandelier",		// 39
		"mouse",			// 40
		"photo",			// 41
		"pot-blue",			// 42
		"puddle",			// 43
		"sausage",			// 44
		"shampoo",			// 45
		"shelf",			// 46
		"sticker",			// 47
		"bench_1",			// 48
		"bench_2",			// 49
		"bench_3",			// 50
		"stuff",			// 51
		"valerian",			// 52
		"vitamin",			// 53
		"spray",			// 54
		"wurst",			// 55
		"shred-big",		// 56
		"shred-small",		// 57
		"handle",			// 58
		"mass",				// 59
		"player",			// 60
		"pig",				// 61
		"hare",				// 62
		"helicopter",		// 63
		"trash",			// 64
		"magnet"			// 65
	};


	// width and height of every object type in cells
	public static final byte[][] sizes = {
		{0, 0},
		{8, 5},
		{2, 3},
		{4, 5},
		{6, 4},
		{4, 3},
		{2, 2},
		{2, 1},
		{2, 2},
		{1, 1},
		{3, 3},
		{2, 4},
		{2, 2},
		{6, 5},
		{1, 2},
		{2, 4},
		{1, 3},
		{4, 8},
		{1, 3},
		{2, 2},
		{4, 8},
		{4, 5},
		{4, 5},
		{2, 2},
		{1, 2},
		{1, 4},
		{2, 1},
		{4, 5},
		{4, 1},
		{1, 1},
		{6, 4},
		{0, 0},
		{2, 2},
		{1, 1},
		{2, 3},
		{1, 1},
		{2, 1},
		{2, 2},
		{1, 1},
		{4, 2},
		{2, 1},
		{2, 2},
		{2, 3},
		{2, 1},
		{2, 1},
		{1, 2},
		{6, 3},
		{1, 1},
		{4, 2},
		{4, 2},
		{4, 2},
		{2, 3},
		{1, 2},
		{1, 2},
		{1, 2},
		{2, 1},
		{1, 1},
		{1, 1},
		{1, 1},
		{2, 1},
		{2, 2},
		{1, 1},
		{2, 2},
		{3, 1},
		{1, 1},
		{1, 1}
	};

	/**
	 * Grid position in 16-pixel cells. left and top are derived from it at construction, and again
	 * on each tick for the moving types.
	 */
	public short cellX   =  0;
	public short cellY   =  0;
	/**
	 * Sub-cell displacement in hundredths of a pixel, where 1600 equals one cell. This is why the
	 * moving branches carry 1600 into cellX or cellY once offset / 100 reaches 16 in either
	 * direction.
	 */
	public int offsetX   =  0;
	public int offsetY   =  0;

	/**
	 * Movement goal: a pixel point for the fly and the helicopter, a cell column for the mouse. A
	 * value of (0, 0) makes the fly and the helicopter pick a fresh random point.
	 */
	public short targetX =  0;
	public short targetY =  0;
	/**
	 * Signed velocity whose scale differs per branch: the chandelier divides its product with
	 * elapsed time by 8, falling toys divide it by 4, and rolling toys and the running mouse
	 * divide the elapsed time by 10 first.
	 */
	public short speed   =  0;

	/**
	 * World-pixel hit box used for the cursor test in update. top is the lower edge of row cellY
	 * and bottom lies height cells above it, so top is numerically the larger value.
	 */
	public int left;
	public int top;
	public int right;
	public int bottom;

	/**
	 * Cursor position captured when buildMenu opens. It is restored on back and after combineItem,
	 * because the radial menu moves GameScreen.playerX and playerY onto the selected entry.
	 */
	private int savedX;
	private int savedY;

	// menu

	public Menu        menu   = null;

	/**
	 * First-level radial menu that buildMenu builds for the phone and the bowl; menuIndex is its
	 * selected entry and wraps in both directions.
	 */
	private Vector     menuEntries = null;
	private byte       menuIndex;

	/**
	 * Second-level list opened from a radial entry. While it is non-null, handleInput and draw
	 * work on it instead of menuEntries; itemIndex wraps like menuIndex.
	 */
	private Vector     itemList = null;
	private byte       itemIndex;

	/**
	 * Radial menu centre: the saved cursor clamped so that entries stay clear of the world edges.
	 */
	public int screenX;
	public int screenY;

	/**
	 * Computes the hit box from cell and size, edits the shared walkable grid for furniture, and
	 * gives toys and shampoo their starting timer. The grid is indexed [row][column], and a taller
	 * object reaches toward smaller row indexes.
	 */
	public GameObject(byte type, short x, short y) 
	{
		this.type = type;
		cellX = x;
		cellY = y;
		// Example: a table (type 4, size 6 by 4) at cell (10, 9) gives left 160, top 160, right
		// 256 and bottom 96.
		left   = cellX * 16;
		top    = (cellY + 1) * 16;
		right  = left + 16 * sizes[type][0];
		bottom = top  - 16 * sizes[type][1];

		// mark the cells covered by the object as blocked

		if (type == 3 || type == 26 || type == 28 || type == 32 || type == 62)
		{
			// Also blocks the column just left of the object over the same rows, but only when
			// cellX is above 1, so that column index stays at least 1; a zero-width type skips
			// this step.
			if (cellX > 1 && sizes[type][0] > 0)
			{
				// Rows run from cellY down to cellY - height + 1; for a bowl (height 1) only row
				// cellY is touched.
				for (byte idy = (byte)cellY; idy > cellY - sizes[type][1]; idy--)
				{
					GameScreen.walkable[idy][cellX - 1] = false;
				}
			}

			// The byte loop counters cap the usable indexes at 127, which bounds how far right
			// these objects can be placed.
			for (byte idx = (byte)cellX; idx < cellX + sizes[type][0]; idx++)
			{
				for (byte idy = (byte)cellY; idy > cellY - sizes[type][1]; idy--)
				{
					GameScreen.walkable[idy][idx] = false;
				}
			}
		}

		// These cases set chosen cells walkable again. They run after the blocking loop, so for
		// types 3 and 28 they override it; for the other types they only write true.
		switch (type)
		{
			case 1: // sofa
				
				// With the sofa's width of 8, the loop opens columns cellX + 2 to cellX + 5 of row
				// cellY - 5, the row directly above its five-row footprint.
				for (byte idx = (byte)(cellX + 2); idx < cellX + sizes[type][0] - 2; idx++)
				{
					GameScreen.walkable[cellY - 5][idx] = true;
				}
				GameScreen.walkable[cellY - 2][cellX + 2] = true;
				GameScreen.walkable[cellY - 2][cellX + 3] = true;
				GameScreen.walkable[cellY - 2][cellX + 4] = true;
				GameScreen.walkable[cellY - 2][cellX + 5] = true;
				
				break;

			case 21: // chest_cupboard_kitchen
			case 3:  // chest_cupboard_kitchen
			
				// Types 3 and 21 are five rows tall, so cellY - 5 is the row just above them; the
				// first three columns of that row become walkable.
				GameScreen.walkable[cellY - sizes[type][1]][cellX    ] = true;
				GameScreen.walkable[cellY - sizes[type][1]][cellX + 1] = true;
				GameScreen.walkable[cellY - sizes[type][1]][cellX + 2] = true;
				
				break;

			case 22: // range

				// The range is also five rows tall; four columns of the row above it open.
				GameScreen.walkable[cellY - sizes[type][1]][cellX    ] = true;
				GameScreen.walkable[cellY - sizes[type][1]][cellX + 1] = true;
				GameScreen.walkable[cellY - sizes[type][1]][cellX + 2] = true;
				GameScreen.walkable[cellY - sizes[type][1]][cellX + 3] = true;
				
				break;

			case 17: // chest_cupboard_kitchen

				// Type 17 is eight rows tall, so this opens one cell in the row above it.
				GameScreen.walkable[cellY - sizes[type][1]][cellX] = true;

				break;

			case 4: // table

				// The table is four rows tall, so cellY - 3 is its top row; five of its six
				// columns become walkable.
				GameScreen.walkable[cellY - 3][cellX    ] = true;
				GameScreen.walkable[cellY - 3][cellX + 1] = true;
				GameScreen.walkable[cellY - 3][cellX + 2] = true;
				GameScreen.walkable[cellY - 3][cellX + 3] = true;
				GameScreen.walkable[cellY - 3][cellX + 4] = true;

				break;

			case 6:  // aquarium
				GameScreen.walkable[cellY - 2][cellX] = true;
				break;

			case 30: // bath
				GameScreen.walkable[cellY - 2][cellX + 3] = true;
				GameScreen.walkable[cellY - 3][cellX + 4] = true;
				break;

			case 48: // bench
			case 49: // bench
			case 50: // bench
				GameScreen.walkable[cellY    ][cellX + 1] = true;
				GameScreen.walkable[cellY - 1][cellX + 1] = true;
				break;

			case 27: // toilet
				GameScreen.walkable[cellY - 2][cellX + 1] = true;
				break;

			case 28: // tray
				GameScreen.walkable[cellY][cellX + 1] = true;
				break;

			case 13:
				GameScreen.walkable[cellY - 2][cellX + 2] = true;
				break;

			case 5:
				// Only an instance placed in column 6 opens this cell.
				if (cellX == 6) GameScreen.walkable[cellY - 1][cellX + 1] = true;
				break;
		}

		if (type == 29 || type == 40 || type == 35 || type == 61) // ball, mouse, clew, pig
		{
			// Toys start at 30. In update, an idle toy whose timer is 0 or less is replaced by
			// trash, and read overwrites this starting value with the saved one.
			timer = 30;
		}

		if (type == 45) // shampoo
		{
			// The shampoo timer counts bath uses: each use in the bath branch of update decrements
			// it, and the shampoo is removed at 0, so a new bottle lasts five uses.
			timer = 5;
		}
	}

	/**
	 * Loads the type's image and either swaps it into an existing sprite or builds a new sprite,
	 * then sets the per-type frame sequence and starting frame.
	 */
	public final void initSprite()
	{
		// imageNames is indexed by type - 1, so a type of 0 would fall outside the array here.
		Image img = ImageLoader.load(imageNames[type - 1]);

		// The early return on a reload keeps the current frame sequence, frame and flip; only the
		// image changes.
		if (sprite != null)
		{
			sprite.image = img;
			return;
		}

		if (img != null)
		{
			if (frameTable[type] != null && frameSlots[type] != null)
			{
				sprite = new Sprite(img, frameTable[type], frameSlots[type]);
			}
			else
			{
				// Without a frame table, the whole image is a single frame. Anchoring it at its
				// bottom-left corner lets drawSprite pass the lower edge of the cell row as y.
				sprite = new Sprite(img, (short)img.getWidth(), (short)img.getHeight());
				sprite.setAnchor((short)0, (short)img.getHeight());
			}
		}

		switch (type)
		{
			case 1: // sofa
				sprite.setFrames(new short[] { 0, 1 });
				sprite.setFrame(0);
				// Several furniture types store twice the width of their first frame here;
				// drawSprite offsets the mirrored copy by frameWidth.
				sprite.frameWidth = (short)(sprite.frameWidthAt(0) * 2);
				break;

			case 2: // pot
				sprite.setFrames(new short[] { 0, 1, 2, 3, 4 });
				sprite.setFrame(0);
				break;

			case 3:
				sprite.setFrames(new short[] { 0, 1, 2 });
				// Type 3 starts on frame 1 and takes its doubled width from that frame.
				sprite.setFrame(1);
				sprite.frameWidth = (short)(sprite.frameWidthAt(1) * 2);
				break;

			case 4: // table
				sprite.setFrames(new short[] { 0 });
				sprite.setFrame(0);
				sprite.frameWidth = (short)(sprite.frameWidthAt(0) * 2);
				break;

			case 5: // chandelier
				sprite.setFrames(new short[] { 0, 1 });
				sprite.setFrame(0);
				sprite.frameWidth = (short)(sprite.frameWidthAt(0) * 2);
				break;

			case 9:  // candle
				// Each frame index appears twice, so at one step per 83 ms each picture stays on
				// screen for about 166 ms.
				sprite.setFrames(new short[] { 0, 0, 1, 1 });
				sprite.setFrame(0);
				break;

			case 11: // birdcage
				// Birdcage loop; update replaces it with the single frame 0 once the cage's
				// contents are non-empty.
				sprite.setFrames(new short[] { 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 2, 2, 1, 1,
											   5, 5, 6, 6, 7, 7, 6, 6, 5, 5, 1, 1, 8, 8,
											   1, 1, 11, 12,
											   1, 10, 9, 1, 1, 10, 9, 10, 9, 10, 9, 10, 9,
											   10, 9, 10, 9 } );
				sprite.setFrame(0);
				break;

			case 13:
				sprite.setFrames(new short[] { 0, 1 });
				sprite.setFrame(1);
				sprite.frameWidth = (short)(sprite.frameWidthAt(1) * 2);
				break;

			case 16: // lamp
				sprite.setFrames(new short[] { 0, 0, 1, 1, 2, 2 });
				sprite.setFrame(0);
				break;

			case 17:
				sprite.setFrames(new short[] { 0, 1, 2 });
				sprite.setFrame(2);
				sprite.frameWidth = (short)(sprite.frameWidthAt(2) * 2);
				break;

			case 20: // fridge
			case 27: // toilet
				sprite.setFrames(new short[] { 0 });
				sprite.setFrame(0);
				sprite.frameWidth = (short)(sprite.frameWidthAt(0) * 2);
				break;

			case 21:
				sprite.setFrames(new short[] { 3, 3, 4, 4, 0, 0 });
				sprite.setFrame(0);
				// Unlike the other mirrored types, the width here is taken with frameWidthAt(4)
				// rather than with the starting index.
				sprite.frameWidth = (short)(sprite.frameWidthAt(4) * 2);
				break;

			case 22: // range
				sprite.setFrames(new short[] { 0 });
				sprite.setFrame(0);
				sprite.frameWidth = (short)(sprite.frameWidthAt(0) * 2);
				break;

			case 28: // tray
				sprite.setFrames(new short[] { 0, 1, 2 });
				// No starting frame is set here: the tray branch of update picks frame 0, 1 or 2
				// from its contents on every tick.
				break;

			case 29: // ball
			case 35: // clew
				sprite.setFrames(new short[] { 0, 0, 1, 1, 2, 2 });
				sprite.setFrame(0);
				break;

			case 30: // bath
				// nextInt() % 2 is -1, 0 or 1, so only an even draw gives the still bath and both
				// odd signs give the animated loop. Example: -7 % 2 is -1, which gives the
				// animated loop.
				if (GameScreen.random.nextInt() % 2 == 0)
				{
					sprite.setFrames(new short[] { 0 });
				}
				else
				{
					// The sequence runs from 1 up to 22 and back down to 2, so looping it plays
					// forward and backward without repeating the end frames.
					sprite.setFrames(new short[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6 ,5, 4, 3, 2 } );
				}
				sprite.setFrame(0);
				break;

			case 33: // traces
			{
				sprite.setFrames(new short[] { 0, 1, 2, 3 });
				// nextInt() % 4 lies in -3..3, and Math.abs maps it to 0..3. The chosen frame is
				// kept in contents, so write saves it and update reapplies element 0 on each tick.
				byte frame = (byte)Math.abs(GameScreen.random.nextInt() % 4);
				contents.addElement(new Byte(frame));
				sprite.setFrame(frame);
				break;
			}

			case 34: // claws
				sprite.setFrames(new short[] { 0 });
				sprite.setFrame(0);
				sprite.frameWidth = (short)(sprite.frameWidthAt(0) * 2);
				break;

			case 38: // fly
			case 40: // mouse
			case 61: // pig
				sprite.setFrames(new short[] { 0, 1 });
				sprite.setFrame(0);
				break;

			case 39: // chandelier
				sprite.setFrames(new short[] { 0, 1 });
				sprite.setFrame(1);
				sprite.frameWidth = (short)(sprite.frameWidthAt(1) * 2);
				break;

			case 60: // player
				// Single still frame until a select in update swaps in the 14-step sequence.
				sprite.setFrames(new short[] { 0 });
				break;
				
			case 63: // helicopter
				sprite.setFrames(new short[] { 0 });
				break;

			case 64: // trash
				sprite.setFrames(new short[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 });
				sprite.setFrame(0);
				break;

			case 65: // magnet
				// The magnet image is cut into square frames as tall as the image, replacing any
				// sprite built above. When contents is non-empty, its element 0 picks which of the
				// five frames shows.
				sprite = new Sprite(img, (short)img.getHeight(), (short)img.getHeight());
				sprite.setAnchor((short)0, (short)img.getHeight());
				sprite.setFrames(new short[] { 0, 1, 2, 3, 4 });
				if (contents.size() != 0)
				{
					sprite.setFrame(((Byte)contents.elementAt(0)).byteValue());
				}
				break;
		}
	}

	/**
	 * Per-instance countdown. Toys and shampoo use it as set in the constructor; other types keep
	 * -1. write saves it and read restores it as one byte.
	 */
	public byte timer     =  -1;
	/**
	 * Time of the previous update call; it stays 0 until the first call.
	 */
	private long prevTime = 0;

	/**
	 * Called once per game tick. It dispatches on type and may change GameScreen state, open
	 * menus, buy things, spawn or remove entities, move the object or step its animation. Many
	 * branches return right after handling a select or setting a tooltip.
	 */
	public final void update() 
	{
		// The first call only records the time, so no gap is shifted.
		if (prevTime == 0) prevTime = Midlet.now;

		// a long pause moves the timers forward instead of catching up
		if (Midlet.now - prevTime > 1000l) shiftTimers(Midlet.now - prevTime);

		// Example for the pause shift above: prevTime 10000 and now 15000 give a 5000 ms gap, so
		// animTimer and lastUpdate move forward by 5000 and the next movement step sees only a
		// normal tick instead of five seconds.
		prevTime = Midlet.now;

		// True when the cursor point lies inside the hit box (bounds inclusive) and
		// GameScreen.playerNearby is not already set. Example: a box spanning x 160..256 and y
		// 96..160 contains the cursor at (200, 120).
		boolean playerNearby = !GameScreen.playerNearby && GameScreen.playerX >= left && GameScreen.playerX <= right && GameScreen.playerY <= top && GameScreen.playerY >= bottom;

		switch (type)
		{
			case 2: // pot
			{
				// The first update stamps the planting time. write persists that time, so growth
				// continues across sessions.
				if (contents.size() == 0) contents.addElement(new Long(Midlet.now));
				long startTime = ((Long)contents.elementAt(0)).longValue();
				// Age in whole days (86,400,000 ms each) selects the frame: more than 7 days gives
				// frame 1, more than 14 frame 2, more than 21 frame 3 and more than 28 frame 4.
				// Example: 15 days gives frame 2, because 15 > 14 but not > 21.
				if ((Midlet.now - startTime) / (1000l * 60l * 60l * 24l) > 28) sprite.setFrame(4);
				else if ((Midlet.now - startTime) / (1000l * 60l * 60l * 24l) > 21) sprite.setFrame(3);
				else if ((Midlet.now - startTime) / (1000l * 60l * 60l * 24l) > 14) sprite.setFrame(2);
				else if ((Midlet.now - startTime) / (1000l * 60l * 60l * 24l) > 7) sprite.setFrame(1);
				else sprite.setFrame(0);
				break;
			}

			case 5: // chandelier
				
				// The swing runs only in phase 3 with a start time stored in contents. After 15 s
				// it stops once offsetX is within 16 hundredths of the rest position, and the
				// stored time is then cleared.
				if (phase == 3 && contents.size() > 0)
				{
					long startTime = ((Long)contents.elementAt(0)).longValue();
					if (Midlet.now - startTime > 15000 && Math.abs(offsetX) <= 16)
					{
						offsetX = 0;
						phase = 0;
						contents.removeAllElements();
					}
					else
					{
						// Displacement per tick is elapsed ms times speed divided by 8. The lift
						// is half the sideways offset, so the chandelier rises toward both ends of
						// its arc. Example: speed 16 over 16 ms adds 32 hundredths.
						offsetX += (int)((Midlet.now - lastUpdate) * speed / 8);
						offsetY = -(Math.abs(offsetX) >> 1);
		
						lastUpdate = Midlet.now;
		
						// Speed reverses once the offset reaches 8 pixels (800 hundredths) on
						// either side, which keeps the swing within about ±8 px.
						if (speed > 0 && offsetX / 100 >= 8)
						{
							speed = (short)-speed;
						}
						else if (speed < 0 && offsetX / 100 <= -8)
						{
							speed = (short)-speed;
						}
					}
				}
				break;

			case 6: // aquarium

				// Select opens a two-entry Menu in state 3, which handleInput and draw then drive.
				// Entry 0 is disabled and entry 1 preselected unless Strings.boughtD is set; entry
				// 0's label depends on Strings.flagG.
				if (GameScreen.controlsEnabled && playerNearby)
				{
					if (Input.select)
					{
						Input.consume();
						GameScreen.dialog = this;
						menu = new Menu(new Label[] { Strings.flagG ? Strings.labels[113] : Strings.labels[0], Strings.labels[1] } );

						if (Strings.boughtD == false) 
						{
							menu.setEnabled(0, false);
							menu.setSelected(1);
						}
						else menu.setSelected(0);

						menu.setPosition(-1, -2);
						GameScreen.setState((byte)3);
					}
					// The hint is set only if no earlier object has set one this tick.
					if (GameScreen.tooltip == null)
					{
						GameScreen.cursorSprite.setFrame(2);
						GameScreen.tooltip = Strings.labels[145];
					}
				}

				if (Midlet.now - animTimer > 83)
				{
					// At the last frame a new sequence is chosen instead of stepping: an even
					// Midlet.now picks the longer variant with frames 28 to 30 inserted in the
					// middle.
					if (sprite.frameIndex == sprite.frames.length - 1) 
					{
						if ((Midlet.now % 2) == 0) sprite.setFrames(new short[] { 0, 1, 2, 3, 4, 5, 6, 7, 28, 29, 28, 29, 30, 29, 30, 29, 28, 29, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27 } );
						else sprite.setFrames(new short[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27 } );
					}
					else sprite.nextFrame();
					animTimer = Midlet.now;
				}
				
				break;
				
			case 8: // phone

				if (GameScreen.controlsEnabled && playerNearby)
				{
					if (Input.select)
					{
						// Select opens the radial menu through buildMenu and enters state 3;
						// without a select, only the hint is shown.
						Input.consume();

						GameScreen.dialog = this;

						buildMenu();

						GameScreen.setState((byte)3);
						return;
					}
					else
					{
						GameScreen.cursorSprite.setFrame(2);
						GameScreen.tooltip = Strings.labels[137];
						return;
					}
				}

				break;

			case 9:  // candle
			case 16: // lamp
			case 21:
				if (Midlet.now - animTimer > 83)
				{
					sprite.nextFrame();
					animTimer = Midlet.now;
				}
				break;

			case 11: // birdcage
				// Once the cage holds anything, the sequence is replaced by frame 0 on every tick,
				// so the cage stops animating.
				if (contents.size() > 0) sprite.setFrames(new short[] { 0 });
				if (Midlet.now - animTimer > 83)
				{
					sprite.nextFrame();
					animTimer = Midlet.now;
				}
				break;

			case 20: // fridge
			
				// Follows the aquarium pattern: Strings.boughtF chooses the first label and
				// Strings.boughtC enables it.
				if (GameScreen.controlsEnabled && playerNearby)
				{
					if (Input.select)
					{
						Input.consume();
						GameScreen.dialog = this;
						menu = new Menu(new Label[] { Strings.boughtF ? Strings.labels[113] : Strings.labels[0], Strings.labels[1] } );

						if (Strings.boughtC == false) 
						{
							menu.setEnabled(0, false);
							menu.setSelected(1);
						}
						else menu.setSelected(0);

						menu.setPosition(-1, -2);
						GameScreen.setState((byte)3);
					}
					if (GameScreen.tooltip == null)
					{
						GameScreen.cursorSprite.setFrame(2);
						GameScreen.tooltip = Strings.labels[139];
						return;
					}
				}

				break;

			case 26: // bowl
			{
				// Classifies each stored effect: types 1 to 7 count as food, 20 to 23 as potion
				// and 10 to 12 as the third group; other types are ignored.
				boolean food = false, potion = false, netseke = false;
				for (byte idx = 0; idx < contents.size(); idx++)
				{
					Effect effect = ((Effect)contents.elementAt(idx));

					if (effect.type == 1 || effect.type == 2 || effect.type == 3 || effect.type == 4 || effect.type == 5 || effect.type == 7 || effect.type == 6)
					{
						food = true;
					}
					else if (effect.type == 20 || effect.type == 21 || effect.type == 23 || effect.type == 22)
					{
						potion = true;
					}
					else if (effect.type == 11 || effect.type == 12 || effect.type == 10)
					{
						netseke = true;
					}
				}

				// The frame encodes which groups are present. A bowl holding both food and potion
				// matches no branch and keeps its previous frame. Example: food plus the third
				// group gives frame 3.
				if (!food && !potion && !netseke)
				{
					sprite.setFrame(0);
				}	
				else if (food && !potion && !netseke)
				{
					sprite.setFrame(1);
				}	
				else if (!food && !potion && netseke)
				{
					sprite.setFrame(2);
				}	
				else if (food && !potion && netseke)
				{
					sprite.setFrame(3);
				}	
				else if (!food && potion && !netseke)
				{
					sprite.setFrame(4);
				}	
				else if (!food && potion && netseke)
				{
					sprite.setFrame(5);
				}

				// The bowl cannot be opened while the player is in room Map.ROOM_C0 or
				// Map.ROOM_C1.
				if (GameScreen.controlsEnabled && playerNearby && GameScreen.player.current.id != Map.ROOM_C0 && GameScreen.player.current.id != Map.ROOM_C1)
				{
					if (Input.select)
					{
						Input.consume();
						GameScreen.dialog = this;
						buildMenu();

						GameScreen.setState((byte)3);
						return;
					}
					else
					{
						GameScreen.cursorSprite.setFrame(2);
						GameScreen.tooltip = Strings.labels[135];
						return;
					}
				}

				break;
			}

			case 27: // toilet
			{
				// Paying cleans the toilet. The first select shows a price prompt and sets
				// pending; the next select buys Effect 80 if it is affordable, and back cancels.
				// Once paid, stored is non-null, which stops the prompt from being offered.
				if (GameScreen.controlsEnabled && playerNearby && GameScreen.player.location != 3)
				{
					Effect stored = null;
					if (contents.size() > 0) stored = (Effect)contents.elementAt(0);

					if (pending)
					{
						Effect offer = Effect.get((byte)80);
						if (Input.select)
						{
							Input.consume();
							// Example: 30 coins against a price of 50 leaves -20, so the purchase
							// is refused and coins stay unchanged.
							if (Strings.coins - offer.price < 0)
							{
								Strings.notEnoughCoins(offer.price);
							}
							else
							{
								Strings.coins -= offer.price;
								// The bought effect becomes the toilet's only content, which also
								// stops the fly spawning below; all flies are removed and the game
								// is saved.
								contents.removeAllElements();
								contents.addElement(offer);
								GameScreen.removeEntitiesByType((byte)38);
								SaveManager.save(false);
								Strings.notice = Strings.labels[111];
								Strings.openScreen((byte)14, null);
								pending = false;
								showingText = false;
								GameScreen.promptOwner = null;
							}
						}
						if (Input.back)
						{
							Input.consume();
							pending = false;
							showingText = false;
							GameScreen.promptOwner = null;
						}
					}
					else if (stored == null)
					{
						if (Input.select)
						{
							Input.consume();
							message = new Label("");
							message.append(Strings.labels[144]);
							message.append(new Label(" " + Strings.format((int)Effect.get((byte)80).price)));
							hintIcon = 9;
							hintIconAlt = 10;
							showingText = true;
							pending = true;
							GameScreen.promptOwner = this;
						}
						else
						{
							GameScreen.cursorSprite.setFrame(5);
							GameScreen.tooltip = Strings.labels[141];
						}
					}
				}

				// a fly appears while the toilet is not cleaned
				if (contents.size() == 0 && GameScreen.findEntityByType((byte)38) == null)
				{
					// The fly starts at cell (64, 9). It is spawned only when no fly entity
					// exists, and the return skips the rest of this tick.
					GameObject fly = new GameObject((byte)38, (short)64, (short)9);
					fly.initSprite();
					GameScreen.entities.addElement(fly);
					return;
				}
				break;
			}

			case 28: // tray
			{
				// Same prompt-and-buy pattern as the toilet, here for Effect 79, and blocked while
				// player.location is 16. The prompt or refill is offered only when the tray is
				// empty or its stored count is 6 or less.
				if (GameScreen.controlsEnabled && playerNearby && GameScreen.player.location != 16)
				{
					Effect stored = null;
					if (contents.size() > 0) stored = (Effect)contents.elementAt(0);

					if (pending)
					{
						if (Input.select)
						{
							Input.consume();
							Effect offer = Effect.get((byte)79);
							if (Strings.coins - offer.price < 0)
							{
								Strings.notEnoughCoins(offer.price);
							}
							else
							{
								Strings.coins -= offer.price;
								// A purchase adds Effect 79 with count 2 to the inventory and
								// refills the tray with a fresh Effect 79; a type-51 object is
								// spawned at (73, 11) if none exists.
								Effect bought = Effect.get((byte)79);
								bought.count = 2;
								GameScreen.effects.addElement(bought);
								contents.removeAllElements();
								contents.addElement(Effect.get((byte)79));
								if (GameScreen.findEntityByType((byte)51) == null)
								{
									GameObject stuff = new GameObject((byte)51, (short)73, (short)11);
									stuff.initSprite();
									GameScreen.entities.addElement(stuff);
								}
								SaveManager.save(false);
								Strings.notice = Strings.labels[111];
								Strings.openScreen((byte)14, null);
								pending = false;
								showingText = false;
								GameScreen.promptOwner = null;
							}
						}
						if (Input.back)
						{
							Input.consume();
							pending = false;
							showingText = false;
							GameScreen.promptOwner = null;
						}
					}
					else if (stored == null || stored.count <= 6)
					{
						if (Input.select)
						{
							Input.consume();
							// With Effect 79 in the inventory, a select refills the tray from it:
							// one unit is taken, or the last unit's entry is removed together with
							// every type-51 entity. With none in the inventory, the price prompt
							// opens instead.
							if (GameScreen.totalEffect((byte)79) > 0)
							{
								for (byte idx = 0; idx < GameScreen.effects.size(); idx++)
								{
									Effect effect = (Effect)GameScreen.effects.elementAt(idx);
									if (effect.type == 79)
									{
										if (effect.count > 1)
										{
											effect.count--;
										}
										else
										{
											GameScreen.effects.removeElementAt(idx);
											GameScreen.removeEntitiesByType((byte)51);
										}
										contents.removeAllElements();
										contents.addElement(Effect.get((byte)79));
									}
								}
							}
							else
							{
								message = new Label("");
								message.append(Strings.labels[143]);
								message.append(new Label(" " + Strings.format((int)Effect.get((byte)79).price)));
								hintIcon = 9;
								hintIconAlt = 10;
								showingText = true;
								pending = true;
								GameScreen.promptOwner = this;
							}
						}
						else
						{
							GameScreen.cursorSprite.setFrame(5);
							GameScreen.tooltip = Strings.labels[142];
						}
					}
				}

				// Frame from contents: an empty tray shows frame 2, a stored count above 6 shows
				// frame 0, and anything else shows frame 1.
				if (contents.size() == 0)
				{
					sprite.setFrame(2);
					return;
				}

				Effect stored = (Effect)contents.elementAt(0);
				if (stored.count > 6)
				{
					sprite.setFrame(0);
					break;
				}
				sprite.setFrame(1);
				return;
			}

			case 29: // ball
			case 35: // clew
			case 61: // pig
				// Toy state machine: 0 idle on the floor, 1 carried on the cursor, 2 falling, 3
				// rolling. The phase field is shared with the mouse, chandelier and helicopter,
				// but its values mean different things per type.
				switch (phase)
				{
					case 0: // idle

						// An expired toy turns into trash at the same cell. The byte in the
						// trash's contents picks its frame: 3 for the ball, 0 for the clew and the
						// pig.
						if (timer <= 0)
						{
							GameScreen.removeEntity(this);
							GameObject trash = new GameObject((byte)64, cellX, cellY);

							if (type == 29)
							{
								trash.contents.addElement(new Byte((byte)3));
							}
							else if (type == 35) 
							{
								trash.contents.addElement(new Byte((byte)0));
							}
							else if (type == 61) 
							{
								trash.contents.addElement(new Byte((byte)0));
							}

							trash.initSprite();
							GameScreen.entities.addElement(trash);
						}
						else
						{
							// Pickup is refused while player.location is 32, 34, 35 or 36. A
							// select enters phase 1 and disables controls, so later selects go to
							// the carried toy.
							if (GameScreen.controlsEnabled && playerNearby && GameScreen.player.location != 35 && GameScreen.player.location != 36 && GameScreen.player.location != 32 && GameScreen.player.location != 34)
							{
								if (Input.select)
								{
									Input.consume();

									phase = 1;
									GameScreen.controlsEnabled = false;
								}
								else
								{
									GameScreen.cursorSprite.setFrame(5);
									GameScreen.tooltip = Strings.labels[147];
								}
							}

							if (type == 61)
							{
								sprite.flip = 0;
							}
						}
						break;

					case 1: // carried by the player

						// A second select drops the toy: it enters phase 2 with downward speed 16,
						// and controls are handed back.
						if (Input.select)
						{
							Input.consume();

							phase = 2;
							speed = 16;
							lastUpdate = Midlet.now;
							GameScreen.controlsEnabled = true;
						}
						else
						{
							GameScreen.cursorSprite.setFrame(1);
							GameScreen.tooltip = Strings.labels[149];
						}

						// The toy follows the cursor. Cells are (cursor + 4) / 16, the byte cast
						// limits them to -128..127, and the offsets keep the remainder in
						// hundredths. Example: playerX 100 gives cellX 6 and offsetX 400.
						cellX = (short)(byte)((GameScreen.playerX + 4) / 16);
						cellY = (short)(byte)((GameScreen.playerY + 4) / 16);
						offsetX = (GameScreen.playerX - (cellX * 16)) * 100;
						offsetY = ((GameScreen.playerY + 4) - (cellY * 16)) * 100;
						break;

					case 2: // falling

						// Landing test: the pixel y reaches 208, the top of row 13, while the toy
						// is not moving upward. A toy found below row 13 is pulled back to it.
						if (cellY * 16 + offsetY / 100 >= 208 && speed >= 0) 
						{
							if (cellY > 13)
							{
								offsetY = 0;
								cellY = 13;
								phase = 0;
							}
							else
							{
								offsetY = 0;
								phase = 0;
							}
						}
						else
						{
							// Fall step of elapsed × speed / 4 hundredths; example: speed 16 over
							// 20 ms moves 80 hundredths. Speed grows by 1 per tick up to 64, and a
							// negative (rising) speed loses 2 per tick.
							offsetY += (int)((Midlet.now - lastUpdate) * speed / 4);
							lastUpdate = Midlet.now;
	
							if (speed >= 0 && speed < 64) speed++;
							else if (speed < 0) speed += 2;
	
							if (offsetY / 100 >= 16)
							{
								offsetY -= 100 * 16;
								cellY++;
		
								// Entering row 13 makes the ball bounce by reversing its speed;
								// the clew and the pig stop there.
								if (cellY == 13)
								{
									if (type == 29) speed = (short)-speed;
									else 
									{
										offsetY = 0;
										speed = 0;
									}
								}
							}
							if (offsetY / 100 <= -16)
							{
								offsetY += 100 * 16;
								cellY--;
							}
						}
	
						if (Midlet.now - animTimer > 83)
						{
							sprite.nextFrame();
							animTimer = Midlet.now;
						}
						break;

					case 3: // rolling

						// Rolling slows by 1 per tick and returns to phase 0 when speed reaches 0;
						// reaching column 73 or column 1 stops it. The elapsed time is divided by
						// 10 before multiplying, so ticks shorter than 10 ms move nothing.
						// Example: 25 ms at speed 8 adds 2 × 8 = 16 hundredths.
						if (speed > 0)
						{
							if (type == 61)
							{
								sprite.flip = 0;
							}

							offsetX += (int)((Midlet.now - lastUpdate) / 10 * speed);
							lastUpdate = Midlet.now;

							speed--;
							if (offsetX / 100 >= 16)
							{
								offsetX -= 100 * 16;
								cellX++;
								
								if (cellX >= 73)
								{
									speed = 0;
								}
							}
						}
						else if (speed < 0)
						{
							if (type == 61)
							{
								sprite.flip = 2;
							}

							offsetX += (int)((Midlet.now - lastUpdate) / 10 * speed);
							lastUpdate = Midlet.now;

							speed++;
							if (offsetX / 100 <= -16)
							{
								offsetX += 100 * 16;
								cellX--;

								if (cellX <= 1)
								{
									speed = 0;
								}
							}
						}
						else
						{
							offsetY = 0;
							phase = 0;
						}

						if (Midlet.now - animTimer > 83)
						{
							sprite.nextFrame();
							animTimer = Midlet.now;
						}
						break;
				}

				// Recomputing the box on each tick keeps the cursor test on the moving toy.
				left   = cellX * 16 + offsetX / 100;
				top    = (cellY + 1) * 16 + offsetY / 100;
				right  = left + 16 * sizes[type][0];
				bottom = top  - 16 * sizes[type][1];
				break;

			case 30: // bath
				if (GameScreen.controlsEnabled && playerNearby)
				{
					if (Input.select)
					{
						Input.consume();
						// Bathing works only while player.location is 0 or 6. With no shampoo
						// entity, event 15 is queued. Otherwise, if the player is grounded or has
						// stamina of at least 60, one shampoo use is spent and animation 17
						// starts.
						if (GameScreen.player.location == 0 || GameScreen.player.location == 6)
						{
							GameObject shampoo = GameScreen.findEntityByType((byte)45);
							if (shampoo == null) 
							{
								GameScreen.queueEvent((short)15);
							}
							else if (GameScreen.player.grounded || GameScreen.player.stamina >= 60)
							{
								shampoo.timer--;
								if (shampoo.timer <= 0) GameScreen.removeEntitiesByType((byte)45);
								GameScreen.player.setAnimation((byte)17);
							}
						}
					}
					else
					{
						GameScreen.cursorSprite.setFrame(5);
						GameScreen.tooltip = Strings.labels[146];
					}
				}

				if (Midlet.now - animTimer > 83)
				{
					sprite.nextFrame();
					animTimer = Midlet.now;
				}
				break;

			case 33: // traces
				// Reapplies the stored frame on each tick, because the random frame from
				// initSprite survives only through contents.
				if (contents.size() != 0)
				{
					byte frame = ((Byte)contents.elementAt(0)).byteValue();
					sprite.setFrame(frame);
				}

				if (GameScreen.controlsEnabled && playerNearby)
				{
					if (Input.select)
					{
						Input.consume();
						// Clearing a trace turns off every traceActive slot whose stored position
						// equals this cell, then removes the entity.
						for (byte idx = 0; idx < GameScreen.tracePositions.length; idx++)
						{
							if (GameScreen.tracePositions[idx][0] == cellX && GameScreen.tracePositions[idx][1] == cellY)
							{
								GameScreen.traceActive[idx] = false;
							}
						}
						GameScreen.removeEntity(this);
						return;
					}
					GameScreen.cursorSprite.setFrame(5);
					GameScreen.tooltip = Strings.labels[136];
					return;
				}
				break;

			case 36: // comb
				// Select hands the comb to GameScreen.dialog with interacting set and controls
				// off; drawSprite stops drawing the comb while interacting is true.
				if (GameScreen.controlsEnabled && playerNearby)
				{
					if (Input.select)
					{
						Input.consume();
						GameScreen.dialog = this;
						GameScreen.interacting = true;
						GameScreen.controlsEnabled = false;
						return;
					}
					GameScreen.cursorSprite.setFrame(5);
					GameScreen.tooltip = Strings.labels[147];
					return;
				}
				break;

			case 38: // fly
				if (targetX == 0 && targetY == 0 || Math.abs(targetX - cellX * 16 - offsetX / 100) < 4 && Math.abs(targetY - cellY * 16 - offsetY / 100) < 4)
				{
					// A new target is chosen at the start, (0, 0), or when the fly is within 4 px
					// on both axes. x falls in 1008..1071 and y in 112..159, since Math.abs of %
					// 64 and % 48 gives 0..63 and 0..47.
					targetX = (short)(1008 + Math.abs(GameScreen.random.nextInt() % 64));
					targetY = (short)(112 + Math.abs(GameScreen.random.nextInt() % 48));
				}
				else
				{
					int deltaX = Math.abs(targetX - cellX * 16 - offsetX / 100);
					int deltaY = Math.abs(targetY - cellY * 16 - offsetY / 100);

					// The per-axis shares sum to about 100, so the fly heads straight at the
					// target. The sum is never 0 here, because reaching this branch means at least
					// one delta is 4 or more. Example: deltas 30 and 10 give shares 75 and 25.
					int factX = deltaX * 100 / (deltaX + deltaY);
					int factY = deltaY * 100 / (deltaX + deltaY);

					if (targetX - cellX * 16 - offsetX / 100 > 0)
					{
						sprite.flip = 0;
						// The step in hundredths is share × elapsed / 100 × 8 / 4; example: share
						// 75 over 20 ms gives 30. The short cast limits the offset to ±32767
						// before the carry below.
						offsetX = (short)(int)(offsetX + factX * (Midlet.now - lastUpdate) / 100 * 8 / 4);
					}
					else
					{
						sprite.flip = 2;
						offsetX = (short)(int)(offsetX - factX * (Midlet.now - lastUpdate) / 100 * 8 / 4);
					}

					if (targetY - cellY * 16 - offsetY / 100 > 0)
					{
						offsetY = (short)(int)(offsetY + factY * (Midlet.now - lastUpdate) / 100 * 8 / 4);
					}
					else
					{
						offsetY = (short)(int)(offsetY - factY * (Midlet.now - lastUpdate) / 100 * 8 / 4);
					}

					lastUpdate = Midlet.now;

					if (offsetX / 100 >= 16)
					{
						offsetX -= 100 * 16;
						cellX++;
					}
					else if (offsetX / 100 <= -16)
					{
						offsetX += 100 * 16;
						cellX--;
					}

					if (offsetY / 100 >= 16)
					{
						offsetY -= 100 * 16;
						cellY++;
					}
					else if (offsetY / 100 <= -16)
					{
						offsetY += 100 * 16;
						cellY--;
					}
				}

				// The fly's box is shifted half a cell left and up compared with the other types,
				// which centres it on the flight point.
				left   = cellX * 16 - 8 + offsetX / 100;
				top    = cellY * 16 + 8 + offsetY / 100;
				right  = left + 16 * sizes[type][0];
				bottom = top  - 16 * sizes[type][1];

				if (Midlet.now - animTimer > 83)
				{
					sprite.nextFrame();
					animTimer = Midlet.now;
				}
				break;

			case 40: // mouse
				// Mouse state machine: phases 0 to 2 match the toys, and 3 means running. Pickup
				// starts looping sound 10 and sets Strings.busy until the mouse comes to rest.
				switch (phase)
				{
					case 0: // idle

						// An expired mouse becomes trash showing frame 0.
						if (timer <= 0)
						{
							GameScreen.removeEntity(this);
							GameObject trash = new GameObject((byte)64, cellX, cellY);
							trash.contents.addElement(new Byte((byte)0));
							trash.initSprite();
							GameScreen.entities.addElement(trash);
							break;
						}

						if (GameScreen.controlsEnabled && playerNearby)
						{
							if (Input.select)
							{
								Input.consume();
								sprite.flip = 0;
								phase = 1;
								Strings.sound.stop();
								Strings.busy = true;
								Strings.sound.play(10, -1);
								GameScreen.controlsEnabled = false;
								break;
							}
							GameScreen.cursorSprite.setFrame(5);
							GameScreen.tooltip = Strings.labels[148];
						}
						break;

					case 1: // carried by the player

						if (Input.select)
						{
							Input.consume();
							lastUpdate = Midlet.now;
							phase = 2;
							speed = 16;
							GameScreen.controlsEnabled = true;
						}
						else
						{
							GameScreen.cursorSprite.setFrame(1);
							GameScreen.tooltip = Strings.labels[149];
						}

						cellX = (short)(byte)((GameScreen.playerX + 4) / 16);
						cellY = (short)(byte)((GameScreen.playerY + 4) / 16);
						offsetX = ((GameScreen.playerX + 4) - (cellX * 16)) * 100;
						offsetY = ((GameScreen.playerY + 4) - (cellY * 16)) * 100;

						if (Midlet.now - animTimer > 83)
						{
							sprite.nextFrame();
							animTimer = Midlet.now;
						}
						break;

					case 2: // falling

						if (cellY < 13)
						{
							offsetY += (int)((Midlet.now - lastUpdate) * speed / 4);
							lastUpdate = Midlet.now;

							if (offsetY / 100 >= 16)
							{
								// Each cell fallen adds a tenth of the speed, using integer
								// division; 16 becomes 17.
								speed += speed / 10;
								offsetY -= 100 * 16;
								cellY++;
							}
						}
						else if (cellY > 13)
						{
							cellY = 13;
						}
						else
						{
							offsetY = 0;

							// Landing at column 70 or beyond ends the chase. Otherwise the mouse
							// starts running, and one landing in column 0 is first moved to column
							// 1 minus 8 px.
							if (cellX >= 70)
							{
								phase = 0;
								Strings.sound.stop();
								Strings.busy = false;
							}
							else
							{
								if (cellX == 0)
								{
									cellX = 1;
									offsetX = -800;
								}
								phase = 3;
							}

							// run off in a random direction
							byte roll = (byte)(GameScreen.random.nextInt() % 6);
							// Without Math.abs, roll is -5..5. A negative roll runs left 11 to 15
							// cells at speed -40; zero or positive runs right 10 to 15 cells at
							// speed 40. Example: roll -3 gives step -13.
							byte step;
							if (roll < 0)
							{
								step = (byte)(roll - 10);
								speed = -40;
								sprite.flip = 2;
							}
							else
							{
								step = (byte)(roll + 10);
								speed = 40;
								sprite.flip = 0;
							}
							targetX = (short)(cellX + step);
						}

						if (Midlet.now - animTimer > 83)
						{
							sprite.nextFrame();
							animTimer = Midlet.now;
						}
						break;

					case 3: // running

						if (speed < 0 && cellX <= targetX || speed > 0 && cellX >= targetX || cellX >= 70 || cellX <= 1)
						{
							// Turns around after passing the target column or reaching column 70
							// or 1. The mouse heads left when cellX is above 1 and speed was not
							// negative, otherwise right; the new step is 10 to 15 cells.
							byte roll = (byte)Math.abs(GameScreen.random.nextInt() % 6);
							byte step;
							if (cellX > 1 && speed >= 0)
							{
								step = (byte)(-roll - 10);
								speed = (short)-speed;
								sprite.flip = 2;
							}
							else
							{
								step = (byte)(roll + 10);
								speed = (short)-speed;
								sprite.flip = 0;
							}

							// Moving the cell index while adding the opposite offset keeps the
							// pixel position but takes the cell off the wall value, so the wall
							// test does not fire again on the next tick. Example: cell 70 becomes
							// 69 with offset +1600.
							if (cellX == 1)
							{
								cellX = 2;
								offsetX = -1600;
							}
							else if (cellX == 70)
							{
								cellX = 69;
								offsetX = 1600;
							}
							targetX = (short)(cellX + step);
						}

						if (speed > 0)
						{
							// Each cell crossed costs 2 speed while speed is above 4, and then
							// speed drops to 0. From 40, 18 cells bring it down to 4 and the next
							// cell stops it; phase 0 then silences the sound.
							offsetX += (int)((Midlet.now - lastUpdate) / 10 * speed);
							lastUpdate = Midlet.now;

							if (offsetX / 100 >= 16)
							{
								offsetX -= 100 * 16;
								if (speed > 4) speed -= 2;
								else speed = 0;
								cellX++;
							}
						}
						else if (speed < 0)
						{
							offsetX += (int)((Midlet.now - lastUpdate) / 10 * speed);
							lastUpdate = Midlet.now;

							if (offsetX / 100 <= -16)
							{
								offsetX += 100 * 16;
								if (speed < -4) speed += 2;
								else speed = 0;
								cellX--;
							}
						}
						else
						{
							phase = 0;
							Strings.sound.stop();
							Strings.busy = false;
						}

						if (Midlet.now - animTimer > 83)
						{
							sprite.nextFrame();
							animTimer = Midlet.now;
						}
						break;
				}

				// The mouse box starts one cell left of cellX.
				left   = (cellX - 1) * 16 + offsetX / 100;
				top    = (cellY + 1) * 16 + offsetY / 100;
				right  = left + 16 * sizes[type][0];
				bottom = top  - 16 * sizes[type][1];
				return;

			case 41: // photo
				if (GameScreen.controlsEnabled && playerNearby)
				{
					if (Input.select)
					{
						Input.consume();
						// Select opens state 12 when Gallery.isAvailable returns true, and
						// otherwise queues event 176.
						if (Gallery.isAvailable())
						{
							GameScreen.setState((byte)12);
							return;
						}
						GameScreen.queueEvent((short)176);
						return;
					}
					GameScreen.cursorSprite.setFrame(5);
					GameScreen.tooltip = Strings.labels[117];
					return;
				}
				break;

			case 43: // puddle
			case 59: // mass
			case 64: // trash
				// Select removes the mess; trash also shows the frame stored in its contents.
				if (GameScreen.controlsEnabled && playerNearby)
				{
					if (Input.select)
					{
						Input.consume();
						GameScreen.removeEntity(this);
					}
					else
					{
						GameScreen.cursorSprite.setFrame(5);
						GameScreen.tooltip = Strings.labels[140];
					}
				}

				if (type == 64 && contents.size() > 0) 
				{
					sprite.setFrame(((Byte)contents.elementAt(0)).byteValue());
					return;
				}
				break;

			case 44: // sausage
				if (GameScreen.controlsEnabled && playerNearby)
				{
					if (Input.select)
					{
						Input.consume();
						// Removing the sausage also resets the player to animation 0 when
						// player.location is 25 or 26.
						if (GameScreen.player.location == 25 || GameScreen.player.location == 26)
						{
							GameScreen.player.setAnimation((byte)0);
						}
						GameScreen.removeEntity(this);
						return;
					}
					GameScreen.cursorSprite.setFrame(5);
					GameScreen.tooltip = Strings.labels[140];
					return;
				}
				break;

			case 47: // sticker
				if (GameScreen.controlsEnabled && playerNearby)
				{
					// The sticker in column 26 opens state 11; a sticker anywhere else becomes the
					// dialog owner in state 15.
					if (cellX == 26)
					{
						if (Input.select)
						{
							Input.consume();
							GameScreen.setState((byte)11);
							return;
						}
						GameScreen.cursorSprite.setFrame(5);
						GameScreen.tooltip = Strings.labels[118];
						return;
					}

					if (Input.select)
					{
						Input.consume();
						GameScreen.dialog = this;
						GameScreen.setState((byte)15);
						return;
					}
					GameScreen.cursorSprite.setFrame(5);
					GameScreen.tooltip = Strings.labels[267];
					return;
				}
				break;

			case 54: // spray
				if (GameScreen.controlsEnabled && playerNearby)
				{
					if (Input.select)
					{
						Input.consume();
						// Outside player.location 0 or 6 the select is consumed and nothing else
						// happens. Otherwise all spray entities are removed and animation 19
						// plays.
						if (GameScreen.player.location != 0 && GameScreen.player.location != 6)
						{
							break;
						}
						GameScreen.removeEntitiesByType((byte)54);
						GameScreen.player.setAnimation((byte)19);
						return;
					}
					GameScreen.cursorSprite.setFrame(5);
					GameScreen.tooltip = Strings.labels[147];
					return;
				}
				break;

			case 56: // shred-big
			case 57: // shred-small
				if (GameScreen.controlsEnabled && playerNearby)
				{
					// Paid cleanup using the toilet's two-step prompt at Effect 81's price. Paying
					// clears the matching active flag in the small or big shred arrays by
					// position, removes the shred and saves.
					if (pending)
					{
						if (Input.select)
						{
							Input.consume();
							short price = Effect.get((byte)81).price;
							if (Strings.coins - price < 0)
							{
								Strings.notEnoughCoins(price);
							}
							else
							{
								Strings.coins -= price;
								if (type == 57)
								{
									for (byte idx = 0; idx < GameScreen.shredSmallPositions.length; idx++)
									{
										if (GameScreen.shredSmallPositions[idx][0] == cellX && GameScreen.shredSmallPositions[idx][1] == cellY)
										{
											GameScreen.shredSmallActive[idx] = false;
										}
									}
								}
								else
								{
									for (byte idx = 0; idx < GameScreen.shredBigPositions.length; idx++)
									{
										if (GameScreen.shredBigPositions[idx][0] == cellX && GameScreen.shredBigPositions[idx][1] == cellY)
										{
											GameScreen.shredBigActive[idx] = false;
										}
									}
								}
								GameScreen.removeEntity(this);
								SaveManager.save(false);
								Strings.notice = Strings.labels[111];
								Strings.openScreen((byte)14, null);
								pending = false;
								showingText = false;
								GameScreen.promptOwner = null;
							}
						}
						if (Input.back)
						{
							Input.consume();
							pending = false;
							showingText = false;
							GameScreen.promptOwner = null;
							return;
						}
						break;
					}

					if (Input.select)
					{
						Input.consume();
						message = new Label("");
						message.append(Strings.labels[264]);
						message.append(new Label(" " + Strings.format((int)Effect.get((byte)81).price)));
						hintIcon = 9;
						hintIconAlt = 10;
						showingText = true;
						pending = true;
						GameScreen.promptOwner = this;
						return;
					}
					GameScreen.cursorSprite.setFrame(5);
					GameScreen.tooltip = Strings.labels[136];
					return;
				}
				break;

			case 60: // player

				if (GameScreen.controlsEnabled && playerNearby)
				{
					if (Input.select)
					{
						Input.consume();

						// The first select stores the start time and switches to the 14-step
						// sequence; further selects while the sequence runs do nothing.
						if (contents.size() == 0) // start the animation
						{
							contents.addElement(new Long(Midlet.now));
							sprite.setFrames(new short[] { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7 } );
						}
					}
					else
					{
						if (contents.size() == 0)
						{
							GameScreen.cursorSprite.setFrame(5);
							GameScreen.tooltip = Strings.labels[138];
						}
					}				
				}

				if (contents.size() != 0 && GameScreen.player.location == 0)
				{
					// Math.abs returns a negative value for Integer.MIN_VALUE, but that value is
					// divisible by 4, so pick is 0..3 in every case.
					byte pick = (byte)(Math.abs(GameScreen.random.nextInt()) % 4);
					if (pick == 0) 
						GameScreen.player.setAnimation((byte)42);
					else if (pick == 1) 
						GameScreen.player.setAnimation((byte)41);
					else if (pick == 2) 
						GameScreen.player.setAnimation((byte)39);
					else 
						GameScreen.player.setAnimation((byte)40);
				}

				// After 60 s the animation stops, but not while player.location is one of the
				// listed values from 39 to 45.
				if (contents.size() != 0 && GameScreen.player.location != 42 && GameScreen.player.location != 41 && GameScreen.player.location != 40
					&& GameScreen.player.location != 39 && GameScreen.player.location != 44 && GameScreen.player.location != 44 && GameScreen.player.location != 45 && GameScreen.player.location != 43)
				{
					Long startTime = ((Long)contents.elementAt(0));
					if (Midlet.now - startTime > 60000)
					{
						contents.removeAllElements();
						sprite.setFrames(new short[] { 0 } );
					}
				}

				if (Midlet.now - animTimer > 83)
				{
					sprite.nextFrame();
					animTimer = Midlet.now;
				}

				break;

			case 63: // helicopter
				{
					// Select with player.location 0 starts animation 48, records the start time
					// and sets phase 0. The launch is offered only while contents is empty, so
					// there is one launch per stored start time.
					if (GameScreen.controlsEnabled && playerNearby && contents.size() == 0)
					{
						if (Input.select && GameScreen.player.location == 0)
						{
							Input.consume();

							GameScreen.player.setAnimation((byte)48);
							contents.addElement(new Long(Midlet.now));
							phase = 0;
						}
						else
						{
							GameScreen.cursorSprite.setFrame(5);
							GameScreen.tooltip = Strings.labels[146];
						}
					}

					if (phase == 1 && contents.size() != 0)
					{
						// The climb step is elapsed / 8 × 16 hundredths, so 40 ms rises 80. Each
						// 16 px moves the helicopter up a row, and reaching row 7 starts the hover
						// in phase 3.
						offsetY -= ((Midlet.now - lastUpdate) / 8 * 16);
						lastUpdate = Midlet.now;

						if (offsetY / 100 <= -16)
						{
							offsetY += 100 * 16;
							cellY--;
							if (cellY == 7) phase = 3;
						}
					}
					else if (phase == 3)
					{
						long startTime = ((Long)contents.elementAt(0)).longValue();

						// After 17.5 s, if player.location is 49, the player switches to animation
						// 50.
						if (Midlet.now - startTime > 17500 && GameScreen.player.location == 49)
						{
							GameScreen.player.setAnimation((byte)50);
						}

						if (Midlet.now - startTime < 20000)
						{	
							if (targetX == 0 && targetY == 0 || Math.abs(targetX - cellX * 16 - offsetX / 100) < 4 && Math.abs(targetY - cellY * 16 - offsetY / 100) < 4)
							{
								// These targets use % without Math.abs, so x falls in 321..447 and
								// y in 65..159.
								targetX = (short)(384 + (GameScreen.random.nextInt() % 64));
								targetY = (short)(112 + (GameScreen.random.nextInt() % 48));
							}
							else
							{
								int deltaX = Math.abs(targetX - cellX * 16 - offsetX / 100);
								int deltaY = Math.abs(targetY - cellY * 16 - offsetY / 100);
		
								int factX = deltaX * 100 / (deltaX + deltaY);
								int factY = deltaY * 100 / (deltaX + deltaY);
		
								if (targetX - cellX * 16 - offsetX / 100 > 0)
								{
									sprite.flip = 0;
									// Same steering as the fly, but scaled by 8 / 3 instead of 8 /
									// 4, so the helicopter moves a third faster.
									offsetX = (short)(int)(offsetX + factX * (Midlet.now - lastUpdate) / 100 * 8 / 3);
								}
								else
								{
									sprite.flip = 2;
									offsetX = (short)(int)(offsetX - factX * (Midlet.now - lastUpdate) / 100 * 8 / 3);
								}
		
								if (targetY - cellY * 16 - offsetY / 100 > 0)
								{
									offsetY = (short)(int)(offsetY + factY * (Midlet.now - lastUpdate) / 100 * 8 / 3);
								}
								else
								{
									offsetY = (short)(int)(offsetY - factY * (Midlet.now - lastUpdate) / 100 * 8 / 3);
								}
		
								lastUpdate = Midlet.now;
		
								if (offsetX / 100 >= 16)
								{
									offsetX -= 100 * 16;
									cellX++;
								}
								else if (offsetX / 100 <= -16)
								{
									offsetX += 100 * 16;
									cellX--;
								}
		
								if (offsetY / 100 >= 16)
								{
									offsetY -= 100 * 16;
									cellY++;
								}
								else if (offsetY / 100 <= -16)
								{
									offsetY += 100 * 16;
									cellY--;
								}
							}
						}
						else
						{
							// After 20 s, phase 2 plays the closing sequence once.
							phase = 2;
							sprite.setFrames(new short[] { 5, 6, 6, 7, 0, 1, 0, 1, 10, 8, 8, 9, 2, 3, 4, 11 } );
						}
					}

					if (Midlet.now - animTimer > 83) 
					{
						// When the closing sequence reaches its last frame, the helicopter stops
						// the sound, clears busy, removes itself and sets player animation 33.
						if (phase == 2 && sprite.frameIndex == sprite.frames.length - 1)
						{
							Strings.sound.stop();
							Strings.busy = false;
							GameScreen.removeEntity(this);
							GameScreen.player.setAnimation((byte)33);
							return;
						}
						else sprite.nextFrame();

						animTimer = Midlet.now;
					}

					// The helicopter box starts two cells left of cellX.
					left   = (cellX - 2) * 16 + offsetX / 100;
					top    = (cellY + 1) * 16 + offsetY / 100;
					right  = left + 16 * sizes[type][0];
					bottom = top  - 16 * sizes[type][1];
				}
				return;

			case 65: // magnet
				// The magnet shows the frame stored in its contents on each tick.
				if (contents.size() != 0)
				{
					sprite.setFrame(((Byte)contents.elementAt(0)).byteValue());
					return;
				}
				break;
		}
	}

	/**
	 * Saves the cursor, clamps the menu centre to x 32..1152 and y 32..176, creates the phone's
	 * three or the bowl's four entries with their action codes, and lays them out around the
	 * centre. Other types leave menuEntries untouched.
	 */
	private void buildMenu()
	{
		savedX = GameScreen.playerX;
		savedY = GameScreen.playerY;

		screenX = savedX;
		screenY = savedY;
		if (screenX < 32) screenX = 32;
		else if (screenX > 1152) screenX = 1152;
		if (screenY < 32) screenY = 32;
		else if (screenY > 176) screenY = 176;

		switch (type)
		{
			case 8: // phone

				menuEntries = new Vector();

				menuEntries.addElement(new MenuEntry(Strings.labels[277],
										(byte)12, null));
				menuEntries.addElement(new MenuEntry(Strings.labels[278],
										(byte)11, null));
				menuEntries.addElement(new MenuEntry(Strings.labels[279],
										(byte)10, null));
				break;

			case 26: // bowl

				menuEntries = new Vector();

				menuEntries.addElement(new MenuEntry(Strings.labels[273],
										(byte)7, null));
				menuEntries.addElement(new MenuEntry(Strings.labels[274],
										(byte)6, null));
				menuEntries.addElement(new MenuEntry(Strings.labels[275],
										(byte)9, null));
				menuEntries.addElement(new MenuEntry(Strings.labels[276],
										(byte)8, null));
				break;
		}

		// place the entries in a circle around the cursor
		if (menuEntries != null)
		{
			if (menuEntries.size() == 3)
			{
				// delta is 1.25 × cursorSize. 86/100 approximates cos 30°, and delta >> 1 is delta
				// × sin 30°, which places the entries on a triangle. Example: cursorSize 32 gives
				// delta 40 and entries at (x, y-40), (x+34, y+20) and (x-34, y+20).
				byte delta =  (byte)(GameScreen.cursorSize + (GameScreen.cursorSize >> 2));

				MenuEntry menuEntry = (MenuEntry)menuEntries.elementAt(0);
				menuEntry.x = (short)screenX;
				menuEntry.y = (short)(screenY - delta);

				menuEntry = (MenuEntry)menuEntries.elementAt(1);
				menuEntry.x = (short)(screenX + delta * 86 / 100);
				menuEntry.y = (short)(screenY + (delta >> 1));

				menuEntry = (MenuEntry)menuEntries.elementAt(2);
				menuEntry.x = (short)(screenX - delta * 86 / 100);
				menuEntry.y = (short)(screenY + (delta >> 1));
			}
			else if (menuEntries.size() == 4)
			{
				// Four entries form a diamond at distance delta: up, right, down and left.
				byte delta =  (byte)(GameScreen.cursorSize + (GameScreen.cursorSize >> 2));

				MenuEntry menuEntry = (MenuEntry)menuEntries.elementAt(0);
				menuEntry.x = (short)screenX;
				menuEntry.y = (short)(screenY - delta);

				menuEntry = (MenuEntry)menuEntries.elementAt(1);
				menuEntry.x = (short)(screenX + delta);
				menuEntry.y = (short)screenY;

				menuEntry = (MenuEntry)menuEntries.elementAt(2);
				menuEntry.x = (short)screenX;
				menuEntry.y = (short)(screenY + delta);

				menuEntry = (MenuEntry)menuEntries.elementAt(3);
				menuEntry.x = (short)(screenX - delta);
				menuEntry.y = (short)screenY;
			}

			// Each opening starts on the first entry.
			menuIndex = 0;
		}
	}

	/**
	 * Routes input to one of three modes, checked in order: the Menu of the aquarium or fridge,
	 * the second-level itemList, then the radial menuEntries. Only the first non-null mode is
	 * handled per call.
	 */
	public final void handleInput()
	{
		if (menu != null)
		{
			if (Input.up)
			{
				Input.consume();
				menu.previous();
			}
			else if (Input.down)
			{
				Input.consume();
				menu.next();
			}
			// Select and back are both checked in the same call, so both may act on one tick.
			if (Input.select) 
			{
				Input.consume();

				if (type == 20) // fridge
				{
					// Fridge entry 0: with boughtF set, a popup shows price 64 on screen 111;
					// otherwise the sound stops and state 4 starts. Entry 1 clears boughtC first
					// and then starts state 4.
					if (menu.selected == 0)
					{
						if (Strings.boughtF == true)
						{
							Strings.popup = new Label("");
							Strings.popup.append(Strings.labels[108]);
							Strings.popup.append(new Label(" " + Strings.format(64)));
							Strings.openScreen((byte)111, null);
						}
						else
						{
							ImageLoader.lastChoice = 0;
							Strings.sound.stop();
							Strings.busy = false;
							GameScreen.setState((byte)4);
						}
					}
					else if (menu.selected == 1)
					{
						Strings.boughtC = false;
						ImageLoader.lastChoice = 0;
						Strings.sound.stop();
						Strings.busy = false;
						GameScreen.setState((byte)4);
					}
				}
				else if (type == 6) // aquarium
				{
					// The aquarium mirrors the fridge using flagG, price 89, screen 112 and state
					// 5. Entry 0 calls MinigameScreen.begin; entry 1 clears boughtD and calls
					// MinigameScreen.finish.
					if (menu.selected == 0)
					{
						if (Strings.flagG == true)
						{
							Strings.popup = new Label("");
							Strings.popup.append(Strings.labels[108]);
							Strings.popup.append(new Label(" " + Strings.format(89)));
							Strings.openScreen((byte)112, null);
						}
						else
						{
							ImageLoader.lastChoice = 0;
							MinigameScreen.begin();

							Strings.sound.stop();
							Strings.busy = false;

							GameScreen.setState((byte)5);
						}
					}
					else if (menu.selected == 1)
					{
						Strings.boughtD = false;
						ImageLoader.lastChoice = 0;
						MinigameScreen.finish();

						Strings.sound.stop();
						Strings.busy = false;
						GameScreen.setState((byte)5);
					}
				}
			}
			if (Input.back)
			{
				Input.consume();
				GameScreen.dialog = null;
				menu = null;
				GameScreen.setState((byte)1);
				return;
			}
		}
		else
		{
			if (itemList != null)
			{
				// While a confirmation is pending, combineItem takes all input for this call.
				if (pending)
				{
					combineItem();
					return;
				}

				MenuEntry menuEntry = (MenuEntry)itemList.elementAt(itemIndex);
				// Only the visible entry is updated on each call.
				menuEntry.update();

				if (Input.left)
				{
					Input.consume();
					itemIndex--;
					// Left from entry 0 wraps to the last entry, and right past the end wraps to
					// 0. Example: with seven entries, left from 0 gives 6.
					if (itemIndex < 0) itemIndex = (byte)(itemList.size() - 1);
				}
				if (Input.right)
				{
					Input.consume();
					itemIndex++;
					if (itemIndex >= itemList.size()) itemIndex = 0;
				}
				if (Input.up)
				{
					Input.consume();
					menuEntry = (MenuEntry)itemList.elementAt(itemIndex);
					// Up and down scroll the entry's label text instead of moving the selection.
					menuEntry.label.scroll(true);
				}
				if (Input.down)
				{
					Input.consume();
					menuEntry = (MenuEntry)itemList.elementAt(itemIndex);
					menuEntry.label.scroll(false);
				}
				if (Input.back)
				{
					Input.consume();
					// Back leaves the list and returns to the radial menu, which is still set.
					itemList = null;
					return;
				}
				if (Input.select) 
				{
					Input.consume();

					switch (type)
					{
						case 8: // phone: buy furniture
						{
							menuEntry = (MenuEntry)itemList.elementAt(itemIndex);
							// Owned items cannot be bought again, except the birdcage, item 47,
							// and a new cage is refused while the placed cage holds nothing. Coins
							// are checked before anything changes.
							if (menuEntry.owned > 0 && menuEntry.item.type != 47)
							{
								break;
							}
							if (menuEntry.item.type == 47 && GameScreen.findEntityByType((byte)11) != null && GameScreen.findEntityByType((byte)11).contents.size() == 0)
							{
								return;
							}
							if (Strings.coins - menuEntry.item.price < 0)
							{
								Strings.notEnoughCoins(menuEntry.item.price);
								return;
							}

							GameObject bought = null;
							// Maps the item to an object type and a fixed cell. Items 70 to 72
							// remove the other two bench variants, so only one bench type remains.
							// Item 47 replaces the existing cage and resets the player if its
							// location is 56.
							switch (menuEntry.item.type)
							{
								case 41:
									bought = new GameObject((byte)16, (short)13, (short)8);
									break;
								case 42:
									bought = new GameObject((byte)2, (short)16, (short)7);
									break;
								case 43:
									bought = new GameObject((byte)12, (short)10, (short)11);
									break;
								case 44:
									bought = new GameObject((byte)18, (short)22, (short)6);
									break;
								case 46:
									bought = new GameObject((byte)14, (short)14, (short)8);
									break;
								case 47:
									GameScreen.removeEntitiesByType((byte)11);
									bought = new GameObject((byte)11, (short)30, (short)3);
									if (GameScreen.player.location == 56)
									{
										GameScreen.player.reset();
										GameScreen.player.setAnimation((byte)0);
									}
									break;
								case 48:
									bought = new GameObject((byte)19, (short)42, (short)3);
									break;
								case 49:
									bought = new GameObject((byte)9, (short)34, (short)8);
									break;
								case 50:
									bought = new GameObject((byte)7, (short)35, (short)8);
									break;
								case 51:
									bought = new GameObject((byte)42, (short)37, (short)8);
									break;
								case 52:
									bought = new GameObject((byte)15, (short)59, (short)3);
									break;
								case 53:
									bought = new GameObject((byte)60, (short)7, (short)5);
									break;
								case 60:
									bought = new GameObject((byte)40, (short)10, (short)13);
									break;
								case 61:
									bought = new GameObject((byte)29, (short)35, (short)13);
									break;
								case 62:
									bought = new GameObject((byte)35, (short)21, (short)13);
									break;
								case 63:
									bought = new GameObject((byte)61, (short)46, (short)13);
									break;
								case 64:
									bought = new GameObject((byte)32, (short)31, (short)12);
									break;
								case 65:
									bought = new GameObject((byte)62, (short)2, (short)12);
									break;
								case 66:
									bought = new GameObject((byte)63, (short)27, (short)12);
									break;
								case 70:
									GameScreen.removeEntitiesByType((byte)49);
									GameScreen.removeEntitiesByType((byte)50);
									bought = new GameObject((byte)48, (short)16, (short)11);
									break;
								case 71:
									GameScreen.removeEntitiesByType((byte)48);
									GameScreen.removeEntitiesByType((byte)50);
									bought = new GameObject((byte)49, (short)16, (short)11);
									break;
								case 72:
									GameScreen.removeEntitiesByType((byte)48);
									GameScreen.removeEntitiesByType((byte)49);
									bought = new GameObject((byte)50, (short)16, (short)11);
									break;
								case 73:
									bought = new GameObject((byte)45, (short)64, (short)3);
									break;
								case 74:
									bought = new GameObject((byte)36, (short)65, (short)3);
									break;
								case 75:
									bought = new GameObject((byte)54, (short)68, (short)2);
									break;
								case 76:
									bought = new GameObject((byte)34, (short)14, (short)12);
									break;
							}

							bought.initSprite();
							GameScreen.entities.addElement(bought);
							// Coins are deducted only after the object is created and added.
							Strings.coins -= menuEntry.item.price;
							menuEntry.owned++;

							// The first purchase ever queues events 9 and 10, once, guarded by
							// storyFlags.
							if (!GameScreen.storyFlags[9])
							{
								GameScreen.queueEvent((short)9);
								GameScreen.storyFlags[9] = true;
								GameScreen.queueEvent((short)10);
								GameScreen.storyFlags[10] = true;
							}

							SaveManager.save(false);
							GameScreen.setState((byte)1);

							// center the camera on the new object
							GameScreen.camera.x = bought.left - (Display.width >> 1) + ((bought.right - bought.left) >> 1);
							// The camera centres on the new object, and the cursor is placed at
							// the screen centre. Example: left 160, right 256 and a screen width
							// of 240 give camera.x 88 before clamping.
							GameScreen.camera.y = bought.bottom - (Display.height >> 1) + ((bought.top - bought.bottom) >> 1);
							GameScreen.camera.clamp();
							GameScreen.playerX = GameScreen.camera.x + (Display.width >> 1);
							GameScreen.playerY = GameScreen.camera.y + (Display.height >> 1);

							// Clearing both lists ends the phone dialog entirely.
							itemList = null;
							menuEntries = null;
							GameScreen.tooltip = null;
							Strings.notice = Strings.labels[111];
							Strings.openScreen((byte)14, null);
							break;
						}

						case 26: // bowl: buy food
						{
							menuEntry = (MenuEntry)itemList.elementAt(itemIndex);
							// An item already owned goes straight to placement: pending hands
							// input to combineItem on the next call.
							if (menuEntry.owned > 0)
							{
								pending = true;
								return;
							}
							if (Strings.coins - menuEntry.item.price < 0)
							{
								Strings.notEnoughCoins(menuEntry.item.price);
								return;
							}

							// A purchase adds the item to the inventory, saves and then enters
							// placement as well; the first bowl item matching type 10 queues story
							// event 3.
							Strings.coins -= menuEntry.item.price;
							GameScreen.effects.addElement(menuEntry.item);
							menuEntry.owned++;
							pending = true;
							SaveManager.save(false);
							Strings.notice = Strings.labels[111];
							Strings.openScreen((byte)14, null);

							if (!GameScreen.storyFlags[3] && menuEntry.item.matches((byte)10))
							{
								GameScreen.queueEvent((short)3);
								GameScreen.storyFlags[3] = true;
								return;
							}
							break;
						}
					}
				}
				return;
			}

			if (menuEntries != null)
			{
				MenuEntry menuEntry = (MenuEntry)menuEntries.elementAt(menuIndex);
				// Each call shows the highlighted entry's label as the tooltip.
				GameScreen.tooltip = menuEntry.label;

				if (Input.right || Input.down)
				{
					Input.release();
					menuIndex++;
					// The index wraps in both directions.
					if (menuIndex >= menuEntries.size()) menuIndex = 0;
				}
				if (Input.left || Input.up)
				{
					Input.consume();
					menuIndex--;
					if (menuIndex < 0) menuIndex = (byte)(menuEntries.size() - 1);
				}
				if (Input.back)
				{
					Input.consume();
					// Back restores the cursor saved by buildMenu and returns to state 1.
					GameScreen.playerX = savedX;
					GameScreen.playerY = savedY;
					GameScreen.dialog = null;
					menuEntries = null;
					GameScreen.setState((byte)1);
					return;
				}
				if (Input.select) 
				{
					Input.consume();

					switch (type)
					{
						case 8: // phone

							// Entry 0 lists decorations. Each entry pairs a preview sprite with
							// the item's Effect and an owned flag, which is 1 when an entity of
							// that type exists; on Display.compact some entries are left out.
							if (menuIndex == 0)
							{
								itemList = new Vector();

								// imageNames is indexed by type - 1, so 11 - 1 loads the image of
								// type 11.
								Image img = ImageLoader.load(imageNames[11 - 1]);
								Sprite sprite = new Sprite(img, frameTable[11], frameSlots[11]);
								sprite.setFrames(new short[] { 13, 13, 14, 14, 15, 15, 16, 16, 15, 15, 14, 14, 13, 13, 17, 17, 18, 18, 19, 19, 18, 18, 17, 17, 13, 13, 20, 20, 13, 13, 20, 20, 21, 22, 21, 22, 13 } );
								// Previews use the single width and height of frame 0, not the
								// doubled width that initSprite sets for placed furniture.
								sprite.frameWidth = sprite.frameWidthAt(0);
								sprite.cellHeight = sprite.frameHeightAt(0);
								boolean owned = GameScreen.findEntityByType((byte)11) != null;
								itemList.addElement(new MenuEntry(sprite, Effect.get((byte)47), (byte)(owned ? 1 : 0)));

								if (!Display.compact)
								{
									img = ImageLoader.load(imageNames[12 - 1]);
									sprite = new Sprite(img, (short)img.getWidth(), (short)img.getHeight());
									sprite.setAnchor((short)0, (short)img.getHeight());
									owned = GameScreen.findEntityByType((byte)12) != null;
									itemList.addElement(new MenuEntry(sprite, Effect.get((byte)43), (byte)(owned ? 1 : 0)));
								}

								img = ImageLoader.load(imageNames[9 - 1]);
								sprite = new Sprite(img, frameTable[9], frameSlots[9]);
								sprite.setFrames(new short[] { 0, 0, 1, 1 });
								sprite.frameWidth = sprite.frameWidthAt(0);
								sprite.cellHeight = sprite.frameHeightAt(0);
								owned = GameScreen.findEntityByType((byte)9) != null;
								itemList.addElement(new MenuEntry(sprite, Effect.get((byte)49), (byte)(owned ? 1 : 0)));

								img = ImageLoader.load(imageNames[14 - 1]);
								sprite = new Sprite(img, (short)img.getWidth(), (short)img.getHeight());
								sprite.setAnchor((short)0, (short)img.getHeight());
								owned = GameScreen.findEntityByType((byte)14) != null;
								itemList.addElement(new MenuEntry(sprite, Effect.get((byte)46), (byte)(owned ? 1 : 0)));

								img = ImageLoader.load(imageNames[7 - 1]);
								sprite = new Sprite(img, (short)img.getWidth(), (short)img.getHeight());
								sprite.setAnchor((short)0, (short)img.getHeight());
								owned = GameScreen.findEntityByType((byte)7) != null;
								itemList.addElement(new MenuEntry(sprite, Effect.get((byte)50), (byte)(owned ? 1 : 0)));

								if (!Display.compact)
								{
									img = ImageLoader.load(imageNames[15 - 1]);
									sprite = new Sprite(img, frameTable[15], frameSlots[15]);
									sprite.setFrames(new short[] { 0 });
									sprite.frameWidth = sprite.frameWidthAt(0);
									sprite.cellHeight = sprite.frameHeightAt(0);
									owned = GameScreen.findEntityByType((byte)15) != null;
									itemList.addElement(new MenuEntry(sprite, Effect.get((byte)52), (byte)(owned ? 1 : 0)));
								}

								img = ImageLoader.load(imageNames[16 - 1]);
								sprite = new Sprite(img, frameTable[16], frameSlots[16]);
								sprite.setFrames(new short[] { 0, 0, 1, 1, 2, 2 });
								sprite.frameWidth = sprite.frameWidthAt(0);
								sprite.cellHeight = sprite.frameHeightAt(0);
								owned = GameScreen.findEntityByType((byte)16) != null;
								itemList.addElement(new MenuEntry(sprite, Effect.get((byte)41), (byte)(owned ? 1 : 0)));

								img = ImageLoader.load(imageNames[19 - 1]);
								sprite = new Sprite(img, (short)img.getWidth(), (short)img.getHeight());
								sprite.setAnchor((short)0, (short)img.getHeight());
								owned = GameScreen.findEntityByType((byte)19) != null;
								itemList.addElement(new MenuEntry(sprite, Effect.get((byte)48), (byte)(owned ? 1 : 0)));

								img = ImageLoader.load(imageNames[2 - 1]);
								sprite = new Sprite(img, frameTable[2], frameSlots[2]);
								sprite.setFrames(new short[] { 4 });
								sprite.frameWidth = sprite.frameWidthAt(0);
								sprite.cellHeight = sprite.frameHeightAt(0);
								owned = GameScreen.findEntityByType((byte)2) != null;
								itemList.addElement(new MenuEntry(sprite, Effect.get((byte)42), (byte)(owned ? 1 : 0)));

								if (!Display.compact)
								{
									img = ImageLoader.load(imageNames[42 - 1]);
									sprite = new Sprite(img, (short)img.getWidth(), (short)img.getHeight());
									sprite.setAnchor((short)0, (short)img.getHeight());
									owned = GameScreen.findEntityByType((byte)42) != null;
									itemList.addElement(new MenuEntry(sprite, Effect.get((byte)51), (byte)(owned ? 1 : 0)));
								}

								img = ImageLoader.load(imageNames[18 - 1]);
								sprite = new Sprite(img, (short)img.getWidth(), (short)img.getHeight());
								sprite.setAnchor((short)0, (short)img.getHeight());
								owned = GameScreen.findEntityByType((byte)18) != null;
								itemList.addElement(new MenuEntry(sprite, Effect.get((byte)44), (byte)(owned ? 1 : 0)));

								img = ImageLoader.load(imageNames[60 - 1]);
								sprite = new Sprite(img, frameTable[60], frameSlots[60]);
								sprite.setFrames(new short[] { 8 });
								sprite.frameWidth = sprite.frameWidthAt(0);
								sprite.cellHeight = sprite.frameHeightAt(0);
								owned = GameScreen.findEntityByType((byte)60) != null;
								itemList.addElement(new MenuEntry(sprite, Effect.get((byte)53), (byte)(owned ? 1 : 0)));
							}
							else if (menuIndex == 1)
							{
								// Entry 1 lists the three benches and types 45, 36, 54 and 34.
								itemList = new Vector();

								Image img;
								Sprite sprite;
								boolean owned;

								if (!Display.compact)
								{
									img = ImageLoader.load(imageNames[48 - 1]);
									sprite = new Sprite(img, (short)img.getWidth(), (short)img.getHeight());
									sprite.setAnchor((short)0, (short)img.getHeight());
									owned = GameScreen.findEntityByType((byte)48) != null;
									itemList.addElement(new MenuEntry(sprite, Effect.get((byte)70), (byte)(owned ? 1 : 0)));
								}

								img = ImageLoader.load(imageNames[49 - 1]);
								sprite = new Sprite(img, (short)img.getWidth(), (short)img.getHeight());
								sprite.setAnchor((short)0, (short)img.getHeight());
								owned = GameScreen.findEntityByType((byte)49) != null;
								itemList.addElement(new MenuEntry(sprite, Effect.get((byte)71), (byte)(owned ? 1 : 0)));

								if (!Display.compact)
								{
									img = ImageLoader.load(imageNames[50 - 1]);
									sprite = new Sprite(img, (short)img.getWidth(), (short)img.getHeight());
									sprite.setAnchor((short)0, (short)img.getHeight());
									owned = GameScreen.findEntityByType((byte)50) != null;
									itemList.addElement(new MenuEntry(sprite, Effect.get((byte)72), (byte)(owned ? 1 : 0)));
								}

								img = ImageLoader.load(imageNames[45 - 1]);
								sprite = new Sprite(img, (short)img.getWidth(), (short)img.getHeight());
								sprite.setAnchor((short)0, (short)img.getHeight());
								owned = GameScreen.findEntityByType((byte)45) != null;
								itemList.addElement(new MenuEntry(sprite, Effect.get((byte)73), (byte)(owned ? 1 : 0)));

								img = ImageLoader.load(imageNames[36 - 1]);
								sprite = new Sprite(img, (short)img.getWidth(), (short)img.getHeight());
								sprite.setAnchor((short)0, (short)img.getHeight());
								owned = GameScreen.findEntityByType((byte)36) != null;
								itemList.addElement(new MenuEntry(sprite, Effect.get((byte)74), (byte)(owned ? 1 : 0)));

								img = ImageLoader.load(imageNames[54 - 1]);
								sprite = new Sprite(img, (short)img.getWidth(), (short)img.getHeight());
								sprite.setAnchor((short)0, (short)img.getHeight());
								owned = GameScreen.findEntityByType((byte)54) != null;
								itemList.addElement(new MenuEntry(sprite, Effect.get((byte)75), (byte)(owned ? 1 : 0)));

								img = ImageLoader.load(imageNames[34 - 1]);
								sprite = new Sprite(img, frameTable[34], frameSlots[34]);
								sprite.setFrames(new short[] { 0 });
								sprite.frameWidth = sprite.frameWidthAt(0);
								sprite.cellHeight = sprite.frameHeightAt(0);
								owned = GameScreen.findEntityByType((byte)34) != null;
								itemList.addElement(new MenuEntry(sprite, Effect.get((byte)76), (byte)(owned ? 1 : 0)));
							}
							else if (menuIndex == 2)
							{
								// Entry 2 lists types 40, 32, 29, 35, 61, 62 and 63.
								itemList = new Vector();

								Image img = ImageLoader.load(imageNames[40 - 1]);
								Sprite sprite = new Sprite(img, frameTable[40], frameSlots[40]);
								sprite.setFrames(new short[] { 0, 1 });
								sprite.frameWidth = sprite.frameWidthAt(0);
								sprite.cellHeight = sprite.frameHeightAt(0);
								boolean owned = GameScreen.findEntityByType((byte)40) != null;
								itemList.addElement(new MenuEntry(sprite, Effect.get((byte)60), (byte)(owned ? 1 : 0)));

								if (!Display.compact)
								{
									img = ImageLoader.load(imageNames[32 - 1]);
									sprite = new Sprite(img, (short)img.getWidth(), (short)img.getHeight());
									sprite.setAnchor((short)0, (short)img.getHeight());
									owned = GameScreen.findEntityByType((byte)32) != null;
									itemList.addElement(new MenuEntry(sprite, Effect.get((byte)64), (byte)(owned ? 1 : 0)));
								}

								img = ImageLoader.load(imageNames[29 - 1]);
								sprite = new Sprite(img, frameTable[29], frameSlots[29]);
								sprite.setFrames(new short[] { 0, 0, 1, 1, 2, 2 });
								sprite.frameWidth = sprite.frameWidthAt(0);
								sprite.cellHeight = sprite.frameHeightAt(0);
								owned = GameScreen.findEntityByType((byte)29) != null;
								itemList.addElement(new MenuEntry(sprite, Effect.get((byte)61), (byte)(owned ? 1 : 0)));

								img = ImageLoader.load(imageNames[35 - 1]);
								sprite = new Sprite(img, frameTable[35], frameSlots[35]);
								sprite.setFrames(new short[] { 0, 0, 1, 1, 2, 2 });
								sprite.frameWidth = sprite.frameWidthAt(0);
								sprite.cellHeight = sprite.frameHeightAt(0);
								owned = GameScreen.findEntityByType((byte)35) != null;
								itemList.addElement(new MenuEntry(sprite, Effect.get((byte)62), (byte)(owned ? 1 : 0)));

								img = ImageLoader.load(imageNames[61 - 1]);
								sprite = new Sprite(img, frameTable[61], frameSlots[61]);
								sprite.setFrames(new short[] { 0, 0, 1, 1 });
								sprite.frameWidth = sprite.frameWidthAt(0);
								sprite.cellHeight = sprite.frameHeightAt(0);
								owned = GameScreen.findEntityByType((byte)61) != null;
								itemList.addElement(new MenuEntry(sprite, Effect.get((byte)63), (byte)(owned ? 1 : 0)));

								img = ImageLoader.load(imageNames[62 - 1]);
								sprite = new Sprite(img, (short)img.getWidth(), (short)img.getHeight());
								sprite.setAnchor((short)0, (short)img.getHeight());
								owned = GameScreen.findEntityByType((byte)62) != null;
								itemList.addElement(new MenuEntry(sprite, Effect.get((byte)65), (byte)(owned ? 1 : 0)));

								img = ImageLoader.load(imageNames[63 - 1]);
								sprite = new Sprite(img, frameTable[63], frameSlots[63]);
								sprite.setFrames(new short[] { 0, 1 });
								sprite.frameWidth = sprite.frameWidthAt(0);
								sprite.cellHeight = sprite.frameHeightAt(0);
								owned = GameScreen.findEntityByType((byte)63) != null;
								itemList.addElement(new MenuEntry(sprite, Effect.get((byte)66), (byte)(owned ? 1 : 0)));
							}
							// The list opens on its first entry.
							itemIndex = 0;
							break;

						case 26: // bowl

							if (menuIndex == 0)
							{
								itemList = new Vector();
								// Bowl lists by group. The first MenuEntry argument repeats the
								// code of the radial entry from buildMenu, and the owned value is
								// the inventory total from totalEffect.
								itemList.addElement(new MenuEntry((byte)7, Effect.get((byte)1), GameScreen.totalEffect((byte)1)));
								itemList.addElement(new MenuEntry((byte)7, Effect.get((byte)2), GameScreen.totalEffect((byte)2)));
								itemList.addElement(new MenuEntry((byte)7, Effect.get((byte)3), GameScreen.totalEffect((byte)3)));
								itemList.addElement(new MenuEntry((byte)7, Effect.get((byte)4), GameScreen.totalEffect((byte)4)));
								itemList.addElement(new MenuEntry((byte)7, Effect.get((byte)5), GameScreen.totalEffect((byte)5)));
								itemList.addElement(new MenuEntry((byte)7, Effect.get((byte)7), GameScreen.totalEffect((byte)7)));
								itemList.addElement(new MenuEntry((byte)7, Effect.get((byte)6), GameScreen.totalEffect((byte)6)));
							}
							else if (menuIndex == 1)
							{
								itemList = new Vector();
								itemList.addElement(new MenuEntry((byte)6, Effect.get((byte)10), GameScreen.totalEffect((byte)10)));
								itemList.addElement(new MenuEntry((byte)6, Effect.get((byte)11), GameScreen.totalEffect((byte)11)));
								itemList.addElement(new MenuEntry((byte)6, Effect.get((byte)12), GameScreen.totalEffect((byte)12)));
							}
							else if (menuIndex == 2)
							{
								itemList = new Vector();
								itemList.addElement(new MenuEntry((byte)9, Effect.get((byte)30), GameScreen.totalEffect((byte)30)));
								itemList.addElement(new MenuEntry((byte)9, Effect.get((byte)31), GameScreen.totalEffect((byte)31)));
							}
							else if (menuIndex == 3)
							{
								itemList = new Vector();
								itemList.addElement(new MenuEntry((byte)8, Effect.get((byte)20), GameScreen.totalEffect((byte)20)));
								itemList.addElement(new MenuEntry((byte)8, Effect.get((byte)21), GameScreen.totalEffect((byte)21)));
								itemList.addElement(new MenuEntry((byte)8, Effect.get((byte)23), GameScreen.totalEffect((byte)23)));
								itemList.addElement(new MenuEntry((byte)8, Effect.get((byte)22), GameScreen.totalEffect((byte)22)));
							}
							itemIndex = 0;
							return;
					}
				}
			}
		}
	}

	/**
	 * Two-step confirmation flag. The toilet, tray and shred prompts set it, and so does bowl
	 * placement; it is cleared on completion or back.
	 */
	public boolean pending     = false;

	/**
	 * Prompt text and the two button icons that drawMessage passes to Strings.drawButton; draw or
	 * drawOverlay calls drawMessage while showingText is set.
	 */
	public boolean showingText = false;
	public Label message       = null;
	public byte hintIcon       = -1;
	public byte hintIconAlt    = -1;

	/**
	 * Places the selected inventory item into the bowl's contents. If the bowl already holds a
	 * matching effect, a message is shown first: for most types a select replaces the old one and
	 * back cancels, while for types 30 and 31 only back is accepted. Without a match, the item
	 * goes in at once.
	 */
	private void combineItem()
	{
		MenuEntry entry = ((MenuEntry)itemList.elementAt(itemIndex));
		Effect e;

		// Scans the inventory from the end; the break after the first match means
		// removeElementAt(itemID) ends the scan.
		for (byte itemID = (byte)GameScreen.effects.size(); --itemID >= 0;)
		{
			e = (Effect)GameScreen.effects.elementAt(itemID);

			if (e.type == entry.item.type)
			{
				if (showingText == false)
				{
					for (byte idx = 0; idx < contents.size(); idx++)
					{
						Effect contEffect = (Effect)contents.elementAt(idx);

						if (contEffect.matches(e.type)) 
						{
							if (e.type != 31 && e.type != 30)
							{
								message = Strings.labels[151];
								hintIcon     =  9;
								hintIconAlt  = 10;
								showingText = true;
							}
							else
							{
								message = Strings.labels[150];
								hintIcon     = -1;
								hintIconAlt  = 13;
								showingText = true;
							}
						}
					}
				}
				if (showingText)
				{
					if (e.type != 31 && e.type != 30)
					{
						if (Input.select)
						{
							Input.consume();

							for (byte idx = 0; idx < contents.size(); idx++)
							{
								Effect contEffect = (Effect)contents.elementAt(idx);
								if (contEffect.matches(e.type)) contents.removeElementAt(idx);
							}

							// Types 10 and 30 are not used up. Type 30 is stored as a fresh
							// Effect, while any other type stores the inventory object itself.
							if (e.type != 10 && e.type != 30) e.count--; 
							if (e.type == 30)
							{	
								contents.addElement(Effect.get((byte)30));
							}
							else contents.addElement(e);
			
							// An inventory entry whose count reaches 0 is removed.
							if (e.count <= 0) GameScreen.effects.removeElementAt(itemID);
			
							// Closing the dialog restores the cursor, clears both lists and
							// returns to state 1.
							GameScreen.playerX = savedX;
							GameScreen.playerY = savedY;
			
							GameScreen.dialog = null;
							showingText = false;
							pending = false;
			
							itemList = null;
							menuEntries = null;
							GameScreen.setState((byte)1);
			
							return;
						}
						if (Input.back)
						{
							Input.consume();
							pending = false;
							showingText = false;
							return;
						}
					}
					else if (Input.back)
					{
						Input.consume();
						pending = false;
						showingText = false;
						return;
					}
				}
				else
				{
					if (e.type != 10 && e.type != 30) e.count--; 
					if (e.type == 30)
					{	
						contents.addElement(Effect.get((byte)30));
					}
					else contents.addElement(e);
	
					if (e.count <= 0) GameScreen.effects.removeElementAt(itemID);
	
					GameScreen.playerX = savedX;
					GameScreen.playerY = savedY;
	
					GameScreen.dialog = null;
	
					itemList = null;
					menuEntries = null;
					GameScreen.setState((byte)1);
	
					pending = false;
					// The first placement matching type 2 queues story event 6, once.
					if (GameScreen.storyFlags[6] == false && e.matches((byte)2))
					{
						GameScreen.queueEvent((short)6);
						GameScreen.storyFlags[6] = true;
						return;
					}
				}
				break;
			}
		}
	}

	/**
	 * Rebuilds one object from the save stream in write's order: type, cell x and y, timer, count,
	 * then a type-dependent payload. The constructor runs before the timer is read, so the saved
	 * timer replaces the starting one.
	 */
	public static GameObject read(DataInputStream input) throws IOException
	{
		GameObject obj = null;
		byte type = input.readByte();
		short x = input.readShort();
		short y = input.readShort();

		// The helicopter is rebuilt at cell (27, 12), and floor toys at row 13, whatever position
		// was saved.
		if (type == 63) // helicopter
		{
			x = 27;
			y = 12;
		}

		if ((type == 29 || type == 61 || type == 35 || type == 40) && y != 13) // ball, pig, clew, mouse
		{
			y = 13;
		}

		obj = new GameObject(type, x, y);
		obj.timer = input.readByte();

		byte count = input.readByte();

		if (type == 33 || type == 56 || type == 57 || type == 64 || type == 65) // traces / shreds / trash / magnet 
		{
			// These types keep one byte, and only one is read even if count is larger, matching
			// write.
			if (count > 0) obj.contents.addElement(new Byte(input.readByte()));
		}
		else
		{
			if (type == 2 || type == 11)
			{
				// The pot and the birdcage keep one long start time.
				if (count > 0) obj.contents.addElement(new Long(input.readLong()));
			}
			else if (type != 60 && type != 63 && type != 5) // player / helicopter / chandelier
			{
				// The remaining types store count pairs of (type, count) bytes, rebuilt as
				// Effects. Types 60, 63 and 5 have no payload, so their count is read and ignored.
				for (byte idx = 0; idx < count; idx++)
				{
					Effect effect = Effect.get(input.readByte());
					effect.count = input.readByte();
					obj.contents.addElement(effect);
				}
			}
		}

		return obj;
	}

	/**
	 * Writes the layout that read expects. Only cell coordinates are saved, so sub-cell offsets
	 * and phase start fresh after loading.
	 */
	public final void write(DataOutputStream output) throws IOException
	{
		output.writeByte(type);
		output.writeShort(cellX);
		output.writeShort(cellY);
		output.writeByte(timer);
		// The count is the full contents size, even for types that write one element; read handles
		// this by only testing count > 0 for them.
		output.writeByte(contents.size());

		if (type == 33 || type == 56 || type == 57 || type == 64 || type == 65) // traces / shreds / trash / magnet
		{
			if (contents.size() > 0) output.writeByte(((Byte)contents.elementAt(0)).byteValue());
		}
		else
		{
			if (type == 2 || type == 11)
			{
				if (contents.size() > 0) output.writeLong(((Long)contents.elementAt(0)).longValue());
			}
			else if (type != 60 && type != 63 && type != 5) // player / helicopter / chandelier
			{
				for (byte idx = 0; idx < contents.size(); idx++)
				{
					Effect effect = (Effect)contents.elementAt(idx);
					output.writeByte(effect.type);
					output.writeByte(effect.count);
				}
			}
		}
	}

	// -------------------------------------------------------------- Privates

	public byte phase     =  0;

	/**
	 * Moves only the timing bases forward, so animation and movement resume from the present
	 * instead of catching up on the paused time; update advances prevTime itself.
	 */
	private void shiftTimers(long offset) 
	{
		animTimer += offset;
		lastUpdate += offset;
	}

	// ------------------------------------------------------------------ Dialog

	public Vector contents  = new Vector();

	/**
	 * Draws whichever dialog is open: the aquarium or fridge Menu with its heading, the item-list
	 * entry with a button icon or a message, or the radial menu with touch selection and cursor.
	 */
	public final void draw(Graphics g) 
	{
		if (menu != null)
		{
			Strings.drawTop(g, (Display.height - Strings.topBar - Strings.bottomBar - Label.fontHeight * 4 - menu.getHeight()) >> 1, -1);
			menu.draw(g);

			if (type == 20) // fridge
			{
				Strings.labels[139].draw(g, -199, ((Display.height - menu.getHeight()) >> 1) - Label.fontHeight * 2);
			}
			else if (type == 6) // aquarium
			{
				Strings.labels[145].draw(g, -199, ((Display.height - menu.getHeight()) >> 1) - Label.fontHeight * 2);
			}

			Strings.drawButton(g, 7, 8);
		}

		if (itemList != null)
		{
			if (showingText)
			{
				drawMessage(g);
				return;
			}
			if (pending == false)
			{
				Strings.drawTop(g, 0, -1);

				MenuEntry menuEntry = (MenuEntry)itemList.elementAt(itemIndex);
				menuEntry.draw(g);

				int icon = -1;

				// Button icon for the list entry: 31 for most unowned items, 94 for an unowned
				// bench when another bench type is placed, none for the birdcage while the placed
				// cage is empty, and for the bowl 95 when the item is not in the bowl and 94 when
				// it is.
				if (menuEntry.item.type == 30) 
				{
					if (menuEntry.owned == 0) icon = 31;
				}
				else if (menuEntry.item.type == 70)
				{
					if (menuEntry.owned == 0)
					{
						if (GameScreen.findEntityByType((byte)49) != null || GameScreen.findEntityByType((byte)50) != null)
						{
							icon = 94;
						}
						else icon = 31;
					}
				}
				else if (menuEntry.item.type == 71)
				{
					if (menuEntry.owned == 0)
					{
						if (GameScreen.findEntityByType((byte)48) != null || GameScreen.findEntityByType((byte)50) != null)
						{
							icon = 94;
						}
						else icon = 31;
					}
				}
				else if (menuEntry.item.type == 72)
				{
					if (menuEntry.owned == 0) 
					{
						if (GameScreen.findEntityByType((byte)48) != null || GameScreen.findEntityByType((byte)49) != null)
						{
							icon = 94;
						}
						else icon = 31;
					}
				}
				else if (menuEntry.item.type == 47)
				{
					if (GameScreen.findEntityByType((byte)11) != null && GameScreen.findEntityByType((byte)11).contents.size() == 0) 
					{
						icon = -1;
					}
					else icon = 31;
				}
				else if (menuEntry.owned != 0 || menuEntry.item.price <= 0)
				{
					// Owned or free items outside the bowl get no icon.
					if (type == 26) // bowl
					{
						boolean found = true;
						for (byte idx = 0; idx < contents.size(); idx++)
						{
							Effect effect = ((Effect)contents.elementAt(idx));
							if (effect.matches(menuEntry.item.type)) found = false;
						}

						if (menuEntry.item.type != 10 && menuEntry.owned <= 0)
						{
							icon = 31;
						}
						else if (found) 
						{
							icon = 95;
						}
						else icon = 94;
					}
				}
				else icon = 31;

				Strings.drawButton(g, icon, 8);
				return;
			}
		}
		else if (menuEntries != null)
		{
			MenuEntry menuEntry = (MenuEntry)menuEntries.elementAt(menuIndex);

			MenuEntry menuEntry2 = null;
			for (byte idx = 0; idx < menuEntries.size(); idx++)
			{
				menuEntry2 = (MenuEntry)menuEntries.elementAt(idx);
				menuEntry2.draw(g);

				// a released touch on an entry selects it
				if (Display.touchActive && Input.touchState == 2
					&& Input.touchX > menuEntry2.x - GameScreen.camera.x && Input.touchX < menuEntry2.x - GameScreen.camera.x + GameScreen.cursorSize
					&& Input.touchY > menuEntry2.y - GameScreen.camera.y && Input.touchY < menuEntry2.y - GameScreen.camera.y + GameScreen.cursorSize)
				{
					// Entry bounds are converted from world to screen coordinates by subtracting
					// the camera. A hit selects the entry and sets Input.select as a select press
					// would, and resetting touchState to 0 keeps the same release from firing
					// twice.
					menuIndex = idx;
					Input.select = true;
					Input.touchState = 0;
				}
			}

			menuEntry = (MenuEntry)menuEntries.elementAt(menuIndex);

			// The cursor is moved onto the highlighted entry, 8 px inside its corner, which is why
			// buildMenu saves the cursor first.
			GameScreen.playerX = menuEntry.x + 8;
			GameScreen.playerY = menuEntry.y + 8;

			GameScreen.cursorSprite.setPosition((short)(GameScreen.playerX - GameScreen.camera.x), (short)(GameScreen.playerY - GameScreen.camera.y));
			GameScreen.cursorSprite.setFrame(0);
			GameScreen.cursorSprite.paint(g);

			GameScreen.tooltip = menuEntry.label;

			GameScreen.renderTooltip(g);

			Strings.drawButton(g, -1, 6);
		}
	}

	/**
	 * Lays out the message once, while its width is still 0, in two passes: the second pass reuses
	 * the width measured by the first. The text is then centred vertically.
	 */
	private void drawMessage(Graphics g)
	{
		if (message.width == 0)
		{
			message.layout(Display.width - (Strings.margin * 2) - Label.padding - (Strings.marginY * 2), Display.height - Strings.topBar - Strings.bottomBar);
			message.layout(message.width, Display.height - Strings.topBar - Strings.bottomBar);
		}

		// Example: 200 px available and 5 lines of 20 px give topMargin 50. If the text is taller
		// than the area, the margin goes negative and the text starts 8 px below the top bar
		// instead.
		short topMargin = (short)((Display.height - Strings.topBar - Strings.bottomBar - (message.lineCount * Label.lineHeight)) >> 1); 
														   
		Strings.drawTop(g, topMargin, -1);

		if (topMargin > 0) 
		{
			message.draw(g, (Display.width - message.width) >> 1, Strings.topBar + topMargin, true);
		}
		else message.draw(g, (Display.width - message.width) >> 1, Strings.topBar + 8, true);

		Strings.drawButton(g, hintIcon, hintIconAlt);
	}

	/**
	 * Draws the object at its cell plus offset relative to the camera, with y at the lower edge of
	 * the cell row; the hit-box shifts of the fly, mouse and helicopter do not apply here. Types
	 * 31 and 55 are not drawn.
	 */
	public final void drawSprite(Graphics g)
	{
		switch (type)
		{
			// objects drawn as a left half and its mirrored right half
			case 1:
			case 3:
			case 4:
			case 5:
			case 7:
			case 13:
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
			case 27:
			case 34:
			case 39:
			case 48:
			case 49:
			case 50:

				// Mirrored furniture: the unflipped image is drawn at x, then a horizontally
				// flipped copy (flip 2) at x + frameWidth. flip stays at 2 until the next draw.
				sprite.flip = 0;
				sprite.setPosition((short)(cellX * 16 + offsetX / 100 - GameScreen.camera.x), (short)((cellY + 1) * 16 + offsetY / 100 - GameScreen.camera.y));
				sprite.paint(g);
				sprite.flip = 2;
				sprite.setPosition((short)(cellX * 16 + offsetX / 100 - GameScreen.camera.x + sprite.frameWidth), (short)((cellY + 1) * 16 + offsetY / 100 - GameScreen.camera.y));
				sprite.paint(g);
				return;

			case 2:
			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 14:
			case 15:
			case 16:
			case 18:
			case 23:
			case 24:
			case 25:
			case 26:
			case 28:
			case 29:
			case 30:
			case 32:
			case 33:
			case 35:
			case 37:
			case 38:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 51:
			case 52:
			case 53:
			case 54:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:

				sprite.setPosition((short)(cellX * 16 + offsetX / 100 - GameScreen.camera.x), (short)((cellY + 1) * 16 + offsetY / 100 - GameScreen.camera.y));
				sprite.paint(g);
				return;

			case 36: // comb

				// The comb is hidden while GameScreen.interacting is true.
				if (GameScreen.interacting == false)
				{
					sprite.setPosition((short)(cellX * 16 + offsetX / 100 - GameScreen.camera.x), (short)((cellY + 1) * 16 + offsetY / 100 - GameScreen.camera.y));
					sprite.paint(g);
				}
				break;
		}
	}

	/**
	 * Shows the prompt message for objects that set showingText without an item list, such as the
	 * toilet, the tray and the shreds, unless Strings.dialogText is 14.
	 */
	public final void drawOverlay(Graphics g)
	{
		if (showingText && Strings.dialogText != 14) 
		{
			drawMessage(g);
		}
	}
}
