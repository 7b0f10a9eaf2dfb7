/*
 * Runs the front-end menu: a main list of eight entries, a save-slot picker, a volume page,
 * scrolling help and about pages, and an ending sequence with rolling credits. The host drives it
 * by calling update and paint each frame and by forwarding keyPressed and pointerPressed. The key
 * and touch handlers mirror each other and change shared page state (subScene, selection,
 * saveIndex, dialogOpen, scrollOffset), which paint then reads. A modal dialog guards the choices
 * that leave the menu: the first confirm opens it and a second confirm acts, through static
 * MainCanvas state such as screenState, loadStep and loadingText. Everything loaded in init is
 * freed by release.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All drawing and input branch first on scene, which only resetScene assigns, and it always
 * assigns 0, so only the case-0 branches ever run; within them subScene picks the page.
 */
public final class MenuScreen extends BaseScreen {
    private int scene;
    /**
     * Highlighted main entry, kept in 1..8. Arrow navigation wraps at both ends and steps over 3,
     * so 3 is only acted on if it is set some other way.
     */
    private int selection;
    /**
     * Page shown in scene 0: 0 main list, 2 save slots, 4 volume, 5 help, 6 about, 7 ending.
     * Values 1 and 3 draw nothing and ignore input.
     */
    private int subScene;
    /**
     * Three rows of five ints filled by readSlotStats. A null row is treated everywhere as an
     * empty slot, and release sets the whole array to null.
     */
    private int[][] saveSlots;
    /**
     * One display name per slot, drawn above that slot's numbers when not null.
     */
    private String[] saveNames;
    /**
     * Header glyphs come from a table file and are drawn 13 by 13; numberFont only covers the
     * digits, slash and colon, at 7 by 10.
     */
    private DigitFont headerFont;
    private DigitFont numberFont;
    /**
     * While true, dialogText is drawn over the page and most navigation keys are ignored until it
     * is closed or confirmed.
     */
    private boolean dialogOpen;
    private String dialogText;
    private String helpText;
    /**
     * Wrapped lines of helpText built by layoutText; paintText draws from it by index, so it must
     * hold at least scrollOffset + linesPerPage entries.
     */
    private Vector textLines;
    private int textX;
    private int textY;
    private int textWidth;
    private int textMaxHeight;
    private int charsPerLine;
    /**
     * Visible line count on a text page; loadTextFile sets it to lineCount when the whole text
     * fits, which keeps paintText's loop inside textLines.
     */
    private int linesPerPage;
    private int lineCount;
    /**
     * First visible line; the scroll handlers keep it between 0 and lineCount - linesPerPage.
     */
    private int scrollOffset;
    /**
     * Left edge of the drifting cloud, moved 2 pixels per update while scene is 0 and wrapped from
     * below -240 back to 331.
     */
    private int cloudX;
    private Sprite dialogSprite;
    private Sprite menuSprite;
    private Sprite cloudSprite;
    private Sprite endingSprite;
    private Sprite arrowSprite;
    /**
     * Blinking cursor drawn from menuSprite: action 2 on the main list, action 7 (the scroll
     * arrows) on the text pages.
     */
    private Animator cursor;
    private Sprite backgroundSprite;
    private Image titleImage;
    private Image volumeImage;
    /**
     * Highlighted save row, 0 to 2, wrapping at both ends.
     */
    private int saveIndex;
    /**
     * Center of the 240 by 320 screen, used to place the ending and credits sprites.
     */
    private int centerX;
    private int centerY;
    private Sprite soundSlider;
    private Image footerImage;
    private Sprite creditsSprite;
    /**
     * Y of the second rocket, drawn after the credits stop; it climbs from 320 to 110.
     */
    private int rocketReturnY;
    private Sprite rocketSprite;
    /**
     * Y of the first rocket in the ending; it starts at 320, just below the screen, and climbs in
     * 5-pixel steps.
     */
    private int rocketY;
    /**
     * Credits progress in pixels, from 0 to 2255 in steps of 5; paint turns it into the credits Y.
     */
    private int scrollCounter;
    /**
     * Set when any slot held data at init. While set, a new game first shows a warning dialog;
     * starting a new game clears it.
     */
    private boolean hasSaves;
    /**
     * Height of the translucent dialog band, recomputed on every paintDialog call.
     */
    private int dialogHeight;
    /**
     * Frame tick for the volume page, wrapped to 0 after 1000 and used to jiggle the arrows.
     */
    private int frameCounter;

    /**
     * Fixes the screen center and the text buffer, then init does all asset loading and starts the
     * menu music, so building this screen reads resources.
     */
    public MenuScreen() {
        this.frameCounter = 0;
        this.textLines = new Vector();
        this.centerX = 120;
        this.centerY = 160;
        this.init();
    }

    /**
     * Loads every sprite, image and font the menu uses, starts the menu music and reads the save
     * slots. Selection starts at 1 and the cloud starts off-screen at the right, at 331.
     */
    private void init() {
        this.selection = 1;
        this.cloudX = 331;
        // The background loops action 0, centered on the screen.
        this.backgroundSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777374) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554594) + ".png"));
        this.backgroundSprite.setAnimation(0, true);
        this.backgroundSprite.setPosition(120, 160);

        this.menuSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777269) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554489) + ".png"));

        this.dialogSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777235) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554455) + ".png"));

        this.cloudSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777278) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554498) + ".png"));
        this.cloudSprite.setAnimation(0, true);

        // The ending sprite first plays non-looping action 4 as an intro overlay, which the end of
        // paint draws until it finishes; choosing entry 7 later replaces it.
        this.endingSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777263) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554567) + ".png"));
        this.endingSprite.setLoop(false);
        this.endingSprite.setAnimation(4, true);
        this.endingSprite.setPosition(120, 160);
        // The cursor animates menuSprite on its own; action 2 is the main-list cursor.
        this.cursor = new Animator(this.menuSprite);
        this.cursor.repeatsLeft = -1;
        this.cursor.start(2);

        this.titleImage = MainCanvas.loadImage("/" + MainCanvas.toHex(301989904) + ".png");
        this.volumeImage = MainCanvas.loadImage("/" + MainCanvas.toHex(301989894) + ".png");

        // Each row is replaced right away by loadSaveSlots, so the five-int rows made here only
        // matter until then.
        this.saveSlots = new int[3][5];
        this.saveNames = new String[3];

        this.numberFont = new DigitFont("0123456789/:".toCharArray(), 7, 10, "/" + MainCanvas.toHex(301989898) + ".png");

        this.headerFont = new DigitFont(GameContext.loadText("/" + MainCanvas.toHex(301989900) + ".tbl").toCharArray(), 13, 13, "/" + MainCanvas.toHex(301989899) + ".png");

        // Non-looping action 2 plays once over the screen at start, drawn by the last block of
        // paint until finished.
        this.arrowSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777312) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554493) + ".png"));
        this.arrowSprite.setAnimation(2, true);
        this.arrowSprite.setLoop(false);

        this.soundSlider = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777379) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554602) + ".png"));

        // Both rockets start at Y 320, the bottom edge, so they rise into view from below.
        this.rocketReturnY = 320;
        this.rocketY = 320;
        this.rocketSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777381) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554605) + ".png"));

        this.creditsSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777298) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554604) + ".png"));
        this.creditsSprite.setAnimation(0, true);

        this.footerImage = MainCanvas.loadImage("/last.png");

        // Selects the menu track and restarts playback when the screen is built.
        MainCanvas.currentBgmId = 0x4000000;
        MainCanvas.restartBgm();

        // The rows are read from the save slots first, so hasSaves is set when any of them holds
        // a game.
        this.loadSaveSlots();
        // Any non-null row among the three counts as a save.
        for (int slot = 0; slot < 3; slot++) {
            if (this.saveSlots[slot] != null) {
                this.hasSaves = true;
            }
        }
    }

    /**
     * Drops the fonts, text buffers and save data and frees each image and sprite through
     * MainCanvas. The cursor is only set to null, because it draws menuSprite, which is freed
     * here. Nothing in this class reloads them, so the screen is unusable after this call.
     */
    public final void release() {
        this.saveSlots = null;
        this.saveNames = null;
        if (this.headerFont != null) {
            this.headerFont.release();
            this.headerFont = null;
        }
        if (this.numberFont != null) {
            this.numberFont.release();
            this.numberFont = null;
        }
        this.dialogText = null;
        this.helpText = null;
        if (this.textLines != null) {
            this.textLines.removeAllElements();
            this.textLines = null;
        }
        MainCanvas.releaseImage(this.footerImage, true);
        MainCanvas.releaseSprite(this.menuSprite, true);
        MainCanvas.releaseSprite(this.dialogSprite, true);
        MainCanvas.releaseSprite(this.cloudSprite, true);
        MainCanvas.releaseSprite(this.endingSprite, true);
        MainCanvas.releaseSprite(this.arrowSprite, true);
        MainCanvas.releaseSprite(this.backgroundSprite, true);
        MainCanvas.releaseSprite(this.soundSlider, true);
        this.cursor = null;
        MainCanvas.releaseImage(this.titleImage, true);
        MainCanvas.releaseImage(this.volumeImage, true);
        MainCanvas.releaseSprite(this.creditsSprite, true);
        MainCanvas.releaseSprite(this.rocketSprite, true);
    }

    /**
     * Draws one frame: the background and cloud (both advanced one frame), then the page picked by
     * subScene, then the two one-shot overlays on top of everything.
     */
    public final void paint(Graphics graphics) {
        // The cloud runs along Y 265, and the title image sits 4 pixels below it at 269.
        int cloudY = 265;

        this.backgroundSprite.paint(graphics);
        this.backgroundSprite.nextFrame();

        this.cloudSprite.setPosition(this.cloudX, cloudY);
        this.cloudSprite.paint(graphics);
        this.cloudSprite.nextFrame();

        int slot;
        int drawX;
        switch (this.scene) {
            case 0:
                switch (this.subScene) {
                    case 0:
                        this.menuSprite.setAnimation(0, true);
                        this.menuSprite.paint(graphics);
                        // The title is centered across the 240-pixel width; a 160-pixel-wide title
                        // starts at X 40.
                        graphics.drawImage(this.titleImage, (240 - this.titleImage.getWidth()) / 2, cloudY + 4, 0);
                        // Action 1 holds one frame per entry, and the frame is selection minus 1,
                        // so selection 5 shows frame 4.
                        this.menuSprite.setAnimation(1, true);
                        switch (this.selection) {
                            case 1:
                                this.menuSprite.setFrame(0);
                                break;
                            case 2:
                                this.menuSprite.setFrame(1);
                                break;
                            case 3:
                                this.menuSprite.setFrame(2);
                                break;
                            case 4:
                                this.menuSprite.setFrame(3);
                                break;
                            case 5:
                                this.menuSprite.setFrame(4);
                                break;
                            case 6:
                                this.menuSprite.setFrame(5);
                                break;
                            case 7:
                                this.menuSprite.setFrame(6);
                                break;
                            case 8:
                                this.menuSprite.setFrame(7);
                        }

                        this.menuSprite.paint(graphics);
                        this.cursor.paint(graphics);
                        this.cursor.advance();
                        // With a dialog open, the left soft-key icon (action 5) is always drawn;
                        // the right one (action 6) only appears when there are no saves or on the
                        // quit dialog.
                        if (this.dialogOpen) {
                            this.paintDialog(graphics);
                            this.menuSprite.setAnimation(5, true);
                            this.menuSprite.paint(graphics, 4, 318);
                            this.menuSprite.setAnimation(6, true);
                            if (!this.hasSaves) {
                                this.menuSprite.paint(graphics, 236, 318);
                            } else if (this.selection == 8) {
                                this.menuSprite.paint(graphics, 236, 318);
                            }
                        }
                        break;
                    case 1:
                    case 3:
                    default:
                        break;
                    case 2:
                        // The save page draws its frame, a translucent highlight at Y 65 +
                        // saveIndex * 57 (65, 122 or 179), and the action 4 frame that matches the
                        // selected row.
                        this.menuSprite.setAnimation(3, true);
                        this.menuSprite.paint(graphics);
                        MainCanvas.fillTranslucentRect(graphics, 50, 65 + this.saveIndex * 57, 145, 60, -2146750144);
                        this.menuSprite.setAnimation(4, true);
                        this.menuSprite.setFrame(this.saveIndex);
                        this.menuSprite.paint(graphics);
                        slot = 0;
                        // release sets saveSlots to null, so the rows are only read while it
                        // exists.
                        if (this.saveSlots != null) {
                            while (slot < 3) {
                                String stats;
                                if (this.saveSlots[slot] != null) {
                                    // Minutes below 10 get a leading zero
                                    if (this.saveSlots[slot][4] > 9) {
                                        stats = this.saveSlots[slot][0] + "/" + this.saveSlots[slot][1] + "/" + this.saveSlots[slot][2] + " " +
                                                this.saveSlots[slot][3] + ":" + this.saveSlots[slot][4];
                                    } else {
                                        stats = this.saveSlots[slot][0] + "/" + this.saveSlots[slot][1] + "/" + this.saveSlots[slot][2] + " " +
                                                this.saveSlots[slot][3] + ":" + "0" + this.saveSlots[slot][4];
                                    }

                                    if (this.saveNames[slot] != null) {
                                        // Centering assumes 13 pixels per name character: a
                                        // 4-character name is 52 wide and starts at X 94.
                                        drawX = (240 - this.saveNames[slot].length() * 13) / 2;
                                        this.headerFont.drawString(graphics, this.saveNames[slot], drawX, 80 + slot * 55, Graphics.LEFT, Graphics.TOP);
                                    }

                                    // Centering assumes 6 pixels per character: "3/12/5 8:07" has
                                    // 11 characters, is 66 wide and starts at X 87.
                                    drawX = (240 - stats.length() * 6) / 2;
                                    this.numberFont.drawString(graphics, stats, drawX, 105 + slot * 55, Graphics.LEFT, Graphics.TOP);
                                } else {
                                    // An empty slot shows a numbered label, counting slots from 1,
                                    // and a blank placeholder, both centered by the real font
                                    // width.
                                    String label = "存档" + (slot + 1);
                                    int labelX = (240 - Fonts.FONT.stringWidth(label)) / 2;
                                    MainCanvas.drawOutlinedText(graphics, label, labelX, 75 + slot * 55, 16763970, 0, 0);
                                    String placeholder = "_ _ / _ _";
                                    int placeholderX = (240 - Fonts.FONT.stringWidth(placeholder)) / 2;
                                    MainCanvas.drawOutlinedText(graphics, placeholder, placeholderX, 95 + slot * 55, 16763970, 0, 0);
                                }
                                ++slot;
                            }
                        }

                        this.menuSprite.setAnimation(5, true);
                        this.menuSprite.paint(graphics, 4, 318);
                        this.menuSprite.setAnimation(6, true);
                        this.menuSprite.paint(graphics, 236, 318);
                        if (this.dialogOpen) {
                            this.paintDialog(graphics);
                        }
                        break;
                    case 4:
                        // The counter moves once per painted frame, so the arrow offsets below
                        // change every third frame.
                        ++this.frameCounter;
                        if (this.frameCounter > 1000) {
                            this.frameCounter = 0;
                        }

                        graphics.setColor(0);
                        String title = "声音设置";
                        drawX = (240 - Fonts.FONT.stringWidth(title)) / 2;
                        MainCanvas.drawOutlinedText(graphics, title, drawX, 95, 16763970, 0, 0);
                        // The upper half of the volume image is the empty track, drawn at full
                        // width.
                        graphics.drawRegion(this.volumeImage, 0, 0, this.volumeImage.getWidth(), this.volumeImage.getHeight() / 2, 0, (240 - this.volumeImage.getWidth()) / 2, 150, 0);
                        // The lower half of the volume image is the filled bar, clipped to
                        // volume fifths of its width; at volume 3 of 5 with a 100-pixel
                        // image it shows 60 pixels.
                        graphics.drawRegion(this.volumeImage, 0, this.volumeImage.getHeight() / 2, MainCanvas.volume * this.volumeImage.getWidth() / 5, this.volumeImage.getHeight() / 2, 0, (240 - this.volumeImage.getWidth()) / 2, 150, 0);
                        this.soundSlider.setAnimation(0, true);
                        // The right arrow jumps between X 170 and 167 and the left between 70 and
                        // 73. Each is hidden at its limit: the right at volume 5, the left at 0.
                        int arrowX = this.frameCounter % 3 == 0 ? 170 : 167;
                        this.soundSlider.setPosition(arrowX, 170);
                        if (MainCanvas.volume < 5) {
                            this.soundSlider.paint(graphics);
                        }

                        this.soundSlider.setAnimation(1, true);
                        this.soundSlider.setPosition(70, 170);
                        arrowX = this.frameCounter % 3 == 0 ? 70 : 73;
                        this.soundSlider.setPosition(arrowX, 170);
                        if (MainCanvas.volume > 0) {
                            this.soundSlider.paint(graphics);
                        }

                        this.menuSprite.setAnimation(3, true);
                        this.menuSprite.paint(graphics);
                        this.menuSprite.setAnimation(6, true);
                        this.menuSprite.paint(graphics, 236, 318);
                        break;
                    case 5:
                        // Help is drawn with its title line and about without one; both share the
                        // scroll logic.
                        this.paintText(graphics, true);
                        break;
                    case 6:
                        this.paintText(graphics, false);
                        break;
                    case 7:
                        // The ending clears to white and draws the ending sprite. Once it
                        // finishes, the first rocket rises, the credits roll up, and when the
                        // credits stop the second rocket rises.
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 240, 320);
                        this.endingSprite.setPosition(this.centerX, this.centerY);
                        this.endingSprite.paint(graphics);
                        if (this.endingSprite.finished) {
                            graphics.setColor(16777215);
                            // rocketY goes 320, 315, ... -80, -85. The last step passes -83, so
                            // the rocket vanishes after 81 updates.
                            if (this.rocketY >= -83) {
                                this.rocketSprite.setAnimation(1, true);
                                this.rocketSprite.setPosition(30, this.rocketY);
                                this.rocketSprite.paint(graphics);
                            }

                            this.creditsSprite.setAnimation(0, true);
                            // Credits Y is 1368 - scrollCounter: 1368 at 0, off-screen below; 320
                            // at 1048, when the top reaches the bottom edge; -887 at the 2255
                            // limit.
                            this.creditsSprite.setPosition(this.centerX, 320 - (this.scrollCounter - 1048));
                            this.creditsSprite.paint(graphics);
                            // The second rocket only shows once the credits stop, which is also
                            // when update starts moving it.
                            if (this.scrollCounter >= 2255) {
                                this.rocketSprite.setAnimation(0, true);
                                this.rocketSprite.setPosition(39, this.rocketReturnY);
                                this.rocketSprite.paint(graphics);
                            }
                        }

                        // The HUD image is pinned to the bottom-right corner, 30 pixels in from
                        // the right edge and 20 up from the bottom.
                        graphics.drawImage(MainCanvas.hudImage, 240 - MainCanvas.hudImage.getWidth() - 30, 320 - MainCanvas.hudImage.getHeight() - 20, 0);
                }
                break;
        }

        // This plays only the start-up action 4 overlay. After entry 7 switches the ending sprite
        // to action 9, this block no longer draws it, and case 7 does instead.
        if (!this.endingSprite.finished && this.endingSprite.getAction() == 4) {
            this.endingSprite.paint(graphics);
            this.endingSprite.nextFrame();
        }

        // The start-up arrow overlay is drawn centered until its single run finishes.
        if (!this.arrowSprite.finished) {
            this.arrowSprite.setPosition(120, 160);
            this.arrowSprite.paint(graphics);
            this.arrowSprite.nextFrame();
        }

    }

    /**
     * Draws a help or about page: frame, scroll cursor, optional title and the visible slice of
     * textLines, then the back icon.
     */
    private void paintText(Graphics graphics, boolean showTitle) {
        this.menuSprite.setAnimation(3, true);
        this.menuSprite.paint(graphics);
        // Clip the scroll arrows so only the usable direction is shown
        if (this.scrollOffset == 0 && this.scrollOffset == this.lineCount - this.linesPerPage) {
            graphics.setClip(0, 0, 1, 1);
        } else if (this.scrollOffset == 0) {
            graphics.setClip(100, 274, 44, 32);
        } else if (this.scrollOffset == this.lineCount - this.linesPerPage) {
            graphics.setClip(98, 11, 47, 27);
        }

        this.cursor.paint(graphics);
        // Resets the clip to the full screen before the text, or the text would be cut to the
        // arrow rectangle.
        graphics.setClip(0, 0, 240, 320);
        this.cursor.advance();
        int titleX;
        if (showTitle) {
            String title = "游戏帮助";
            titleX = (240 - Fonts.FONT.stringWidth(title)) / 2;
            // The title sits one line above the first text line.
            MainCanvas.drawOutlinedText(graphics, title, titleX, this.textY - MainCanvas.lineHeight(), 16763970, 0, 0);
        }

        for (int line = this.scrollOffset; line < this.linesPerPage + this.scrollOffset; ++line) {
            String text = (String) this.textLines.elementAt(line);
            MainCanvas.drawOutlinedText(graphics, text, this.textX, this.textY + (line - this.scrollOffset) * MainCanvas.lineHeight(), 16777215, 0, 0);
        }

        this.menuSprite.setAnimation(6, true);
        this.menuSprite.paint(graphics, 236, 318);
    }

    /**
     * Draws dialogText centered in a translucent band between two caps. Short text goes on one
     * line; longer text is wrapped to 220 pixels.
     */
    private void paintDialog(Graphics graphics) {
        String[] lines = MainCanvas.wrapTextToWidth(Fonts.FONT, this.dialogText, 220);
        // The band height is the wrapped line count times the line height plus 5; the two
        // dialog caps sit just above and below it.
        dialogHeight = lines.length * MainCanvas.lineHeight() + 5;

        this.dialogSprite.setAnimation(0, true);
        // The top cap is raised by its own height and lowered 2 pixels, so it overlaps the band
        // slightly. The bottom cap starts where the band ends.
        this.dialogSprite.setPosition(0, (320 - dialogHeight) / 2 - dialogSprite.getHeight() + 2);
        this.dialogSprite.paint(graphics);
        this.dialogSprite.setAnimation(1, true);
        this.dialogSprite.setPosition(0, (320 + dialogHeight) / 2);
        this.dialogSprite.paint(graphics);
        MainCanvas.fillTranslucentRect(graphics, 0, (320 - this.dialogHeight) / 2, 240, this.dialogHeight, -2146750144);
        graphics.setColor(16777215);
        if (Fonts.FONT != null && this.dialogText != null) {
            // Text narrower than the screen is drawn once, centered at mid-screen. Otherwise each
            // wrapped line is centered and spaced at lineHeight + 2; with a 16-pixel line height
            // and 3 lines, lines start at 134, 152 and 170.
            if (Fonts.FONT.stringWidth(this.dialogText) < 240) {
                graphics.drawString(this.dialogText, (240 - Fonts.FONT.stringWidth(this.dialogText)) / 2, (320 - MainCanvas.lineHeight()) / 2, 0);
            } else {
                int i = 0;
                for (int j = lines.length; i < j; ++i) {
                    int lineX = (240 - Fonts.FONT.stringWidth(lines[i])) / 2;
                    int lineY = (320 - lines.length * MainCanvas.lineHeight() - 4) / 2 + i * (MainCanvas.lineHeight() + 2);
                    MainCanvas.drawOutlinedText(graphics, lines[i], lineX, lineY, 16777215, 0, 0);
                }
            }
        }

        // Puts menuSprite back at the origin, where the main-list draws that have no position of
        // their own expect it.
        this.menuSprite.setPosition(0, 0);
    }

    /**
     * Advances per-frame state that is not tied to input: the cloud drift and the ending sequence.
     * The cloud takes 286 updates to travel from 331 to -241 and wrap.
     */
    public final void update() {
        if (this.scene == 0) {
            this.cloudX -= 2;
            if (this.cloudX < -240) {
                this.cloudX = 331;
            }
        }

        switch (this.scene) {
            case 0:
                switch (this.selection) {
                    case 7:
                        // The ending only advances while selection is 7 and the ending sprite is
                        // on action 9, which entry 7 sets. The sprite steps one frame per update
                        // until it finishes, and then the rockets and credits move.
                        if (this.endingSprite.getAction() == 9) {
                            if (this.endingSprite.finished) {
                                if (this.creditsSprite.finished) {
                                    // When the credits sprite has finished, it is set to
                                    // non-looping action 0 and nothing else moves.
                                    this.creditsSprite.setAnimation(0, true);
                                    this.creditsSprite.setLoop(false);
                                    return;
                                }

                                // Both the rocket and the credit offsets move in 5-pixel steps and
                                // stop at fixed limits: rocketY at -83, scrollCounter at 2255, and
                                // rocketReturnY at 110.
                                if (this.rocketY > -83) {
                                    this.rocketY -= 5;
                                }

                                if (this.scrollCounter < 2255) {
                                    this.scrollCounter += 5;
                                } else if (this.rocketReturnY > 110) {
                                    this.rocketReturnY -= 5;
                                }
                            } else {
                                this.endingSprite.nextFrame();
                            }
                        }
                    // The other selections need no work on each frame.
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    default:
                }
        }

    }

    /**
     * Handles a key for the current page. Keypad 2, 8, 4, 6 and 5 are first turned into -1, -2,
     * -3, -4 and -5, so each page only checks those codes, -6 (confirm) and -7 (back).
     */
    public final void keyPressed(int key) {
        // Map keypad digits to the direction and fire codes
        if (key == Canvas.KEY_NUM2) {
            key = -1;
        } else if (key == Canvas.KEY_NUM8) {
            key = -2;
        } else if (key == Canvas.KEY_NUM4) {
            key = -3;
        } else if (key == Canvas.KEY_NUM6) {
            key = -4;
        } else if (key == Canvas.KEY_NUM5) {
            key = -5;
        }

        switch (this.scene) {
            case 0:
                switch (this.subScene) {
                    case 0:
                        // On the main list, -4 and -1 go forward and -2 and -3 go back, both
                        // skipping 3: from 8 forward wraps to 1, from 2 forward lands on 4, from 4
                        // back lands on 2, and from 1 back wraps to 8.
                        switch (key) {
                            case -4:
                            case -1:
                            case Canvas.KEY_NUM2:
                            case Canvas.KEY_NUM6:
                                if (!this.dialogOpen) {
                                    ++this.selection;
                                    if (this.selection == 3) {
                                        ++this.selection;
                                    }

                                    if (this.selection > 8) {
                                        this.selection = 1;
                                    }
                                }
                                break;
                            case -2:
                            case Canvas.KEY_NUM8:
                            case -3:
                            case Canvas.KEY_NUM4:
                                if (!this.dialogOpen) {
                                    --this.selection;
                                    if (this.selection == 3) {
                                        --this.selection;
                                    }

                                    if (this.selection <= 0) {
                                        this.selection = 8;
                                    }
                                }
                                break;
                            // Back only closes the quit dialog; the new-game warning stays open
                            // until confirmed.
                            case -7:
                                if (this.selection == 8 && this.dialogOpen) {
                                    this.dialogOpen = false;
                                }
                                break;
                            case Canvas.KEY_NUM5:
                            case -5:
                            case -6:
                                // Confirm acts on the highlighted entry.
                                switch (this.selection) {
                                    case 1:
                                        // With saves present, the first confirm shows the
                                        // overwrite warning and the second starts a new game:
                                        // screenState 17, loadStep 0, the intro loading text and
                                        // the loading screen. Without saves it starts at once.
                                        if (this.hasSaves) {
                                            if (this.dialogOpen) {
                                                MainCanvas.screenState = 17;
                                                MainCanvas.loadStep = 0;
                                                MainCanvas.continueAvailable = true;
                                                MainCanvas.loadingText = "元祐元年，姜清逃入锁妖塔，蜀山掌门大怒，命数十精锐弟子入塔缉拿，然而……";
                                                MainCanvas.showLoading();
                                                this.hasSaves = false;
                                            } else {
                                                this.dialogText = "温馨提示：当新游戏覆盖旧存档时，旧存档元宝花销就消失了。";
                                                this.dialogOpen = true;
                                            }
                                        } else {
                                            MainCanvas.screenState = 17;
                                            MainCanvas.loadStep = 0;
                                            MainCanvas.continueAvailable = true;
                                            MainCanvas.loadingText = "元祐元年，姜清逃入锁妖塔，蜀山掌门大怒，命数十精锐弟子入塔缉拿，然而……";
                                            MainCanvas.showLoading();
                                        }
                                        break;
                                    case 2:
                                        // The slot data and names are read again each time the
                                        // save page opens, so it reflects the current store.
                                        this.loadSaveSlots();
                                        this.loadSaveNames();
                                        this.subScene = 2;
                                        break;
                                    case 3:
                                        try {
                                            // The MIDlet quits after the platform request whether
                                            // or not the request throws.
                                            MainCanvas.midlet.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            MainCanvas.midlet.quit();
                                        }

                                        MainCanvas.midlet.quit();
                                        break;
                                    case 4:
                                        this.subScene = 4;
                                        break;
                                    case 5:
                                        // Help and about load and lay out their text first,
                                        // because paintText reads linesPerPage and textLines, and
                                        // the cursor switches to the scroll-arrow action.
                                        this.loadTextFile(true);
                                        this.cursor.start(7);
                                        this.subScene = 5;
                                        break;
                                    case 6:
                                        this.loadTextFile(false);
                                        this.cursor.start(7);
                                        this.subScene = 6;
                                        break;
                                    case 7:
                                        // A new ending sprite is built so action 9 plays from its
                                        // first frame. The credits counter and both rockets go
                                        // back to their start values, so the sequence can replay.
                                        this.endingSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777263) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554567) + ".png"));
                                        this.endingSprite.setAnimation(9, true);
                                        this.endingSprite.setLoop(false);
                                        this.creditsSprite.setAnimation(0, true);
                                        this.subScene = 7;
                                        this.scrollCounter = 0;
                                        this.rocketReturnY = 320;
                                        this.rocketY = 320;
                                        break;
                                    case 8:
                                        // Leaving takes two confirms: the first opens the quit
                                        // dialog, the second quits.
                                        if (!this.dialogOpen) {
                                            this.dialogText = "确定离开游戏";
                                            this.dialogOpen = true;
                                        } else {
                                            MainCanvas.midlet.quit();
                                        }
                                }
                            default:
                                break;
                        }
                    case 1:
                    case 3:
                    default:
                        break;
                    case 2:
                        // Save page keys: back, confirm, and up and down to move through the rows.
                        switch (key) {
                            case -7:
                                // Back first closes an open dialog; only with no dialog open does
                                // it return to the main list.
                                if (this.dialogOpen) {
                                    this.dialogOpen = false;
                                } else {
                                    this.subScene = 0;
                                }
                                break;
                            case -6:
                            case -5:
                                // Confirm on a filled slot first asks for confirmation. The second
                                // confirm stops the music and sets screenState 18 with loadStep 0
                                // to load it, leaving saveIndex for getSaveIndex.
                                if (this.saveSlots != null) {
                                    if (this.saveSlots[this.saveIndex] != null) {
                                        if (this.dialogOpen) {
                                            MainCanvas.stopBgm();
                                            MainCanvas.screenState = 18;
                                            MainCanvas.loadStep = 0;
                                            MainCanvas.showLoading();
                                            this.dialogOpen = false;
                                        } else {
                                            this.dialogText = "确定读取存档";
                                            this.dialogOpen = true;
                                        }
                                    } else {
                                        // Confirm on an empty slot only shows a message; no dialog
                                        // opens.
                                        MainCanvas.showMessage("无存档读取");
                                    }
                                }
                                break;
                            case -4:
                                break;
                            case -3:
                                break;
                            case -2:
                                // Down and up move through rows 0 to 2 and wrap, but not while a
                                // dialog is open.
                                if (!this.dialogOpen) {
                                    ++this.saveIndex;
                                    if (this.saveIndex > 2) {
                                        this.saveIndex = 0;
                                    }
                                }
                                break;
                            case -1:
                                if (!this.dialogOpen) {
                                    --this.saveIndex;
                                    if (this.saveIndex < 0) {
                                        this.saveIndex = 2;
                                    }
                                }
                        }
                        break;
                    case 4:
                        // Volume runs from 0 to 5 and is passed to the player as volume * 20, so 3
                        // plays at 60.
                        switch (key) {
                            case -7:
                                this.subScene = 0;
                            default:
                                break;
                            case -4:
                                // Going from 0 to 1 restarts the track, because dropping to 0
                                // stopped it. The value is capped at 5 before it is applied.
                                ++MainCanvas.volume;
                                if (MainCanvas.volume == 1) {
                                    MainCanvas.restartBgm();
                                }

                                if (MainCanvas.volume > 5) {
                                    MainCanvas.volume = 5;
                                }

                                MainCanvas.bgm.setVolume(MainCanvas.volume * 20);
                                break;
                            case -3:
                                // At 0 the music is stopped rather than set to volume 0.
                                --MainCanvas.volume;
                                if (MainCanvas.volume <= 0) {
                                    MainCanvas.volume = 0;
                                    MainCanvas.stopBgm();
                                } else {
                                    MainCanvas.bgm.setVolume(MainCanvas.volume * 20);
                                }
                        }
                        break;
                    case 5:
                    case 6:
                        // On a text page, back resets the scroll and returns to the main list, and
                        // down and up scroll one line.
                        switch (key) {
                            case -7:
                                // The offset is reset and the cursor goes back to the main-list
                                // action, so the next page opens at its first line.
                                this.scrollOffset = 0;
                                this.cursor.start(2);
                                this.subScene = 0;
                            case -4:
                            default:
                                break;
                            case -3:
                                break;
                            case -2:
                                // If all lines fit, scrolling is off and the offset stays 0.
                                if (this.linesPerPage >= this.lineCount) {
                                    this.scrollOffset = 0;
                                    return;
                                }

                                // Scrolling is capped at lineCount - linesPerPage: with 30 lines
                                // and 11 per page, the last offset is 19.
                                ++this.scrollOffset;
                                if (this.scrollOffset > this.lineCount - this.linesPerPage) {
                                    this.scrollOffset = this.lineCount - this.linesPerPage;
                                    return;
                                }
                                break;
                            case -1:
                                if (this.linesPerPage >= this.lineCount) {
                                    this.scrollOffset = 0;
                                    return;
                                }

                                --this.scrollOffset;
                                if (this.scrollOffset < 0) {
                                    this.scrollOffset = 0;
                                    return;
                                }
                        }
                        break;
                    case 7:
                        // Back leaves the ending for the main list, even partway through.
                        if (key == -7) {
                            this.subScene = 0;
                        }
                }
        }

    }

    /**
     * Touch version of keyPressed. Each branch needs MainCanvas.touchDown and a hitTest on a fixed
     * rectangle, and the actions mirror the key handler page by page.
     */
    public final void pointerPressed() {
        switch (this.scene) {
            case 0:
                switch (this.subScene) {
                    case 0:
                        // The left and right arrow areas step the selection back and forward with
                        // the same skip over 3 and the same wrap. The central area confirms, and
                        // the two bottom corners act as soft keys.
                        if (MainCanvas.touchDown && MainCanvas.hitTest(45, 275, 26, 28)) {
                            if (!this.dialogOpen) {
                                --this.selection;
                                if (this.selection == 3) {
                                    --this.selection;
                                }

                                if (this.selection <= 0) {
                                    this.selection = 8;
                                    // The early returns after a wrap only skip the remaining
                                    // checks; they do not change the result.
                                    return;
                                }
                            }
                        } else if (MainCanvas.touchDown && MainCanvas.hitTest(168, 275, 29, 27)) {
                            if (!this.dialogOpen) {
                                ++this.selection;
                                if (this.selection == 3) {
                                    ++this.selection;
                                }

                                if (this.selection > 8) {
                                    this.selection = 1;
                                    return;
                                }
                            }
                        } else if (MainCanvas.touchDown && MainCanvas.hitTest(77, 275, 83, 24)) {
                            switch (this.selection) {
                                case 1:
                                    if (this.hasSaves) {
                                        if (this.dialogOpen) {
                                            MainCanvas.screenState = 17;
                                            MainCanvas.loadStep = 0;
                                            MainCanvas.continueAvailable = true;
                                            MainCanvas.loadingText = "元祐元年，姜清逃入锁妖塔，蜀山掌门大怒，命数十精锐弟子入塔缉拿，然而……";
                                            MainCanvas.showLoading();
                                            this.hasSaves = false;
                                        } else {
                                            this.dialogText = "温馨提示：当新游戏覆盖旧存档时，旧存档元宝花销就消失了。";
                                            this.dialogOpen = true;
                                        }
                                    } else {
                                        MainCanvas.screenState = 17;
                                        MainCanvas.loadStep = 0;
                                        MainCanvas.continueAvailable = true;
                                        MainCanvas.loadingText = "元祐元年，姜清逃入锁妖塔，蜀山掌门大怒，命数十精锐弟子入塔缉拿，然而……";
                                        MainCanvas.showLoading();
                                    }
                                    break;
                                case 2:
                                    this.loadSaveSlots();
                                    this.loadSaveNames();
                                    this.subScene = 2;
                                    break;
                                case 3:
                                    try {
                                        MainCanvas.midlet.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                                    } catch (ConnectionNotFoundException e) {
                                        e.printStackTrace();
                                    }

                                    MainCanvas.midlet.quit();
                                    break;
                                case 4:
                                    this.subScene = 4;
                                    break;
                                case 5:
                                    this.loadTextFile(true);
                                    this.cursor.start(7);
                                    this.subScene = 5;
                                    break;
                                case 6:
                                    this.loadTextFile(false);
                                    this.cursor.start(7);
                                    this.subScene = 6;
                                    break;
                                case 7:
                                    this.endingSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777263) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554567) + ".png"));
                                    this.endingSprite.setAnimation(9, true);
                                    this.endingSprite.setLoop(false);
                                    this.creditsSprite.setAnimation(0, true);
                                    this.subScene = 7;
                                    this.scrollCounter = 0;
                                    this.rocketReturnY = 320;
                                    this.rocketY = 320;
                                    break;
                                case 8:
                                    if (!this.dialogOpen) {
                                        this.dialogText = "确定离开游戏";
                                        this.dialogOpen = true;
                                    } else {
                                        MainCanvas.midlet.quit();
                                    }
                            }
                        } else if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                            if (this.selection == 8 && this.dialogOpen) {
                                this.dialogOpen = false;
                            }
                        } else if (MainCanvas.touchDown && MainCanvas.hitTest(0, 300, 35, 20)) {
                            if (this.selection == 8) {
                                if (!this.dialogOpen) {
                                    this.dialogText = "确定离开游戏";
                                    this.dialogOpen = true;
                                } else {
                                    MainCanvas.midlet.quit();
                                }
                            } else if (this.selection == 1 && this.hasSaves) {
                                if (this.dialogOpen) {
                                    MainCanvas.screenState = 17;
                                    MainCanvas.loadStep = 0;
                                    MainCanvas.continueAvailable = true;
                                    MainCanvas.loadingText = "元祐元年，姜清逃入锁妖塔，蜀山掌门大怒，命数十精锐弟子入塔缉拿，然而……";
                                    MainCanvas.showLoading();
                                    this.hasSaves = false;
                                } else {
                                    this.dialogText = "温馨提示：当新游戏覆盖旧存档时，旧存档元宝花销就消失了。";
                                    this.dialogOpen = true;
                                }
                            }
                        }
                    case 1:
                    case 3:
                    default:
                        break;
                    case 2:
                        // Each save row is a tap area at Y 65, 126 or 190. The first tap selects
                        // the row, and a second tap opens the load dialog for a filled slot. The
                        // actual load needs the bottom-left corner or the confirm key.
                        if (MainCanvas.touchDown && MainCanvas.hitTest(50, 65, 145, 60)) {
                            if (!this.dialogOpen) {
                                if (this.saveIndex != 0) {
                                    this.saveIndex = 0;
                                } else {
                                    if (this.saveSlots == null) {
                                        return;
                                    }

                                    if (this.saveSlots[this.saveIndex] != null) {
                                        if (!this.dialogOpen) {
                                            this.dialogText = "确定读取存档";
                                            this.dialogOpen = true;
                                        }
                                    } else {
                                        MainCanvas.showMessage("无存档读取");
                                    }
                                }
                            }
                        } else if (MainCanvas.touchDown && MainCanvas.hitTest(50, 126, 145, 60)) {
                            if (!this.dialogOpen) {
                                if (this.saveIndex != 1) {
                                    this.saveIndex = 1;
                                } else {
                                    if (this.saveSlots == null) {
                                        return;
                                    }

                                    if (this.saveSlots[this.saveIndex] != null) {
                                        if (!this.dialogOpen) {
                                            this.dialogText = "确定读取存档";
                                            this.dialogOpen = true;
                                        }
                                    } else {
                                        MainCanvas.showMessage("无存档读取");
                                    }
                                }
                            }
                        } else if (MainCanvas.touchDown && MainCanvas.hitTest(50, 190, 145, 60)) {
                            if (!this.dialogOpen) {
                                if (this.saveIndex != 2) {
                                    this.saveIndex = 2;
                                } else {
                                    if (this.saveSlots == null) {
                                        return;
                                    }

                                    if (this.saveSlots[this.saveIndex] != null) {
                                        if (!this.dialogOpen) {
                                            this.dialogText = "确定读取存档";
                                            this.dialogOpen = true;
                                        }
                                    } else {
                                        MainCanvas.showMessage("无存档读取");
                                    }
                                }
                            }
                        } else if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                            if (this.dialogOpen) {
                                this.dialogOpen = false;
                            } else {
                                this.subScene = 0;
                            }
                        } else if (MainCanvas.touchDown && MainCanvas.hitTest(0, 300, 35, 20)) {
                            if (this.saveSlots != null) {
                                if (this.saveSlots[this.saveIndex] != null) {
                                    if (this.dialogOpen) {
                                        MainCanvas.stopBgm();
                                        MainCanvas.screenState = 18;
                                        MainCanvas.loadStep = 0;
                                        MainCanvas.showLoading();
                                        this.dialogOpen = false;
                                    } else {
                                        this.dialogText = "确定读取存档";
                                        this.dialogOpen = true;
                                    }
                                } else {
                                    MainCanvas.showMessage("无存档读取");
                                }
                            }
                        }
                        break;
                    case 4:
                        // The left and right areas change volume under the same 0 to 5 rules as
                        // the keys. The back area is checked separately, after them.
                        if (MainCanvas.touchDown && MainCanvas.hitTest(48, 145, 31, 48)) {
                            --MainCanvas.volume;
                            if (MainCanvas.volume <= 0) {
                                MainCanvas.volume = 0;
                                MainCanvas.stopBgm();
                            } else {
                                MainCanvas.bgm.setVolume(MainCanvas.volume * 20);
                            }
                        } else if (MainCanvas.touchDown && MainCanvas.hitTest(158, 145, 31, 48)) {
                            ++MainCanvas.volume;
                            if (MainCanvas.volume == 1) {
                                MainCanvas.restartBgm();
                            }

                            if (MainCanvas.volume > 5) {
                                MainCanvas.volume = 5;
                            }

                            MainCanvas.bgm.setVolume(MainCanvas.volume * 20);
                        }

                        if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                            this.subScene = 0;
                        }
                        break;
                    case 5:
                    case 6:
                        // The up and down areas sit over the same scroll arrows that paintText
                        // clips to, and they keep the same offset limits.
                        if (MainCanvas.touchDown && MainCanvas.hitTest(106, 16, 34, 20)) {
                            if (this.linesPerPage >= this.lineCount) {
                                this.scrollOffset = 0;
                                return;
                            }

                            --this.scrollOffset;
                            if (this.scrollOffset < 0) {
                                this.scrollOffset = 0;
                                return;
                            }
                        } else if (MainCanvas.touchDown && MainCanvas.hitTest(106, 280, 34, 24)) {
                            if (this.linesPerPage >= this.lineCount) {
                                this.scrollOffset = 0;
                                return;
                            }

                            ++this.scrollOffset;
                            if (this.scrollOffset > this.lineCount - this.linesPerPage) {
                                this.scrollOffset = this.lineCount - this.linesPerPage;
                                return;
                            }
                        } else if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                            this.scrollOffset = 0;
                            this.cursor.start(2);
                            this.subScene = 0;
                        }
                        break;
                    case 7:
                        // The ending has its own back area at (180, 280), not the bottom-right
                        // corner used by the other pages.
                        if (MainCanvas.touchDown && MainCanvas.hitTest(180, 280, 35, 20)) {
                            this.subScene = 0;
                        }
                }
        }

    }

    /**
     * Rebuilds textLines from helpText: it splits on '|' into paragraphs, wraps each to textWidth
     * and appends the wrapped lines in order. Paragraphs that wrap to 3 and 2 lines give a
     * lineCount of 5.
     */
    private void layoutText() {
        textLines.removeAllElements();
        String[] paras = MainCanvas.splitString(helpText, '|');
        for (int p = 0; p < paras.length; p++) {
            String[] wrapped = MainCanvas.wrapTextToWidth(Fonts.FONT, paras[p], textWidth);
            for (int l = 0; l < wrapped.length; l++) {
                textLines.addElement(wrapped[l]);
            }
        }
        lineCount = textLines.size();
    }

    /**
     * Replaces every row with what readSlotStats returns for that slot; paint and the load
     * handlers treat a null row as empty.
     */
    private void loadSaveSlots() {
        for (int slot = 0; slot < 3; slot++) {
            this.saveSlots[slot] = MainCanvas.readSlotStats(slot);
        }
    }

    /**
     * Reads the three display names, which the save page draws when they are not null.
     */
    private void loadSaveNames() {
        for (int slot = 0; slot < 3; slot++) {
            this.saveNames[slot] = MainCanvas.readSlotName(slot);
        }
    }

    /**
     * The slot chosen on the save page, 0 to 2; it is kept after a load starts.
     */
    public final int getSaveIndex() {
        return this.saveIndex;
    }

    /**
     * Reads help or about text as UTF-8 and lays it out in a 220 by 220 area whose top-left is
     * (20, 60). If the encoding is rejected, helpText stays null.
     */
    private void loadTextFile(boolean wantHelp) {
        try {
            this.helpText = null;
            if (wantHelp) {
                this.helpText = new String(MainCanvas.readResourceBytes("/help.date"), "utf-8");
            } else {
                this.helpText = new String(MainCanvas.readResourceBytes("/about.date"), "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        this.textX = 20;
        this.textY = 60;
        this.textWidth = 220;
        this.textMaxHeight = 220;
        this.charsPerLine = this.textWidth / Fonts.FONT.charWidth('长');
        // Page size is the area height divided by the line height: with 20-pixel lines, 11 lines.
        this.linesPerPage = this.textMaxHeight / MainCanvas.lineHeight();
        this.layoutText();
        // When the text is shorter than a page, linesPerPage drops to lineCount, so 7 lines give
        // 7. The offset then equals lineCount - linesPerPage at 0, which hides both arrows and
        // stops scrolling.
        if (this.lineCount > this.linesPerPage) {
            this.linesPerPage = this.textMaxHeight / MainCanvas.lineHeight();
        } else {
            this.linesPerPage = this.lineCount;
        }

    }

    /**
     * Returns to scene 0 whatever sceneId is given. subScene, selection and the other page state
     * are kept as they were.
     */
    public final void resetScene(int sceneId) {
        this.scene = 0;
    }

}
