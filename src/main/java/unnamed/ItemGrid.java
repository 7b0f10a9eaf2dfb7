/*
 * An item picker grid five cells wide and four rows tall on screen that pages vertically through
 * inventory items of types 9, 10 and 11. The caller passes a key to setKey and then calls
 * handleKey. State 0 resets the cursor and enters state 1, where keys move the cursor; state 2
 * follows a confirm on an item and state 3 follows key -7. paint draws only while dirty is set.
 * useCurrentItem removes one of the selected item and rebuilds the cells.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ItemGrid {
	/**
	 * Number of item rows, counting a partial last row; lastRowCount is how many cells that last
	 * row holds, from 1 to 5.
	 */
	private int rowCount;
	private int lastRowCount;
	/**
	 * First item row shown on screen; chooseY is the absolute row and chooseX the column, 0 to 4.
	 */
	private int pageStartY;
	private int chooseX;
	private int chooseY;
	private GridCell[] cells;
	private ObjectPool infoPool;
	private int state;
	private boolean dirty;
	/**
	 * Consumed and reset to 0 by every handleKey call.
	 */
	private int pendingKey = 0;
	private Animator titleSprite;
	private Animator cursorSprite;
	private Animator backgroundSprite;
	private Rect textRect;
	private ScrollingText infoPanel;
	private Image cellImage;
	/**
	 * Shared by all grids: created only when null and released by release.
	 */
	private static DigitFont numberFont;
	private int textOffsetX = 25;
	private int textOffsetY = 25;
	private static String numberFontPath = new StringBuffer()
			.append("/")
			.append(MainCanvas.toHex(0x12000005)).append(".png")
			.toString();

	public ItemGrid() {
		dirty = false;
		// Starts in state 2, where handleKey ignores keys until setState(0) is called.
		state = 2;
		infoPool = new ObjectPool();
		buildCells();
		resetCursor();
		titleSprite = new Animator(Config.frameSprite);
		backgroundSprite = new Animator(Config.cellSprite);
		cursorSprite = new Animator(Config.frameSprite);
		cursorSprite.start(47);
		cursorSprite.repeatsLeft = -1;
		titleSprite.start(23);
		textRect = titleSprite.frameRect(0);
		// The info text sits inside the title frame's rectangle and starts with a placeholder
		// line.
		infoPanel = new ScrollingText("",16768579, textRect.x, textRect.y, textRect.width, textRect.height);
		infoPanel.addLine("无道具", 0xffffff);
		cellImage = MainCanvas.loadImage(new StringBuffer().
			append("/")
			.append(MainCanvas.toHex(0x12000000)).append(".png")
			.toString());
		if (numberFont == null) {
			numberFont = new DigitFont("0123456789".toCharArray(), 5, 7, numberFontPath);
		}

		// The shared selection sprite is loaded only when absent; release frees it.
		if (MainCanvas.menuSelectSprite == null) {
			MainCanvas.menuSelectSprite = new Sprite(MainCanvas.loadSprite(new StringBuffer()
							.append("/")
							.append(MainCanvas.toHex(0x01000021)).append(".sprite")
							.toString()),
					MainCanvas.loadImage(new StringBuffer()
							.append("/")
							.append(MainCanvas.toHex(0x02000025)).append(".png")
							.toString()));
		}
	}

	private void buildCells() {
		// Each row holds an Item and its Integer count. Type 9 items come first, then type 10,
		// then type 11; a null array counts as empty.
		Object[][] typeNineItems = MainCanvas.inventory.getItemsByType(9);
		Object[][] typeTenItems = MainCanvas.inventory.getItemsByType(10);
		Object[][] typeElevenItems = MainCanvas.inventory.getItemsByType(11);
		int len1 = typeNineItems == null ? 0 : typeNineItems.length;
		int len2 = typeTenItems == null ? 0 : typeTenItems.length;
		int len3 = typeElevenItems == null ? 0 : typeElevenItems.length;
		Vector v = new Vector(10, 2);
		for (int i = 0; i < len1 + len2 + len3; i++) {
			if (i < len1) {
				// Type 9 items with effect 30, 31, 32 or 33 are left out of the grid.
				if (((Item) typeNineItems[i][0]).getEffect() == 32
						|| ((Item) typeNineItems[i][0]).getEffect() == 33
						|| ((Item) typeNineItems[i][0]).getEffect() == 31
						|| ((Item) typeNineItems[i][0]).getEffect() == 30) {
					continue;
				}
				v.addElement(new GridCell(this, (Item) typeNineItems[i][0],
						((Integer) typeNineItems[i][1]).intValue(), null));
			} else {
				if (i < len1 + len2) {
					v.addElement(new GridCell(this, (Item) typeTenItems[i - len1][0],
							((Integer) typeTenItems[i - len1][1]).intValue(), null));
				} else {
					v.addElement(new GridCell(this, (Item) typeElevenItems[i - len1 - len2][0],
							((Integer) typeElevenItems[i - len1 - len2][1]).intValue(), null));
				}
			}
		}

		cells = new GridCell[v.size()];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = (GridCell) v.elementAt(i);
		}

		// Rows round up and lastRowCount is the fill of the last row. For example 12 items give 3
		// rows with 2 in the last; 10 items give 2 full rows. With no items this yields 0 rows and
		// lastRowCount 5.
		int sum = cells.length;
		rowCount = Math.max(0, sum / 5);
		lastRowCount = sum - rowCount * 5;
		if (lastRowCount == 0) {
			lastRowCount = 5;
		} else {
			rowCount++;
		}

		new StringBuffer().append("sum=").append(sum).toString();
		new StringBuffer().append("currentSumRow=").append(rowCount).toString();
		new StringBuffer().append("currentSumColumn=").append(lastRowCount).toString();
	}

	public final void markDirty(boolean flag) {
		dirty = true;
	}

	private void resetCursor() {
		chooseX = 0;
		chooseY = 0;
		pageStartY = 0;
	}

	public final void handleKey() {
		// State 0 runs once, then switches to 1. States 2 and 3 ignore keys, but pendingKey is
		// still cleared.
		switch (state) {
			case 0:
				resetCursor();
				state = 1;
				dirty = true;
				refreshInfoText();
				break;
			case 1:
				switch (pendingKey) {
					// Confirm only takes effect when the cursor is on an existing item. Otherwise
					// the grid stays in state 1.
					case -6:
					case -5:
					case Canvas.KEY_NUM5:
					{
						if (!hasSelection()) {
							break;
						}
						state = 2;
						dirty = false;
						break;
					}
					case Canvas.KEY_NUM8:
					case -2: {
						++chooseY;
						// The bottom limit is at least row 3, so the cursor can move over empty
						// visible rows. With rowCount 6, moving from row 3 to 4 scrolls pageStartY
						// to 1.
						chooseY = chooseY > Math.max(3, rowCount - 1) ? chooseY - 1 : chooseY;
						if (pageStartY + 4 - 1 < chooseY) {
							pageStartY = chooseY + 1 - 4;
						}

						new StringBuffer().append("chooseY=").append(chooseY).toString();
						new StringBuffer().append("pageStartY=").append(pageStartY).toString();
						refreshInfoText();
						break;
					}
					case Canvas.KEY_NUM2:
					case -1: {
						--chooseY;
						chooseY = chooseY < 0 ? chooseY + 1 : chooseY;
						// Moving up past the top visible row scrolls the page so that row becomes
						// the first shown.
						pageStartY = pageStartY > chooseY ? chooseY : pageStartY;
						new StringBuffer().append("chooseY=").append(chooseY).toString();
						new StringBuffer().append("pageStartY=").append(pageStartY).toString();
						refreshInfoText();
						break;
					}
					case Canvas.KEY_NUM6:
					case -4: {
						++chooseX;
						// The column is clamped to 0 to 4; the row is not rechecked, so the cursor
						// can rest on an empty cell.
						chooseX = chooseX == 5 ? 4 : chooseX;
						new StringBuffer().append("chooseX=").append(chooseX).toString();
						refreshInfoText();
						break;
					}
					case Canvas.KEY_NUM4:
					case -3: {
						--chooseX;
						chooseX = chooseX == -1 ? 0 : chooseX;
						new StringBuffer().append("chooseX=").append(chooseX).toString();
						refreshInfoText();
						break;
					}
					case -7:
						// State 3 also clears dirty, so paint stops drawing.
						state = 3;
						dirty = false;
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}

		pendingKey = 0;
	}

	public final void setState(int i) {
		state = i;
	}

	public final int getState() {
		return state;
	}

	private boolean hasSelection() {
		if (getCurrentItem() != null) {
			return true;
		}
		return false;
	}

	public final void release() {
		titleSprite = null;
		cursorSprite = null;
		backgroundSprite = null;
		infoPanel = null;
		MainCanvas.releaseImage(cellImage, true);
		cellImage = null;
		if (numberFont != null) {
			numberFont.release();
			numberFont = null;
		}

		if (MainCanvas.menuSelectSprite != null) {
			MainCanvas.releaseSprite(MainCanvas.menuSelectSprite, true);
			MainCanvas.menuSelectSprite = null;
		}

		releaseCells();
		textRect = null;
		ObjectPool pool = infoPool;
		// Empties the pool's Vector from the end, then drops it, so getInfoPool returns null
		// afterwards.
		if (!pool.items.isEmpty()) {
			for (int i = pool.items.size() - 1; i >= 0; i--) {
				pool.items.removeElementAt(i);
			}
		}
		pool.items = null;
		infoPool = null;
	}

	private void releaseCells() {
		if (cells != null) {
			for (int i = 0; i < cells.length; i++) {
				GridCell cell = cells[i];
				cell.item = null;
				cell.info = null;
			}
		}

		cells = null;
	}

	public final void paint(Graphics g) {
		if (dirty) {
			Config.drawTinted(Config.background, 0, 0, 0x0001496D, g);
			Config.drawTinted(Config.frame, 0, 0, 0x00083241, g);
			backgroundSprite.start(0);
			backgroundSprite.paintAt(g, 0, 0);
			titleSprite.start(24);
			titleSprite.paintAt(g, 0, 0);

			// All 20 visible cell backgrounds are drawn first, then items over them.
			for (int r = 0; r < 4; ++r) {
				for (int c = 0; c < 5; ++c) {
					g.drawImage(cellImage,
							cellX(c, 54),
							cellY(r, 94),
							Graphics.TOP | Graphics.LEFT);
				}
			}

			// maxIndex is the last visible row, clamped to the last item row. With no items it is
			// -1, so no row is drawn. For example, rowCount 6 and pageStartY 2 draw rows 2 to 5,
			// that is items 10 to 29, with row 5 partial.
			int maxIndex = pageStartY + 4 - 1;
			maxIndex = maxIndex >
					rowCount - 1 ? rowCount - 1 : maxIndex;

			for (int r = 0; r <= maxIndex - pageStartY; ++r) {
				int lastColumn;
				// Only the final row is partial, so it draws lastRowCount cells; other rows draw
				// five.
				if (r == rowCount - pageStartY - 1) {
					lastColumn = lastRowCount - 1;
				} else {
					lastColumn = 4;
				}

				for (int c = 0; c <= lastColumn; ++c) {
					// Rows are stored five cells wide, so row 2, column 3 is cell 13.
					int cellIndex = (pageStartY + r) * 5 + c;
					if (cellIndex == 45) {
						new StringBuffer().append("index=").append(cellIndex).append(",r=").
								append(r).append(",c=").append(c).toString();
					}

					int x = cellX(c, 54);
					int y = cellY(r, 94);
					cells[cellIndex].item.drawIcon(g, x, y);
					int qty = (cells[cellIndex]).count;
					String text = (new StringBuffer().
							append("").append(qty)).toString();
					numberFont.drawString(g, text,
							x + cellImage.getWidth() - 1,
							y + cellImage.getHeight() - 1,
							Graphics.RIGHT,
							Graphics.BOTTOM);
				}
			}

			// The cursor is placed by the visible row (chooseY - pageStartY) and shifted 2 pixels
			// up and left of the cell.
			cursorSprite.paintAt(g, cellX(chooseX, 54) - 2, cellY(chooseY - pageStartY, 94) - 2);
			cursorSprite.advance();
			if (getCurrentItem() != null) {
				infoPanel.paint(g);
				infoPanel.scroll();
			}

			Item item = getCurrentItem();
			int x = cellX(chooseX, 54) - cellImage.getWidth();
			int y = cellY(chooseY - pageStartY, 94);
			if (item != null) {
				String name = item.getName();
				// The name label starts one cell width left of the cursor cell plus textOffsetX.
				// If it would pass x 240, it is right-aligned to the screen edge instead.
				if (x + textOffsetX > 240 - Fonts.FONT.stringWidth(name)) {
					g.setColor(0);
					g.fillRect(240 - Fonts.FONT.stringWidth(name), y + textOffsetY, Fonts.FONT.stringWidth(name), MainCanvas.lineHeight());
					g.setColor(0xffffff);
					g.drawString(name,
							240 - Fonts.FONT.stringWidth(name),
							y + textOffsetY,
							0);
				} else {
					g.setColor(0);
					g.fillRect(x + textOffsetX, y + textOffsetY, Fonts.FONT.stringWidth(name), MainCanvas.lineHeight());
					g.setColor(0xffffff);
					g.drawString(name,
							x + textOffsetX,
							y + textOffsetY,
							0);
				}
			}

			int markerY = 0;
			int markerX = 0;
			// scrollPercent is never negative, so the marker is always drawn. It is scaled to 0 to
			// 72 pixels: for example, chooseY 3 with 4 rows gives 100 percent, which is 72 pixels.
			if (scrollPercent() >= 0) {
				int normalizedScroll = scrollPercent() * 72 / 100;
				titleSprite.start(25);
				titleSprite.paintAt(g, markerX, markerY + normalizedScroll);
			}
		}
	}

	private void refreshInfoText() {
		Item item;
		if ((item = getCurrentItem()) != null) {
			String desc = item.getDescription();
			infoPanel.setLine(0, desc, 0xffffff);
			String subDesc = item.getLabel();
			infoPanel.setLine(1, subDesc, 0xffcc42);
		}

	}

	private int scrollPercent() {
		// The divisor is max(rowCount, 4) - 1, so it is at least 3.
		int lastRow = rowCount > 4 ? rowCount : 4;
		if (--lastRow > 0) {
			return chooseY * 100 / lastRow;
		}

		return 100;
	}

	private int cellY(int row, int baseY) {
		// Cells are spaced by their image size plus a 5-pixel gap. For example, a 30-pixel-wide
		// image puts column 2 at baseX + 70.
		return baseY + row * (cellImage.getHeight() + 5);
	}

	private int cellX(int col, int baseX) {
		return baseX + col * (cellImage.getWidth() + 5);
	}

	public final void setKey(int i) {
		pendingKey = i;
	}

	public final StatusPage getSelectedInfo() {
		// Uses the absolute row, so the index covers all pages.
		int index = chooseY * 5 + chooseX;
		if (hasSelection()) {
			GridCell cell = cells[index];
			return cell.info;
		} else {
			return null;
		}
	}

	private Item getCurrentItem() {
		int index = chooseY * 5 + chooseX;
		// Returns null for any cell past the last item, which covers the empty cells of a partial
		// or empty row.
		if (index < cells.length) {
			GridCell cell = cells[index];
			return cell.item;
		} else {
			return null;
		}
	}

	public final void useCurrentItem() {
		StatusPage info = getSelectedInfo();
		// Needs an item under the cursor, since info is used without a check. The cursor is not
		// moved after the rebuild.
		MainCanvas.inventory.removeCount(info.actor.getId(), 1);
		releaseCells();
		buildCells();
	}

	static ObjectPool getInfoPool(ItemGrid grid) {
		return grid.infoPool;
	}
}
