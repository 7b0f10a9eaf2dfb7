/*
 * Loads a layered tile map with placed objects from a packed byte array and shows the visible part
 * of it on a 240 by 320 screen, scrolling smoothly. The constructor parses the header and layers,
 * loads the sprites named by id, and records which objects cover each map cell. It then either
 * builds an off-screen tile buffer or loads a scrolling background image. With a buffer, paint
 * calls updateBuffer, which redraws only the columns and rows that scrolled into view into a
 * wrap-around buffer tracked by wrapX and wrapY, then copies the buffer in four pieces; with a
 * background, paint draws every visible tile and object directly each frame. scrollTo sets a
 * target that stepScroll approaches one step per call, and a static global offset is added to
 * every instance's offset.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen geometry is fixed at 240 by 320 pixels; that size appears as literals throughout instead
 * of being read from the canvas.
 */
public final class Timeline
{
	/**
	 * Number of stepScroll calls a scroll takes; setScrollSteps keeps it at 1 or more.
	 */
	int scrollSteps = 1;
	/**
	 * Per-step pixel movement and the steps remaining; while scrollFramesLeft is above 0 a scroll
	 * is running and scrollTo ignores new targets.
	 */
	private int scrollDx, scrollDy, scrollFramesLeft = 0;

	/**
	 * Pixel translation of the map on screen, 0 or negative when set through scrollTo;
	 * globalOffsetX and globalOffsetY are added to it everywhere it is used.
	 */
	int offsetX, offsetY;
	/**
	 * Tiles needed to cover the screen, rounded up; the buffer and the drawing loops use one more
	 * than this in each direction.
	 */
	int viewTilesW, viewTilesH;
	/**
	 * Origin of the wrap-around buffer in tiles: the physical column and row that hold the first
	 * visible map column and row.
	 */
	int wrapX, wrapY;
	/**
	 * First map column and row that the buffer held at the last updateBuffer call, used to detect
	 * whole-tile scrolling.
	 */
	private int lastCol, lastRow;
	/**
	 * When set, the next updateBuffer redraws the whole buffer instead of just the strips that
	 * scrolled in.
	 */
	boolean needsRedraw;
	
	/**
	 * Tile graphics; tile values count through the frames of these sprites end to end.
	 */
	Sprite animSprites[];
	/**
	 * Object sprites, indexed by the first field of each object record.
	 */
	Sprite sprites[];
	/**
	 * Indices of the layers that are painted, in file order, so later layers paint over earlier
	 * ones.
	 */
	byte drawLayers[];
	
    /**
     * Packed ids: the top byte names a data table and the low 24 bits an entry in it, as resolved
     * in loadSprites.
     */
    int animSpriteIds[]; 
    int spriteIds[]; 
    int mapCols;
    int mapRows;
    /**
     * Tile size in pixels, read as signed bytes; every view and buffer size below divides by
     * these.
     */
    int tileW, tileH;

	private int layerCount;
	/**
	 * First layer of type 99, or 0 if none.
	 */
	int characterLayer;
	/**
	 * Per layer the four single-byte descriptor fields: type, encoding, id width, coordinate
	 * width.
	 */
	byte layerTypes[][];
    private boolean loaded = false;
	/**
	 * Per layer either a row-major grid of mapRows * mapCols cell values (encodings 0 and 1) or
	 * five ints per object record (encoding 2).
	 */
	int layerData[][];
	
	/**
	 * For each object layer (by its position in objectLayers) and each cell, the numbers of the
	 * records overlapping that cell.
	 */
	int cellSpriteIndex[][][];
    /**
     * Layer indices of type 99 or 115; drawCell relies on this matching the non-tile entries of
     * drawLayers.
     */
    private byte objectLayers[];
    
	/**
	 * Wrap-around buffer, viewTilesW + 1 tiles wide and viewTilesH + 1 tall; null when a
	 * background image is used.
	 */
	Image bufferImage;
	Graphics bufferGraphics;
	int anchorLayer;

	/**
	 * Static, so the same extra offset applies to every Timeline instance.
	 */
	static int globalOffsetX, globalOffsetY;
    
    Image backgroundImage;
    /**
     * Left edges of two copies of the background, kept one image width apart so one follows the
     * other.
     */
    int bgX1, bgX2;
    /**
     * Pixels both background copies move per paint call; its sign picks the direction.
     */
    int bgSpeed;

    public Timeline(byte data[], int backgroundId, int backgroundSpeed)
    {
        // The try is needed because the String constructor that names a charset declares
        // UnsupportedEncodingException, an IOException; if it were thrown, the rest of the parsing
        // would be skipped and the fields would keep their defaults.
        try
        {
            // The first four bytes are skipped; next comes a two-byte length read by
            // MainCanvas.bytesToShort, then that many title bytes.
            int pos = 4;
            byte buf[] = new byte[2];
            System.arraycopy(data, pos, buf, 0, buf.length);
            pos += buf.length;
            byte title[] = new byte[MainCanvas.bytesToShort(buf)];
            System.arraycopy(data, pos, title, 0, title.length);
            
            pos += title.length;

            // header string; decoded but not used
            new String(title, "utf-8");
            
            // Fixed 20-byte header: bytes 0-1 columns, 2-3 rows, 8-9 layer count, each
            // little-endian, then byte 10 tile width and byte 11 tile height; the remaining bytes
            // are not read.
            buf = new byte[20];
            System.arraycopy(data, pos, buf, 0, buf.length);
            pos += buf.length;
					
            // Masking keeps the result in 0..65535: bytes 0x2C and 0x01 give 0x2C | 0x100 = 300.
            mapCols = (buf[0] & 0xFF) | ((buf[1] << 8) & 0xFFFF);
            mapRows = (buf[2] & 0xFF) | ((buf[3] << 8) & 0xFFFF);

            layerCount = (buf[8] & 0xFF) | ((buf[9] << 8) & 0xFFFF);
            tileW = (buf[10]);
            tileH = (buf[11]);

            // A one-byte count of tile sprite ids follows, then each id as four bytes through
            // MainCanvas.bytesToInt; the count is a signed byte.
            buf = new byte[1];
            System.arraycopy(data, pos, buf, 0, buf.length);
            pos += buf.length;
            animSpriteIds = new int[buf[0]];
            for (int i = 0; i < animSpriteIds.length; i++)
            {
                byte word[] = new byte[4];
                System.arraycopy(data, pos, word, 0, word.length);
                pos += word.length;
                animSpriteIds[i] = MainCanvas.bytesToInt(word);
            }
            buf = new byte[1];
            System.arraycopy(data, pos, buf, 0, buf.length);
            pos += buf.length;
            // Same layout for the object sprite ids, which become sprites[] in the same order.
            spriteIds = new int[buf[0]];
            for (int i = 0; i < spriteIds.length; i++)
            {
                byte word[] = new byte[4];
                System.arraycopy(data, pos, word, 0, word.length);
                pos += word.length;
                spriteIds[i] = MainCanvas.bytesToInt(word);
            }
	    // Each layer has an 8-byte descriptor: type, encoding, id width, coordinate width, a
	    // two-byte data offset and a two-byte data length. layerTypes keeps the first four for
	    // later lookups, while layerInfo also holds offset and length and is used only while
	    // parsing.
	    layerTypes = new byte[layerCount][4];
	        
	    int layerInfo[][] = new int[layerCount][6];
	    for (int i = 0; i < layerCount; i++)
	    {
	        buf = new byte[1];
	        System.arraycopy(data, pos, buf, 0, buf.length);
	        pos += buf.length;
									
	        layerInfo[i][0] = layerTypes[i][0] = buf[0];
									
	        buf = new byte[1];
	        System.arraycopy(data, pos, buf, 0, buf.length);
	        pos += buf.length;
									
	        layerInfo[i][1] = layerTypes[i][1] = buf[0];
									
	        buf = new byte[1];
	        System.arraycopy(data, pos, buf, 0, buf.length);
	        pos += buf.length;
									
	        layerInfo[i][2] = layerTypes[i][2] = buf[0];
									
	        buf = new byte[1];
	        System.arraycopy(data, pos, buf, 0, buf.length);
	        pos += buf.length;
									
	        layerInfo[i][3] = layerTypes[i][3] = buf[0];
									
	        buf = new byte[2];
	        System.arraycopy(data, pos, buf, 0, buf.length);
	        pos += buf.length;
	        layerInfo[i][4] = MainCanvas.bytesToShort(buf);
									
	        buf = new byte[2];
	        System.arraycopy(data, pos, buf, 0, buf.length);
	        pos += buf.length;
			layerInfo[i][5] = MainCanvas.bytesToShort(buf);
	    }

	    layerData = new int[layerCount][];
	    for (int i = 0; i < layerCount; i++)
	    {
	        // Encoding 0 is a dense row-major grid read from the absolute offset in data; the
	        // length field is not used.
	        if (layerInfo[i][1] == 0)
	        {
	            layerData[i] = new int[mapRows * mapCols];
	            pos = layerInfo[i][4];
	            for (int j = 0; j < mapRows * mapCols; j++)
	            {
                    // Each cell takes id-width bytes; a width other than 1, 2 or 4 still advances
                    // pos but leaves the cell 0.
                    buf = new byte[layerInfo[i][2]];
                    System.arraycopy(data, pos, buf, 0, buf.length);
                    pos += buf.length;
                    switch(layerInfo[i][2])
                    {
                        case 1:
                            layerData[i][j] = buf[0];
                            break;
                        case 2:
                            layerData[i][j] = (buf[0] & 0xFF) + (buf[1] << 8);
                            break;
                        case 4:
                            layerData[i][j] = ((buf[0] & 0xFF) + (((buf[1] & 0xFF) << 8)) + (((buf[2] & 0xFF) << 16))
                                        + (buf[3] << 24));
                            break;
                    }
                    // Values below -1 are shifted up by 256, so a one-byte 0xFF stays -1 while
                    // 0xFE (-2) becomes 254 and 0x80 (-128) becomes 128.
                    if (layerData[i][j] < -1) layerData[i][j] += 256;

                }
	        }
	        else if (layerInfo[i][1] == 1)
	        {
                // Encoding 1 is a sparse list of id, column and row records; every cell starts at
                // -1 and only listed cells get an id.
                layerData[i] = new int[mapRows * mapCols];
                buf = new byte[layerInfo[i][5]];
                System.arraycopy(data, layerInfo[i][4], buf, 0, buf.length);
                // Copying the bytes into shorts and adding 256 to negatives gives values 0..255,
                // so the multi-byte sums below need no masking.
                short unsigned[] = new short[buf.length];
                for (int b = 0; b < buf.length; b++) {
                    unsigned[b] = buf[b];
                    if (unsigned[b] < 0) unsigned[b] += 256;
                }
                for (int c = 0; c < layerData[i].length; c++) {
                    layerData[i][c] = -1;
                }
                int at = 0;
                // x steps by the record size from the descriptor, where coordinate code 3 means
                // four bytes per coordinate, while at moves by the bytes actually read; the two
                // agree for id widths 1, 2, 4 and codes 1, 2, 3. Example: id width 2 with code 1
                // gives 4-byte records of id low, id high, column, row.
                for (int x = 0; x < unsigned.length; x += (layerInfo[i][2] + ((layerInfo[i][3] == 3 ? 4 : layerInfo[i][3]) * 2))) {
                    int row = 0;
                    int col = 0;
                    int id = 0;

                    switch(layerInfo[i][2]) {
                        case 1:
                            id = unsigned[at];
                            ++at;
                            break;
                        case 2:
                            id = unsigned[at] + (unsigned[at + 1] << 8);
                            at += 2;
                            break;
                        case 4:
                            id = unsigned[at] + (unsigned[at + 1] << 8) + (unsigned[at + 2] << 16) + (unsigned[at + 3] << 24);
                            at += 4;
                            break;
                    }
                    switch(layerInfo[i][3])
                    {
                        case 1:
                            col = unsigned[at];
                            ++at;
                            row = unsigned[at];
                            ++at;
                            break;
                        case 2:
                            col = unsigned[at] + (unsigned[at + 1] << 8);
                            at += 2;
                            row = unsigned[at] + (unsigned[at + 1] << 8);
                            at += 2;
                            break;
                        case 3:
                            col = unsigned[at] + (unsigned[at + 1] << 8) + (unsigned[at + 2] << 16) + (unsigned[at + 3] << 24);
                            at += 4;
                            row = unsigned[at] + (unsigned[at + 1] << 8) + (unsigned[at + 2] << 16) + (unsigned[at + 3] << 24);
                            at += 4;
                            break;
                    }
                    // A later record for the same cell overwrites an earlier one.
                    layerData[i][row * mapCols + col] = id;
                }
	        }
            else if (layerInfo[i][1] == 2) {
                // Encoding 2 holds objects. Each 9-byte record becomes five ints: sprite index,
                // action, a signed short, then the two values used as x and y positions.
                byte raw[] = new byte[layerInfo[i][5]];
                System.arraycopy(data, layerInfo[i][4], raw, 0, raw.length);
                short unsigned[] = new short[raw.length];
                for (int b = 0; b < raw.length; b++) {
                    unsigned[b] = raw[b];
                    if (unsigned[b] < 0) unsigned[b] += 256;
                }
                // Records are taken as 9 bytes each whatever the header widths say, because at
                // advances 9 per record.
                layerData[i] = new int[unsigned.length / 9 * 5];
                // With 27 data bytes the array holds three records, 15 ints; record k starts at
                // layerData[i][k * 5].
                int at = 0;
                int out = 0;
                for (int x = 0; x < unsigned.length; x += (layerInfo[i][2] + (layerInfo[i][3] * 2))) {
                    layerData[i][out] = unsigned[at] + (unsigned[at + 1] << 8);
                    layerData[i][out + 1] = unsigned[at + 2];
                    // The cast to short makes bytes 3-4 signed: 0xFF, 0xFF gives -1 rather than
                    // 65535.
                    layerData[i][out + 2] = (short)((unsigned[at + 3]) + (unsigned[at + 4] << 8));
                    out += 3;
                    at += 5;
                    layerData[i][out] = unsigned[at] + (unsigned[at + 1] << 8);
                    ++out;
                    at += 2;
                    layerData[i][out] = unsigned[at] + (unsigned[at + 1] << 8);
                    ++out;
                    at += 2;
                }
            }
        }
    }
    catch (IOException e) {
	}

    // Tiles needed to cover 240 by 320 pixels, rounded up: tileW 16 gives 15 columns, tileW 32
    // gives 8 because 240 / 32 leaves 16.
    viewTilesW = 240 % tileW == 0 ? 240 / tileW : (240 / tileW) + 1;
    viewTilesH = 320 % tileH == 0 ? 320 / tileH : (320 / tileH) + 1;
	drawLayers = findDrawLayers();
	anchorLayer = findAnchorLayer();
	needsRedraw = true;
	findCharacterLayer();

	// Sprites must exist before the cell index is built, since it positions them to measure their
	// bounds.
	loadSprites();

	objectLayers = findObjectLayers();

	// for every object layer and map cell: indices of the sprites overlapping that cell
	cellSpriteIndex = new int[objectLayers.length][this.mapRows * this.mapCols][];
    // Two passes per object layer: the first counts the records overlapping each cell so each
    // cell's array gets its exact size, the second writes the record numbers using counts as
    // per-cell cursors. Both passes must compute identical cell ranges, or the second pass writes
    // past an array.
    for (int u = 0; u < objectLayers.length; u++) {
	    int counts[] = new int[this.mapRows * this.mapCols];
		
	    for (int i = 0; i < layerData[objectLayers[u]].length / 5; i++)
	    {
                // One sprite object serves every record with the same sprite index, so its
                // animation and position are set for this record before its bounds are read.
                sprites[ layerData[objectLayers[u]][i*5] ].setAnimation(layerData[objectLayers[u]][i*5+1], true);
				
		sprites[layerData[objectLayers[u]][i*5]].setPosition(layerData[objectLayers[u]][i*5+3], layerData[objectLayers[u]][i*5+4]);
				
		// The cell range rounds left and top down and right and bottom up, with right and bottom
		// exclusive. Example: tileW 16, x 10, right 40 gives tLeft 0 and tRight 40 / 16 = 2,
		// raised to 3 because 40 % 16 is 8, so columns 0, 1 and 2.
		int tLeft = sprites[layerData[objectLayers[u]][i*5]].getX() / this.tileW;
		int tTop = sprites[layerData[objectLayers[u]][i*5]].getY() / this.tileH;
		int tRight = sprites[layerData[objectLayers[u]][i*5]].getRight() / this.tileW;
		int tBottom = sprites[layerData[objectLayers[u]][i*5]].getBottom() / this.tileH;

		if (sprites[layerData[objectLayers[u]][i*5]].getRight() % this.tileW != 0) 
        {
            ++tRight;
        }
		if (sprites[layerData[objectLayers[u]][i*5]].getBottom() % this.tileH != 0) 
        {
            ++tBottom;
        }

		for (int y = tTop; y < tBottom; y++)
		{
		    for (int x = tLeft; x < tRight; x++)
		    {
                // Only the flattened index is range-checked; cells whose index falls outside the
                // grid are skipped.
                if ( ((y * this.mapCols) + x >= 0) && ((y * this.mapCols) + x <  counts.length) ) {
                    counts[(y * this.mapCols) + x]++;
                }
            }
		} 
	    }
	   			
	    for (int c = 0; c < counts.length; c++)
	    {
                cellSpriteIndex[u][c] = new int[counts[c]];	
	    }
	    // counts is reset and reused as the next free slot in each cell's array.
	    counts = new int[this.mapRows * this.mapCols];
	    for (int i = 0; i < layerData[objectLayers[u]].length / 5; i++)
	    {
                sprites[ layerData[objectLayers[u]][i*5] ].setAnimation(layerData[objectLayers[u]][i*5+1], true);
				
		sprites[layerData[objectLayers[u]][i*5]].setPosition(layerData[objectLayers[u]][i*5+3], layerData[objectLayers[u]][i*5+4]);

		int tLeft = sprites[layerData[objectLayers[u]][i*5]].getX() / this.tileW;
		int tTop = sprites[layerData[objectLayers[u]][i*5]].getY() / this.tileH;
		int tRight = sprites[layerData[objectLayers[u]][i*5]].getRight() / this.tileW;
		int tBottom = sprites[layerData[objectLayers[u]][i*5]].getBottom() / this.tileH;

		if (sprites[layerData[objectLayers[u]][i*5]].getRight() % this.tileW != 0) 
        {
            ++tRight;
        }
		if (sprites[layerData[objectLayers[u]][i*5]].getBottom() % this.tileH != 0) 
        {
            ++tBottom;
        }

		for (int y = tTop; y < tBottom; y++)
		{
		    for (int x = tLeft; x < tRight; x++)
		    {
                if ( ((y * this.mapCols) + x >= 0) && ((y * this.mapCols) + x <  counts.length) )
				{	
                    // The stored value is the record number i; readers multiply it by 5 to reach
                    // the record in layerData.
                    cellSpriteIndex[u][(y * this.mapCols) + x][counts[(y * this.mapCols) + x]] = i;
                    counts[(y * this.mapCols) + x]++;
                }
            }
            
		} 

            }
	    
        }

		// A background id of -1 selects buffered tile drawing; any other id loads that image
		// instead, no buffer is created, and paint then draws tiles directly every frame.
		if (backgroundId == -1)
		{
			createBuffer();
		}
		else
		{
			backgroundImage = MainCanvas.loadImage("/"+MainCanvas.toHex(backgroundId)+".png");
        	bgSpeed = backgroundSpeed;	
        	// For leftward movement the second copy starts one width to the right of the first,
        	// otherwise one width to the left, so paint can wrap each copy in behind the other.
        	if (backgroundSpeed < 0)
        	{
	            this.bgX1 = 0;
	            this.bgX2 = this.backgroundImage.getWidth();
        	}
        	else
        	{
	            this.bgX1 = 0;
	            this.bgX2 = -this.backgroundImage.getWidth();	
        	}
		}
	}

	/**
	 * Allocates the wrap-around buffer with viewTilesW + 1 columns and viewTilesH + 1 rows: with
	 * tileW 16 it is (15 + 1) * 16 = 256 pixels wide, with tileW 32 (7 + 2) * 32 = 288. It is
	 * cleared to black and then fully drawn at once, because needsRedraw is set before
	 * updateBuffer runs.
	 */
	public final void createBuffer()
	{
		// prepare buffered drawing
		bufferImage = Image.createImage(240 % tileW > 0 ? (240 / tileW + 2) * tileW : (240 / tileW + 1) * tileW, 320 % tileH > 0 ? (320 / tileH + 2) * tileH : (320 / tileH + 1) * tileH);
		bufferGraphics = bufferImage.getGraphics();
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
		needsRedraw = true;
		updateBuffer();
	}

    /**
     * Builds animSprites and sprites from packed ids. The top byte, kept in place by >> 24 << 24
     * and written in hex, names the table loaded through MainCanvas.loadDataIndex, and the low 24
     * bits select the entry; value 1 of the entry names the .sprite file and value 0 the .png
     * file. Example: id 0x02000005 gives table name 2000000 and entry 5.
     */
    private void loadSprites()
    {
	    animSprites = new Sprite[animSpriteIds.length];
	    for (int i = 0; i < animSprites.length; i++)
	    {
    		int table = MainCanvas.loadDataIndex(Integer.toHexString(animSpriteIds[i] >> 24 << 24));
		int spriteId = MainCanvas.readValue(table, animSpriteIds[i] & 0x00FFFFFF, 1);
			int imgId = MainCanvas.readValue(table, animSpriteIds[i] & 0x00FFFFFF, 0);
			
			animSprites[i] = new Sprite(MainCanvas.loadSprite("/"+MainCanvas.toHex(spriteId)+".sprite"), MainCanvas.loadImage("/"+ MainCanvas.toHex(imgId) +".png"));
	    }

	    sprites = new Sprite[spriteIds.length];
	    for (int i = 0; i < sprites.length; i++)
	    {
	    	int table = MainCanvas.loadDataIndex(Integer.toHexString(spriteIds[i] >> 24 << 24));
			int spriteId = MainCanvas.readValue(table, spriteIds[i] & 0x00FFFFFF, 1);
			int imgId = MainCanvas.readValue(table, spriteIds[i] & 0x00FFFFFF, 0);
			sprites[i] = new Sprite(MainCanvas.loadSprite("/"+MainCanvas.toHex(spriteId)+".sprite"), MainCanvas.loadImage("/"+ MainCanvas.toHex(imgId) +".png"));
	    }	
    }

    /**
     * Maps a layer index to its position in objectLayers and cellSpriteIndex, or -1 if the layer
     * is not an object layer.
     */
    public final int indexOfObjectLayer(int layer)
    {
	for (int j = 0; j < objectLayers.length; j++)
	{
            if (layer == objectLayers[j]) return j;
	}
	return -1;
    }

    /**
     * A floor of 1 keeps the divisions in scrollTo from dividing by zero.
     */
    public final void setScrollSteps(int steps)
    {
        scrollSteps = steps > 0 ? steps : 1;
    }

    /**
     * Moves an active scroll one step and returns false; returns true once no steps are left,
     * including when no scroll was started. Because scrollTo truncates the step, the end point can
     * differ from the target: 0 to -100 over 3 steps moves -33 each time and stops at -99.
     */
    public final boolean stepScroll()
    {
        if(scrollFramesLeft > 0)
        {
            scrollFramesLeft--;
            offsetX += scrollDx;
            offsetY += scrollDy;

            return false;
        }
        return true;
    }
    
    /**
     * Paints every object overlapping map cell (x / tileW, y / tileH) of an object layer into g,
     * with the cell's top left at sx, sy. Each object is clipped to that one cell, so an object
     * spanning several cells is drawn piece by piece as each cell is drawn, which lets the buffer
     * redraw single cells. x and y must lie inside the map, because cellSpriteIndex is indexed
     * without wrapping; the caller's clip is restored at the end.
     */
    private void drawCell(Graphics g, int layer, int x, int y, int sx, int sy)
    {
    	int clipX = g.getClipX();
    	int clipY = g.getClipY();
    	int clipW = g.getClipWidth();
    	int clipH = g.getClipHeight();

	// Only layers of type 99 or 115 reach here, and those are exactly the object layers, so
	// objectLayer is never -1.
	int objectLayer = indexOfObjectLayer(layer);
        int col = x / tileW;
        int row = y / tileH;
        if (cellSpriteIndex[objectLayer][(row * mapCols) + col].length <= 0) return;
        for (int k = 0; k < cellSpriteIndex[objectLayer][ (row * mapCols) + col ].length; k++)
        {
            int record = cellSpriteIndex[objectLayer][((row * mapCols) + col)][k] * 5;
                int spriteIndex = layerData[layer][record];
                int action = layerData[layer][record+1];
                int objX = layerData[layer][record+3];
                int objY = layerData[layer][record+4];

                sprites[spriteIndex].setAnimation(action, true);
                g.setClip(sx, sy, tileW, tileH);
                // Placing the sprite at sx minus the cell's distance from the object puts the
                // right slice inside the clip: for a cell at x 32 and an object at x 20 the sprite
                // goes to sx - 12.
                sprites[layerData[layer][record]].setPosition(sx - (x - objX), sy - (y - objY));
                sprites[layerData[layer][record]].paint(g);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
        
    /**
     * Picks the first layer of type 99; with none, characterLayer stays 0.
     */
    private void findCharacterLayer()
    {
	for (int i = 0; i < layerTypes.length; i++)
	{
            if (layerTypes[i][0] == 99)
		{
			characterLayer = i;		
			break;
		}
	}
    }


    /**
     * Starts a scroll that centres pixel (x, y) on the screen, ignored while another scroll runs.
     * The target is clamped so the map never leaves a gap: with tileW 16 and 40 columns the map is
     * 640 wide, and x 600 gives -480, clamped to -400. The lower clamp is applied first, so a map
     * narrower than the screen ends at 0.
     */
    public final void scrollTo(int x, int y)
    {
        if(scrollFramesLeft > 0) return;
        scrollFramesLeft = scrollSteps;

	int tox, toy;
	
	tox = -(x - 120);
	toy = -(y - 160);
	
	if (tox < -(tileW * mapCols - 240))
	{
            tox = -(tileW * mapCols - 240);
	}
	if (toy < -(tileH * mapRows - 320))
	{
            toy = -(tileH * mapRows - 320);
	}
	if (tox > 0) tox = 0;
	if (toy > 0) toy = 0;

        // Steps are whole pixels; the remainder of each division is dropped.
        scrollDx = (tox - offsetX) / scrollSteps;
        scrollDy = (toy - offsetY) / scrollSteps;	
    }

    /**
     * Three outcomes: with no background and a buffer, the buffer is updated and copied to g; with
     * neither, nothing is drawn; with a background, it is drawn and then every visible tile and
     * object is drawn directly.
     */
    public final void paint(Graphics g)
    {
    	int i, j, row;

        if (backgroundImage == null) 
        {
        	if (bufferImage != null && bufferGraphics != null)
        	{
				// use buffer
            updateBuffer();
            // Sub-tile shift of the first tile. Java's % keeps the sign of the dividend, so offset
            // -37 with tileW 16 gives -5; a positive offset such as 5 becomes -(16 - 5) = -11,
            // matching the extra column updateBuffer starts one tile earlier.
            final int st_x = (offsetX + globalOffsetX) % tileW;
            int st_y = (offsetY + globalOffsetY) % tileH;
            if (offsetY + globalOffsetY > 0) st_y = -(tileH - st_y);
            int st2_x = st_x;
            if (offsetX + globalOffsetX > 0) st2_x = -(tileW - st_x);

            // Clears the whole area the buffer copy can cover, using g's current colour.
            g.setClip(0, 0, 240 + tileW, 320 + tileH);
			g.fillRect(0, 0, 240 + tileW, 320 + tileH);

            // tl
            g.setClip(st2_x, st_y, (viewTilesW + 1 - wrapX) * tileW, (viewTilesH + 1 - wrapY) * tileH);
            // The buffer holds the first visible column at physical column wrapX and the first row
            // at wrapY, so it is copied in four clipped pieces: physical columns from wrapX on go
            // to the left of the screen and those before wrapX follow, and likewise for rows.
            // Example: 16 buffer columns with wrapX 3 show physical columns 3..15 in screen
            // columns 0..12 and columns 0..2 in 13..15.
            g.drawImage(bufferImage, st2_x - wrapX * tileW, st_y - wrapY * tileH, 0);
			// tr
            g.setClip(st2_x + (viewTilesW + 1 - wrapX) * tileW, st_y, wrapX * tileW, (viewTilesH + 1 - wrapY) * tileH);
            g.drawImage(bufferImage, st2_x + (viewTilesW + 1 - wrapX) * tileW, st_y - wrapY * tileH, 0);
			// bl
            g.setClip(st2_x, st_y + (viewTilesH + 1 - wrapY) * tileH, (viewTilesW + 1 - wrapX) * tileW, wrapY * tileH);
            g.drawImage(bufferImage, st2_x - wrapX * tileW, st_y + (viewTilesH + 1 - wrapY) * tileH, 0);
			// br
            g.setClip(st2_x + (viewTilesW + 1 - wrapX) * tileW, st_y + (viewTilesH + 1 - wrapY) * tileH, wrapX * tileW, wrapY * tileH);
            g.drawImage(bufferImage, st2_x + (viewTilesW + 1 - wrapX) * tileW, st_y + (viewTilesH + 1 - wrapY) * tileH, 0);
			// Leaves the clip as the whole screen for whatever is painted next.
			g.setClip(0, 0, 240, 320);

            return;
            }
            return;

        } else {
        	// Each copy is drawn before its position moves, so a move shows on the next frame.
        	g.drawImage(backgroundImage, bgX1, 0, 0);
        	bgX1 += bgSpeed;
        	if (bgSpeed < 0)
        	{
		        // With width 240 and speed -2 the copies start at 0 and 240; when the first
		        // reaches -242 the second is at -2, and resetting to 240 - 2 = 238 puts the first
		        // right behind it.
		        if (bgX1 < -backgroundImage.getWidth()) 
		        {
                    bgX1 = backgroundImage.getWidth() + bgSpeed;
		        }
	    	}
        	else
        	{
		        // Mirrored case: with width 240 and speed 2 the copies start at 0 and -240; when
		        // the first reaches 242 it jumps to 240 - 480 + 2 = -238, one width left of the
		        // second at 2.
		        if (bgX1 > 240) 
		        {
                    bgX1 = 240 - backgroundImage.getWidth() - backgroundImage.getWidth() + bgSpeed;
		        }	    	
        	}
        	// With speed 0 the second copy is neither drawn nor moved.
        	if (bgSpeed != 0)
        	{
	        	g.drawImage(backgroundImage, bgX2, 0, 0);
	        	bgX2 += bgSpeed;
	        	if (bgSpeed < 0)
	        	{
		        	if (bgX2 < -backgroundImage.getWidth()) 
		        	{
			            bgX2 = backgroundImage.getWidth() + bgSpeed;
		        	}
	        	}
	        	else
	        	{
		        	if (bgX2 > 240) 
		        	{
			            bgX2 = 240 - backgroundImage.getWidth() - backgroundImage.getWidth() + bgSpeed;
		        	}	        		
	        	}
        	} 
        }

	int col, tile, base;
        
        // First visible map column and row; a positive offset means the map edge is inside the
        // screen, so one more column or row before it is drawn and the shift becomes negative, as
        // in the buffered path.
        int startCol = -(offsetX + globalOffsetX) / tileW;
        int startRow = -(offsetY + globalOffsetY) / tileH;

        if (offsetY + globalOffsetY > 0) {
            startRow--;
        }

        if (offsetX + globalOffsetX > 0) {
            startCol--;
        }

        // One tile more than the view, covering the partly shown column and row at the far edges.
        int endCol = startCol + viewTilesW + 1;
        int endRow = startRow + viewTilesH + 1;

        int off_x = (offsetX + globalOffsetX) % tileW;
        int off_y = (offsetY + globalOffsetY) % tileH;
        if (offsetY + globalOffsetY > 0) {
            off_y = -(tileH - off_y);
	}
        if (offsetX + globalOffsetX > 0) {
            off_x = -(tileW - off_x);
        }

	for (j = 0; j < drawLayers.length; j++)
	{
            if (layerTypes[drawLayers[j]][0] == 116)
		{
				// Columns and rows are not bounded below; negative ones go through tileAt, which
				// wraps them to the other side of the map.
				for (col = startCol; col < endCol && col < mapCols; col++)
				{
		    		for (row = startRow; row < endRow && row < mapRows; row++)
		    		{
						// Tile values count the frames of all animSprites end to end: with frame
						// counts 10 and 6, tile 13 passes the first sprite, base becomes 10, and
						// frame 3 of the second is drawn; a tile of 16 or more matches no sprite
						// and nothing is drawn.
						tile = tileAt(col, row, drawLayers[j]);
						base = 0;
						for (i = 0; i < animSprites.length; i++)
						{
			    	    if (tile < base + animSprites[i].frameCount)
						{
				        	animSprites[i].paintFrame(g, tile - base, off_x + (col - startCol) * tileW, off_y + (row - startRow) * tileH);
			    		    break; 
						}
						else
						{
		    	    				base += animSprites[i].frameCount;
		    	    			}		
						}
		    		} 
				}
		}
		else
		{
		    // Other draw layers are object layers; each record is drawn whole at its map position
		    // plus the offsets, and sprites whose bounds lie fully outside the screen are skipped.
		    byte layer = drawLayers[j];
		
			for (int u = 0; u < layerData[layer].length / 5; u++)
			{
		    	sprites[layerData[layer][u*5]].setPosition(0, 0);
		    	sprites[layerData[layer][u * 5]].setAnimation(layerData[layer][u * 5 + 1], true);
						
		    	sprites[layerData[layer][u * 5]].setPosition(layerData[layer][u * 5 + 3] + offsetX + globalOffsetX, layerData[layer][u * 5 + 4] + offsetY + globalOffsetY);
		    	// draw only sprites that are on screen
		    	if (sprites[layerData[layer][u * 5]].getRight() > 0 && sprites[layerData[layer][u * 5]].getX() < 240 && sprites[layerData[layer][u * 5]].getBottom() > 0 && sprites[layerData[layer][u * 5]].getY() < 320)
		    	{
					sprites[layerData[layer][u * 5]].paint(g);
		    	}
			}
		}

	}
	
	// no extra buffer
        needsRedraw = false;
        // Only the direct drawing path reaches these resets; the buffered path has already
        // returned.
        wrapX = 0;
        wrapY = 0;
    }

    /**
     * Brings the wrap-around buffer up to date with the current offsets. When needsRedraw is set,
     * everything is redrawn with the origin at physical 0, 0; otherwise, if the first visible
     * column or row changed since the last call, only the columns and rows that came into view are
     * drawn, each over the slot of one that left, and wrapX and wrapY move to match. Sub-tile
     * movement needs no redraw, since paint applies it when copying.
     */
    public final void updateBuffer()
    {
    	if (bufferImage == null || bufferGraphics == null) return;
	int i, j, col, row, tile, base;
          
        int startCol = -(offsetX + globalOffsetX) / tileW;
        int startRow = -(offsetY + globalOffsetY) / tileH;

        if (offsetY + globalOffsetY > 0) startRow--;
        if (offsetX + globalOffsetX > 0) startCol--;

        int endCol = startCol + viewTilesW + 1;
        int endRow = startRow + viewTilesH + 1;
            
        if (needsRedraw)
        {
            // setup all buffer
	    bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240 + tileW, 320 + tileH);
            // Once release has cleared animSprites, the buffer is only cleared; needsRedraw stays
            // set, so the same happens on every later call.
            if (animSprites == null) return;
            // Cells outside the map are skipped and stay black, so no wrapping is needed here and
            // drawCell can take col * tileW directly.
            for (col = Math.max(startCol, 0); col < endCol && col < mapCols && col >= 0; col++)
	        {
                for (row = Math.max(startRow, 0); row < endRow && row < mapRows && row >= 0; row++)
		    {
		    	for (j = 0; j < drawLayers.length; j++)
		    	{
                    if (layerTypes[drawLayers[j]][0] == 116)
					{
	    	    		tile = tileAt(col, row, drawLayers[j]);

	    	    		base = 0;
		
    		        	for (i = 0; i < animSprites.length; i++)
	    	    		{
            				if (tile < base + animSprites[i].frameCount)
							{
            					animSprites[i].paintFrame(bufferGraphics, tile - base, (col - startCol) * tileW, (row - startRow) * tileH);
	    	        			break; 
	    	    			}
	    	    			else
	    	    			{
		    	    			base += animSprites[i].frameCount;
						    }	
						}
					}
					else
					{
					    drawCell(bufferGraphics, drawLayers[j], col * tileW, row * tileH, (col - startCol) * tileW, (row - startRow) * tileH);	
					}
	    		}
		    }           	
        	}
        	needsRedraw = false;
        	wrapX = 0;
        	wrapY = 0;
        	// Records which map column and row now sit at the buffer origin; the incremental path
        	// compares against these.
        	lastCol = startCol;
        	lastRow = startRow;
            
        }
        else if (startCol != lastCol || startRow != lastRow)
        {
            // scroll tiles
            if (startCol > lastCol)
			{
			    // draw each column entering on the right
			    for (i = 0; i < startCol - lastCol; i++)
			    {
				    // Scrolling right repeats once per column moved: the slot at physical column
				    // wrapX holds the column that left on the left and receives map column lastCol
				    // + i + viewTilesW + 1, the new rightmost. Rows still span from lastRow
				    // because the vertical change is handled afterwards.
				    for (row = lastRow, endRow = lastRow + viewTilesH + 1; row < endRow; ++row)
                    {
                        // Logical rows map to physical rows shifted by wrapY: with 21 buffer rows,
                        // lastRow 5 and wrapY 4, rows 5..21 land in physical rows 4..20 and rows
                        // 22..25 wrap to rows 0..3.
                        if (row < endRow - wrapY)
                        {
                            // The cell is cleared first because the slot still shows the column
                            // being replaced.
                            bufferGraphics.setColor(0x0);
                            bufferGraphics.fillRect(wrapX * tileW, (row - lastRow) * tileH + (wrapY * tileH), tileW, tileH);
                            for (j = 0; j < drawLayers.length; j++)
		    	            {
                    	        if (layerTypes[drawLayers[j]][0] == 116)
					            {
    							    tile = tileAt(lastCol + 1 + i + viewTilesW + 1 - 1, row, drawLayers[j]);
    							    base = 0;
    							    for (int k = 0; k < animSprites.length; k++)
    							    {
                	        			if (tile < base + animSprites[k].frameCount)
							            {
    		        					    animSprites[k].paintFrame(bufferGraphics, tile - base, (wrapX * tileW), (row - lastRow) * tileH + (wrapY * tileH));
	    	        					    break; 
	    	    				        }
        	    						else
    	    							{
	    			    	        		base += animSprites[k].frameCount;
    									}
    							    }
						        }
						        else
						        {
						            // Object layers get wrapped map coordinates here because
						            // drawCell does not wrap them itself, unlike tileAt.
						            drawCell(bufferGraphics, drawLayers[j], wrapColumn(lastCol + 1 + i + viewTilesW + 1 - 1) * tileW, wrapRow(row) * tileH, (wrapX * tileW), (row - lastRow) * tileH + (wrapY * tileH));
						        }
		    	            }
                        }
                        else
                        {
                            bufferGraphics.setColor(0x0);
                            bufferGraphics.fillRect(wrapX * tileW, (row - (endRow - wrapY)) * tileH, tileW, tileH);
                            for (j = 0; j < drawLayers.length; j++)
		    	            {
                    	        if (layerTypes[drawLayers[j]][0] == 116)
                    	        {
    							    tile = tileAt(lastCol + 1 + i + viewTilesW + 1 - 1, row, drawLayers[j]);
					        	    base = 0;
					        	    for (int k = 0; k < animSprites.length; k++)
					        	    {
                	    				if (tile < base + animSprites[k].frameCount)
	    						        {
                                            animSprites[k].paintFrame(bufferGraphics, tile - base, (wrapX * tileW), (row - (endRow - wrapY)) * tileH);
		    					            break; 
		    				            }
		    				            else
		    				            {
			    			        		base += animSprites[k].frameCount;
					    			    }	
								    }
						        }
						        else
						        {
						            drawCell(bufferGraphics, drawLayers[j], wrapColumn(lastCol + 1 + i + viewTilesW + 1 - 1) * tileW, wrapRow(row) * tileH, (wrapX * tileW), (row - (endRow - wrapY)) * tileH);
						        }
		    	            }
                        }
		            } // for

			    	// Draw, then advance: the next slot to the right now holds the leftmost
			    	// column. endCol - startCol equals viewTilesW + 1, the buffer's column count.
			    	wrapX++;
			    	if (wrapX >= endCol - startCol) wrapX = 0;
			    }
			}
			else if (startCol < lastCol)
			{
			    // draw each column entering on the left
			    for (i = 0; i < lastCol - startCol; i++)
			    {
                    // Scrolling left reverses the order: wrapX steps back first, reaching the slot
                    // of the old rightmost column, and map column lastCol - 1 - i is then drawn
                    // into it.
                    --wrapX;
			        if (wrapX < 0) wrapX = ((endCol - startCol) - 1);

			        for (row = lastRow, endRow = lastRow + viewTilesH + 1; row < endRow; row++)
                    {
                    	if (row < endRow - wrapY)
                        {
                            bufferGraphics.setColor(0x0);
                            bufferGraphics.fillRect(wrapX * tileW, (row - lastRow) * tileH + (wrapY * tileH), tileW, tileH);
                            for (j = 0; j < drawLayers.length; j++)
			    		    {
                    			if (layerTypes[drawLayers[j]][0] == 116)
                    			{
                            	    tile = tileAt(lastCol - 1 - i, row, drawLayers[j]);
                            	    base = 0;
		        	                for (int k = 0; k < animSprites.length; k++)
	        	    		        {
                	    			    if (tile < base + animSprites[k].frameCount)
		    			                {
    	            				        animSprites[k].paintFrame(bufferGraphics, tile - base, (wrapX * tileW), (row - lastRow) * tileH + (wrapY * tileH));
		    			                    break; 
		    			                }
		    			                else
		    			                {
                            	            base += animSprites[k].frameCount;
	    		   		                }	
		    		                }
	    	            	    }	
    		    	            else
    		            	    {
    			                	drawCell(bufferGraphics, drawLayers[j], wrapColumn(lastCol - 1 - i) * tileW, wrapRow(row) * tileH, (wrapX * tileW), (row - lastRow) * tileH + (wrapY * tileH));
    	                	    }
                    		}
                    	}
                        else
                        {
			            	bufferGraphics.setColor(0x0);
		                    bufferGraphics.fillRect(wrapX * tileW, (row - (endRow - wrapY)) * tileH, tileW, tileH);
	        	            for (j = 0; j < drawLayers.length; j++)
                    		{
        		    	    	if (layerTypes[drawLayers[j]][0] == 116)
                    	    	{
                            	    tile = tileAt(lastCol - 1 - i, row, drawLayers[j]);
		    		                base = 0;
									for (int k = 0; k < animSprites.length; k++)
		    				        {
                    		    	    if (tile < base + animSprites[k].frameCount)
									    {
					    		            animSprites[k].paintFrame(bufferGraphics, tile - base, (wrapX * tileW), (row - (endRow - wrapY)) * tileH);
		    		        	    		break; 
		    		        		    }
	    	            			    else
	        		    		        {
									        base += animSprites[k].frameCount;
				    		            }	
						            }
                    		    }
           		    	        else
                    		    {
				                    drawCell(bufferGraphics, drawLayers[j], wrapColumn(lastCol - 1 - i) * tileW, wrapRow(row) * tileH, (wrapX * tileW), (row - (endRow - wrapY)) * tileH);
		    	                }
                    		}
                    	}
			    	}
			    }
			}

            // This runs after the column pass, so drawBottomRow and drawTopRow see the updated wrapX
            // and the new startCol.
            if (startRow > lastRow)
            {
            // Each row that entered below is drawn over the slot at wrapY; drawBottomRow works out
            // the bottom row from the top row it is given.
            for (i = 0; i < startRow - lastRow; i++)
            {
                drawBottomRow(startCol, lastRow + 1 + i);
            }
            }
            
            if (startRow < lastRow)
            {
            // Rows that entered at the top are drawn nearest first, lastRow - 1 before lastRow -
            // 2, since drawTopRow steps wrapY back before each one.
            for (i = 0; i < lastRow - startRow; i++)
            {
                drawTopRow(startCol, lastRow - 1 - i);
            }
            }

            // The last position is updated only after both passes, so the column pass still works
            // in the old row range.
            lastCol = startCol;
	        
    	    lastRow = startRow;
        }
    }

    /**
     * Draws map row row + viewTilesH, the bottom row of a view whose top row is row, over physical
     * row wrapY, which held the row that scrolled out at the top, then advances wrapY modulo
     * viewTilesH + 1. Columns start at col and follow wrapX as rows do in the column pass: those
     * before endCol - wrapX go to (i - col + wrapX) tiles, the rest wrap to the start of the
     * buffer.
     */
    private void drawBottomRow(int col, int row)
    {
    	int i, j, tile, base;
       
        int endCol = col + viewTilesW + 1;
        int endRow = row + viewTilesH + 1;

        for (i = col; i < col + viewTilesW + 1; i++)
        {
            if (i < endCol - wrapX)
			{
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect((i - col) * tileW + (wrapX * tileW), (wrapY * tileH), tileW, tileH);

                for (j = 0; j < drawLayers.length; j++)
		        {
                    if (layerTypes[drawLayers[j]][0] == 116)
            	    {
    					tile = tileAt(i, endRow - 1, drawLayers[j]);
    					base = 0;
    					for (int k = 0; k < animSprites.length; k++)
    					{
							if (tile < base + animSprites[k].frameCount)
    						{
        						animSprites[k].paintFrame(bufferGraphics, tile - base, (i - col) * tileW + (wrapX * tileW), (wrapY * tileH));
        						break; 
    						}
    						else
    						{
        						base += animSprites[k].frameCount;
    						}	
    					}
            	    }
					else
					{
					    drawCell(bufferGraphics, drawLayers[j], wrapColumn(i) * tileW, wrapRow(endRow - 1) * tileH, (i - col) * tileW + (wrapX * tileW), (wrapY * tileH));
					}
        		}
            }
			else
			{
		        bufferGraphics.setColor(0x0);
                bufferGraphics.fillRect((i - (endCol - wrapX)) * tileW, (wrapY * tileH), tileW, tileH);

                for (j = 0; j < drawLayers.length; j++)
		        {
                    if (layerTypes[drawLayers[j]][0] == 116)
                    {
					        		tile = tileAt(i, endRow - 1, drawLayers[j]);
					        		base = 0;
					        		for (int k = 0; k < animSprites.length; k++)
					        		{
    								    if (tile < base + animSprites[k].frameCount)
    									{
                    						animSprites[k].paintFrame(bufferGraphics, tile - base, (i - (endCol - wrapX)) * tileW, (wrapY * tileH));
    										break; 
    									}
    									else
    									{
		    								base += animSprites[k].frameCount;
    									}	
    								}
            	    }
					else
					{
					    drawCell(bufferGraphics, drawLayers[j], wrapColumn(i) * tileW, wrapRow(endRow - 1) * tileH, (i - (endCol - wrapX)) * tileW, (wrapY * tileH));
					}
        		}
            }
		}
					++wrapY;
					if (wrapY >= endRow - row)
					{
						wrapY = 0;
					}
    }

    /**
     * Steps wrapY back to the slot of the row that scrolled out at the bottom, wrapping to
     * viewTilesH, and draws map row row into it across the viewTilesW + 1 columns starting at col;
     * the mirror of drawBottomRow, which draws first and moves wrapY afterwards.
     */
    private void drawTopRow(int col, int row)
    {
    	int j, i, tile, base;
       
        int endCol = col + viewTilesW + 1;
        int endRow = row + viewTilesH + 1;

		--wrapY;
		if (wrapY < 0)
		{
			wrapY = (endRow - row) - 1;
		}
        
        for (i = col; i < col + viewTilesW + 1; i++)
        {
        	if (i < endCol - wrapX)
			{
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect((i - col) * tileW + (wrapX * tileW), (wrapY * tileH), tileW, tileH);
				
				for (j = 0; j < drawLayers.length; j++)
				{
                    if (layerTypes[drawLayers[j]][0] == 116)
                	{
							tile = tileAt(i, row, drawLayers[j]);
							base = 0;
							for (int k = 0; k < animSprites.length; k++)
							{
    							if (tile < base + animSprites[k].frameCount)
    							{
                        			animSprites[k].paintFrame(bufferGraphics, tile - base, (i - col) * tileW + (wrapX * tileW), (wrapY * tileH));
    								break; 
    							}
    							else
    							{
		    			        	base += animSprites[k].frameCount;
    							}	
    						}
        			}
					else
					{
					    drawCell(bufferGraphics, drawLayers[j], wrapColumn(i) * tileW, wrapRow(row) * tileH, (i - col) * tileW + (wrapX * tileW), (wrapY * tileH));
       				}
				}			
            }
			else
			{
		        bufferGraphics.setColor(0x0);
                bufferGraphics.fillRect((i - (endCol - wrapX)) * tileW, wrapY * tileH, tileW, tileH);

                for (j = 0; j < drawLayers.length; j++)
		        {
                    if (layerTypes[drawLayers[j]][0] == 116)
                    {
					        		tile = tileAt(i, row, drawLayers[j]);
					        		base = 0;
					        		for (int k = 0; k < animSprites.length; k++)
					        		{
    								    if (tile < base + animSprites[k].frameCount)
    									{
                        					animSprites[k].paintFrame(bufferGraphics, tile - base, (i - (endCol - wrapX)) * tileW, (wrapY * tileH));
    										break; 
    									}
    									else
    									{
		    								base += animSprites[k].frameCount;
    									}	
    								}
            	    }
					else
					{
					    drawCell(bufferGraphics, drawLayers[j], wrapColumn(i) * tileW, wrapRow(row) * tileH, (i - (endCol - wrapX)) * tileW, (wrapY * tileH));
					}
        		}
            }
		}
    }

	/**
	 * Sets an offset shared by every Timeline and added to each one's own offset in all drawing;
	 * the buffer follows a change on the next updateBuffer through its column and row comparison.
	 */
	public static void setGlobalOffset(int x, int y)
	{
		globalOffsetX = x;
		globalOffsetY = y;
	}

	// layers of type 'c' or 's'
	private byte[] findObjectLayers()
	{
		Vector found = new Vector();
		for (int i = 0; i < layerTypes.length; i++)
		{
            // Indices are kept in ascending order, and a layer's position in the result is its
            // first index into cellSpriteIndex.
            if (layerTypes[i][0] == 99 || layerTypes[i][0] == 115) 
			{
				found.addElement(new Integer(i));
			}	
		}
		byte result[] = new byte[found.size()];

		for (int i = 0; i < found.size(); i++)
		{
			result[i] = (byte)((Integer)found.elementAt(i)).intValue();	
		}
        return result;		
	}

	// layers of type 't', 'c' or 's'
	private byte[] findDrawLayers()
	{
		byte result[];
		
		Vector found = new Vector();
		for (int i = 0; i < layerTypes.length; i++)
		{
            // The object layer types plus tile layers of type 116, in file order, which is the
            // paint order.
            if (layerTypes[i][0] == 116 || layerTypes[i][0] == 99 || layerTypes[i][0] == 115)
			{
				found.addElement(new Integer(i));
			}	
		}
		result = new byte[found.size()];
		for (int i = 0; i < found.size(); i++)
		{
			result[i] = (byte)((Integer)found.elementAt(i)).intValue();
		}
		
		return result;
	}

	/**
	 * Returns the first layer of type 97, or -1 if there is none.
	 */
	private int findAnchorLayer()
	{
		for (int i = 0; i < layerTypes.length; i++)
		{
            if (layerTypes[i][0] == 97)
			{
			    return i;
			}
		}
		return -1;
	}
        
    /**
     * Maps any column onto 0..mapCols - 1. For negatives, adding 1 before % and subtracting 1
     * after gives a true modulo: with 40 columns, -1 gives 39 and -41 gives 39 + (-40 % 40) = 39.
     */
    private int wrapColumn(int x) 
    {
        if (x < 0) 
        {
            return mapCols - 1 + ((x + 1) % mapCols);
        } else if (x >= mapCols) 
        {
            return (x % mapCols);
        } else {
            return x;
        }
    }

    /**
     * Same wrapping for rows, modulo mapRows.
     */
    private int wrapRow(int y) 
    {
        if (y < 0) 
        {
            return mapRows - 1 + ((y + 1) % mapRows);
        } else if (y >= mapRows) 
        {
            return (y % mapRows);
        } else {
            return y;
        }
    }
    
    /**
     * Reads cell (x, y) of layer l with both coordinates wrapped, so tile layers repeat past the
     * map edges.
     */
    public final int tileAt(int x, int y, int l) 
    {
        return layerData[l][(wrapRow(y) * mapCols) + wrapColumn(x)];
    }
    
    /**
     * Hands the sprites and the background image back through MainCanvas and clears the sprite
     * arrays, so a second call skips them and updateBuffer afterwards only clears the buffer.
     */
    public final void release()
	{
		if (animSprites != null)
		{
			for (int i = 0; i < animSprites.length; i++)
			{
				MainCanvas.releaseSprite(animSprites[i], true);
			}
			animSprites = null;
		}
		
		if (sprites != null)
		{
			for (int i = 0; i < sprites.length; i++)
			{
				MainCanvas.releaseSprite(sprites[i], true);
			}
			sprites = null;
		}
		
		if (backgroundImage != null)
		{
			MainCanvas.releaseImage(backgroundImage, true);
		}
	}
}
