/*
 * Lays out and draws a selectable set of entries as a vertical list, a horizontal strip or an icon
 * grid with counts, and moves a selection through it by key or touch. Each constructor sets a
 * layoutMode and styleMode pair, and paint, paintItem, scroll and handleTouch branch on that pair.
 * cursor holds the absolute selected entry and firstVisible the first shown entry or grid row.
 * scroll and handleTouch change these, and paint derives highlightIndex, the selection point and
 * the grid cursor position from them. A touch on the entry that is already selected is passed to
 * the Screen listener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemList {
    private int itemCount;
    private int visibleCount;
    /**
     * First entry shown in the list layouts, or first grid row shown in the grid layout. paint
     * offsets every drawn index by it.
     */
    private int firstVisible;
    private String[] labels;
    private int originX;
    private int originY;
    private int itemWidth;
    private int listHeight;
    private int cellWidth;
    private int cellHeight;
    private int gap;
    private int rowCount;
    private int columnCount;
    /**
     * Number of rows the whole grid spans, never less than rowCount. scroll uses columnCount *
     * totalRows as the number of cursor positions.
     */
    private int totalRows;
    /**
     * Absolute index of the selected entry. In the grid it counts row by row from the grid's first
     * row, and scroll and handleTouch move it together with gridRow and gridCol, which hold its
     * absolute row and column.
     */
    int cursor;
    /**
     * Slot of the cursor inside the shown window. paint computes it only at its end, so each paint
     * highlights with the value left by the previous paint.
     */
    private int highlightIndex;
    private int gridRow = 0;
    private int gridCol = 0;
    private int textColor;
    private Image emptyCellImage;
    private int[] frameIds;
    /**
     * Set to 0 for a vertical list, 1 for a horizontal strip and 2 for the item grid.
     */
    private int layoutMode;
    /**
     * Chooses how paintItem draws an entry: 0 for skill rows with a cost, 2 for sprite frames
     * chosen through frameIds, 3 for plain labels.
     */
    private int styleMode;
    private int gridHeight;
    private Item[] items;
    private int[] counts;
    private Skill[] entries;
    private Sprite scrollBar;
    private Animator animator;
    /**
     * Selection point from the most recent paint, read back through getSelectionX and
     * getSelectionY.
     */
    int selectionX;
    int selectionY;
    private int scrollAnimation;
    private int scrollPart;
    /**
     * Pixels taken off the track height, so at the last entry the thumb sits this far above the
     * track part's end.
     */
    private int scrollMargin = 7;
    boolean focused;
    private DigitFont digitFont;
    private int digitWidth = 5;
    private int digitHeight = 7;
    private Screen listener;

    /**
     * Builds a vertical skill list. Labels come from the skills' names, and the row pitch is the
     * line height with no gap. visibleCount is the number of rows that fit, capped by the entry
     * count. Example: height 100 and line height 20 fit 5 rows, so 8 skills show 5 at a time and 3
     * skills show 3. A null skill array leaves itemCount at 0.
     */
    public ItemList(Sprite bar, int x, int y, int width, int height,
            int spacing, Skill[] skills, int style, int color, Screen screen) {
        listener = screen;
        entries = skills;
        layoutMode = 0;
        styleMode = 0;
        if (entries != null) {
            originX = x;
            originY = y;
            gap = 0;
            cellHeight = MainCanvas.lineHeight();
            labels = new String[entries.length];
            for (int index = 0; index < entries.length; index++) {
                labels[index] = entries[index].getName();
            }
            itemWidth = width;
            listHeight = height;
            itemCount = labels.length;
            if (itemCount > listHeight / (cellHeight + gap)) {
                visibleCount = listHeight / (cellHeight + gap);
            } else {
                visibleCount = itemCount;
            }
            textColor = 0xffffff;
            scrollBar = bar;
        }
    }

    /**
     * Builds a strip or list of sprite frames, with one frameIds entry per shown slot.
     * visibleCount and itemCount are taken as given, and the origin starts at 0,0 until setOrigin
     * moves it.
     */
    public ItemList(Sprite sprite, int[] frames, int x, int y,
            int width, int height, int spacing, int visible, int count,
            int layout, Screen screen) {
        listener = screen;
        frameIds = frames;
        scrollBar = sprite;
        originX = 0;
        originY = 0;
        cellWidth = width;
        cellHeight = height;
        gap = spacing;
        visibleCount = visible;
        itemCount = count;
        layoutMode = layout;
        styleMode = 2;
    }

    /**
     * Builds the item grid. Cell size comes from the empty-cell image, so the image must load
     * before recalcLayout, which reads cellHeight, rowCount and columnCount. The cursor animator
     * starts on animation 30, and the grid starts focused.
     */
    public ItemList(int style, Animator cursorAnimator, int x, int y, int spacing,
            int rows, int columns, int flags, Item[] gridItems,
            int[] itemCounts, Screen screen) {
        listener = screen;
        emptyCellImage = MainCanvas.loadImage("/" + MainCanvas.toHex(301989888) + ".png");
        animator = cursorAnimator;
        animator.start(30);
        originX = x;
        originY = y;
        gap = spacing;
        rowCount = rows;
        columnCount = columns;
        layoutMode = 2;
        items = gridItems;
        counts = itemCounts;
        firstVisible = 0;
        focused = true;
        cellWidth = emptyCellImage.getWidth();
        cellHeight = emptyCellImage.getHeight();
        this.recalcLayout();
        // Count digits use a DigitFont that maps the characters 0 to 9 onto cells of digitWidth by
        // digitHeight from the loaded image.
        digitFont = new DigitFont("0123456789".toCharArray(),
                digitWidth, digitHeight, "/" + MainCanvas.toHex(301989893)
                        + ".png");
    }

    /**
     * Builds a plain text list the same way as the skill list, but keeps the given spacing as the
     * gap between rows. Example: height 100, line height 20 and spacing 5 fit 4 rows.
     */
    public ItemList(Sprite bar, int x, int y, int width, int height,
            int spacing, String[] texts, int style, Screen screen) {
        listener = screen;
        labels = texts;
        layoutMode = 0;
        styleMode = 3;
        if (labels != null) {
            originX = x;
            originY = y;
            gap = spacing;
            cellHeight = MainCanvas.lineHeight();
            itemWidth = width;
            listHeight = height;
            itemCount = labels.length;
            if (itemCount > listHeight / (cellHeight + gap)) {
                visibleCount = listHeight / (cellHeight + gap);
            } else {
                visibleCount = itemCount;
            }
            scrollBar = bar;
        }
    }

    /**
     * Derives itemCount and totalRows for the grid. When the items overflow one screen, totalRows
     * is the number of item rows, rounded up. Example: 14 items in 4 columns gives 4 rows.
     * Otherwise totalRows equals rowCount, so firstVisible can never move.
     */
    private void recalcLayout() {
        if (items == null) {
            itemCount = 0;
        } else {
            itemCount = items.length;
        }
        if (itemCount > columnCount * rowCount) {
            if (itemCount % columnCount == 0) {
                totalRows = itemCount / columnCount;
            } else {
                totalRows = itemCount / columnCount + 1;
            }
            // Height of the shown rows without the gap after the last one, set only when the grid
            // overflows. Example: cell height 24, gap 2 and 3 rows give 76.
            gridHeight = (cellHeight + gap) * rowCount - gap;
        } else {
            // Keep the cursor inside the grid when the item list shrank
            if (cursor >= rowCount * columnCount) {
                cursor = rowCount * columnCount - 1;
                gridCol = columnCount - 1;
                gridRow = rowCount - 1;
                firstVisible = 0;
            }
            totalRows = rowCount;
        }
    }

    /**
     * Drops the held references. The grid layout also hands its empty-cell image back through
     * MainCanvas.releaseImage.
     */
    public final void release() {
        scrollBar = null;
        labels = null;
        frameIds = null;
        animator = null;
        items = null;
        counts = null;
        entries = null;
        if (styleMode == 1) {
            MainCanvas.releaseImage(null, true);
        }
        if (layoutMode == 2) {
            MainCanvas.releaseImage(emptyCellImage, true);
        }
    }

    /**
     * Draws the shown slots for the current layout, then refreshes highlightIndex from cursor and
     * firstVisible.
     */
    public final void paint(Graphics graphics) {
        if (layoutMode == 0) {
            int row;
            for (row = 0; row < visibleCount; ++row) {
                paintItem(graphics, row, originX,
                        originY + row * (cellHeight + gap));
            }
            // The selection point is the left edge of the cursor's row inside the window. Both
            // branches give the same value when firstVisible is 0. Example: cursor 6, firstVisible
            // 3, line height 20 and no gap give originY + 60.
            selectionX = originX;
            if (firstVisible > 0) {
                selectionY = originY
                        + (cursor - firstVisible) * (cellHeight + gap);
            } else {
                selectionY = originY + cursor
                        * (cellHeight + gap);
            }
        } else if (layoutMode == 1) {
            for (int column = 0; column < visibleCount; ++column) {
                paintItem(graphics, column, originX
                        + column * (cellWidth + gap), originY);
            }
        } else if (layoutMode == 2) {
            for (int row = 0; row < rowCount; ++row) {
                for (int column = 0; column < columnCount; ++column) {
                    // Cell index for this shown row, offset by firstVisible rows. Cells at or past
                    // itemCount are drawn as empty cells.
                    int index = (row + firstVisible) * columnCount + column;
                    int cellX = originX + (cellWidth + gap) * column;
                    int cellY = originY + (cellHeight + gap) * row;
                    if (index < itemCount && items != null) {
                        // An item with icon index -1 gets the empty-cell background before its own
                        // drawIcon.
                        if (items[index].getIconIndex() == -1) {
                            graphics.drawImage(emptyCellImage, cellX, cellY, 0);
                        }
                        items[index].drawIcon(graphics, cellX, cellY);
                        if (counts != null) {
                            // Counts sit at the cell's bottom-right, one pixel in. Counts above 9
                            // start two digit widths to the left instead of one. Example: cell
                            // width 24 and digit width 5 put 7 at cellX + 18 and 12 at cellX + 13.
                            if (counts[index] > 9) {
                                digitFont.drawString(graphics, String
                                        .valueOf(counts[index]), cellX + cellWidth
                                        - (digitWidth << 1) - 1, cellY
                                        + cellHeight - digitHeight - 1, Graphics.TOP, Graphics.LEFT);
                            } else {
                                digitFont.drawString(graphics, String
                                        .valueOf(counts[index]), cellX + cellWidth
                                        - digitWidth - 1, cellY + cellHeight
                                        - digitHeight - 1, Graphics.TOP, Graphics.LEFT);
                            }
                        }
                    } else {
                        graphics.drawImage(emptyCellImage, cellX, cellY, 0);
                    }
                }
            }
            if (focused) {
                // The cursor frame is drawn only when the highlight left by the previous paint
                // matches the cursor's shown cell, so after a move it appears one paint later.
                if (highlightIndex == (gridRow - firstVisible) * columnCount
                        + gridCol) {
                    // The selection point is the cursor frame's far corner. The frame starts 4
                    // pixels up and left of the cell, so this point is the cell's bottom-right
                    // corner moved 4 pixels up and left.
                    selectionX = originX + (cellWidth + gap) * gridCol
                            - 4 + cellWidth;
                    selectionY = originY
                            + (cellHeight + gap) * (gridRow - firstVisible)
                            - 4 + cellHeight;
                    animator.setPosition(
                            originX + (cellWidth + gap) * gridCol - 4,
                            originY + (cellHeight + gap)
                                    * (gridRow - firstVisible) - 4);
                    // The cursor animation steps once per paint, so its speed follows the paint
                    // rate.
                    animator.advance();
                    animator.paint(graphics);
                }
                if (scrollBar != null) {
                    // Example: a track part 57 high with margin 7 leaves 50 pixels, and gridRow 2
                    // of 5 total rows moves the thumb down 50 * 2 / 4 = 25.
                    scrollBar.setAnimation(scrollAnimation, true);
                    // The thumb moves down the track in proportion to gridRow over totalRows-1. A
                    // grid with a single row (totalRows 1) keeps it at the top.
                    scrollBar.setPosition(scrollBar.getX(scrollPart) - 2, scrollBar
                            .getY(scrollPart)
                            + (scrollBar.getHeight(scrollPart) - scrollMargin)
                            * gridRow / Math.max(totalRows - 1, 1));
                    // The thumb is drawn with animation 60 at the offset taken from the track
                    // part. The sprite position is then put back to 0,0 so the offset does not
                    // carry into the sprite's next use.
                    scrollBar.setAnimation(60, true);
                    scrollBar.paint(graphics);
                    scrollBar.setPosition(0, 0);
                }
                // Name label of the selected item, flipped left near the right screen edge
                if (gridRow * columnCount + gridCol < itemCount && items != null) {
                    int index = gridRow * columnCount + gridCol;
                    int x = originX + (cellWidth + gap) * gridCol;
                    int y = originY + (cellHeight + gap)
                            * (gridRow - firstVisible);
                    // The label sits under the cell, starting at its right edge. If it would cross
                    // x = 240, it is right-aligned to end where the cell ends. A black box behind
                    // it hides the cells underneath.
                    if (x
                            + cellWidth + Fonts.FONT
                            .stringWidth(items[index].getName())
                            > 240) {
                        graphics.setColor(0);
                        graphics.fillRect(x + cellWidth - Fonts.FONT
                                .stringWidth(items[index].getName()), y
                                + cellHeight,
                                Fonts.FONT.stringWidth(items[index].getName()),
                                Fonts.FONT.getHeight());
                        // Items with a positive count get one text colour, and items with a count
                        // of 0 or less are drawn in white.
                        if (items[index].getCount() > 0) {
                            graphics.setColor(14936832);
                        } else {
                            graphics.setColor(0xffffff);
                        }
                        graphics.drawString(items[index].getName(), x
                                + cellWidth - Fonts.FONT.stringWidth(items[index]
                                .getName()), y + cellHeight, 0);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(x + cellWidth, y + cellHeight, Fonts.FONT
                                .stringWidth(items[index].getName()),
                                Fonts.FONT.getHeight());
                        if (items[index].getCount() > 0) {
                            graphics.setColor(14936832);
                        } else {
                            graphics.setColor(0xffffff);
                        }
                        graphics.drawString(items[index].getName(), x + cellWidth,
                                y + cellHeight, 0);
                    }
                }
            }
        }
        // In the grid, whole rows are subtracted. Example: cursor 10, 4 columns and firstVisible 1
        // give slot 6.
        if (layoutMode == 2) {
            highlightIndex = cursor - firstVisible * columnCount;
        } else {
            highlightIndex = cursor - firstVisible;
        }
    }

    /**
     * Draws the entry in shown slot index. The label, skill and text styles read their data at
     * index + firstVisible, while the sprite style picks its animation by the slot index alone.
     */
    private void paintItem(Graphics graphics, int index, int x, int y) {
        // A filled bar one text line high and itemWidth wide marks the highlighted slot while
        // focused. The sprite style shows its highlight through the frame instead.
        if (styleMode != 2 && index == highlightIndex && focused) {
            graphics.setColor(16763970);
            graphics.fillRect(x, y, itemWidth, MainCanvas.lineHeight());
        }
        if (styleMode == 0 && labels != null) {
            if (index == highlightIndex && focused) {
                graphics.setColor(668225);
            } else {
                graphics.setColor(textColor);
            }
            if (layoutMode == 0) {
                graphics.drawString(labels[index + firstVisible], x, y, 0);
                // The cost is right-aligned so that it ends one glyph width before the
                // edge, leaving room for the suffix glyph drawn after it.
                graphics.drawString(
                        String.valueOf(entries[index + firstVisible]
                                .getCost()), x + itemWidth
                                - Fonts.FONT.stringWidth(String.valueOf(entries[index
                                + firstVisible].getCost())) - Fonts.FONT
                                .stringWidth("\u795e"), y, 0);
                // Only cost types 1, 3 and 4 get a suffix glyph; other values leave the slot
                // empty.
                if (entries[index + firstVisible].getCostType() == 1) {
                    graphics.drawString("\u795e", x + itemWidth
                            - Fonts.FONT.stringWidth("\u795e"), y, 0);
                } else if (entries[index + firstVisible].getCostType() == 3) {
                    graphics.drawString("\u6c14", x + itemWidth
                            - Fonts.FONT.stringWidth("\u6c14"), y, 0);
                } else if (entries[index + firstVisible].getCostType() == 4) {
                    graphics.drawString("\u94b1", x + itemWidth
                            - Fonts.FONT.stringWidth("\u94b1"), y, 0);
                }
            } else if (layoutMode == 1) {
                // Vertical text: one character per line, centred in the cell
                char[] chars = labels[index + firstVisible].toCharArray();
                // Characters stack downward, centred vertically as a block and horizontally by the
                // width of one wide glyph. Example: cell height 100, font height 16 and 3
                // characters start at y + 26.
                for (int charIndex = 0; charIndex <= chars.length - 1; ++charIndex) {
                    graphics.drawString("" + chars[charIndex],
                            x + (cellWidth - Fonts.FONT.charWidth('\u4e00')) / 2,
                            y + (cellHeight - Fonts.FONT.getHeight() * chars.length)
                            / 2 + charIndex * Fonts.FONT.getHeight(), 0);
                }
            }
            // Guarded by itemCount > 1 because the thumb offset divides by itemCount - 1. Example:
            // a part 107 high with margin 7 leaves 100 pixels, so cursor 5 of 11 entries moves the
            // thumb down 50.
            if (itemCount > 1) {
                scrollBar.setAnimation(0x29, true);
                scrollBar.setPosition(scrollBar.getX(10) - 2, scrollBar
                        .getY(10)
                        + (scrollBar.getHeight(10) - scrollMargin) * cursor
                        / (itemCount - 1));
                scrollBar.setAnimation(60, true);
                scrollBar.paint(graphics);
                scrollBar.setPosition(0, 0);
            }
        } else if (styleMode == 1) {
            if (layoutMode == 0) {
                graphics.drawRegion((Image) null, 0, 0, ((Image) null).getWidth(),
                        (index + firstVisible) * ((Image) null).getHeight()
                        / itemCount, 0, x
                                + (cellWidth - ((Image) null).getWidth()) / 2, y
                        + (cellHeight - ((Image) null).getHeight()) / 2, 0);
            } else if (layoutMode == 1) {
                graphics.drawRegion((Image) null, 0, 0, (index + firstVisible)
                        * ((Image) null).getWidth() / itemCount, ((Image) null)
                                .getHeight(), 0, x + (cellWidth - ((Image) null)
                                        .getWidth()) / 2, y + (cellHeight - ((Image) null)
                                                .getHeight()) / 2, 0);
            }
        } else if (styleMode == 2) {
            if (layoutMode == 0) {
                scrollBar.setAnimation(frameIds[index], true);
                // Frame 0 is drawn for other slots, frame 1 for the highlighted slot while
                // focused, and frame 2 for it while unfocused.
                if (index == highlightIndex) {
                    if (!focused) {
                        scrollBar.setFrame(2);
                    } else {
                        scrollBar.setFrame(1);
                    }
                } else {
                    scrollBar.setFrame(0);
                }
                scrollBar.setPosition(x, y);
                scrollBar.paint(graphics);
                scrollBar.setPosition(0, 0);
            } else if (layoutMode == 1) {
                // Same frame choice as the vertical layout. Here the position is set before the
                // frame.
                scrollBar.setAnimation(frameIds[index], true);
                scrollBar.setPosition(x, y);
                if (index == highlightIndex) {
                    if (!focused) {
                        scrollBar.setFrame(2);
                    } else {
                        scrollBar.setFrame(1);
                    }
                } else {
                    scrollBar.setFrame(0);
                }
                scrollBar.paint(graphics);
                scrollBar.setPosition(0, 0);
            }
        } else if (styleMode == 3) {
            if (index == highlightIndex && focused) {
                graphics.setColor(668225);
            } else {
                graphics.setColor(0xffffff);
            }
            if (layoutMode == 0) {
                graphics.drawString(labels[index + firstVisible], x, y, 0);
            } else if (layoutMode == 1) {
                char[] chars = labels[index + firstVisible].toCharArray();
                for (int charIndex = 0; charIndex <= chars.length - 1; ++charIndex) {
                    graphics.drawString("" + chars[charIndex],
                            x + (cellWidth - Fonts.FONT.charWidth('\u4e00')) / 2,
                            y + (cellHeight - Fonts.FONT.getHeight() * chars.length)
                            / 2 + charIndex * Fonts.FONT.getHeight(), 0);
                }
            }
            // Same thumb placement as the skill list, using animation 0x3b and part 1 of the
            // sprite.
            if (itemCount > 1) {
                scrollBar.setAnimation(0x3b, true);
                scrollBar.setPosition(scrollBar.getX(1) - 2, scrollBar
                        .getY(1)
                        + (scrollBar.getHeight(1) - scrollMargin) * cursor
                        / (itemCount - 1));
                scrollBar.setAnimation(60, true);
                scrollBar.paint(graphics);
                scrollBar.setPosition(0, 0);
            }
        }
    }

    /**
     * Key codes -1 and -2 move through the vertical list, or by whole rows in the grid. Codes -3
     * and -4 move through the horizontal strip, or by single cells in the grid. Other keys and
     * layouts do nothing. The cursor is clamped at the list ends, but -3 and -4 wrap around in the
     * grid.
     */
    public final void scroll(int key) {
        switch (key) {
            case -4:
                if (layoutMode == 1) {
                    ++cursor;
                    if (cursor >= itemCount - 1) {
                        cursor = itemCount - 1;
                    }
                    // The window slides once the cursor passes the last slot of the first screen,
                    // and stops when the last entry is shown. Example: with 8 entries and 5 shown,
                    // cursor 5 makes firstVisible 1.
                    if (cursor > visibleCount - 1) {
                        ++firstVisible;
                        if (firstVisible >= itemCount - visibleCount) {
                            firstVisible = itemCount - visibleCount;
                        }
                    }
                } else if (layoutMode == 2) {
                    // Moves right inside the current row. From the last column it steps to column
                    // 0 of the next row.
                    if (cursor < gridRow * columnCount
                            + (columnCount - 1)) {
                        ++cursor;
                        ++gridCol;
                    } else {
                        ++cursor;
                        ++gridRow;
                        gridCol = 0;
                    }
                    // Past the last cell the cursor wraps to 0, and the window and gridRow wrap
                    // with it. Example: 4 columns, 2 shown rows and 3 total rows take cursor 11
                    // with firstVisible 1 to cursor 0, firstVisible 0 and gridRow 0.
                    if (cursor > columnCount * totalRows - 1) {
                        cursor = 0;
                    }
                    if (gridRow > rowCount - 1 + firstVisible) {
                        ++firstVisible;
                        if (firstVisible > totalRows - rowCount) {
                            firstVisible = 0;
                        }
                    }
                    if (gridRow > rowCount - 1 + firstVisible) {
                        gridRow = 0;
                    }
                }
                break;
            case -3:
                if (layoutMode == 1) {
                    // The window shifts before the cursor moves, while the cursor is still beyond
                    // the first screen's last slot.
                    if (cursor > visibleCount - 1) {
                        --firstVisible;
                        if (firstVisible <= 0) {
                            firstVisible = 0;
                        }
                    }
                    --cursor;
                    if (cursor <= 0) {
                        cursor = 0;
                    }
                } else if (layoutMode == 2) {
                    // Moves left inside the row. From column 0 it steps to the last column of the
                    // previous row, and before the first cell everything wraps to the end.
                    // Example: 4 columns, 2 shown rows and 3 total rows take cursor 0 to cursor 11
                    // on gridRow 2 with firstVisible 1.
                    if (cursor > gridRow * columnCount) {
                        --cursor;
                        --gridCol;
                    } else {
                        --cursor;
                        --gridRow;
                        gridCol = columnCount - 1;
                    }
                    if (gridRow - firstVisible < 0) {
                        --firstVisible;
                        if (firstVisible < 0) {
                            firstVisible = totalRows - rowCount;
                        }
                    }
                    if (cursor < 0) {
                        cursor = columnCount * totalRows - 1;
                    }
                    if (gridRow < 0) {
                        gridRow = totalRows - 1;
                    }
                }
                break;
            case -2:
                if (layoutMode == 0) {
                    ++cursor;
                    if (cursor >= itemCount - 1) {
                        cursor = itemCount - 1;
                    }
                    // The window follows once the cursor goes below the last shown row. It is
                    // capped so that the last entry ends the window.
                    if (cursor - firstVisible > visibleCount - 1) {
                        ++firstVisible;
                        if (firstVisible >= itemCount - visibleCount) {
                            firstVisible = itemCount - visibleCount;
                        }
                    }
                } else if (layoutMode == 2) {
                    // Moves one row down. Past the last cell the move is undone and gridRow stays
                    // on the last row. The bound is columnCount * totalRows, not itemCount, so the
                    // cursor can rest on an empty cell after the last item, and paint then shows
                    // no label.
                    cursor += columnCount;
                    ++gridRow;
                    if (cursor > columnCount * totalRows - 1) {
                        cursor -= columnCount;
                        gridRow = totalRows - 1;
                    }
                    if (gridRow > rowCount - 1 + firstVisible) {
                        ++firstVisible;
                        if (firstVisible >= totalRows - rowCount) {
                            firstVisible = totalRows - rowCount;
                        }
                    }
                }
                break;
            case -1:
                if (layoutMode == 0) {
                    --cursor;
                    if (cursor <= 0) {
                        cursor = 0;
                    }
                    if (cursor - firstVisible < 0) {
                        --firstVisible;
                        if (firstVisible <= 0) {
                            firstVisible = 0;
                        }
                    }
                } else if (layoutMode == 2) {
                    // Moves one row up. Above the first row the move is undone and gridRow is set
                    // to 0.
                    cursor -= columnCount;
                    --gridRow;
                    if (gridRow - firstVisible < 0) {
                        --firstVisible;
                        if (firstVisible <= 0) {
                            firstVisible = 0;
                        }
                    }
                    if (cursor < 0) {
                        cursor += columnCount;
                        gridRow = 0;
                    }
                }
        }
    }

    // Touching the selected entry notifies the listener; touching another moves the cursor to it
    public final void handleTouch() {
        int touched = -1;
        int target;
        switch (layoutMode) {
            case 0:
                switch (styleMode) {
                    case 0:
                    case 2:
                    case 3:
                        // A touch counts only while MainCanvas.touchDown is set. Otherwise touched
                        // stays -1 and the method returns.
                        if (MainCanvas.touchDown) {
                            if (styleMode == 2) {
                                if (scrollBar != null) {
                                    touched = MainCanvas.findTouchedColumn(
                                            originX, originY,
                                            scrollBar.getWidth(), cellHeight, 0,
                                            cellHeight, visibleCount);
                                }
                            } else {
                                touched = MainCanvas.findTouchedColumn(originX,
                                        originY, itemWidth, cellHeight, 0,
                                        cellHeight, visibleCount);
                            }
                        }
                        if (touched == -1) {
                            return;
                        }
                        // The touched slot plus firstVisible gives the absolute entry. Reaching it
                        // through repeated scroll steps keeps firstVisible sliding and clamped as
                        // with keys. Example: firstVisible 3, cursor 4 and touched slot 4 give
                        // target 7, reached in three down steps.
                        if ((target = touched + firstVisible) == cursor) {
                            listener.onListEvent(this);
                            return;
                        } else if (target > cursor) {
                            for (int steps = target - cursor; steps > 0; --steps) {
                                this.scroll(-2);
                            }
                        } else {
                            for (int steps = cursor - target; steps > 0; --steps) {
                                this.scroll(-1);
                            }
                        }
                        break;
                    case 1:
                        return;
                }
                break;
            case 2:
                if (MainCanvas.touchDown) {
                    touched = MainCanvas.findTouchedGrid(originX, originY,
                            cellWidth, cellHeight, cellWidth + gap, cellHeight
                            + gap, columnCount, rowCount);
                }
                if (touched == -1) {
                    return;
                }
                // The slot becomes an absolute cell by adding whole shown rows, and cursor,
                // gridRow and gridCol are then set at once. Example: 4 columns, firstVisible 1 and
                // slot 6 give cursor 10, gridRow 2 and gridCol 2.
                if ((target = touched + firstVisible * columnCount) == cursor) {
                    listener.onListEvent(this);
                } else {
                    cursor = target;
                    gridCol = target % columnCount;
                    gridRow = target / columnCount;
                }
                break;
            case 1:
                switch (styleMode) {
                    case 0:
                        return;
                    case 1:
                        return;
                    case 2:
                        if (MainCanvas.touchDown) {
                            if (scrollBar != null) {
                                touched = MainCanvas.findTouchedColumn(originX,
                                        originY, cellWidth, cellHeight,
                                        cellWidth, 0, visibleCount);
                            }
                        }
                        if (touched == -1) {
                            return;
                        }
                        // target is the absolute entry, as in the vertical list.
                        if ((target = touched + firstVisible) != cursor) {
                            if (target > cursor) {
                                for (int steps = target - cursor; steps > 0; --steps) {
                                    this.scroll(-4);
                                }
                            } else {
                                for (int steps = cursor - target; steps > 0; --steps) {
                                    this.scroll(-3);
                                }
                            }
                        } else {
                            listener.onListEvent(this);
                        }
                        break;
                    case 3:
                        return;
                }
        }
    }

    public final int getCursor() {
        return cursor;
    }

    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public final void setFocused(boolean value) {
        focused = value;
    }

    public final boolean isFocused() {
        return focused;
    }

    /**
     * Replaces the grid contents and recomputes itemCount and totalRows. The cursor is pulled back
     * only when the new items fit one screen, and firstVisible is left unchanged otherwise.
     */
    public final void setItems(Item[] newItems, int[] newCounts) {
        items = null;
        items = newItems;
        counts = newCounts;
        this.recalcLayout();
    }

    /**
     * Returns the selection to the first entry with the window at the top. highlightIndex is
     * cleared too, so the next paint highlights slot 0 straight away.
     */
    public final void reset() {
        cursor = 0;
        highlightIndex = 0;
        gridRow = 0;
        gridCol = 0;
        firstVisible = 0;
    }

    /**
     * The animation and part chosen here set the track geometry that the grid's scroll thumb
     * follows in paint.
     */
    public final void setScrollBar(Sprite sprite, int animation, int part) {
        scrollBar = sprite;
        scrollAnimation = animation;
        scrollPart = part;
    }

    /**
     * Returns the value from the most recent paint, and 0 until a paint sets it.
     */
    public final int getSelectionX() {
        return selectionX;
    }

    public final int getSelectionY() {
        return selectionY;
    }
}
