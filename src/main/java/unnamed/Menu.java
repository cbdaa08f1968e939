/*
 * Lays out and draws a vertical list of MediaItem rows centred across the screen. It supports an
 * optional wrapped header, option values that cycle in place, and a cursor sprite beside the
 * focused row. Below the list it shows either a progress bar or a price for the focused row, read
 * from the public values and progress arrays. Every per-row array is sized once from the
 * constructor's rows and indexed by row number. Set the header and options before setOffset, since
 * vertical centring reads getContentHeight; then move focus and call paint each frame, which also
 * turns taps into focus and fire input.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class Menu
{
	private MediaItem[] rows = null;
	/**
	 * When set, values and progress must hold one entry per row, because paint indexes both by
	 * focusIndex.
	 */
	public short[] values = null;
	public byte[] progress = null;
	private boolean[] enabled = null;
	private boolean[] hasOptions = null;
	private MediaItem[][] options = null;
	private byte[] selected = null;
	/**
	 * Centred x of each row drawn without options, from its width at construction or in setRow.
	 */
	private short[] rowX = null;
	public short focusIndex;
	public short offsetX = -1;
	/**
	 * Stays -2 until setOffset runs; -2 passed to setOffset is replaced by a centred value.
	 */
	public short offsetY = -2;
	private MediaItem header = null;
	public int headerHeight = 0;
	public int listWidth = 0;
	private int maxRowWidth = 0;
	/**
	 * Widest option label width across all rows, used to centre the label-plus-option column.
	 */
	public int widestOptionWidth = 0;
	/**
	 * Row whose label was widest at construction; rows with options are right-aligned to its right
	 * edge.
	 */
	public int widestIndex = 0;
	private int rowsHeight = 0;
	private int headerSpace = 0;
	/**
	 * Shared by every menu and drawn beside the focused row.
	 */
	private static Sprite cursor = null;
	private long lastTick;

	/**
	 * Null rows count as width 0 and are skipped when painting. For example, a 100-wide row on a
	 * 240-wide screen gets rowX 70. Every row starts enabled and without options.
	 */
	public Menu(MediaItem[] labels)
	{
		this.rows = labels;
		this.enabled = new boolean[this.rows.length];
		this.hasOptions = new boolean[this.rows.length];
		this.options = new MediaItem[this.rows.length][];
		this.selected = new byte[this.rows.length];
		this.rowX = new short[this.rows.length];
		this.focusIndex = 0;
		this.rowsHeight = this.rows.length * MediaItem.lineStep;
		int i = this.rows.length;

		while (--i >= 0)
		{
			short stringWidth = this.rows[i] == null ? 0 : this.rows[i].width;
			this.rowX[i] = (short) (Config.screenWidth - stringWidth >> 1);
			this.enabled[i] = true;
			this.hasOptions[i] = false;
			this.options[i] = null;
			this.selected[i] = 0;

			// The loop counts down and the comparison is strict, so among equal widths the highest
			// index wins.
			if (this.maxRowWidth < stringWidth)
			{
				this.maxRowWidth = stringWidth;
				this.widestIndex = i;
			}
		}
		this.lastTick = 0;
	}

	public static void setCursor(Sprite sprite)
	{
		cursor = sprite;
		if (cursor != null) cursor.setAnchor((short) 0, (short) 0);
	}

	public final void setHeader(MediaItem label)
	{
		this.header = label;
		// headerHeight is a one-line gap; headerSpace, set below, is the wrapped header's own
		// height.
		this.headerHeight = MediaItem.lineStep;
		this.listWidth = Config.screenWidth - (MediaItem.spaceWidth << 1);
		this.header.layout(this.listWidth, 0);
		this.header.layout(this.header.maxLineWidth, 0);
		this.headerSpace = this.header.breakCount * MediaItem.lineStep;
	}

	/**
	 * Example: 4 rows and a 2-line header with lineHeight 16 give 64+32+16 = 112, plus 32 when
	 * values is set, for 144.
	 */
	public final int getContentHeight()
	{
		return this.rowsHeight + this.headerSpace + (this.header != null ? this.headerHeight : 0) + (this.values != null ? MediaItem.lineStep << 1 : 0);
	}

	/**
	 * Number of rows, counting null and disabled ones.
	 */
	public final int size()
	{
		return this.rows.length;
	}

	public final void setEnabled(int index, boolean flag)
	{
		this.enabled[index] = flag;
	}

	/**
	 * Marks the row as having options, starts it at option 0, and widens maxRowWidth to fit label
	 * plus widest option. Needs a non-null row label.
	 */
	public final void setOptions(int index, MediaItem[] labels)
	{
		this.hasOptions[index] = true;
		this.options[index] = labels;
		this.selected[index] = 0;
		short maxOptionWidth = 0;
		byte i = 0;

		for (int length = labels.length; i < length; ++i) if (this.options[index][i].width > maxOptionWidth) maxOptionWidth = this.options[index][i].width;
		if (this.widestOptionWidth < maxOptionWidth) this.widestOptionWidth = maxOptionWidth;
		if (this.rows[index].width + this.widestOptionWidth > this.maxRowWidth) this.maxRowWidth = this.rows[index].width + this.widestOptionWidth;
	}

	public final void setRow(int index, MediaItem label)
	{
		this.rows[index] = label;
		this.rowX[index] = (short) (Config.screenWidth - label.width >> 1);
	}

	/**
	 * With 3 options the selection goes 0, 1, 2, 0; returns -1 and changes nothing for a row
	 * without options.
	 */
	public final byte cycleOption(int index)
	{
		if (this.hasOptions[index])
		{
			if (this.selected[index] + 1 >= this.options[index].length) this.selected[index] = 0;
			else ++this.selected[index];

			return this.selected[index];
		}
		return -1;
	}

	public final void selectOption(int row, int option)
	{
		// Ignored for a row without options or when option is past the end.
		if (this.hasOptions[row] && option < this.options[row].length) this.selected[row] = (byte) option;
	}

	/**
	 * Wraps out-of-range indexes to the other end, then moves forward to the next enabled row. At
	 * least one row must be enabled, because this search only stops on one.
	 */
	public final boolean focusRow(int index)
	{
		if (index < 0) index = (short) (this.rows.length - 1);
		else if (index >= this.rows.length) index = 0;

		while (!this.enabled[index])
		{
			++index;
			if (index >= this.rows.length) index = 0;
		}

		this.focusIndex = (short) index;
		return true;
	}

	/**
	 * -1 jumps straight to row 0 without checking it is enabled. Otherwise it steps forward with
	 * wrap-around until an enabled row, or until it is back at the start row when none is enabled.
	 */
	public final void focusNext()
	{
		if (this.focusIndex == -1)
		{
			this.focusIndex = 0;
			return;
		}

		short start = this.focusIndex;

		for (boolean found = true; found;)
		{
			++this.focusIndex;

			if (this.focusIndex > this.rows.length - 1) this.focusIndex = 0;
			if (this.focusIndex < 0) this.focusIndex = (short) (this.rows.length - 1);

			found = !this.enabled[this.focusIndex] && start != this.focusIndex;
		}
	}

	/**
	 * Mirrors focusNext but steps backward, wrapping from row 0 to the last row.
	 */
	public final void focusPrevious()
	{
		if (this.focusIndex == -1)
		{
			this.focusIndex = 0;
			return;
		}

		short start = this.focusIndex;

		for (boolean found = true; found;)
		{
			--this.focusIndex;

			if (this.focusIndex > this.rows.length - 1) this.focusIndex = 0;
			if (this.focusIndex < 0) this.focusIndex = (short) (this.rows.length - 1);

			found = !this.enabled[this.focusIndex] && start != this.focusIndex;
		}
	}

	public final void setOffset(int x, int y)
	{
		if (x == -1) this.offsetX = 0;
		else this.offsetX = (short) x;

		// -2 centres the menu vertically
		if (y == -2)
		{
			this.offsetY = (short) (Config.screenHeight - this.getContentHeight() >> 1);
			return;
		}

		this.offsetY = (short) y;
	}

	public final void paint(Graphics g)
	{
		this.paintRows(g, true);
	}

	/**
	 * With handleTaps false, rows are drawn but pointer taps are not handled.
	 */
	public final void paintRows(Graphics g, boolean handleTaps)
	{
		int optionY = 0;
		// Left x of the label-plus-option column: the widest label plus the widest option, centred
		// on screen.
		short optionX = (short) (Config.screenWidth - this.rows[this.widestIndex].width - this.widestOptionWidth >> 1);

		if (this.header != null)
		{
			this.header.drawScrolled(g, Config.screenWidth - this.header.maxLineWidth >> 1, this.offsetY, this.header.maxLineWidth, true);
			optionY = this.headerHeight + this.headerSpace;
		}

		if (cursor != null)
		{
			// The cursor is vertically centred on the focused row's text, using
			// MediaItem.lineHeight and Game.cellSize.
			int cursorY = this.offsetY + this.focusIndex * MediaItem.lineStep + optionY;
			cursor.transform = 0;

			if (this.hasOptions[this.focusIndex]) cursor.setPosition((short) (optionX - MediaItem.spaceWidth - Game.cellSize), (short) (cursorY + (MediaItem.lineHeight - Game.cellSize >> 1)));
			else
			{
				short align = (short) ((Config.screenWidth - this.maxRowWidth >> 1) - MediaItem.spaceWidth - Game.cellSize);
				cursor.setPosition(align, (short) (cursorY + (MediaItem.lineHeight - Game.cellSize >> 1)));
			}

			cursor.paint(g);
		}

		int i = this.rows.length;

		while (--i >= 0)
		{
			if (this.enabled[i])
			{
				int rowY = this.offsetY + i * MediaItem.lineStep + optionY;

				if (this.rows[i] != null)
				{
					if (this.hasOptions[i])
					{
						// Right-aligns this label to the widest label's edge; the option is drawn
						// at the x returned by draw plus MediaItem.spaceWidth.
						int leftX = optionX + this.rows[this.widestIndex].width - this.rows[i].width;
						leftX = this.rows[i].drawCentered(g, leftX, rowY);
						this.options[i][this.selected[i]].drawCentered(g, leftX + MediaItem.spaceWidth, rowY);
					}
					else
					{
						int x = this.offsetX + this.rowX[i];
						this.rows[i].drawCentered(g, x, rowY);
					}

					// Pointer events 1 and 3 inside a row only move focus there; event 2 also sets
					// fire and select. Resetting pointerMode to 0 lets only one row consume a
					// tap.
					if (Config.touchEnabled && handleTaps) switch (KeyState.pointerMode)
					{
						case 1:
						case 3:
							if (KeyState.pointerY > rowY && KeyState.pointerY < rowY + MediaItem.lineStep)
							{
								KeyState.pointerMode = 0;
								this.focusRow(i);
							}
							break;

						case 2:
							if (KeyState.pointerY > rowY && KeyState.pointerY < rowY + MediaItem.lineStep)
							{
								KeyState.pointerMode = 0;
								this.focusRow(i);
								KeyState.fire = true;
								KeyState.select = true;
							}
							break;
					}
				}
			}
		}

		// The bar sits one line below the last row, 64 pixels wide and 4 high. Progress 50 fills
		// 50*4*16/100 = 32 pixels; % 101 leaves 100 at full width.
		if (this.values != null && this.progress[this.focusIndex] > 0)
		{
			g.setColor(60928);
			g.drawRect((short) (Config.screenWidth - 64 >> 1) - 1, (short) (this.offsetY + optionY + ((this.rows.length + 1) * MediaItem.lineStep)) - 1, 64 + 1, 4 + 1);
			g.setColor(14483626);
			g.fillRect((short) (Config.screenWidth - 64) >> 1, (short) (this.offsetY + optionY + ((this.rows.length + 1) * MediaItem.lineStep)), (short) (this.progress[this.focusIndex] % 101 * 4 * 16 / 100), 4);
		}
		else if (this.values != null && this.progress[this.focusIndex] <= 0 && this.values[this.focusIndex] > 0)
		{
			MediaItem valueLabel = new MediaItem("");
			valueLabel.append(GameEngine.texts[44]);
			valueLabel.append(new MediaItem("" + this.values[this.focusIndex]));
			valueLabel.drawCentered(g, Config.screenWidth - valueLabel.width >> 1, this.offsetY + optionY + ((this.rows.length + 1) * MediaItem.lineStep));
		}
	}

	/**
	 * True while less than 400 ms of Midlet.frameStart have passed since lastTick.
	 */
	public final boolean isBusy()
	{
		if ((Midlet.frameStart - this.lastTick) < 400) return true;
		else return false;
	}
}
