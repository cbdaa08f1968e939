/*
 * Draws one menu entry in one of two forms. Mode 1 draws a cursor-sheet icon at a world position
 * shifted by the game camera. Mode 2 draws a full detail page for an Effect: its title, a picture,
 * the wrapped description, left and right arrows, and count and price lines. The constructors
 * choose the mode and wrap the description ahead of time, so paint only places text that is
 * already measured. Callers are expected to call updateAnimation before paint for animated
 * entries; paint also turns taps on the arrows into Input.leftPressed or Input.rightPressed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class MenuEntry
{
	public Label text = null;
	private Sprite card = null;
	public byte iconIndex = -1;
	/**
	 * World coordinates used by mode 1; paint subtracts GameScreen.camera from them to get screen
	 * coordinates.
	 */
	public short posX = 0;
	public short posY = 0;
	public Effect item = null;
	/**
	 * 1 selects the icon form and 2 the detail page; any other value, including the default 0,
	 * makes paint draw nothing.
	 */
	public byte mode = 0;
	/**
	 * Nonzero turns on the badge above the picture, or the real count in the picture-less detail
	 * page.
	 */
	public byte showCount = 0;
	/**
	 * Midlet.currentTime at the last picture frame change; only updateAnimation reads or writes
	 * it.
	 */
	private long lastTick = 0;

	/**
	 * Icon form: iconIndex picks the cursor sprite frame, and posX and posY stay 0 until the
	 * caller sets them.
	 */
	public MenuEntry(Label text, byte iconIndex, Effect item)
	{
		this.mode = 1;
		this.text = text;
		this.iconIndex = iconIndex;
		this.item = item;
	}

	public MenuEntry(Sprite item, Effect list, byte showCount)
	{
		this.mode = 2;
		// The description must be loaded before the next lines read and wrap it.
		list.loadText();
		this.card = item;
		this.text = list.description;
		// The width leaves room for both side margins, label margins and padding, and the height
		// leaves room for the picture and three lines. For example, a 240-wide screen with
		// sideMargin 8, margin 4 and paddingX 6 gives 240-16-8-12 = 204.
		this.text.wrap(Display.width - (Strings.sideMargin << 1) - (Label.margin << 1) - (Strings.paddingX << 1), Display.height - Strings.topMargin - Strings.bottomMargin - item.height - (Label.lineHeight * 3));
		// Wraps again at the width the first pass actually used, with the same height limit, so
		// blockWidth is the width paint centres.
		this.text.wrap(this.text.blockWidth, Display.height - Strings.topMargin - Strings.bottomMargin - item.height - (Label.lineHeight * 3));
		this.item = list;
		this.showCount = showCount;
	}

	public MenuEntry(byte listIndex, Effect item, byte countRequired)
	{
		this.mode = 2;
		item.loadText();
		this.iconIndex = listIndex;
		this.text = item.description;
		// Uses the same fitting as the picture form, but counts the picture as 16 pixels tall and
		// reserves four lines instead of three.
		this.text.wrap(Display.width - (Strings.sideMargin << 1) - (Label.margin << 1) - (Strings.paddingX << 1), Display.height - Strings.topMargin - Strings.bottomMargin - 16 - (Label.lineHeight << 2));
		this.text.wrap(this.text.blockWidth, Display.height - Strings.topMargin - Strings.bottomMargin - 16 - (Label.lineHeight << 2));
		this.item = item;
		if (countRequired > 0)
		{
			// The count is written onto the Effect object itself; the picture-less detail page
			// prints item.count only while showCount is set.
			this.item.count = countRequired;
			this.showCount = 1;
		}
	}

	/**
	 * For the listed types, advances the picture by one frame at most once every 83 ms of
	 * Midlet.currentTime; other types keep their frame. The method uses card, so it suits entries
	 * built with a Sprite.
	 */
	public final void updateAnimation()
	{
		switch (this.item.type)
		{
			case 41:
			case 47:
			case 49:
			case 53:
			case 60:
			case 61:
			case 62:
			case 63:
			case 66:
				if ((Midlet.currentTime - this.lastTick) > 83)
				{
					this.card.nextFrame();
					this.lastTick = Midlet.currentTime;
				}
				break;
		}
	}

	public final void paint(Graphics g)
	{
		if (this.mode == 1)
		{
			GameScreen.cursorSprite.setFrame(this.iconIndex);
			GameScreen.cursorSprite.setPosition((short) (this.posX - GameScreen.camera.x), (short) (this.posY - GameScreen.camera.y));
			GameScreen.cursorSprite.draw(g);
		}
		else if (this.mode == 2)
		{
			Label effectDetails;
			effectDetails = this.item.title;
			effectDetails.draw(g, -199, Strings.topMargin);

			if (this.card != null)
			{
				// These types draw the picture twice, the second copy mirrored with transform 2,
				// and centre the pair as if it were two picture widths wide.
				if (this.item.type == 70 || this.item.type == 71 || this.item.type == 72 || this.item.type == 50 || this.item.type == 48 || this.item.type == 76)
				{
					this.card.setPosition((short) (Display.width - (this.card.width * 2) >> 1), (short) (Strings.topMargin + this.card.height + Label.lineHeight + (Label.lineHeight >> 1)));
					this.card.transform = 0;
					this.card.draw(g);

					// Type 76 puts the mirrored copy one picture width further right than the
					// other types do.
					if (this.item.type == 76) this.card.setPosition((short) ((Display.width - (this.card.width * 2) >> 1) + (this.card.width * 2)), (short) (Strings.topMargin + this.card.height + Label.lineHeight + (Label.lineHeight >> 1)));
					else this.card.setPosition((short) ((Display.width - (this.card.width * 2) >> 1) + this.card.width), (short) (Strings.topMargin + this.card.height + Label.lineHeight + (Label.lineHeight >> 1)));

					this.card.transform = 2;
					this.card.draw(g);
				}
				else if (this.item.type == 60 || this.item.type == 66 || this.item.type == 42)
				{
					// The picture is placed at the exact horizontal screen centre, while the
					// default branch subtracts the picture width first.
					this.card.setPosition((short) (Display.width >> 1), (short) (Strings.topMargin + this.card.height + Label.lineHeight + (Label.lineHeight >> 1)));
					this.card.transform = 0;
					this.card.draw(g);
				}
				else
				{
					this.card.setPosition((short) (Display.width - this.card.width >> 1), (short) (Strings.topMargin + this.card.height + Label.lineHeight + (Label.lineHeight >> 1)));
					this.card.transform = 0;
					this.card.draw(g);
				}

				// Draws the badge sprite when showCount is set. Type 47 ignores showCount and
				// shows the badge only when an entity of type 11 exists and its contents are
				// empty.
				if ((this.showCount > 0 && this.item.type != 47) || (this.item.type == 47 && GameScreen.findEntityByType((byte) 11) != null && GameScreen.findEntityByType((byte) 11).contents.size() == 0)) Strings.texts[131].draw(g, -199, (short) (Strings.topMargin + (this.card.height >> 1) + Label.lineHeight));

				// The arrow row sits at half the picture height plus one and a half lines below
				// the top margin; barWidth serves as the height of each arrow's tap box.
				short barPosY = (short) (Strings.topMargin + (this.card.height >> 1) + Label.lineHeight + (Label.lineHeight >> 1));
				short barWidth = Strings.guiSkin.frameHeight(3);

				// Frame 7 is drawn on the left, then mirrored with transform 2 on the right, each
				// inset from the side margin by frame 3's width.
				Strings.guiSkin.setFrame(7);
				Strings.guiSkin.transform = 0;
				Strings.guiSkin.setPosition((short) (Strings.sideMargin + Strings.guiSkin.frameWidth(3)), barPosY);
				Strings.guiSkin.draw(g);
				Strings.guiSkin.transform = 2;
				Strings.guiSkin.setPosition((short) (Display.width - Strings.sideMargin - Strings.guiSkin.frameWidth(3)), barPosY);
				Strings.guiSkin.draw(g);

				if (Display.touchScreen && Input.pointerEvent == 2)
				{
					// The left tap box runs from the inset edge to the inset edge plus frame 7's
					// width, and half barWidth above and below barPosY. Resetting pointerEvent to
					// 0 stops later code from reusing the same tap.
					if (Input.pointerX > Strings.sideMargin + Strings.guiSkin.frameWidth(3) && Input.pointerX < Strings.sideMargin + Strings.guiSkin.frameWidth(3) + Strings.guiSkin.frameWidth(7) && Input.pointerY > (barPosY - (barWidth >> 1)) && Input.pointerY < (barPosY + (barWidth >> 1)))
					{
						Input.leftPressed = true;
						Input.pointerEvent = 0;
					}
					else if (Input.pointerX > Display.width - Strings.sideMargin - Strings.guiSkin.frameWidth(3) - Strings.guiSkin.frameWidth(7) && Input.pointerX < Display.width - Strings.sideMargin - Strings.guiSkin.frameWidth(3) && Input.pointerY > (barPosY - (barWidth >> 1)) && Input.pointerY < (barPosY + (barWidth >> 1)))
					{
						Input.rightPressed = true;
						Input.pointerEvent = 0;
					}
				}

				short textOffset;

				// textOffset is the height left over after the picture, two lines and the text. If
				// it is positive, the text is moved down by half of it to centre it. Example: 320
				// high, margins 20 and 20, picture 64, lineHeight 16 and 5 lines give
				// 320-40-64-32-80 = 104, a shift of 52.
				if ((textOffset = (short) (Display.height - Strings.topMargin - Strings.bottomMargin - this.card.height - (Label.lineHeight << 1) - this.text.lineCount * Label.lineHeight)) > 0) this.text.drawLines(g, (Display.width - this.text.blockWidth >> 1), Strings.topMargin + (textOffset >> 1) + 8 + this.card.height + Label.fontHeight, true);
				else this.text.drawLines(g, (Display.width - this.text.blockWidth >> 1), Strings.topMargin + this.card.height + (Label.lineHeight << 1), true);
				if (this.item.price != 0)
				{
					Label effectPrice = new Label("");
					effectPrice.append(Strings.texts[44]);

					if (this.item.type == 70)
					{
						// For types 70, 71 and 72, the price becomes this type's price minus the
						// price of a sibling type, chosen by which entity type is present. For
						// example, 500 minus 800 gives -300, and that value is stored back into
						// item.price.
						if (GameScreen.findEntityByType((byte) 49) != null) this.item.price = (short) (Effect.get((byte) 70).price - Effect.get((byte) 71).price);
						else if (GameScreen.findEntityByType((byte) 50) != null) this.item.price = (short) (Effect.get((byte) 70).price - Effect.get((byte) 72).price);
					}
					else if (this.item.type == 71)
					{
						if (GameScreen.findEntityByType((byte) 48) != null) this.item.price = (short) (Effect.get((byte) 71).price - Effect.get((byte) 70).price);
						else if (GameScreen.findEntityByType((byte) 50) != null) this.item.price = (short) (Effect.get((byte) 71).price - Effect.get((byte) 72).price);
					}
					else if (this.item.type == 72)
					{
						if (GameScreen.findEntityByType((byte) 48) != null) this.item.price = (short) (Effect.get((byte) 72).price - Effect.get((byte) 70).price);
						else if (GameScreen.findEntityByType((byte) 49) != null) this.item.price = (short) (Effect.get((byte) 72).price - Effect.get((byte) 71).price);
					}

					// A negative price is shown as its magnitude after a plus sign, so -300 prints
					// " +" followed by formatPrice(300).
					if (this.item.price < 0) effectPrice.append(new Label(" +" + Strings.formatPrice(-this.item.price)));
					else effectPrice.append(new Label(" " + Strings.formatPrice(this.item.price)));

					effectPrice.draw(g, -199, Display.height - Strings.bottomMargin - Label.lineHeight);
				}
			}
			else
			{
				// With no picture, the cursor sprite frame iconIndex is drawn centred instead, and
				// the layout uses GameScreen.cursorSize as the picture size.
				GameScreen.cursorSprite.setFrame(this.iconIndex);
				GameScreen.cursorSprite.setPosition((short) (Display.width - GameScreen.cursorSize >> 1), (short) (Strings.topMargin + Label.lineHeight + (Label.lineHeight >> 1)));
				GameScreen.cursorSprite.draw(g);

				short barPosY1 = (short) (Strings.topMargin + (GameScreen.cursorSize >> 1) + Label.lineHeight + (Label.lineHeight >> 1));
				short barWidth1 = Strings.guiSkin.frameHeight(3);

				Strings.guiSkin.setFrame(7);
				Strings.guiSkin.transform = 0;
				Strings.guiSkin.setPosition((short) (Strings.sideMargin + (Strings.guiSkin.frameWidth(3))), barPosY1);
				Strings.guiSkin.draw(g);
				Strings.guiSkin.transform = 2;
				Strings.guiSkin.setPosition((short) (Display.width - Strings.sideMargin - Strings.guiSkin.frameWidth(3)), barPosY1);
				Strings.guiSkin.draw(g);

				if (Display.touchScreen && Input.pointerEvent == 2)
				{
					if (Input.pointerX > Strings.sideMargin + Strings.guiSkin.frameWidth(3) && Input.pointerX < Strings.sideMargin + Strings.guiSkin.frameWidth(3) + Strings.guiSkin.frameWidth(7) && Input.pointerY > (barPosY1 - (barWidth1 >> 1)) && Input.pointerY < (barPosY1 + (barWidth1 >> 1)))
					{
						Input.leftPressed = true;
						Input.pointerEvent = 0;
					}
					else if (Input.pointerX > Display.width - Strings.sideMargin - Strings.guiSkin.frameWidth(3) - Strings.guiSkin.frameWidth(7) && Input.pointerX < Display.width - Strings.sideMargin - Strings.guiSkin.frameWidth(3) && Input.pointerY > (barPosY1 - (barWidth1 >> 1)) && Input.pointerY < (barPosY1 + (barWidth1 >> 1)))
					{
						Input.rightPressed = true;
						Input.pointerEvent = 0;
					}
				}

				short textOffset1;

				// The same centring as the picture branch, but it reserves three lines, to match
				// the count line drawn below the text.
				if ((textOffset1 = (short) (Display.height - Strings.topMargin - Strings.bottomMargin - GameScreen.cursorSize - (Label.lineHeight * 3) - this.text.lineCount * Label.lineHeight)) > 0) this.text.drawLines(g, (Display.width - this.text.blockWidth >> 1), Strings.topMargin + GameScreen.cursorSize + Label.lineHeight + (Label.lineHeight >> 1) + (textOffset1 >> 1), true);
				else this.text.drawLines(g, (Display.width - this.text.blockWidth >> 1), Strings.topMargin + GameScreen.cursorSize + (Label.lineHeight >> 1) + Label.lineHeight, true);
				Label effectCount = new Label("");
				effectCount.append(Strings.texts[132]);

				// Type 10 shows sprite 134 instead of a number. Other types show item.count when
				// showCount is set and " 0 " otherwise.
				if (this.item.type == 10)
				{
					effectCount.append(new Label(" "));
					effectCount.append(Strings.texts[134]);
				}
				else
				{
					effectCount.append(new Label(" "));
					effectCount.append(new Label(this.showCount > 0 ? " " + this.item.count + " " : " 0 "));
					effectCount.append(Strings.texts[133]);
				}

				effectCount.draw(g, -199, Display.height - Strings.bottomMargin - (Label.lineHeight << 1));

				// This price is shown as stored, with no sibling adjustment and no plus sign.
				if (this.item.price != 0)
				{
					Label effectPrice1 = new Label("");
					effectPrice1.append(Strings.texts[44]);
					effectPrice1.append(new Label(" " + Strings.formatPrice(this.item.price)));
					effectPrice1.draw(g, -199, Display.height - Strings.bottomMargin - Label.lineHeight);
				}
			}
		}
	}
}
