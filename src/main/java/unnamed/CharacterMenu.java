/*
 * Shows a status screen for one party member at a time and lets the player move through a 3 by 4
 * grid of that hero's stat cells. Two modes share the state. Mode 0 picks the hero with the left
 * and right keys or the top tabs, and mode 1 moves a column and row cursor over the grid. Every
 * change of hero or cell goes through updatePopup, so the popup text matches the selection. paint
 * rebuilds the whole screen each frame from MainCanvas.heroes[partyIndices[selectedIndex]],
 * reusing panelSprite for many parts by switching its animation and reading box rectangles from
 * animation 5. unload frees what the constructor loaded.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CharacterMenu
{
   
    /**
     * Shared by most drawing. Animation 5 supplies the layout rectangles, read as boxes 0 to 23,
     * and other animations are backgrounds, tabs and gauges. Each use therefore sets the animation
     * and position first, because the sprite keeps whatever the previous step left.
     */
    private Sprite panelSprite;
    private Sprite iconSprite;
    /**
     * A party slot from 0 to partySize - 1, not a hero id; the hero shown is
     * heroes[partyIndices[selectedIndex]].
     */
    private int selectedIndex;
    private DigitFont statFont;
    private DigitFont levelFont;
    private DigitFont percentFont;
    private DigitFont smallPercentFont;
    /**
     * 0 is hero selection and 1 is the stat-grid cursor. Every branch in the input handlers,
     * tickPopup and the highlight in paint tests this value.
     */
    private int mode;
    /**
     * Column ranges 0..2 and row 0..3. Neither is reset on leaving mode 1, so entering the grid
     * again resumes at the last cell.
     */
    private int column;
    private int row;
    /**
     * Built on the first updatePopup and then reused. Setting it to null makes the next
     * updatePopup build a new one.
     */
    private ScrollingText popup;
    /**
     * Handle for the stat help text table; unload clears the cache under the same hex key.
     */
    private int textId;
    private Sprite[] characterSprites;
    private boolean finished;
    
    public CharacterMenu()
    {
        // Every glyph in statFont is 6 px wide, which the 6 * length right-alignment in paint
        // relies on.
        this.statFont = new DigitFont("0123456789/".toCharArray(), 6, 7, "/" + MainCanvas.toHex(33554444) + ".png");
        this.levelFont = new DigitFont("0123456789".toCharArray(), 12, 14, "/" + MainCanvas.toHex(33554452) + ".png");
        this.percentFont = new DigitFont("0123456789%".toCharArray(), 6, 8, "/" + MainCanvas.toHex(301989890) + ".png");
        this.smallPercentFont = new DigitFont("0123456789%".toCharArray(), 6, 8, "/" + MainCanvas.toHex(301989889) + ".png");
        this.iconSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777234) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554454) + ".png"));
        this.panelSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777224) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554451) + ".png"));
        this.textId = MainCanvas.loadDataIndex(Integer.toHexString(503316480));
        // Runs with mode 0 and selectedIndex 0, so the first popup holds slot 0's label. It must
        // follow the panelSprite assignment, because updatePopup reads its boxes.
        this.updatePopup(0);
        // One sprite per party slot, chosen through MainCanvas.partyIndices, so slot i shows whichever
        // hero fills it; the id tables hold four entries, so partyIndices values must stay in
        // 0..3.
        this.characterSprites = new Sprite[MainCanvas.partySize];
        // Both tables are indexed by the hero id from partyIndices, not by slot; entry k of
        // imageIds pairs with entry k of spriteIds.
        final int[] imageIds = { 33554555, 33554558, 33554556, 33554557 };
        final int[] spriteIds = { 16777340, 16777339, 16777341, 16777338 };
        for (int i = 0; i < this.characterSprites.length; ++i) {
            final int spriteId = spriteIds[MainCanvas.partyIndices[i]];
            final int imageId = imageIds[MainCanvas.partyIndices[i]];
            this.characterSprites[i] = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(spriteId) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(imageId) + ".png"));
            this.characterSprites[i].setAnimation(0, true);
        }
    }
    
    /**
     * Only ever set to true inside this class, by the exit key or the exit touch box in mode 0;
     * nothing here clears it.
     */
    public final boolean isFinished() {
        return this.finished;
    }
    
    // In overview mode the popup shows the hero's description, otherwise the help text of the selected stat cell.
    private void updatePopup(final int index) {
        // Box coordinates are read from animation 5 at the origin, so the animation and position
        // must be set before getX and related calls.
        this.panelSprite.setAnimation(5, true);
        this.panelSprite.setPosition(0, 0);
        // In mode 1 an index outside 0..11 matches no case and leaves line null, which is passed
        // on unchanged.
        String line = null;
        if (this.mode == 0) {
            line = MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getLabel();
        }
        else {
            // Cells 0 to 6 map to text entries of the same number, but cells 7 to 11 map to
            // entries 10, 7, 11, 8 and 9. For example, cell 9, which paint fills with the water
            // resistance, shows entry 11.
            switch (index) {
                case 0: {
                    line = MainCanvas.readString(this.textId, 0, 0);
                    break;
                }
                case 1: {
                    line = MainCanvas.readString(this.textId, 1, 0);
                    break;
                }
                case 2: {
                    line = MainCanvas.readString(this.textId, 2, 0);
                    break;
                }
                case 3: {
                    line = MainCanvas.readString(this.textId, 3, 0);
                    break;
                }
                case 4: {
                    line = MainCanvas.readString(this.textId, 4, 0);
                    break;
                }
                case 5: {
                    line = MainCanvas.readString(this.textId, 5, 0);
                    break;
                }
                case 6: {
                    line = MainCanvas.readString(this.textId, 6, 0);
                    break;
                }
                case 7: {
                    line = MainCanvas.readString(this.textId, 10, 0);
                    break;
                }
                case 8: {
                    line = MainCanvas.readString(this.textId, 7, 0);
                    break;
                }
                case 9: {
                    line = MainCanvas.readString(this.textId, 11, 0);
                    break;
                }
                case 10: {
                    line = MainCanvas.readString(this.textId, 8, 0);
                    break;
                }
                case 11: {
                    line = MainCanvas.readString(this.textId, 9, 0);
                    break;
                }
            }
        }
        if (this.popup == null) {
            // The popup rectangle comes from box 23 and is read only here, so later calls keep the
            // first position and size.
            this.popup = new ScrollingText(line, 16763970, this.panelSprite.getX(23), this.panelSprite.getY(23), this.panelSprite.getWidth(23), this.panelSprite.getHeight(23));
        }
        else {
            this.popup.setLine(0, line, 16763970);
        }
    }
    
    /**
     * Draws in layers, so later parts cover earlier ones: background and icons, box 9 fill, stat
     * values, the layout frame, portrait, tabs, gauges, the numeric readouts, animation 12, and
     * finally the popup on top.
     */
    public final void paint(final Graphics g) {
        this.panelSprite.setAnimation(4, true);
        this.panelSprite.setPosition(0, 0);
        this.panelSprite.paint(g);
        this.iconSprite.setAnimation(4, true);
        this.iconSprite.paint(g);
        this.panelSprite.setAnimation(5, true);
        g.setColor(668225);
        // Box 9 is filled before the values so the numbers sit on top of it.
        g.fillRect(this.panelSprite.getX(9), this.panelSprite.getY(9), this.panelSprite.getWidth(9), this.panelSprite.getHeight(9));
        // The twelve values fill panel boxes 10..21 in grid-cell order. Speed is scaled by its
        // rate, so speed 50 at rate 80 shows 40. The other eight are shown as percentages.
        final String[] values = new String[12];
        // Each entry re-reads the same selected hero; the strings are rebuilt on every paint, so
        // stat changes show on the next frame.
        values[0] = new StringBuffer().append("").append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].calcAttack()).toString();
        values[1] = new StringBuffer().append("").append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].calcMagic()).toString();
        values[2] = new StringBuffer().append("").append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].calcArmor()).toString();
        values[3] = new StringBuffer().append("").append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getSpeed() * MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getSpeedMul() / 100).toString();
        values[4] = new StringBuffer().append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getCritChance()).append("%").toString();
        values[5] = new StringBuffer().append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getEvasion()).append("%").toString();
        values[6] = new StringBuffer().append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getLuck()).append("%").toString();
        values[7] = new StringBuffer().append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getThunderResist()).append("%").toString();
        values[8] = new StringBuffer().append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getWindResist()).append("%").toString();
        values[9] = new StringBuffer().append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getWaterResist()).append("%").toString();
        values[10] = new StringBuffer().append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getFireResist()).append("%").toString();
        values[11] = new StringBuffer().append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getEarthResist()).append("%").toString();
        for (int i = 0; i < values.length; ++i) {
            // Cells of the 3x4 stat grid are numbered column * 4 + row.
            final int cellIndex = (this.column << 2) + this.row;
            // The highlight appears only in mode 1. The cursor cell is drawn with percentFont over
            // a filled rectangle and every other cell with smallPercentFont.
            if (cellIndex == i && this.mode == 1) {
                g.setColor(16763970);
                // The highlight moves 67 px per column and 16 px per row from box 22, plus 1 px
                // down. For example, column 2, row 3 gives +134 and +49.
                g.fillRect(this.panelSprite.getX(22) + this.column * 67, this.panelSprite.getY(22) + 1 + (this.row << 4), this.panelSprite.getWidth(22), this.panelSprite.getHeight(22));
                this.percentFont.drawString(g, values[i], this.panelSprite.getX(i + 10), this.panelSprite.getY(i + 10), 0, 0);
            }
            else {
                this.smallPercentFont.drawString(g, values[i], this.panelSprite.getX(i + 10), this.panelSprite.getY(i + 10), 0, 0);
            }
        }
        // Still on animation 5 from earlier; painting it after the values lays the frame over the
        // grid.
        this.panelSprite.paint(g);
        // Only the selected slot's portrait is drawn, at a fixed point.
        this.characterSprites[this.selectedIndex].setPosition(48, 145);
        this.characterSprites[this.selectedIndex].paint(g);
        // One tab per slot, using the hero's own animation. Frame 0 is unselected, frame 1 is
        // selected in mode 0 and frame 2 is selected in mode 1. Tabs are placed left to right at i
        // times the current frame width.
        for (int i = 0; i < MainCanvas.partySize; ++i) {
            this.panelSprite.setAnimation(MainCanvas.partyIndices[i], true);
            if (this.selectedIndex == i) {
                if (this.mode == 0) {
                    this.panelSprite.setFrame(1);
                }
                else {
                    this.panelSprite.setFrame(2);
                }
            }
            else {
                this.panelSprite.setFrame(0);
            }
            this.panelSprite.setPosition(i * this.panelSprite.getWidth(), 0);
            this.panelSprite.paint(g);
        }
        // setClip replaces the clip rather than narrowing it, so the caller's clip is saved here
        // and restored after the gauges.
        final int oldClipX = g.getClipX();
        final int oldClipY = g.getClipY();
        final int oldClipWidth = g.getClipWidth();
        final int oldClipHeight = g.getClipHeight();
        // Gauges are drawn clipped to the fraction current / maximum.
        for (int i = 0; i < 4; ++i) {
            // Returning to the origin and animation 5 gives box i + 1's position. Switching to
            // gauge animation i + 8 at that spot makes getX() and getWidth() describe the gauge
            // itself.
            this.panelSprite.setPosition(0, 0);
            this.panelSprite.setAnimation(5, true);
            this.panelSprite.setPosition(this.panelSprite.getX(i + 1), this.panelSprite.getY(i + 1));
            this.panelSprite.setAnimation(i + 8, true);
            switch (i) {
                case 0: {
                    // Multiplying before dividing keeps integer precision. For example, width 60,
                    // hp 30 and max 120 give 1800 / 120 = 15 px shown. Each maximum must be
                    // nonzero, or the division throws ArithmeticException.
                    g.setClip(this.panelSprite.getX(), this.panelSprite.getY(), this.panelSprite.getWidth() * MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getHp() / MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getMaxHp(), this.panelSprite.getHeight());
                    break;
                }
                case 1: {
                    g.setClip(this.panelSprite.getX(), this.panelSprite.getY(), this.panelSprite.getWidth() * MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getMp() / MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getMaxMp(), this.panelSprite.getHeight());
                    break;
                }
                case 2: {
                    g.setClip(this.panelSprite.getX(), this.panelSprite.getY(), this.panelSprite.getWidth() * MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getExp() / MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getNextExp(), this.panelSprite.getHeight());
                    break;
                }
                case 3: {
                    g.setClip(this.panelSprite.getX(), this.panelSprite.getY(), this.panelSprite.getWidth() * MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getQi() / MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getMaxQi(), this.panelSprite.getHeight());
                    break;
                }
            }
            this.panelSprite.paint(g);
        }
        // Restoring the clip here keeps the text below from being cut to the last gauge's width.
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        // Back to animation 5 at the origin so boxes 0 and 5 to 8 can be read for the text.
        this.panelSprite.setPosition(0, 0);
        this.panelSprite.setAnimation(5, true);
        // The level is roughly centred in box 0 by shifting 6 px per digit, which is half of the
        // 12 px levelFont width, and it sits 14 px up from the box bottom, the font height.
        this.levelFont.drawString(g, new StringBuffer().append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getLevel()).append("").toString(), this.panelSprite.getX(0) + this.panelSprite.getWidth(0) / 2 - 6 * new StringBuffer().append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getLevel()).append("").toString().length(), this.panelSprite.getY(0) + this.panelSprite.getHeight(0) - 14, 0, 0);
        // Right-aligned in box 5 by starting 6 px per character left of the box's right edge. For
        // example, "45/120" has 6 characters, so it starts 36 px left of the edge.
        this.statFont.drawString(g, new StringBuffer().append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getHp()).append("/").append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getMaxHp()).toString(), this.panelSprite.getX(5) + this.panelSprite.getWidth(5) - 6 * new StringBuffer().append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getHp()).append("/").append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getMaxHp()).toString().length(), this.panelSprite.getY(5), 0, 0);
        this.statFont.drawString(g, new StringBuffer().append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getMp()).append("/").append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getMaxMp()).toString(), this.panelSprite.getX(6) + this.panelSprite.getWidth(6) - 6 * new StringBuffer().append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getMp()).append("/").append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getMaxMp()).toString().length(), this.panelSprite.getY(6), 0, 0);
        this.statFont.drawString(g, new StringBuffer().append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getExp()).append("/").append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getNextExp()).toString(), this.panelSprite.getX(7) + this.panelSprite.getWidth(7) - 6 * new StringBuffer().append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getExp()).append("/").append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getNextExp()).toString().length(), this.panelSprite.getY(7), 0, 0);
        this.statFont.drawString(g, new StringBuffer().append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getQi()).append("/").append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getMaxQi()).toString(), this.panelSprite.getX(8) + this.panelSprite.getWidth(8) - 6 * new StringBuffer().append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getQi()).append("/").append(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]].getMaxQi()).toString().length(), this.panelSprite.getY(8), 0, 0);
        this.panelSprite.setAnimation(12, true);
        this.panelSprite.setPosition(240, 320);
        this.panelSprite.paint(g);
        // Drawn last so the text stays above everything else.
        if (this.popup != null) {
            this.popup.paint(g);
        }
    }
    
    /**
     * Scrolls only in stat mode, so the hero description in mode 0 stays still.
     */
    public final void tickPopup() {
        if (this.mode == 1 && this.popup != null) {
            this.popup.scroll();
        }
    }
    
    /**
     * In mode 0, -6 or the down keys enter the grid at the remembered cell, -7 sets finished, and
     * left or right change slot with wraparound. In mode 1, moves stop at the grid edges without
     * wrapping.
     */
    public final void onKeyPressed(final int keyCode) {
        switch (this.mode) {
            case 0: {
                switch (keyCode) {
                    case -2:
                    case Canvas.KEY_NUM8:
                    case -6: {
                        // The mode must change before updatePopup, or the popup would show the
                        // hero label instead of the cell help.
                        this.mode = 1;
                        this.updatePopup((this.column << 2) + this.row);
                        break;
                    }
                    case -7: {
                        this.finished = true;
                        return;
                    }
                    case Canvas.KEY_NUM4:
                    case -3: {
                        // Wraps at the ends. With partySize 3, left from slot 0 goes to slot 2 and
                        // right from slot 2 goes back to 0.
                        if (this.selectedIndex > 0) {
                            --this.selectedIndex;
                        }
                        else {
                            this.selectedIndex = MainCanvas.partySize - 1;
                        }
                        this.updatePopup(0);
                        return;
                    }
                    case Canvas.KEY_NUM6:
                    case -4: {
                        if (this.selectedIndex < MainCanvas.partySize - 1) {
                            ++this.selectedIndex;
                        }
                        else {
                            this.selectedIndex = 0;
                        }
                        this.updatePopup(0);
                        return;
                    }
                }
                break;
            }
            case 1: {
                // Captured before any move, so the popup is rebuilt only when the cell really
                // changes.
                final int oldCell = (this.column << 2) + this.row;
                switch (keyCode) {
                    case Canvas.KEY_NUM8:
                    case -2: {
                        if (this.row < 3) {
                            ++this.row;
                            break;
                        }
                        break;
                    }
                    case Canvas.KEY_NUM6:
                    case -4: {
                        if (this.column < 2) {
                            ++this.column;
                            break;
                        }
                        break;
                    }
                    case Canvas.KEY_NUM4:
                    case -3: {
                        if (this.column > 0) {
                            --this.column;
                            break;
                        }
                        break;
                    }
                    case Canvas.KEY_NUM2:
                    case -1: {
                        if (this.row > 0) {
                            --this.row;
                            break;
                        }
                        // Up from the top row leaves the grid. Dropping the popup first makes
                        // updatePopup build a new one holding the hero label.
                        this.mode = 0;
                        this.popup = null;
                        this.updatePopup(0);
                        break;
                    }
                    case -7: {
                        this.mode = 0;
                        this.popup = null;
                        this.updatePopup(0);
                        break;
                    }
                }
                final int newCell = (this.column << 2) + this.row;
                // The mode test skips this after leaving the grid, since updatePopup(0) has
                // already run then.
                if (this.mode == 1 && newCell != oldCell) {
                    this.updatePopup(newCell);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Every branch needs MainCanvas.touchDown. Hero tabs are 58 px wide and 58 px apart from x 5,
     * and the partySize guards ignore tabs with no hero. Tapping the current tab still refreshes
     * the popup.
     */
    public final void onPointerPressed() {
        switch (this.mode) {
            case 0: {
                if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                    this.finished = true;
                    return;
                }
                if (MainCanvas.touchDown && MainCanvas.hitTest(5, 5, 58, 24)) {
                    if (this.selectedIndex != 0) {
                        this.selectedIndex = 0;
                    }
                    this.updatePopup(0);
                    return;
                }
                if (MainCanvas.partySize > 1 && MainCanvas.touchDown && MainCanvas.hitTest(63, 5, 58, 24)) {
                    if (this.selectedIndex != 1) {
                        this.selectedIndex = 1;
                    }
                    this.updatePopup(0);
                    return;
                }
                if (MainCanvas.partySize > 2 && MainCanvas.touchDown && MainCanvas.hitTest(121, 5, 58, 24)) {
                    if (this.selectedIndex != 2) {
                        this.selectedIndex = 2;
                    }
                    this.updatePopup(0);
                    return;
                }
                if (MainCanvas.partySize > 3 && MainCanvas.touchDown && MainCanvas.hitTest(179, 5, 58, 24)) {
                    if (this.selectedIndex != 3) {
                        this.selectedIndex = 3;
                    }
                    this.updatePopup(0);
                    return;
                }
                // A tap anywhere over the stat area enters the grid at the remembered cell.
                if (MainCanvas.touchDown && MainCanvas.hitTest(10, 147, 222, 72)) {
                    this.mode = 1;
                    this.updatePopup((this.column << 2) + this.row);
                    return;
                }
                break;
            }
            case 1: {
                final int oldCell = (this.column << 2) + this.row;
                // In mode 1 the same corner box returns to mode 0, but handling goes on to the
                // grid test below.
                if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                    this.mode = 0;
                    this.popup = null;
                    this.updatePopup(0);
                }
                int touchedIndex = -1;
                if (MainCanvas.touchDown) {
                    touchedIndex = MainCanvas.findTouchedGrid(24, 151, 68, 15, 68, 15, 3, 4);
                }
                if (touchedIndex == -1) {
                    return;
                }
                // The touched index runs across three columns and is split into column and row.
                // For example, 7 gives column 1 and row 2, which is cell 6.
                this.column = touchedIndex % 3;
                this.row = touchedIndex / 3;
                final int newCell = (this.column << 2) + this.row;
                if (this.mode == 1 && newCell != oldCell) {
                    this.updatePopup(newCell);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Releases each sprite and font the constructor loaded, and clears the text table under the
     * key used to load it.
     */
    public final void unload() {
        MainCanvas.releaseSprite(this.panelSprite, true);
        MainCanvas.releaseSprite(this.iconSprite, true);
        this.statFont.release();
        this.levelFont.release();
        this.percentFont.release();
        this.smallPercentFont.release();
        MainCanvas.clearCachedData(Integer.toHexString(503316480));
        for (int i = 0; i < this.characterSprites.length; ++i) {
            MainCanvas.releaseSprite(this.characterSprites[i], true);
        }
    }
}
