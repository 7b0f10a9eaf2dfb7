/*
 * Runs a two-tab list screen whose names and descriptions come from one data table. loadNames
 * fills a one-entry list from mainQuest, and the right key rebuilds the list from the unlocked ids
 * after sorting them. Key presses, touch hits and the list cursor drive one shared ScrollingText
 * that shows the description at the cursor. Each page change replaces the ItemList, while the
 * frame and button sprites and the text box are kept until unload.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Two-page list screen: page 0 lists the current entry, page 1 lists the
 * entries of {@code MainCanvas.unlockedIds} sorted by their stored value.
 * The description of the selected entry is shown in a scrolling text box.
 */
public final class RankScreen extends BaseScreen implements Screen {
    /**
     * Page is kept in 0..1 and picks both the list shown and the tab frame drawn.
     */
    private int page;
    private String[] names;
    private String[] descriptions;
    private ItemList listView;

    /**
     * Static, so the table index is shared by every RankScreen and looked up again only while it
     * is still -1.
     */
    private static int textId = -1;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int scroll;
    /**
     * Animation ids on the frame sprite: tabAnimation draws the page tabs, with frame 0 or 1 for
     * the page, and panelAnimation holds the panel fill area and the text box bounds.
     */
    private int tabAnimation;
    private int panelAnimation;
    private ScrollingText dialog;
    private int dialogX;
    private int dialogY;
    private int dialogW;
    private int dialogH;
    private Sprite frame;
    private Sprite button;
    /**
     * Set by the -7 key or the bottom-right touch area; isFinished reports it.
     */
    private boolean done;

    public RankScreen() {
        listX = 15;
        listY = 50;
        listW = 200;
        listH = 140;
        scroll = 0;
        tabAnimation = 58;
        panelAnimation = 59;

        // The index is looked up once by its hex name, and the same id is then used for every
        // readString and readValue call.
        if (textId == -1) {
            textId = MainCanvas.loadDataIndex(Integer.toHexString(0x27000000));
        }

        if (frame == null)
            frame = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(0x1000008) + ".sprite"),
                    MainCanvas.loadImage("/" + MainCanvas.toHex(0x2000013) + ".png"));
        if (button == null)
            button = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(0x1000012) + ".sprite"),
                    MainCanvas.loadImage("/" + MainCanvas.toHex(0x2000016) + ".png"));

        loadNames();

        // The text box is sized from element 2 of animation panelAnimation, so that animation must be
        // selected before its bounds are read.
        if (dialog == null) {
            frame.setAnimation(panelAnimation, true);

            dialogX = frame.getX(2);
            dialogY = frame.getY(2);
            dialogW = frame.getWidth(2);
            dialogH = frame.getHeight(2);
            // The text box starts on the description of the page-0 entry that loadNames just read,
            // in the same color used by every later setLine.
            dialog = new ScrollingText(descriptions[0],
                    0xffcc42, dialogX, dialogY, dialogW, dialogH);
        }
        // The list starts on that single page-0 entry, with its cursor at 0.
        listView = new ItemList(frame,
                listX, listY, listW, listH, 0, names, 0, this);
        listView.focused = true;
    }

    /**
     * Drops the lists and text box and releases both sprites; render uses frame without a null
     * check, so the screen must not be drawn after this.
     */
    public void unload() {
        names = null;
        descriptions = null;

        if (listView != null) {
            listView.release();
            listView = null;
        }

        dialog = null;

        MainCanvas.releaseSprite(frame, true);
        MainCanvas.releaseSprite(button, true);
        frame = null;
        button = null;
    }

    public boolean isFinished() {
        return done;
    }

    public void onListEvent(ItemList source) {
    }

    public void render(Graphics g) {
        frame.setAnimation(4, true);

        frame.paint(g);
        frame.setAnimation(panelAnimation, true);

        // Fills the area of element 0 of animation panelAnimation, which is still selected here from the
        // line above.
        g.setColor(0xa3241);
        g.fillRect(
                frame.getX(0),
                frame.getY(0),
                frame.getWidth(0),
                frame.getHeight(0));

        // Button animation 8 is drawn after the panel fill and before the panel frame, so the
        // frame paints over it.
        button.setAnimation(8, true);

        button.paint(g);
        frame.paint(g);
        frame.setAnimation(tabAnimation, true);
        // The page selects the tab frame, so the highlighted tab follows page 0 or 1.
        switch (page) {
            case 0:
                frame.setFrame(0);
                break;
            case 1:
                frame.setFrame(1);
                break;
        }

        frame.paint(g);
        frame.setAnimation(12, true);
        // Animation 12 is anchored at the bottom-right corner (240, 320); the position is put back
        // to (0, 0) afterwards because the other frame animations are drawn at the origin.
        frame.setPosition(240, 320);

        frame.paint(g);
        frame.setPosition(0, 0);

        if (listView != null) {
            listView.paint(g);
        }

        if (dialog != null) {
            dialog.paint(g);
        }
    }

    /**
     * Only the text box advances each frame; the list changes only on input.
     */
    public void update() {
        if (dialog != null) {
            dialog.scroll();
        }
    }

    /**
     * Codes -1 and -2 move the cursor, -3 and -4 switch to page 0 and page 1, and -7 finishes the
     * screen; any other code is ignored.
     */
    public void onKeyPressed(int keyCode) {

        // Keypad digits 2, 8, 4, 6 and 5 map to the direction codes.
        if (keyCode == Canvas.KEY_NUM2) {
            keyCode = -1;
        } else if (keyCode == Canvas.KEY_NUM8) {
            keyCode = -2;
        } else if (keyCode == Canvas.KEY_NUM4) {
            keyCode = -3;
        } else if (keyCode == Canvas.KEY_NUM6) {
            keyCode = -4;
        } else if (keyCode == Canvas.KEY_NUM5) {
            keyCode = -5;
        }

        switch (keyCode) {
            case -2:
            case -1: {
                if (listView != null) {
                    listView.scroll(keyCode);
                    // The description follows the cursor; descriptions must be at least as long as the
                    // list the cursor moves over.
                    dialog.setLine(0,
                            descriptions[listView.cursor],
                            0xffcc42);
                }
                break;
            }
            case -3: {

                // -3 always lands on page 0 and reloads the single mainQuest entry, whatever page
                // was shown; loadNames always creates names, so the first branch below is the one
                // taken.
                page--;

                if (page < 0) {
                    page = 0;
                }

                loadNames();

                listView = null;

                if (names != null) {
                    listView = new ItemList(frame,
                            listX, listY, listW, listH, 0, names, 0, this);
                    listView.focused = true;
                    dialog.setLine(0,
                            descriptions[listView.cursor],
                            0xffcc42);
                } else {
                    dialog.setLine(0,
                            "",
                            0xffcc42);
                }

                break;
            }
            case -4: {

                // -4 clamps page at 1 and rebuilds the lists from MainCanvas.unlockedIds; an empty
                // vector leaves names null, which clears the text box and leaves no list.
                page++;

                if (page > 1) {
                    page = 1;
                }

                names = null;
                descriptions = null;

                Vector ids = MainCanvas.unlockedIds;

                if (ids.size() > 0) {
                    names = new String[ids.size()];
                    descriptions = new String[ids.size()];

                    int len = ids.size();
                    // This is an exchange sort by value field 2 of each entry, in ascending order.
                    // It reorders MainCanvas.unlockedIds in place, so the shared vector stays
                    // sorted afterwards.
                    for (int i = 0; i < len - 1; i++) {
                        for (int j = i + 1; j < len; j++) {
                            // A swap replaces element i by element j (insert, then remove the
                            // shifted old one), then element j by the old element i. With ids [a,
                            // b] whose values are 5 and 3, the four steps give [b, a, b], [b, b],
                            // [b, a, b] and finally [b, a].
                            if (MainCanvas.readValue(textId, ((Integer) ids.elementAt(i)).intValue() & 0xffffff,
                                    2) > MainCanvas.readValue(textId, ((Integer) ids.elementAt(j)).intValue()
                                            & 0xffffff,
                                            2)) {
                                Object tmp = ids.elementAt(i);
                                ids.insertElementAt(ids.elementAt(j), i);
                                ids.removeElementAt(i + 1);
                                ids.insertElementAt(tmp, j);
                                ids.removeElementAt(j + 1);
                            }
                        }
                    }
                    // Names and descriptions follow the sorted order, so list index i matches
                    // unlockedIds index i.
                    for (int i = 0; i < ids.size(); i++) {

                        names[i] = MainCanvas.readString(textId,
                                ((Integer) ids.elementAt(i)).intValue() & 0xffffff, 0);
                        descriptions[i] = MainCanvas.readString(textId,
                                ((Integer) ids.elementAt(i)).intValue() & 0xffffff, 1);
                    }

                }
                listView = null;

                if (names != null) {
                    listView = new ItemList(frame,
                            listX, listY, listW, listH, 0, names, 0, this);
                    listView.focused = true;
                    dialog.setLine(0,
                            descriptions[listView.cursor],
                            0xffcc42);
                } else {
                    dialog.setLine(0,
                            "",
                            0xffcc42);
                }

                break;

            }
            // -7 ends the screen; the caller sees it through isFinished.
            case -7:
                done = true;
                break;
        }
    }

    /**
     * Checks the two tab areas, then the bottom-right exit area; only the first of these three
     * that is hit acts. The list then handles the touch and the text box is refreshed from its
     * cursor, and last the two small areas at the right edge of the list scroll it up or down.
     */
    public void handlePointer() {

        // touchDown is tested in every branch, so no area acts without a current touch.
        if (MainCanvas.touchDown && MainCanvas.hitTest(9, 11, 108, 23)) {
            onKeyPressed(-3);
        } else if (MainCanvas.touchDown
                && MainCanvas.hitTest(125, 11, 108, 23)) {
            onKeyPressed(-4);
        } else if (MainCanvas.touchDown
                && MainCanvas.hitTest(205, 300, 35, 20)) {
            done = true;
        }
        // Runs after any tab switch above, so it acts on the list that switch built; when page 1
        // has no entries listView is null and this step is skipped.
        if (listView != null) {
            listView.handleTouch();

            dialog.setLine(0,
                    descriptions[listView.cursor],
                    0xffcc42);
        }
        // The areas at y 50 and y 171 sit at the top and near the bottom of the list box, which
        // spans y 50 to 190 (listY plus listH), and act as up and down arrows.
        if (MainCanvas.touchDown && MainCanvas.hitTest(214, 50, 15, 17)) {
            onKeyPressed(-1);
            return;
        } else if (MainCanvas.touchDown
                && MainCanvas.hitTest(214, 171, 15, 17)) {
            onKeyPressed(-2);
            return;
        } else {
            return;
        }
    }

    /**
     * Replaces both arrays with one-element ones holding field 0 (the name) and field 1 (the
     * description) of the mainQuest record, so page 0 shows this one entry.
     */
    private void loadNames() {
        names = null;
        descriptions = null;
        names = new String[1];
        descriptions = new String[1];

        // Only the low 24 bits of mainQuest are used as the record index.
        names[0] = MainCanvas.readString(textId, MainCanvas.mainQuest & 0xffffff,
                0);
        descriptions[0] = MainCanvas.readString(textId, MainCanvas.mainQuest & 0xffffff,
                1);

    }
}
