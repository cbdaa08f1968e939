package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * Scrolling tile map drawn through a backbuffer one row and one column larger than the view. Once
 * scrolled, the buffer is used as a ring, so the top-left cached tile sits at (ringCol, ringRow)
 * rather than at 0,0.
 */
public final class TileMap 
{
  private Image baseLayer = null, overlayLayer = null;															// Graphic files with tiles for base and overlay tiles
  private int tileSize = 0, tilesPerRow = 0;																	// Tile size in pixels, number of tiles per graphic files width
  private Image buffer = null;																					// Level backbuffer (only portion of the level that fits to view window + 1 row&col)
  private Graphics bufferGraphics = null;																		// Backbuffer graphics
  private int cacheCols = 0, cacheRows = 0, cacheWidth = 0, cacheHeight = 0;									// Dimensions of backbuffer (in tiles & pixels)
  private int firstCol = 0, firstRow = 0, firstColPixel = 0, firstRowPixel = 0;									// Coordinates of first tile cached in backbuffer
  private int lastCol = 0, lastRow = 0;																			// Coordinates of last tile cached in backbuffer
  private int drawWidth = 0, drawHeight = 0;																	// Helper variables for tile drawing
  private int offsetX = 0, offsetY = 0;																			// Helper variables for tile drawing
  private int ringCol = 0, ringRow = 0, ringColPixel = 0, ringRowPixel = 0;										// Helper variables for buffer update
  public int mapCols = 0, mapRows = 0;																			// Level dimensions (in tiles)
  private int mapWidthPixels = 0, mapHeightPixels = 0;															// Level dimensions (in pixels)
  public short[][][] tiles = null;																				// Array that contains tile serial numbers for level tiles
  public int viewX = 0, viewY = 0, scrollX = 0, scrollY = 0;													// Top left corner coordinates of map view window and map scroll position
  public boolean animating = false;																				// Indicates whether map is animating
  private int targetX = 0, targetY = 0, speedX = 0, speedY = 0;													// Target coordinates and scroll speed for animations
  private long lastTime = 0, lastStepTime = 0;																	// Help variables for animations
  private int fracX = 0, fracY = 0;																				// Help variables for animations
  public int viewWidth = 0, viewHeight = 0, centerX = 0, centerY = 0;											// Map view dimensions, map view offset
  private boolean updating = true;																				// Will be true if backbuffer is changing (do not draw image in such case)
  private boolean scrollableX = true, scrollableY = true;														// is scrolling allowed in this direction?
    
  public TileMap(int tileSize, int viewX, int viewY, int viewWidth, int viewHeight, boolean withBackBuffer) 
  {
	// remember map view size
	this.tileSize = tileSize; this.viewX = viewX; this.viewY = viewY; this.viewWidth = viewWidth; this.viewHeight = viewHeight;		
		
    // Setup the cache
    cacheRows = this.viewHeight / tileSize + 2;
    // Two extra tiles per axis, so a view that is not tile-aligned is still covered. Example: 240
    // px wide with 16 px tiles gives 240/16+2 = 17 columns, a 272 px buffer.
    cacheCols = this.viewWidth / tileSize + 2;
    cacheHeight = cacheRows * tileSize;
    cacheWidth = cacheCols * tileSize;
    
    // create backbuffer if needed
    if (buffer == null && withBackBuffer) {
    	
    	buffer = Image.createImage(cacheWidth, cacheHeight);
    	bufferGraphics = buffer.getGraphics();	
    	bufferGraphics.setClip(0, 0, cacheWidth, cacheHeight);
    	ImageCache.accountImage(buffer);
    }	              
  }
  
  /**
   * Reads one byte per tile, row by row, for each layer. The overlay layer exists only when tilesO
   * is not null. Any error is printed and swallowed, which can leave tiles partly filled.
   */
  final public void load(String mapFileName, Image tilesG, Image tilesO, int mapCols, int mapRows) {
	  
	scrollX = scrollY = 0;
	  
	// clear state
	resetState();

    // load map into data array
    InputStream file = null;
    try  
    {
       baseLayer = tilesG;													// Image with base tiles
       overlayLayer = tilesO;												// Image with overlays
       this.mapCols = mapCols; this.mapRows = mapRows;						// Level size (in tiles, not pixels)
       mapWidthPixels = mapCols * tileSize; mapHeightPixels = mapRows * tileSize;   
       // Tile index n lives in the tile sheet at column n % tilesPerRow and row n / tilesPerRow.
       tilesPerRow = tilesG.getWidth() / tileSize;
       
       // center map if possible
       if (viewWidth >= mapWidthPixels) { centerX = (viewWidth - mapWidthPixels) / 2; scrollableX = false; }
       else { centerX = 0; scrollableX = true; }
       // A map smaller than the view is centred and locked on that axis. Example: a 240 px view
       // and a 160 px map give centerX 40, with no scrolling.
       if (viewHeight >= mapHeightPixels) { centerY = (viewHeight - mapHeightPixels) / 2; scrollableY = false; }
       else { centerY = 0; scrollableY = true; }
       
	   // create backbuffer if not done yet
	   if (buffer == null) {
	    	
	    	buffer = Image.createImage(cacheWidth, cacheHeight);
	    	bufferGraphics = buffer.getGraphics();	
	    	bufferGraphics.setClip(0, 0, cacheWidth, cacheHeight);
	    	ImageCache.accountImage(buffer);
	   }	              
	       
       int layers = (overlayLayer != null) ? 2 : 1;
       tiles = new short[layers][mapRows][mapCols];                    
       
       // load tile indices from binary file
       file = Midlet.getResource("/res/" + mapFileName);       
       for (int l = 0; l < layers; l++)
       {
	       for (int y = 0; y < mapRows; y++) 
	       {
	          for (int x = 0; x < mapCols; x++)  {
	             // The masked read gives 0..255. At end of stream read() returns -1, which the
	             // mask turns into 255.
	             tiles[l][y][x] = (short) (file.read() & 0xFF); 		// 1 byte/tile
	          } 
	       } 
       }
       
       redraw();       
    }  
    catch (Exception ex) { System.err.println("Error loading map: " + ex.getMessage()); ex.printStackTrace(); }
    finally 
    {
       try {
	       if (file != null) {
	    	   file.close();
	    	   System.gc();
	       }
       } catch (Exception ignore) {}
    }                    
  }

  private void resetState() {
		  
	  firstCol = 0; firstRow = 0; firstColPixel = 0; firstRowPixel = 0;							// Coordinates of first tile cached in backbuffer
	  lastCol = 0; lastRow = 0;																	// Coordinates of last tile cached in backbuffer
	  drawWidth = 0; drawHeight = 0;															// Helper variables for tile drawing
	  offsetX = 0; offsetY = 0;																	// Helper variables for tile drawing
	  ringCol = 0; ringRow = 0; ringColPixel = 0; ringRowPixel = 0;								// Helper variables for buffer update
	  animating = false;																		// Indicates whether map is animating
	  targetX = 0; targetY = 0; speedX = 0; speedY = 0;											// Target coordinates and scroll speed for animations
	  lastTime = 0; lastStepTime = 0;															// Help variables for animations
	  fracX = 0; fracY = 0;																		// Help variables for animations

  }
  
  /**
   * Rebuilds the whole buffer from scrollX/scrollY with the ring reset to 0. The updating flag
   * keeps paint from showing the buffer until it is rebuilt.
   */
  final public void redraw() 
  {  
	// scroll position outside of map?
	updating = true;
	resetState();
	
	boolean fixPosX = false, fixPosY = false;
	
	// Clamping one pixel short of mapWidth-cacheWidth keeps the cached column range inside the
	// map. fixPosX then scrolls on by cacheWidth-viewWidth to reach the requested right edge,
	// which scrollColumns clamps to the map.
	if (scrollX > mapWidthPixels - cacheWidth - 1) {
		scrollX = mapWidthPixels - cacheWidth - 1; fixPosX = true;
	}
	// A map narrower than the cache makes the limit above negative, so this clamp wins and no
	// follow-up scroll is done.
	if (scrollX < 0) { scrollX = 0; fixPosX = false; }
	if (scrollY > mapHeightPixels - cacheHeight - 1) {
		scrollY = mapHeightPixels - cacheHeight - 1; fixPosY = true;
	}
	if (scrollY < 0) { scrollY = 0; fixPosY = false; }
		
    // Make sure level backbuffer is black	 
	bufferGraphics.setColor(0, 0, 0);
	bufferGraphics.fillRect(0, 0, cacheWidth, cacheHeight);
	 
    // Calculate coordinates for first tile to draw to backbuffer
    firstCol = scrollX / tileSize;
    firstRow = scrollY / tileSize;    
    lastCol = firstCol + cacheCols - 1;
    lastRow = firstRow + cacheRows - 1;
    // On small maps the cache can be larger than the map, so the drawn range is cut at the last
    // tile.
    if (lastCol >= mapCols) lastCol = mapCols - 1;
    if (lastRow >= mapRows) lastRow = mapRows - 1;
    
    firstColPixel = firstCol * tileSize;
    firstRowPixel = firstRow * tileSize;
	 
	// Ring cache values are 0 here
	ringCol = 0; ringColPixel = 0; ringRow = 0; ringRowPixel = 0;
		
    // Draw tiles
    for (int x = firstCol; x <= lastCol; x++) {
     	for (int y = firstRow; y <= lastRow; y++) {
   	       GameCanvas.drawRegion(bufferGraphics, baseLayer,
  		   tiles[0][y][x] % tilesPerRow * tileSize, tiles[0][y][x] / tilesPerRow * tileSize,		// Get graphic data for tile
  	       tileSize, tileSize, 0, centerX + (x - firstCol) * tileSize, centerY + (y - firstRow) * tileSize, 0);
           
           	// Optionally draw overlay
   	       if (overlayLayer != null && tiles[1][y][x] != 255) {
   	    	  GameCanvas.drawRegion(bufferGraphics, overlayLayer,
	 	      tiles[1][y][x] % tilesPerRow * tileSize, tiles[1][y][x] / tilesPerRow * tileSize,		// Get graphic data for tile		 	    		   
	 	      tileSize, tileSize, 0, centerX + (x - firstCol) * tileSize, centerY + (y - firstRow) * tileSize, 0);
   	       }     	       
	   }
 	} 	   
    
    if (fixPosX) {
    	updating = true;
    	scrollColumns(cacheWidth - viewWidth);
    }
    
    if (fixPosY) {
    	updating = true;
    	scrollRows(cacheHeight - viewHeight);
     }
    
	updating = false;
  }
  
  /**
   * Moves scrollX by delta and shifts the cache by at most one column. Callers keep delta within
   * one tile: scrollBy clamps it, and update sends steps from the speed.
   */
  private void scrollColumns(int delta) {	  
	  
	  scrollX += delta;
	   
	  if (scrollX > mapWidthPixels - viewWidth) scrollX = mapWidthPixels - viewWidth;
	  if (scrollX < 0) scrollX = 0;
	  
	   // Once the view would run past the cached columns, the new rightmost column is drawn into
	   // the slot the old first column used, at ringColPixel, and then the ring start advances.
	   if (scrollX - firstColPixel > cacheWidth - viewWidth && delta > 0) {	    
		   
	    firstCol++;
	    firstColPixel = firstCol * tileSize;	    
	    lastCol++;
	    
	    for (int y = firstRow; y <= lastRow; y++) {
	     	GameCanvas.drawRegion(bufferGraphics, baseLayer, 
	        tiles[0][y][lastCol] % tilesPerRow * tileSize,
	        tiles[0][y][lastCol] / tilesPerRow * tileSize, tileSize, tileSize, 0,
	        centerX + ringColPixel, centerY + ((y - firstRow + ringRow) % cacheRows) * tileSize, 0);
	     	
	     	// Optionally draw overlay
	     	if (overlayLayer != null && tiles[1][y][lastCol] != 255) {
	     		GameCanvas.drawRegion(bufferGraphics, overlayLayer,
	      	    tiles[1][y][lastCol] % tilesPerRow * tileSize, tiles[1][y][lastCol] / tilesPerRow * tileSize,
	      	    tileSize, tileSize, 0, centerX + ringColPixel, centerY + ((y - firstRow + ringRow) % cacheRows) * tileSize, 0);
	     	}
	     	
	    }
	    ringCol = ringCol < cacheCols - 1 ? ringCol + 1 : 0;
	    ringColPixel = ringCol * tileSize;
	  } 
	  else if (scrollX < firstColPixel && delta < 0) {
	    firstCol--;
	    firstColPixel = firstCol * tileSize;
	    lastCol--;
	    ringCol = ringCol > 0 ? ringCol - 1 : cacheCols - 1;	    
	    ringColPixel = ringCol * tileSize;	  
	    
	    for (int y = firstRow; y <= lastRow; y++) {
	    	GameCanvas.drawRegion(bufferGraphics, baseLayer, 
	        tiles[0][y][firstCol] % tilesPerRow * tileSize,
	        tiles[0][y][firstCol] / tilesPerRow * tileSize, tileSize, tileSize, 0, centerX + ringColPixel,
	        centerY + ((y - firstRow + ringRow) % cacheRows) * tileSize, 0);
	      	
	      	// Optionally draw overlay
	      	if (overlayLayer != null && tiles[1][y][firstCol] != 255) {
	      		GameCanvas.drawRegion(bufferGraphics, overlayLayer, 
	      	    tiles[1][y][firstCol] % tilesPerRow * tileSize, tiles[1][y][firstCol] / tilesPerRow * tileSize,
	      	    tileSize, tileSize, 0, centerX + ringColPixel, centerY + ((y - firstRow + ringRow) % cacheRows) * tileSize, 0);
	      	}
	      	
	    }
	  }	  
  }
  
  /**
   * Same as scrollColumns, for rows, with the ring offset running down the buffer.
   */
  private void scrollRows(int delta) {
	  
	  scrollY += delta;
	   
	  if (scrollY > mapHeightPixels - viewHeight) scrollY = mapHeightPixels - viewHeight;
	  if (scrollY < 0) scrollY = 0;
	  
	   // Moving down draws the new last row into the old first row's slot, then advances ringRow.
	   if (scrollY - firstRowPixel > cacheHeight - viewHeight && delta > 0) {	    
		   
	    firstRow++;
	    firstRowPixel = firstRow * tileSize;	    
	    lastRow++;
	    
	    for (int x = firstCol; x <= lastCol; x++) {
	     	GameCanvas.drawRegion(bufferGraphics, baseLayer, 
	        tiles[0][lastRow][x] % tilesPerRow * tileSize,
	        tiles[0][lastRow][x] / tilesPerRow * tileSize, tileSize, tileSize, 0, 
	        centerX + ((x - firstCol + ringCol) % cacheCols) * tileSize, centerY + ringRowPixel, 0);
	     	
	     	// Optionally draw overlay
	     	if (overlayLayer != null && tiles[1][lastRow][x] != 255) {
	     		GameCanvas.drawRegion(bufferGraphics, overlayLayer, 
	      	    tiles[1][lastRow][x] % tilesPerRow * tileSize, tiles[1][lastRow][x] / tilesPerRow * tileSize,
	      	    tileSize, tileSize, 0, centerX + ((x - firstCol + ringCol) % cacheCols) * tileSize, centerY + ringRowPixel, 0);		     	
	     	}
	     	
	    }
	    ringRow = ringRow < cacheRows - 1 ? ringRow + 1 : 0;
	    ringRowPixel = ringRow * tileSize;
	  } 
	  else if (scrollY < firstRowPixel && delta < 0) {
	    firstRow--;
	    firstRowPixel = firstRow * tileSize;
	    lastRow--;
	    ringRow = ringRow > 0 ? ringRow - 1 : cacheRows - 1;	    
	    ringRowPixel = ringRow * tileSize;	  
	    
	    for (int x = firstCol; x <= lastCol; x++) {
	    	GameCanvas.drawRegion(bufferGraphics, baseLayer, 
	        tiles[0][firstRow][x] % tilesPerRow * tileSize,
	        tiles[0][firstRow][x] / tilesPerRow * tileSize, tileSize, tileSize, 0,
	        centerX + ((x - firstCol + ringCol) % cacheCols) * tileSize, centerY + ringRowPixel, 0);
	      	
	      	// Optionally draw overlay
	      	if (overlayLayer != null && tiles[1][firstRow][x] != 255) {
	      		GameCanvas.drawRegion(bufferGraphics, overlayLayer, 
	      	    tiles[1][firstRow][x] % tilesPerRow * tileSize, tiles[1][firstRow][x] / tilesPerRow * tileSize,
	      	    tileSize, tileSize, 0, centerX + ((x - firstCol + ringCol) % cacheCols) * tileSize, 
	      	    centerY + ringRowPixel, 0);
	      	}	      	
	    }
	  }	  
  }
  
  /**
   * Manual scroll, capped at one tile per call per axis so the cache never has to shift more than
   * one column or row. It also stops any running animation.
   */
  final public void scrollBy(int deltaX, int deltaY) {
	  
	// alright, do it
	updating = true;
	  
	// stop scrolling now
	animating = false;
	
	// check scroll deltas for sanity
	if (deltaX > tileSize) deltaX = tileSize; else if (deltaX < -tileSize) deltaX = -tileSize;
	if (deltaY > tileSize) deltaY = tileSize; else if (deltaY < -tileSize) deltaY = -tileSize;
	  
	if (scrollableX)
		scrollColumns(deltaX);		

	if (scrollableY)
		scrollRows(deltaY);		

	updating = false;
  }
  
  /**
   * Moves toward targetX/targetY at speedX/speedY pixels per second. fracX/fracY carry thousandths
   * of a pixel between frames, so slow speeds still move. Example: speed 50 over a 16 ms frame
   * adds 800, which is no pixel yet.
   */
  final public void update() {
	  
	if (animating) {
		updating = true;
		
	    // After a gap of more than a second, lastTime is set on first use only. The dt below is
	    // still measured from lastTime.
	    if (Midlet.frameStart - lastStepTime > 1000) {
	    	lastStepTime = Midlet.frameStart;
	      
	        if (lastTime == 0) lastTime = lastStepTime;
	    }
	    long dt = Midlet.frameStart - lastTime;
	    lastTime = Midlet.frameStart;
	  
		// update x axis
		fracX += speedX * dt;
		int delta = fracX / 1000;
		
		// snap to target position if moving further yields overshoot
	    if ((targetX - scrollX) * (targetX - scrollX - delta) <= 0) {
	    	delta = targetX - scrollX;
	    	speedX = 0;
	    }
	    	    
	    // scroll within map plane
		if (scrollableX && delta != 0) {
			scrollColumns(delta);
	        // Only whole pixels already applied leave the accumulator. A locked axis keeps
	        // accumulating.
	        fracX %= 1000;
		}	    
		
		// mirror for y axis
	    if (dt != 0) fracY += speedY * dt;
	    delta = fracY / 1000;
	    if ((targetY - scrollY) * (targetY - scrollY - delta) <= 0) {
	    	delta = targetY - scrollY;
	    	speedY = 0;
	    }	
		if (scrollableY && delta != 0) {
			scrollRows(delta);
	        fracY %= 1000;
		}	    
		    
		// stop animation if target position is reached
		if (targetX == scrollX && targetY == scrollY) animating = false;			
		  
		updating = false;
	}
  }
  
  final public void dispose() {
	  
	  buffer = null;
	  bufferGraphics = null;
	  tiles = null;
	  baseLayer = null;
	  overlayLayer = null;
	  
	  System.gc();
	  Thread.yield();
  }
  
  /**
   * Shifts the animation clocks by a paused span, so the next dt leaves out that span.
   */
  final public void advanceTime(long deltaTime) {
	  lastTime += deltaTime;
	  lastStepTime += deltaTime;
  }
  
  /**
   * Copies the visible window out of the ring buffer. Nothing is drawn while the buffer is being
   * changed.
   */
  final public void paint(Graphics graphics) {
	  
	// update backbuffer region shown
	if (updating) return;
	offsetX = scrollX - firstColPixel;
	offsetY = scrollY - firstRowPixel;
	// A view that starts past the right or bottom edge of the buffer starts in its wrapped part.
	if (ringColPixel + offsetX >= cacheWidth) offsetX -= cacheWidth;
	if (ringRowPixel + offsetY >= cacheHeight) offsetY -= cacheHeight;
	// drawWidth is the part of the view that fits before the right edge of the buffer. The rest
	// wraps to buffer x = 0.
	if (ringColPixel + offsetX + viewWidth < cacheWidth) drawWidth = viewWidth;
	else drawWidth = cacheWidth - ringColPixel - offsetX;
	if (ringRowPixel + offsetY + viewHeight < cacheHeight) drawHeight = viewHeight;
	else drawHeight = cacheHeight - ringRowPixel - offsetY;
	
	// Ring buffer is not wrapped, draw it in one piece
	if (ringCol == 0 && ringRow == 0) 
	{
		// With no wrap, the cached region maps straight onto the view.
		GameCanvas.drawRegion(graphics, buffer, scrollX - firstColPixel, scrollY - firstRowPixel, viewWidth, viewHeight, 
				0, viewX, viewY, 0);
	} 
	else 
	{
		// Ring buffer method: draw the up to four wrapped parts
		if (drawWidth > 0 && drawHeight > 0) GameCanvas.drawRegion(graphics, buffer,	
	        ringColPixel + offsetX, ringRowPixel + offsetY, drawWidth, drawHeight, 0, viewX, viewY, 0);
	    
	   	// The right strip of the view comes from the wrapped-around left part of the buffer.
	   	if (drawHeight > 0 && drawWidth < viewWidth) GameCanvas.drawRegion(graphics, buffer, 
	      	0, ringRowPixel + offsetY, viewWidth - drawWidth, drawHeight, 0, viewX + drawWidth, viewY, 0);
	    
	     // The bottom strip comes from the wrapped top rows.
	     if (drawWidth > 0 && drawHeight < viewHeight) GameCanvas.drawRegion(graphics, buffer, 
	      	ringColPixel + offsetX, 0, drawWidth, viewHeight - drawHeight, 0, viewX, viewY + drawHeight, 0);
	      
	     // The bottom-right corner wraps on both axes.
	     if (drawHeight < viewHeight && drawWidth < viewWidth) GameCanvas.drawRegion(graphics, buffer, 
	      	0, 0, viewWidth - drawWidth, viewHeight - drawHeight, 0, viewX + drawWidth, viewY + drawHeight, 0);    
	    }    	  
  }
  
}
