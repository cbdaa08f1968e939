/*
 * Holds one entry of a menu or item list and draws it. Mode 1 entries are cell-type buttons, drawn
 * as a cursorSprite frame at posX/posY shifted by the camera scroll. Mode 2 entries fill a page:
 * the item name, an animation or a cursor cell, left and right arrows, the description laid out to
 * fit, and stock and cooldown lines. The constructors fix mode and prepare the label, and draw
 * reads that state every frame. draw also turns a tap on an arrow into KeyState.left or
 * KeyState.right, so those touches only register while draw is being called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class ListEntry 
{
	/**
	 * For mode 1 this is a new text. For mode 2 it is the item's own descriptionText object, so
	 * the layout calls below change that shared object.
	 */
	public MediaItem label = null;
	/**
	 * Only the Sprite constructor sets this; when it stays null, mode 2 draws the cursor-cell
	 * layout instead.
	 */
	private Sprite animation = null;
	
	/**
	 * Frame index for cursorSprite, used in mode 1 and by mode 2 entries without animation; the
	 * Sprite constructor leaves it at -1.
	 */
	public byte kind = -1;

	/**
	 * World coordinates; only mode 1 uses them, minus the camera scroll.
	 */
	public short posX = 0;
	public short posY = 0;

	public Item item = null;
	
	/**
	 * Any value other than 1 or 2, such as the default 0, makes draw paint nothing.
	 */
	public byte mode = 0; // 1 - cell type button, 2 - selectable page
	
	/**
	 * The Sprite constructor stores the given count here, while the type constructor only stores 1
	 * or leaves 0 and keeps the number in item.amount.
	 */
	public byte countVisible = 0;	

	// <constructors>
	public ListEntry( String text, byte kind, Item item )
	{
		mode = 1;
		
		// add cooldown
		if( item != null && item.cooldown > 0 )
		{
			item.loadTexts();
			// No space goes before the bracket, so the label reads as the text immediately
			// followed by "(" and the formatted cooldown.
			label = new MediaItem( text + "(" + GameEngine.formatPoints( item.cooldown ) + ")" );
		}
		else
		{
			label = new MediaItem( text );
		}
				
		this.kind = kind;
		this.item = item;		
	}
	
	// with amount items
	public ListEntry( Sprite animation, Item newItem, byte count )
	{		
		this.mode = 2;
		newItem.loadTexts();
		
		this.animation = animation;
		
		// display name of selected subitem
		label = newItem.descriptionText;
		
		// set label width for text alignment
		label.layout( Config.screenWidth - GameEngine.itemWidth * 2 - MediaItem.spaceWidth * 2 - GameEngine.margin * 2, Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - animation.frameHeight - MediaItem.lineStep * 3 );
		// The first pass wraps to the widest room left beside the arrows and margins. The second
		// pass relays at the resulting maxLineWidth, so the block is exactly as wide as its
		// longest line and draw can centre it with (screenWidth - maxLineWidth) >> 1.
		label.layout( label.maxLineWidth, Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - animation.frameHeight - MediaItem.lineStep * 3 );
		
		this.item = newItem;
		this.countVisible = count;
	}	
	
	public ListEntry( byte type, Item newItem, byte count )
	{
		this.mode = 2;
		
		newItem.loadTexts(); 		
		
		this.kind = type;
		
		// display name of selected subitem
		label = newItem.descriptionText;		
		
		// set label width for text alignment		 
		label.layout( Config.screenWidth - GameEngine.itemWidth * 2 - MediaItem.spaceWidth * 2 - GameEngine.margin * 2, Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - 32 - MediaItem.lineStep * 4 );
		// Same two-pass layout, with a fixed 32 in place of an animation frame height and four
		// line steps reserved instead of three.
		label.layout( label.maxLineWidth, Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - 32 - MediaItem.lineStep * 4 );
		
		this.item = newItem;
		
		// A count of zero or less leaves item.amount unchanged and countVisible at 0, so draw
		// prints " 0 " in the stock line.
		if( count > 0 )
		{
			// Reuses item.amount to hold the count shown in the "in stock" line.
			this.item.amount = count;
			countVisible = 1;
		}			
	}
	// </constructors>	

	public final void updateAnimation()
	{		
		// Only these item types step their animation; every other type keeps its current frame.
		switch( item.type )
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

				// advance the animation at most every 83 ms
				if( Midlet.frameStart - lastAnimTime > 83 )
				{
					animation.nextFrame();
					// The timer is per entry, so two entries on screen advance independently.
					lastAnimTime = Midlet.frameStart;
				}
				break;
		}
	}
	private long lastAnimTime = 0;	
	
	public final void draw( Graphics g )
	{		
		// draw button icon
		if( mode == 1 ) // cell type button
		{
			// kind picks the button frame; posX/posY are offset by the scroll so the button moves
			// with the view.
			Game.cursorSprite.setFrame(kind);
			Game.cursorSprite.setPosition( (short)(posX-Game.camera.scrollX), (short)(posY-Game.camera.scrollY) );
			Game.cursorSprite.paint( g );
		}
		else if( mode == 2 ) // scrolling list
		{
			MediaItem nameText = item.nameText;		
			
			// -199 makes drawCentered centre the text on screen.
			nameText.drawCentered( g, -199, GameEngine.menuY );
			
			if( animation != null )
			{
				// draw animation
				if( this.item.type == 70 ||
					this.item.type == 71 ||
					this.item.type == 72 ||
					this.item.type == 50 ||					
					this.item.type == 48 ||
					this.item.type == 76 )					
				{
					// The sprite is drawn twice, side by side, as a block two frames wide centred
					// on screen. For example, with screenWidth 240 and frameWidth 40, the first
					// copy sits at x 80 and the second, with transform 2, at x 120; for type 76
					// the second copy sits at x 160 instead.
					animation.setPosition( ( short )( ( Config.screenWidth - animation.frameWidth * 2 ) >> 1), ( short )( GameEngine.menuY + animation.frameHeight + MediaItem.lineStep + ( MediaItem.lineStep >> 1 ) ) );
					animation.transform = 0;
					animation.paint( g );	
					
					// mirrored
					if( this.item.type == 76 )					
					{
						animation.setPosition( ( short )( ( ( Config.screenWidth - animation.frameWidth * 2 ) >> 1 ) + animation.frameWidth * 2 ), ( short )( GameEngine.menuY + animation.frameHeight + MediaItem.lineStep + ( MediaItem.lineStep >> 1 ) ) );
					}
					else
					animation.setPosition( ( short )( ( ( Config.screenWidth - animation.frameWidth * 2 ) >> 1 ) + animation.frameWidth ), ( short )( GameEngine.menuY + animation.frameHeight + MediaItem.lineStep + ( MediaItem.lineStep >> 1 ) ) );
					animation.transform = 2;
					animation.paint( g );	
				}
				else if( this.item.type == 60 ||
						 this.item.type == 66 ||
						 this.item.type == 42 )
				{
					// x is half the screen width without subtracting frameWidth, unlike the other
					// two branches.
					animation.setPosition( ( short )( Config.screenWidth >> 1 ), ( short )( GameEngine.menuY + animation.frameHeight + MediaItem.lineStep + ( MediaItem.lineStep >> 1 ) ) );
					animation.transform = 0;					
					animation.paint( g );						
				}
				else 
				{
					animation.setPosition( ( short )( ( Config.screenWidth - animation.frameWidth ) >> 1), ( short )( GameEngine.menuY + animation.frameHeight + MediaItem.lineStep + ( MediaItem.lineStep >> 1 ) ) );
					animation.transform = 0;					
					animation.paint( g );					
				}
				
				// Text 131 appears for any entry with a visible count except type 47. Type 47
				// shows it only when object 11 exists and holds no items.
				if( ( this.countVisible > 0 && this.item.type != 47  ) 
					||				  
					( this.item.type == 47 && Game.findObject( ( byte )11 ) != null &&
					Game.findObject( ( byte )11 ).items.size() == 0 ) )
				{		
					GameEngine.texts[131].drawCentered( g, -199, ( short )( GameEngine.menuY + ( animation.frameHeight >> 1 ) + MediaItem.lineStep ) );
				}
				
				// display additional keys
				short arrowLineY = ( short )( GameEngine.menuY + ( animation.frameHeight >> 1 ) + MediaItem.lineStep + ( MediaItem.lineStep >> 1 ) );
				// Only the touch hit boxes below use this height.
				short arrowHeight = GameEngine.spriteSheet.getFrameHeight(3);
				
				// arrows
				GameEngine.spriteSheet.setFrame(7);
				// Both arrows are frame 7; the right one is drawn with transform 2 at the mirrored
				// x position.
				GameEngine.spriteSheet.transform = 0;
				GameEngine.spriteSheet.setPosition((short)( GameEngine.itemWidth + GameEngine.spriteSheet.getFrameWidth(3)), arrowLineY);
				GameEngine.spriteSheet.paint(g);
				
				GameEngine.spriteSheet.transform = 2;
				GameEngine.spriteSheet.setPosition((short)( Config.screenWidth - GameEngine.itemWidth - GameEngine.spriteSheet.getFrameWidth(3)), arrowLineY);
				GameEngine.spriteSheet.paint(g);		
				
				// touch arrows
				if( Config.touchEnabled && KeyState.pointerMode == 2 )
				{
					// left
					if( KeyState.pointerX > GameEngine.itemWidth + GameEngine.spriteSheet.getFrameWidth(3) &&
						KeyState.pointerX < GameEngine.itemWidth + GameEngine.spriteSheet.getFrameWidth(3) + GameEngine.spriteSheet.getFrameWidth(7) &&
						KeyState.pointerY > arrowLineY - ( arrowHeight >> 1 ) &&
						KeyState.pointerY < arrowLineY + ( arrowHeight >> 1 ) )
					{
						KeyState.left = true;
						KeyState.pointerMode = 0;
					}
					
					// right
					else if( KeyState.pointerX > Config.screenWidth - GameEngine.itemWidth - GameEngine.spriteSheet.getFrameWidth(3) - GameEngine.spriteSheet.getFrameWidth(7) &&
						KeyState.pointerX < Config.screenWidth - GameEngine.itemWidth - GameEngine.spriteSheet.getFrameWidth(3) &&
						KeyState.pointerY > arrowLineY - ( arrowHeight >> 1 ) &&
						KeyState.pointerY < arrowLineY + ( arrowHeight >> 1 ) )
					{
						KeyState.right = true;
						KeyState.pointerMode = 0;
					}
				}
				
				// display additional text inside box
				short spareHeight;
				// spareHeight is the room left after the menu top, footer, animation, two line
				// steps and the label's lines. For example, 320-40-30-48-32-48 = 122 with
				// screenHeight 320, menuY 40, footer 30, frame 48, lineStep 16 and breakCount 3.
				// When positive, the label is pushed down by half of it (61 here) to centre it in
				// the gap.
				if( ( spareHeight = ( short )( Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - animation.frameHeight - MediaItem.lineStep * 2 - label.breakCount * MediaItem.lineStep ) ) > 0 )
				label.draw( g, ( Config.screenWidth - label.maxLineWidth ) >> 1, GameEngine.menuY + ( spareHeight >> 1 ) + 16 + animation.frameHeight + ( MediaItem.lineHeight ), true);
				else
				label.draw( g, ( Config.screenWidth - label.maxLineWidth ) >> 1, GameEngine.menuY + animation.frameHeight + MediaItem.lineStep * 2, true);				
				
				// item cooldown				
				if( this.item.cooldown != 0 )
				{
					MediaItem priceMessage = new MediaItem( "" );
						
					priceMessage.append(GameEngine.texts[44]);
					
					// For types 70, 71 and 72, draw overwrites item.cooldown with the difference
					// between the item's base cooldown and that of the paired type present: object
					// 48 pairs with 70, 49 with 71 and 50 with 72. Because the result is stored, a
					// difference of 0 hides this line from the next frame on.
					if( this.item.type == 70 )
					{
						if( Game.findObject( ( byte )49 ) != null )
						{
							this.item.cooldown = ( short )( Item.create( ( byte )70 ).cooldown - Item.create( ( byte )71 ).cooldown ); 
						}
						else if( Game.findObject( ( byte )50 ) != null )					
						{
							this.item.cooldown = ( short )( Item.create( ( byte )70 ).cooldown - Item.create( ( byte )72 ).cooldown ); 
						}
					}
					else if( this.item.type == 71 )
					{
						if( Game.findObject( ( byte )48 ) != null )
						{
							this.item.cooldown = ( short )( Item.create( ( byte )71 ).cooldown - Item.create( ( byte )70 ).cooldown );	
						}
						else if( Game.findObject( ( byte )50 ) != null )
						{
							this.item.cooldown = ( short )( Item.create( ( byte )71 ).cooldown - Item.create( ( byte )72 ).cooldown );	
						}						
					}
					else if( this.item.type == 72 )
					{
						if( Game.findObject( ( byte )48 ) != null )
						{
 							this.item.cooldown = ( short )( Item.create( ( byte )72 ).cooldown - Item.create( ( byte )70 ).cooldown );
						}
						else if( Game.findObject( ( byte )49 ) != null )
						{
							this.item.cooldown = ( short )( Item.create( ( byte )72 ).cooldown - Item.create( ( byte )71 ).cooldown );
						}
					}
					
					// A negative value is shown with its magnitude and a "+", so -50 prints as "
					// +" followed by the formatted 50.
					if( this.item.cooldown < 0 )
					{
						priceMessage.append(new MediaItem(" " + "+" + GameEngine.formatPoints( -this.item.cooldown )));	
					}
					else					
					priceMessage.append(new MediaItem(" " + GameEngine.formatPoints( this.item.cooldown )));						
					
					priceMessage.drawCentered( g, -199, Config.screenHeight - GameEngine.footerHeight - MediaItem.lineStep );
				}
			}
			else
			{
				// draw cursor
				Game.cursorSprite.setFrame(this.kind);
				// Without an animation, the cursor cell is centred horizontally one and a half
				// line steps below menuY.
				Game.cursorSprite.setPosition( ( short )( ( Config.screenWidth - Game.cellSize ) >> 1), ( short )( GameEngine.menuY + MediaItem.lineStep + ( MediaItem.lineStep >> 1 ) ) );
				Game.cursorSprite.paint( g );
				
				// display additional keys
				short arrowLineY = ( short )( GameEngine.menuY + ( Game.cellSize >> 1 ) + MediaItem.lineStep + ( MediaItem.lineStep >> 1 ) );
				short arrowHeight = GameEngine.spriteSheet.getFrameHeight(3);
				
				// arrows
				GameEngine.spriteSheet.setFrame(7);
				GameEngine.spriteSheet.transform = 0;
				GameEngine.spriteSheet.setPosition((short)( GameEngine.itemWidth + GameEngine.spriteSheet.getFrameWidth(3)), arrowLineY);
				GameEngine.spriteSheet.paint(g);
				
				GameEngine.spriteSheet.transform = 2;
				GameEngine.spriteSheet.setPosition((short)( Config.screenWidth - GameEngine.itemWidth - GameEngine.spriteSheet.getFrameWidth(3)), arrowLineY);
				GameEngine.spriteSheet.paint(g);			
				
				// touch arrows
				if( Config.touchEnabled && KeyState.pointerMode == 2 )
				{
					// left
					if( KeyState.pointerX > GameEngine.itemWidth + GameEngine.spriteSheet.getFrameWidth(3) &&
						KeyState.pointerX < GameEngine.itemWidth + GameEngine.spriteSheet.getFrameWidth(3) + GameEngine.spriteSheet.getFrameWidth(7) &&
						KeyState.pointerY > arrowLineY - ( arrowHeight >> 1 ) &&
						KeyState.pointerY < arrowLineY + ( arrowHeight >> 1 ) )
					{
						KeyState.left = true;
						KeyState.pointerMode = 0;
					}
					
					// right
					else if( KeyState.pointerX > Config.screenWidth - GameEngine.itemWidth - GameEngine.spriteSheet.getFrameWidth(3) - GameEngine.spriteSheet.getFrameWidth(7) &&
						KeyState.pointerX < Config.screenWidth - GameEngine.itemWidth - GameEngine.spriteSheet.getFrameWidth(3) &&
						KeyState.pointerY > arrowLineY - ( arrowHeight >> 1 ) &&
						KeyState.pointerY < arrowLineY + ( arrowHeight >> 1 ) )
					{
						KeyState.right = true;
						KeyState.pointerMode = 0;
					}					
				}			

				
				short spareHeight;
				// Same centring rule as above, using cellSize in place of the frame height and
				// three line steps instead of two.
				if( ( spareHeight = ( short )( Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - Game.cellSize - MediaItem.lineStep * 3 - label.breakCount * MediaItem.lineStep ) ) > 0 )
				label.draw( g, ( Config.screenWidth - label.maxLineWidth ) >> 1, GameEngine.menuY + Game.cellSize + MediaItem.lineStep + ( MediaItem.lineStep >> 1 ) + ( spareHeight >> 1 ), true);
				else
				label.draw( g, ( Config.screenWidth - label.maxLineWidth ) >> 1, GameEngine.menuY + Game.cellSize + ( MediaItem.lineStep >> 1 ) + MediaItem.lineStep, true);
				
				
				MediaItem stockMessage = new MediaItem("");				
				stockMessage.append(GameEngine.texts[132]);				
				
				// Type 10 shows text 134 where other types show a number followed by text 133.
				if( this.item.type == 10 )
				{	
					stockMessage.append( new MediaItem( " " ) );
					stockMessage.append(GameEngine.texts[134]);
				}
				else
				{
					stockMessage.append( new MediaItem( " " ) );	
					// With no visible count, 0 is shown instead of the reused amount value.
					stockMessage.append( new MediaItem( this.countVisible > 0 ? ( " " + this.item.amount + " " ) : " 0 " ) );
					stockMessage.append(GameEngine.texts[133]);
				}
				
				stockMessage.drawCentered( g, -199, Config.screenHeight - GameEngine.footerHeight - MediaItem.lineStep * 2 );	
								
				// This branch prints the stored cooldown as is, without the paired-type
				// recalculation done in the animation branch.
				if( this.item.cooldown != 0 )
				{
					MediaItem priceMessage = new MediaItem("");
						
					priceMessage.append(GameEngine.texts[44]);												
					priceMessage.append(new MediaItem(" " + GameEngine.formatPoints( this.item.cooldown )));						
					
					priceMessage.drawCentered( g, -199, Config.screenHeight - GameEngine.footerHeight - MediaItem.lineStep );
				}				
			}
		}
	}

}
