/*
 * Runs a forging screen with four tabs chosen by the static stage value: refine (-2), extract
 * (-1), craft (0) and soul cast (1). Key and touch handlers move a cursor over item slots, open an
 * item list (subState 1) filled from the shared inventory, and place the chosen item into slots
 * and slotCounts while refreshing the message box; onListEvent does the same when the list reports
 * a pick. Starting an action sets subState 2. update then counts ticks, rolls success at tick 9
 * and, once timer passes duration, calls the matching finish method, which changes the inventory.
 * Recipe data is read by row through recipeId, and paint draws the view that stage and subState
 * call for.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * As the owner passed to every ItemList it builds, this screen receives onListEvent callbacks.
 * Most state is instance fields shared by the input handlers, update and paint, so the order of
 * calls matters: a tab setup through resetSlots has to run before any slot is read.
 */
public final class ForgeScreen extends BaseScreen implements Screen {
    // -2 refine, -1 extract, 0 craft, 1 soul cast
    public static int stage;
    /**
     * 0 shows the slot grid and takes cursor movement. 1 means an item list is open, and paint
     * shows the stats panel in place of the grid. 2 means an action animation runs while update
     * advances timer. It is static like stage, but the constructor does not reset it.
     */
    public static int subState;
    /**
     * Percentage compared with a roll of 1 to 100 in rollSuccess, which writes it just before each
     * roll. Values above 100 make every roll succeed.
     */
    private int successRate;
    /**
     * The recipe table is loaded once and stays in a static field, so later screens reuse it.
     */
    private static int recipeTable = -1;
    /**
     * Row key for every recipe lookup. Only its low 24 bits select the row. It is set when a base
     * item is confirmed in craft or extract, and setupDetailItems swaps it only for the length of
     * a preview.
     */
    private int recipeId;
    /**
     * Id of the confirmed base item. refreshRecipeSlots reloads slot 3 and its total count from
     * this id after each craft, because the stack object placed earlier may have been used up.
     */
    private int baseItemId;
    /**
     * Index of the focused cell. Values below slotCount are slots, and higher values are buttons:
     * 6 start and 7 clear in refine; 7 craft once, 8 craft repeatedly and 9 clear in craft and
     * extract; 2 start and 3 clear in soul cast.
     */
    private int cursor;
    /**
     * Tab bar. Its getCursor value, from -2 to 1, becomes the new stage. It holds focus while
     * active is false.
     */
    private ItemList menu;
    /**
     * Item list opened over the grid for the focused slot. A new one is built each time a list is
     * opened, from the current itemList and itemCounts.
     */
    private ItemList subMenu;
    /**
     * Position, spacing and grid size passed unchanged to every item sub-list constructor.
     */
    private int listX = 40;
    private int listY = 105;
    private int listGap = 6;
    private int listRows = 3;
    private int listColumns = 6;
    /**
     * Source for success rolls and refine property rolls. Math.abs of nextInt modulo n gives 0 to
     * n minus 1, and each use adds an offset to shift that range.
     */
    private Random random;
    /**
     * False while the tab bar has focus and takes the input. True while input goes to the slot
     * grid of the current stage.
     */
    private boolean active;
    /**
     * Items offered by the open sub-list, kept parallel to itemCounts. Both are rebuilt by
     * loadMatchingItems or loadEquipmentItems, and both are null when nothing matched.
     */
    private Item[] itemList;
    private int[] itemCounts;
    /**
     * Length resetSlots uses for slots, slotCounts and slotNames: 6 for refine, 7 for craft and
     * extract, 2 for soul cast. Callers set it before calling resetSlots so that the arrays fit
     * the tab being entered.
     */
    private int slotCount = 7;
    /**
     * Items placed in each cell. They are the inventory's own objects, and loadEquipmentItems and
     * finishRefine rely on that because they compare and remove by reference.
     */
    private Item[] slots;
    /**
     * Count drawn on each slot icon. For materials, boosters and charms it is the inventory total
     * of that id; for equipment it is 1.
     */
    private int[] slotCounts;
    /**
     * Names that refreshRecipeSlots records before it reloads the slots. When a slot comes back
     * null after a craft, update reports it by the name kept here.
     */
    private String[] slotNames;
    /**
     * Set by key -7 during repeated crafting. The loop in update ends at the next finish, clears
     * the flag and returns to the grid.
     */
    private boolean stopRequested = false;
    /**
     * Outcome of the latest roll. finishCraft and finishRefine read it to pick their branch, and
     * update reads it to pick the result message.
     */
    private boolean success = false;
    /**
     * Ticks counted by update while subState is 2. It is reset to 0 after each finished action, so
     * the next action starts from the beginning.
     */
    private int timer;
    /**
     * The action finishes on the update in which timer first exceeds this value, the sixteenth
     * tick for 15. The roll happens earlier, at tick 9, so the effect can show the outcome before
     * it is applied.
     */
    private int duration = 15;
    /**
     * Number of property rows filled by the latest refine roll. update clears it after the refine
     * finishes.
     */
    private int rolledPropCount;
    /**
     * Shared sheet for backgrounds, frames and buttons. setAnimation changes what later getX,
     * getY, getWidth, getHeight and paint calls refer to, so each drawing step sets the animation
     * it needs first.
     */
    private Sprite sprites;
    /**
     * Animated cursor drawn over the focused slot. It is also handed to each item sub-list.
     */
    private Animator cursorSprite;
    /**
     * Action animation. It is set to 0 when an action starts, then to 1 after a successful roll or
     * 2 after a failed one.
     */
    private Sprite effectSprite;
    /**
     * Offset from a slot's corner at which drawSlotLabel and drawPreviewLabel place the item name.
     */
    private int textOffsetX = 25;
    private int textOffsetY = 25;
    /**
     * Frame ids 14 and 15, filled in the constructor and handed to the tab bar.
     */
    private int[] frameIds;
    /**
     * Frame id in sprite data row 28 for each craft and extract slot. paint reads the slot's x and
     * y from that frame's entry.
     */
    private int[] slotFrameIds = new int[7];
    /**
     * Frame id in sprite data row 51 for each refine slot, used the same way as slotFrameIds.
     */
    private int[] equipFrameIds = new int[6];
    /**
     * Frame id in sprite data row 52 for the two soul cast slots.
     */
    private int[] gemFrameIds = new int[2];
    /**
     * Item text shown for the focused slot. updateSlotMessage replaces or rewrites it, and
     * drawSlotHighlight paints it.
     */
    private ScrollingText messageBox;
    /**
     * Text area inside region 3 of animation 18, inset by 10 horizontally and 5 vertically on each
     * side. Every new ScrollingText is built with these four values.
     */
    private int msgX;
    private int msgY;
    private int msgWidth;
    private int msgHeight;
    /**
     * Read by isFinished. It is set only from the tab bar, by key -7 or the back touch area.
     */
    private boolean exitRequested;
    /**
     * Set when the player tries to leave the grid while a slot is still filled. While it is set,
     * the grid takes only confirm or cancel input.
     */
    private boolean confirmDialog;
    /**
     * Offset of an item icon inside its slot cell.
     */
    private int offsetX = 4;
    private int offsetY = 3;
    /**
     * Digit font with 5 by 7 glyphs for slot counts.
     */
    private DigitFont numberFont;
    /**
     * Same digits as numberFont with a different image. In craft it is used for material counts
     * below the recipe's requirement.
     */
    private DigitFont shortfallFont;
    /**
     * Reference point for slot counts. paint subtracts 5 pixels per digit plus 1, so a count's
     * right edge sits at x plus 22 and its top at y plus 15.
     */
    private int numberOffsetX = 23;
    private int numberOffsetY = 23;
    /**
     * Text for MainCanvas.showMessage. checkMaterials writes the reason a refine cannot start, and
     * finishCraft writes the product name and count after a success.
     */
    private String resultMessage;
    /**
     * Items built from the recipe's three material ids. They are drawn in empty material slots so
     * the player can see what is lacking; previewCounts holds the counts the recipe needs.
     */
    private Item[] previewItems = new Item[3];
    private int[] previewCounts = new int[3];
    /**
     * Items shown in the stats panel while a list is open. Index 0 is the product or the
     * highlighted item, and indexes 1 to 3 are recipe materials whose needed counts are in
     * detailCounts.
     */
    private Item[] detailItems = new Item[4];
    private int[] detailCounts = new int[3];
    /**
     * Seven labels. The stats panel maps type 12 to the last entry and uses any other type as a
     * direct index.
     */
    private String[] typeNames = {"\u6b66\u5668", "\u5e3d\u5b50", "\u9970\u54c1", "\u8170\u5e26", "\u978b\u5b50",
            "\u8863\u670d", "\u6750\u6599"};
    /**
     * Text fonts with 12 by 12 glyphs, each with its own character table loaded in the
     * constructor. The drawing code advances 12 pixels per character to place the text that
     * follows a label.
     */
    private DigitFont typeFont;
    private DigitFont nameFont;
    private DigitFont labelFont;
    private DigitFont propFont;
    private DigitFont countFont;
    private DigitFont signFont;

    /**
     * Loads the resources the screen draws with and opens on the craft tab (stage 0), with the
     * cursor on the base slot.
     */
    public ForgeScreen() {
        // recipeTable is static, so the index is loaded by the first instance and reused by later
        // ones.
        if (recipeTable == -1) {
            recipeTable = MainCanvas.loadDataIndex(Integer.toHexString(184549376));
        }

        // Paired with MainCanvas.releaseMenuSprites in dispose.
        MainCanvas.loadMenuSprites();

        if (sprites == null) {
            sprites = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777224) + ".sprite"),
                    MainCanvas.loadImage("/" + MainCanvas.toHex(33554451) + ".png"));
        }

        effectSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777335) + ".sprite"),
                MainCanvas.loadImage("/" + MainCanvas.toHex(33554553) + ".png"));

        // The message box is measured from region 3 of animation 18, the same region
        // drawBackground fills, so that animation is selected before the reads.
        if (messageBox == null) {
            sprites.setAnimation(18, true);
            msgX = sprites.getX(3) + 10;
            msgY = sprites.getY(3) + 5;
            msgWidth = sprites.getWidth(3) - 20;
            msgHeight = sprites.getHeight(3) - 10;
            messageBox = new ScrollingText("\u521d\u59cb\u5316", 16777215, msgX, msgY, msgWidth, msgHeight);
            messageBox.addLine("\u521d\u59cb\u5316", 0);
        }

        if (cursorSprite == null) {
            cursorSprite = new Animator(sprites);
            cursorSprite.repeatsLeft = -1;
            cursorSprite.start(30);
        }

        // stage is static and can still hold the tab from an earlier screen. Resetting it here
        // makes a new screen open on craft, which matches cursor 3 set at the end.
        stage = 0;
        random = new Random();
        frameIds = new int[2];

        // The tab bar gets frame ids 14 and 15.
        for (int i = 0; i < frameIds.length; ++i) {
            frameIds[i] = i + 14;
        }

        menu = new ItemList(sprites, frameIds, 0, 0, 60, 25, 0, 2, 2, 1, this);
        // The tab bar starts with focus because active is false, so the first keys go to it.
        menu.focused = true;

        // Craft and extract layout: material slots 0 to 2 use frames 10 to 12, base slot 3 uses
        // frame 1, and booster slots 4 to 6 use frames 7 to 9.
        slotFrameIds[0] = 10;
        slotFrameIds[1] = 11;
        slotFrameIds[2] = 12;
        slotFrameIds[3] = 1;
        slotFrameIds[4] = 7;
        slotFrameIds[5] = 8;
        slotFrameIds[6] = 9;
        // Refine layout: sacrificed slots 0 to 3 use frames 10 to 13, target slot 4 uses frame 1,
        // and charm slot 5 uses frame 8.
        equipFrameIds[0] = 10;
        equipFrameIds[1] = 11;
        equipFrameIds[2] = 12;
        equipFrameIds[3] = 13;
        equipFrameIds[4] = 1;
        equipFrameIds[5] = 8;
        // Soul cast layout: soul item slot 0 uses frame 9, and equipment slot 1 uses frame 1.
        gemFrameIds[0] = 9;
        gemFrameIds[1] = 1;

        // Both digit fonts use the ten-digit table and 5 by 7 glyphs and differ only in image.
        // paint uses the 5-pixel width to right-align counts.
        shortfallFont = new DigitFont("0123456789".toCharArray(), 5, 7, "/" + MainCanvas.toHex(301989915) + ".png");
        numberFont = new DigitFont("0123456789".toCharArray(), 5, 7, "/" + MainCanvas.toHex(301989893) + ".png");
        // Each text font pairs a character table from a .tbl resource with its own glyph image.
        typeFont = new DigitFont(GameContext.loadText("/" + MainCanvas.toHex(301989911) + ".tbl").toCharArray(), 12, 12, "/" + MainCanvas.toHex(301989905) + ".png");
        nameFont = new DigitFont(GameContext.loadText("/" + MainCanvas.toHex(301989912) + ".tbl").toCharArray(), 12, 12, "/" + MainCanvas.toHex(301989906) + ".png");
        labelFont = new DigitFont(GameContext.loadText("/" + MainCanvas.toHex(301989913) + ".tbl").toCharArray(), 12, 12, "/" + MainCanvas.toHex(301989907) + ".png");
        propFont = new DigitFont(GameContext.loadText("/" + MainCanvas.toHex(301989914) + ".tbl").toCharArray(), 12, 12, "/" + MainCanvas.toHex(301989908) + ".png");
        countFont = new DigitFont(GameContext.loadText("/" + MainCanvas.toHex(301989910) + ".tbl").toCharArray(), 12, 12, "/" + MainCanvas.toHex(301989909) + ".png");
        // signFont has digits plus the percent, plus and multiply signs, so it can draw property
        // values such as +12% or ×3.
        signFont = new DigitFont("0123456789%+\u00d7".toCharArray(), 6, 8, "/" + MainCanvas.toHex(301989892) + ".png");
        // Cursor 3 is the base slot of the craft layout that stage 0 selects.
        cursor = 3;
    }

    /**
     * Releases the resources and drops the references. Many fields are null afterwards, so paint
     * and the input handlers cannot run on this screen after dispose.
     */
    public final void dispose() {
        MainCanvas.releaseMenuSprites();

        if (menu != null) {
            menu.release();
            menu = null;
        }

        if (subMenu != null) {
            subMenu.release();
            subMenu = null;
        }

        if (sprites != null) {
            MainCanvas.releaseSprite(sprites, true);
        }

        // The ScrollingText and Random objects are simply dropped; neither has a release call
        // here.
        random = null;
        messageBox = null;

        // Only the array entries are cleared. The items themselves stay in the inventory.
        if (itemList != null) {
            for (int i = 0; i < itemList.length; ++i) {
                itemList[i] = null;
            }

            itemList = null;
        }

        itemCounts = null;

        if (slots != null) {
            for (int i = 0; i < slots.length; ++i) {
                slots[i] = null;
            }

            slots = null;
        }

        if (previewItems != null) {
            for (int i = 0; i < previewItems.length; ++i) {
                previewItems[i] = null;
            }

            previewItems = null;
        }

        previewCounts = null;
        slotCounts = null;
        slotNames = null;
        MainCanvas.releaseSprite(sprites, true);
        MainCanvas.releaseSprite(effectSprite, true);
        sprites = null;
        effectSprite = null;
        cursorSprite = null;
        frameIds = null;
        slotFrameIds = null;
        equipFrameIds = null;
        gemFrameIds = null;

        if (numberFont != null) {
            numberFont.release();
            numberFont = null;
        }

        if (shortfallFont != null) {
            shortfallFont.release();
            shortfallFont = null;
        }

        if (typeFont != null) {
            typeFont.release();
            typeFont = null;
        }

        if (nameFont != null) {
            nameFont.release();
            nameFont = null;
        }

        if (labelFont != null) {
            labelFont.release();
            labelFont = null;
        }

        if (propFont != null) {
            propFont.release();
            propFont = null;
        }

        if (countFont != null) {
            countFont.release();
            countFont = null;
        }

        if (signFont != null) {
            signFont.release();
            signFont = null;
        }

        resultMessage = null;

        if (detailItems != null) {
            for (int i = 0; i < detailItems.length; ++i) {
                detailItems[i] = null;
            }

            detailItems = null;
        }

        detailCounts = null;
        typeNames = null;
    }

    /**
     * Polled from outside. It becomes true only when the player leaves from the tab bar by key -7
     * or by the back touch area.
     */
    public final boolean isFinished() {
        return exitRequested;
    }

    /**
     * Clears the action flags and timer, then allocates empty slot arrays of slotCount length.
     * Every tab setup calls it, so entering a tab starts with nothing placed.
     */
    private void resetSlots() {
        stopRequested = false;
        success = false;
        timer = 0;

        if (slots != null) {
            slots = null;
            slotCounts = null;
            slotNames = null;
        }

        slots = new Item[slotCount];
        slotCounts = new int[slotCount];
        slotNames = new String[slotCount];
    }

    // Returns how many times the current recipe can be run, 0 if materials are missing.
    private int checkMaterials() {
        // Checks are per stage. Soul cast (1) and any other value fall through to 0, because soul
        // cast checks its two slots directly in the input handlers.
        switch (stage) {
            case -2: {
                // Refine needs all four sacrificed items and the target; the charm in slot 5 is
                // optional. A target refined 5 times is refused. Both refusals leave their reason
                // in resultMessage for the caller to show.
                if (slots != null && slots[4] != null && slots[0] != null && slots[1] != null && slots[2] != null && slots[3] != null) {
                    if (slots[4].getRefineCount() >= 5) {
                        resultMessage = "\u70bc\u5316\u6b21\u6570\u5df2\u6ee1";
                        break;
                    }

                    return 1;
                }

                resultMessage = "\u6750\u6599\u4e0d\u591f";
                break;
            }

            case -1: {
                if (slots != null && slotCounts != null) {
                    // Without a base item no recipe has been loaded, so nothing can run.
                    if (slots[3] == null) {
                        return 0;
                    }

                    // A booster in slot 6 allows one run without counting materials, and
                    // finishCraft then leaves the materials untouched on both outcomes.
                    if (slots[6] != null) {
                        return 1;
                    }

                    // A material slot is null when refreshRecipeSlots found none of that material
                    // in the inventory.
                    for (int i = 0; i < 3; ++i) {
                        if (slots[i] == null) {
                            return 0;
                        }
                    }

                    // Runs per material are whole divisions by the recipe's needed count, so every
                    // count read has to be nonzero. Example: owning 7, 5 and 10 with needs of 2, 1
                    // and 3 gives 3, 5 and 3 runs; with 4 base items the result is 3.
                    final int runs1 = slotCounts[0] / getMaterial1Count(recipeTable);
                    final int runs2 = slotCounts[1] / getMaterial2Count(recipeTable);
                    final int runs3 = slotCounts[2] / getMaterial3Count(recipeTable);
                    // Extract also spends one base item per run, so the base count caps the runs.
                    final int baseRuns = slotCounts[3];
                    final int[] runs = {runs1, runs2, runs3, baseRuns};

                    // moves the smallest value to the front
                    for (int j = 0; j < runs.length - 1; ++j) {
                        if (runs[0] > runs[j + 1]) {
                            final int swap = runs[0];
                            runs[0] = runs[j + 1];
                            runs[j + 1] = swap;
                        }
                    }

                    return runs[0];
                }

                break;
            }

            case 0: {
                if (slots != null && slotCounts != null) {
                    if (slots[3] == null) {
                        return 0;
                    }

                    if (slots[6] != null) {
                        return 1;
                    }

                    for (int i = 0; i < 3; ++i) {
                        if (slots[i] == null) {
                            return 0;
                        }
                    }

                    // Craft uses the same rule as extract but without the base count, because
                    // finishCraft spends the base item only in stage -1.
                    final int runs1 = slotCounts[0] / getMaterial1Count(recipeTable);
                    final int runs2 = slotCounts[1] / getMaterial2Count(recipeTable);
                    final int runs3 = slotCounts[2] / getMaterial3Count(recipeTable);
                    final int[] runs = {runs1, runs2, runs3};

                    // moves the smallest value to the front
                    for (int j = 0; j < runs.length - 1; ++j) {
                        if (runs[0] > runs[j + 1]) {
                            final int swap = runs[0];
                            runs[0] = runs[j + 1];
                            runs[j + 1] = swap;
                        }
                    }

                    return runs[0];
                }

                break;
            }

            default:
                break;
        }

        // Reached by stage 1, by the refine refusals and by a stage whose slot arrays are null.
        return 0;
    }

    /**
     * Applies one craft or extract run after update's roll. Boosters are consumed first, whatever
     * the outcome. Materials follow, and on success the product is added and resultMessage is set.
     * refreshRecipeSlots runs last so that slots and counts match the inventory after the run.
     */
    private void finishCraft() {
        // One of each placed booster is taken per run, whether the run succeeds or fails.
        if (slots[4] != null) {
            MainCanvas.inventory.removeCount(slots[4].getId(), 1);
        }

        if (slots[5] != null) {
            MainCanvas.inventory.removeCount(slots[5].getId(), 1);
        }

        if (slots[6] != null) {
            MainCanvas.inventory.removeCount(slots[6].getId(), 1);
        }

        if (success) {
            // Slot 6 spares the materials on both outcomes.
            if (slots[6] == null) {
                MainCanvas.inventory.removeCount(slots[0].getId(), getMaterial1Count(recipeTable));
                MainCanvas.inventory.removeCount(slots[1].getId(), getMaterial2Count(recipeTable));
                MainCanvas.inventory.removeCount(slots[2].getId(), getMaterial3Count(recipeTable));
            }

            // Only extract spends the base item itself.
            if (stage == -1 && slots[6] == null) {
                MainCanvas.inventory.removeCount(slots[3].getId(), 1);
            }

            // Cleared so the message holds only the product text built below.
            resultMessage = "";
            final int productId = getProductId(recipeTable);

            // Slot 5 sets the output quantity to its first property value. Example: a value of 3
            // on a product with max stack 1 adds three single stacks, one call each; on a
            // stackable product it adds one stack of 3.
            if (slots[5] != null) {
                final Item product = new Item(productId);

                if (product.getMaxStack() <= 1) {
                    for (int i = 0; i < slots[5].getProperty1Value(); ++i) {
                        MainCanvas.inventory.addStack(productId, 1);
                    }
                } else {
                    MainCanvas.inventory.addStack(productId, slots[5].getProperty1Value());
                }

                // The product name is read back through findById after the add, and the multiply
                // sign and count are appended to it.
                resultMessage = resultMessage + MainCanvas.inventory.findById(productId).getName();
                resultMessage = resultMessage + "\u00d7" + slots[5].getProperty1Value();
            } else {
                MainCanvas.inventory.addStack(productId, 1);
                resultMessage = resultMessage + MainCanvas.inventory.findById(productId).getName();
                resultMessage = resultMessage + "\u00d71";
            }

            // Console trace of the outcome only.
            System.out.println("Q\u914d\u65b9\u6210\u529f");
            success = true;
        } else {
            // A failed run still uses up the materials unless slot 6 is filled. The base item is
            // kept.
            if (slots[6] == null) {
                MainCanvas.inventory.removeCount(slots[0].getId(), getMaterial1Count(recipeTable));
                MainCanvas.inventory.removeCount(slots[1].getId(), getMaterial2Count(recipeTable));
                MainCanvas.inventory.removeCount(slots[2].getId(), getMaterial3Count(recipeTable));
            }

            success = false;
            System.out.println("Q\u914d\u65b9\u5931\u8d25");
        }

        // Reloads slots, counts and previews, first recording the names held before the reload so
        // update can announce the slots that came back empty.
        refreshRecipeSlots();
    }

    /**
     * Applies one refine attempt to the target in slot 4. The charm and all four sacrificed items
     * leave the inventory first, whatever the outcome. The target is then replaced by a new item
     * with one more refine: its properties are boosted or re-rolled on success, or halved on
     * failure.
     */
    private void finishRefine() {
        if (slots[5] != null) {
            MainCanvas.inventory.removeCount(slots[5].getId(), 1);
        }

        // removeItem takes these specific objects, which matches the reference-based selection in
        // loadEquipmentItems.
        MainCanvas.inventory.removeItem(slots[0]);
        MainCanvas.inventory.removeItem(slots[1]);
        MainCanvas.inventory.removeItem(slots[2]);
        MainCanvas.inventory.removeItem(slots[3]);

        if (success) {
            final Item refined = new Item(-1);
            final int type = slots[4].getType();
            int sourceSlot;
            int bonusPercent;
            int[][] props;

            // Four sacrificed items of the target's own type give a 5 percent boost to the
            // existing properties. Any mismatch re-rolls the properties instead.
            if (slots[0].getType() == type && slots[1].getType() == type && slots[2].getType() == type && slots[3].getType() == type) {
                sourceSlot = 4;
                bonusPercent = 5;
                props = null;
            } else {
                // sourceSlot is 4 in both branches. The bonus of 0 has no effect when props is
                // supplied, because copyItemStats then writes the rolled values directly.
                sourceSlot = 4;
                bonusPercent = 0;

                if (slots[4] != null) {
                    // rolls a new random property for each property slot of the item
                    rolledPropCount = slots[4].getPropertySlotCount();
                    // Four rows of type, value and percent flag, one for each property field the
                    // item carries. Rows at or past rolledPropCount are cleared below.
                    final int[][] rolled = new int[4][3];

                    for (int j = 0; j < rolledPropCount; ++j) {
                        int propType;

                        // Draws a type from 1 to 28 and draws again while it is 8, 16 to 20 or 27
                        // to 28, so the types kept are 1 to 7, 9 to 15 and 21 to 26.
                        for (propType = Math.abs(random.nextInt() % 28) + 1; propType == 8 || propType >= 16 && propType <= 20
                                || propType >= 27 && propType <= 28 || propType == 29; propType = Math.abs(random.nextInt() % 28) + 1) {}

                        rolled[j][0] = propType;

                        // Types 1 to 5 take 1 to 5 percent of the matching stat of the hero at
                        // partyIndices[0], as a flat value. Example: attack 240 with a roll of 3
                        // gives 240 times 3 over 100, which is 7.
                        if (propType > 0 && propType <= 5) {
                            switch (propType) {
                                case 1:
                                    rolled[j][1] = MainCanvas.heroes[MainCanvas.partyIndices[0]].calcAttack() * (Math.abs(random.nextInt() % 5) + 1) / 100;
                                    break;
                                case 2:
                                    rolled[j][1] = MainCanvas.heroes[MainCanvas.partyIndices[0]].calcMagic() * (Math.abs(random.nextInt() % 5) + 1) / 100;
                                    break;
                                case 3:
                                    rolled[j][1] = MainCanvas.heroes[MainCanvas.partyIndices[0]].calcArmor() * (Math.abs(random.nextInt() % 5) + 1) / 100;
                                    break;
                                case 4:
                                    rolled[j][1] = MainCanvas.heroes[MainCanvas.partyIndices[0]].getMaxHp() * (Math.abs(random.nextInt() % 5) + 1) / 100;
                                    break;
                                case 5:
                                    rolled[j][1] = MainCanvas.heroes[MainCanvas.partyIndices[0]].getMaxMp() * (Math.abs(random.nextInt() % 5) + 1) / 100;
                                    break;
                                default:
                                    break;
                            }

                            // Flag 0 marks a flat value, drawn without a percent sign.
                            rolled[j][2] = 0;
                        } else if (propType >= 6 && propType <= 7 || propType == 9 || propType >= 12 && propType <= 15 || propType >= 21 && propType <= 26) {
                            rolled[j][1] = Math.abs(random.nextInt() % 9) + 2;
                            rolled[j][2] = 1;
                        } else if (propType >= 10 && propType <= 11) {
                            final int percent = Math.abs(random.nextInt() % 9) + 2;

                            if (propType == 10) {
                                rolled[j][1] = MainCanvas.heroes[0].getMaxHp() * percent / 100;
                            } else if (propType == 11) {
                                rolled[j][1] = MainCanvas.heroes[0].getMaxMp() * percent / 100;
                            }

                            rolled[j][2] = 0;
                        }
                    }

                    // Rows past the rolled count end as type 0, which the stats panel treats as no
                    // property.
                    for (int k = rolledPropCount; k < 4; ++k) {
                        rolled[k][0] = 0;
                        rolled[k][1] = 0;
                        rolled[k][2] = 0;
                    }

                    props = rolled;
                } else {
                    props = null;
                }
            }

            // Builds the new item from the target's stats. props, when present, replaces its four
            // properties.
            copyItemStats(refined, sourceSlot, bonusPercent, props);
            // The refine count is set here because copyItemStats does not copy it.
            refined.setRefineCount(slots[4].getRefineCount() + 1);
            // The old target is swapped for the new item both in the inventory and in slot 4, so a
            // following refine works on the new item.
            MainCanvas.inventory.removeItem(slots[4]);
            slots[4] = refined;
            MainCanvas.inventory.addItem(refined);
            success = true;
            System.out.println("\u6210\u529f");
            return;
        }

        // failure: the item keeps its stats but its property values are halved
        final Item weakened = new Item(-1);
        // Every field is copied by hand so no gain is added. Each property value is halved with
        // rounding down and a floor of 1: 9 becomes 4, and 1 stays 1.
        weakened.setType(slots[4].getType());
        weakened.setSortKey(slots[4].getSortKey());
        weakened.setAttack(slots[4].getAttack());
        weakened.setDefense(slots[4].getDefense());
        weakened.setHealth(slots[4].getHealth());
        weakened.setMana(slots[4].getMana());
        weakened.setIconIndex(slots[4].getIconIndex());
        weakened.setPrice(slots[4].getPrice());
        weakened.setMaxStack(slots[4].getMaxStack());
        weakened.setRequiredLevel(slots[4].getRequiredLevel());
        weakened.setSellPrice(slots[4].getSellPrice());
        weakened.setBaseId(slots[4].getBaseId());
        weakened.setFlags(slots[4].getFlags());
        weakened.setProperty1Type(slots[4].getProperty1Type());

        // The floor also applies to an empty property: a value of 0 halves to 0 and is stored as
        // 1.
        if (slots[4].getProperty1Value() / 2 == 0) {
            weakened.setProperty1Value(1);
        } else {
            weakened.setProperty1Value(slots[4].getProperty1Value() / 2);
        }

        weakened.setProperty1Percent(slots[4].getProperty1Percent());
        weakened.setProperty2Type(slots[4].getProperty2Type());

        if (slots[4].getProperty2Value() / 2 == 0) {
            weakened.setProperty2Value(1);
        } else {
            weakened.setProperty2Value(slots[4].getProperty2Value() / 2);
        }

        weakened.setProperty2Percent(slots[4].getProperty2Percent());
        weakened.setProperty3Type(slots[4].getProperty3Type());

        if (slots[4].getProperty3Value() / 2 == 0) {
            weakened.setProperty3Value(1);
        } else {
            weakened.setProperty3Value(slots[4].getProperty3Value() / 2);
        }

        weakened.setProperty3Percent(slots[4].getProperty3Percent());
        weakened.setProperty4Type(slots[4].getProperty4Type());

        if (slots[4].getProperty4Value() / 2 == 0) {
            weakened.setProperty4Value(1);
        } else {
            weakened.setProperty4Value(slots[4].getProperty4Value() / 2);
        }

        weakened.setProperty4Percent(slots[4].getProperty4Percent());
        weakened.setSoulPropertyType(slots[4].getSoulPropertyType());
        weakened.setSoulPropertyValue(slots[4].getSoulPropertyValue());
        weakened.setSoulPropertyPercent(slots[4].getSoulPropertyPercent());
        weakened.setSoulForged(slots[4].getSoulForged());
        // A failed attempt also counts as a refine, so the limit of 5 in checkMaterials counts
        // attempts.
        weakened.setRefineCount(slots[4].getRefineCount() + 1);
        MainCanvas.inventory.removeItem(slots[4]);
        slots[4] = weakened;
        MainCanvas.inventory.addItem(weakened);
        success = false;
        System.out.println("\u5931\u8d25");
    }

    /**
     * Rebuilds the equipment in slot 1 with slot 0's first property as its soul property.
     * copyItemStats runs with stage 1, so properties are copied unchanged; the refine count is
     * carried over by hand. The old equipment and one soul item leave the inventory, and the new
     * item takes slot 1.
     */
    private void finishSoulCast() {
        final Item item = new Item(-1);
        copyItemStats(item, 1, 0, null);
        item.setSoulPropertyType(slots[0].getProperty1Type());
        item.setSoulPropertyValue(slots[0].getProperty1Value());
        item.setSoulPropertyPercent(slots[0].getProperty1Percent());
        item.setSoulForged(1);
        item.setRefineCount(slots[1].getRefineCount());
        MainCanvas.inventory.removeItem(slots[1]);
        // The soul item is removed by id and count, while the equipment is removed as a specific
        // object.
        MainCanvas.inventory.removeCount(slots[0].getId(), 1);
        slots[1] = item;
        MainCanvas.inventory.addItem(item);
    }

    /**
     * Fills a blank item from slots[slot]. Shared fields are copied directly. Properties depend on
     * stage: refine either takes props or adds bonus gains, soul cast copies them unchanged, and
     * any other stage leaves them unset.
     */
    private void copyItemStats(final Item item, final int slot, final int bonus, final int[][] props) {
        // Copies this slot onto the new item. With a null slot or null slots array, the item is left
        // as constructed.
        if (slots != null && slots[slot] != null) {
            item.setType(slots[slot].getType());
            item.setSortKey(slots[slot].getSortKey());
            item.setAttack(slots[slot].getAttack());
            item.setDefense(slots[slot].getDefense());
            item.setHealth(slots[slot].getHealth());
            item.setMana(slots[slot].getMana());

            if (stage == -2) {
                if (props != null) {
                    item.setProperty1Type(props[0][0]);
                    item.setProperty1Value(props[0][1]);
                    item.setProperty1Percent(props[0][2]);
                    item.setProperty2Type(props[1][0]);
                    item.setProperty2Value(props[1][1]);
                    item.setProperty2Percent(props[1][2]);
                    item.setProperty3Type(props[2][0]);
                    item.setProperty3Value(props[2][1]);
                    item.setProperty3Percent(props[2][2]);
                    item.setProperty4Type(props[3][0]);
                    item.setProperty4Value(props[3][1]);
                    item.setProperty4Percent(props[3][2]);
                } else {
                    // gain is declared once and shared by all four properties. Each branch above
                    // reassigns it before use, except when a raw gain reaches 100 or more.
                    int gain = 0;

                    item.setProperty1Type(slots[slot].getProperty1Type());

                    // Every property gains bonus percent of its value, rounded down, with a minimum
                    // gain of 1. For example, value 40 at 5 percent gains 2 and becomes 42, while
                    // value 10 gains 0 and is bumped to 11.
                    if (slots[slot].getProperty1Value() * bonus / 100 == 0) {
                        gain = 1;
                    } else if (slots[slot].getProperty1Percent() == 1 && slots[slot].getProperty1Value() + slots[slot].getProperty1Value() * bonus / 100 > 100) {
                        gain = 100 - slots[slot].getProperty1Value();
                    } else if (slots[slot].getProperty1Value() * bonus / 100 < 100) {
                        gain = slots[slot].getProperty1Value() * bonus / 100;
                    }

                    item.setProperty1Value(slots[slot].getProperty1Value() + gain);
                    item.setProperty1Percent(slots[slot].getProperty1Percent());
                    item.setProperty2Type(slots[slot].getProperty2Type());

                    if (slots[slot].getProperty2Value() * bonus / 100 == 0) {
                        gain = 1;
                    } else if (slots[slot].getProperty2Percent() == 1 && slots[slot].getProperty2Value() + slots[slot].getProperty2Value() * bonus / 100 > 100) {
                        gain = 100 - slots[slot].getProperty2Value();
                    } else if (slots[slot].getProperty2Value() * bonus / 100 < 100) {
                        gain = slots[slot].getProperty2Value() * bonus / 100;
                    }

                    item.setProperty2Value(slots[slot].getProperty2Value() + gain);
                    item.setProperty2Percent(slots[slot].getProperty2Percent());
                    item.setProperty3Type(slots[slot].getProperty3Type());

                    if (slots[slot].getProperty3Value() * bonus / 100 == 0) {
                        gain = 1;
                    } else if (slots[slot].getProperty3Percent() == 1 && slots[slot].getProperty3Value() + slots[slot].getProperty3Value() * bonus / 100 > 100) {
                        gain = 100 - slots[slot].getProperty3Value();
                    } else if (slots[slot].getProperty3Value() * bonus / 100 < 100) {
                        gain = slots[slot].getProperty3Value() * bonus / 100;
                    }

                    item.setProperty3Value(slots[slot].getProperty3Value() + gain);
                    item.setProperty3Percent(slots[slot].getProperty3Percent());
                    item.setProperty4Type(slots[slot].getProperty4Type());

                    if (slots[slot].getProperty4Value() * bonus / 100 == 0) {
                        gain = 1;
                    } else if (slots[slot].getProperty4Percent() == 1 && slots[slot].getProperty4Value() + slots[slot].getProperty4Value() * bonus / 100 > 100) {
                        gain = 100 - slots[slot].getProperty4Value();
                    } else if (slots[slot].getProperty4Value() * bonus / 100 < 100) {
                        gain = slots[slot].getProperty4Value() * bonus / 100;
                    }

                    item.setProperty4Value(slots[slot].getProperty4Value() + gain);
                    item.setProperty4Percent(slots[slot].getProperty4Percent());
                }

                // Soul data passes through unchanged on refine.
                item.setSoulPropertyType(slots[slot].getSoulPropertyType());
                item.setSoulPropertyValue(slots[slot].getSoulPropertyValue());
                item.setSoulPropertyPercent(slots[slot].getSoulPropertyPercent());
                item.setSoulForged(slots[slot].getSoulForged());
            } else if (stage == 1) {
                item.setProperty1Type(slots[slot].getProperty1Type());
                item.setProperty1Value(slots[slot].getProperty1Value());
                item.setProperty1Percent(slots[slot].getProperty1Percent());
                item.setProperty2Type(slots[slot].getProperty2Type());
                item.setProperty2Value(slots[slot].getProperty2Value());
                item.setProperty2Percent(slots[slot].getProperty2Percent());
                item.setProperty3Type(slots[slot].getProperty3Type());
                item.setProperty3Value(slots[slot].getProperty3Value());
                item.setProperty3Percent(slots[slot].getProperty3Percent());
                item.setProperty4Type(slots[slot].getProperty4Type());
                item.setProperty4Value(slots[slot].getProperty4Value());
                item.setProperty4Percent(slots[slot].getProperty4Percent());
            }

            // These fields are copied in every stage. The refine count is left to the caller.
            item.setIconIndex(slots[slot].getIconIndex());
            item.setPrice(slots[slot].getPrice());
            item.setMaxStack(slots[slot].getMaxStack());
            item.setRequiredLevel(slots[slot].getRequiredLevel());
            item.setSellPrice(slots[slot].getSellPrice());
            item.setBaseId(slots[slot].getBaseId());
            item.setFlags(slots[slot].getFlags());
        }
    }

    /**
     * Sets successRate for the current stage and rolls 1 to 100. The roll succeeds when it is at
     * most the rate, so a rate of 0 fails every roll and a rate of 100 or more passes every roll.
     */
    private boolean rollSuccess(int table) {
        switch (stage) {
            case -2: {
                if (slots[4] != null) {
                    // The rate falls 20 points per earlier refine, from 100 with none to 20 with
                    // four.
                    switch (slots[4].getRefineCount()) {
                        case 0:
                            successRate = 100;
                            break;
                        case 1:
                            successRate = 80;
                            break;
                        case 2:
                            successRate = 60;
                            break;
                        case 3:
                            successRate = 40;
                            break;
                        case 4:
                            successRate = 20;
                            break;
                        default:
                            break;
                    }

                    // The charm adds its first property value, capped at 100. Example: 2 earlier
                    // refines give 60, and a charm of 15 makes 75.
                    if (slots[5] != null) {
                        successRate += slots[5].getProperty1Value();

                        if (successRate > 100) {
                            successRate = 100;
                        }
                    }
                }

                break;
            }

            case -1:
            case 0: {
                if (slots[4] != null) {
                    // Craft and extract use the recipe's chance plus slot 4's first property
                    // value, without a cap.
                    successRate = getChance(table) + slots[4].getProperty1Value();
                    break;
                }

                successRate = getChance(table);
                break;
            }

            default:
                break;
        }

        // Example: a rate of 75 passes on rolls 1 to 75, which is 75 of the 100 possible values.
        final int roll = Math.abs(random.nextInt() % 100) + 1;
        return roll > 0 && roll <= successRate;
    }

    /**
     * Builds itemList and itemCounts from the 500 inventory slots. It keeps items of that type, and
     * also requires first property type propertyType unless propertyType is -1. With no match
     * both fields are null, and callers test itemList for that.
     */
    private void loadMatchingItems(final int type, final int propertyType) {
        final Inventory inventory = MainCanvas.inventory;
        int count = 0;
        // Inventory indexes of matches in slot order. The size 500 matches the slot range scanned
        // below, so it cannot overflow.
        final int[] indices = new int[500];

        for (int i = 0; i < 500; ++i) {
            if (inventory.slots[i] != null) {
                if (propertyType == -1) {
                    if (((Item) inventory.slots[i]).getType() == type) {
                        indices[count] = i;
                        ++count;
                    }
                } else if (((Item) inventory.slots[i]).getType() == type && ((Item) inventory.slots[i]).getProperty1Type() == propertyType) {
                    indices[count] = i;
                    ++count;
                }
            }
        }

        Object[][] entries;

        if (count == 0) {
            entries = null;
        } else {
            // Each entry pairs an item with its stack count as an Integer, so both move together
            // while sorting.
            entries = new Object[count][2];

            for (int j = 0; j < count; ++j) {
                entries[j][0] = inventory.slots[indices[j]];
                entries[j][1] = new Integer(inventory.counts[indices[j]]);
            }

            // sorts by rank, ascending
            for (int k = 0; k < count - 1; ++k) {
                // Bubble sort with count minus 1 passes of adjacent swaps. It swaps only on a
                // strictly greater key, so equal keys keep their inventory order until the next
                // pass.
                for (int l = 0; l < count - 1; ++l) {
                    if (((Item) entries[l][0]).getSortKey() > ((Item) entries[l + 1][0]).getSortKey()) {
                        final Object swapItem = entries[l + 1][0];
                        final Object swapCount = entries[l + 1][1];
                        entries[l + 1][0] = entries[l][0];
                        entries[l + 1][1] = entries[l][1];
                        entries[l][0] = swapItem;
                        entries[l][1] = swapCount;
                    }
                }
            }

            // This pass swaps adjacent equal-rank entries, item and count together, when the first
            // count is smaller.
            for (int m = 0; m < count - 1; ++m) {
                // A single pass does not fully order a run of equal ranks: counts 1, 2 and 3
                // become 2, 1, 3 and then 2, 3, 1.
                if (((Item) entries[m][0]).getSortKey() == ((Item) entries[m + 1][0]).getSortKey()
                        && ((Integer) entries[m][1]).intValue() < ((Integer) entries[m + 1][1]).intValue()) {
                    final Object swapCount = entries[m][1];
                    final Object swapItem = entries[m][0];
                    entries[m][1] = entries[m + 1][1];
                    entries[m][0] = entries[m + 1][0];
                    entries[m + 1][1] = swapCount;
                    entries[m + 1][0] = swapItem;
                }
            }
        }

        itemList = null;
        itemCounts = null;

        if (entries == null) {
            return;
        }

        itemList = new Item[entries.length];
        itemCounts = new int[entries.length];

        for (int j = 0; j < entries.length; ++j) {
            itemList[j] = (Item) entries[j][0];
            itemCounts[j] = ((Integer) entries[j][1]).intValue();
        }
    }

    /**
     * Lists equipment of types 0 to 5, sorted by sort key, leaving out items already placed. Only
     * stages 1 and -2 keep entries; in any other stage kept stays 0 and both fields end null. Each
     * entry's count is 1 because equipment is listed item by item.
     */
    private void loadEquipmentItems() {
        int kept = 0;
        final Inventory inventory = MainCanvas.inventory;
        int count = 0;
        final int[] indices = new int[500];

        for (int i = 0; i < 500; ++i) {
            if (inventory.slots[i] != null && ((Item) inventory.slots[i]).getType() >= 0 && ((Item) inventory.slots[i]).getType() <= 5) {
                indices[count] = i;
                ++count;
            }
        }

        Item[] sorted;

        if (count == 0) {
            sorted = null;
        } else {
            sorted = new Item[count];

            for (int j = 0; j < count; ++j) {
                sorted[j] = (Item) inventory.slots[indices[j]];
            }

            for (int k = 0; k < count - 1; ++k) {
                for (int l = 0; l < count - 1; ++l) {
                    if (sorted[l].getSortKey() > sorted[l + 1].getSortKey()) {
                        final Item swap = sorted[l + 1];
                        sorted[l + 1] = sorted[l];
                        sorted[l] = swap;
                    }
                }
            }
        }

        itemList = null;
        itemCounts = null;

        if (sorted != null) {
            final int[] keptIndices = new int[sorted.length];

            // skips items that already sit in a slot
            for (int i = 0; i < sorted.length; ++i) {
                // Soul cast leaves out the item in slot 1. Refine leaves out the target and all
                // four sacrificed items, so one object cannot fill two slots.
                if (stage == 1) {
                    if (sorted[i] != slots[1]) {
                        keptIndices[kept] = i;
                        ++kept;
                    }
                } else if (stage == -2 && sorted[i] != slots[4] && sorted[i] != slots[0] && sorted[i] != slots[1]
                        && sorted[i] != slots[2] && sorted[i] != slots[3]) {
                    keptIndices[kept] = i;
                    ++kept;
                }
            }

            // When everything was filtered out, itemList stays null and the caller shows its
            // no-equipment message.
            if (kept == 0) {
                return;
            }

            final Item[] keptItems = new Item[kept];

            for (int l = 0; l < keptItems.length; ++l) {
                keptItems[l] = sorted[keptIndices[l]];
            }

            itemList = new Item[keptItems.length];
            itemCounts = new int[keptItems.length];

            for (int m = 0; m < keptItems.length; ++m) {
                itemList[m] = keptItems[m];
                itemCounts[m] = 1;
            }
        }
    }

    /**
     * Slot layout for craft and extract: 0 to 2 are the recipe materials, 3 is the base item, and
     * 4 to 6 are optional boosters. The recipe fields come from recipeId and recipeTable.
     */
    private void refreshRecipeSlots() {
        // Names are recorded before the reload. A slot that comes back null after a craft keeps
        // its old name here, and update reports it.
        if (slots[3] != null) {
            slotNames[3] = slots[3].getName();
        }

        if (slots[0] != null) {
            slotNames[0] = slots[0].getName();
        }

        if (slots[1] != null) {
            slotNames[1] = slots[1].getName();
        }

        if (slots[2] != null) {
            slotNames[2] = slots[2].getName();
        }

        // The base item and the materials are looked up by id every time. After a craft they point
        // at whatever findById returns, or null when none is left.
        slots[3] = MainCanvas.inventory.findById(baseItemId);
        slotCounts[3] = MainCanvas.inventory.totalCount(baseItemId);
        slots[0] = MainCanvas.inventory.findById(getMaterial1Id(recipeTable));
        slotCounts[0] = MainCanvas.inventory.totalCount(getMaterial1Id(recipeTable));
        slots[1] = MainCanvas.inventory.findById(getMaterial2Id(recipeTable));
        slotCounts[1] = MainCanvas.inventory.totalCount(getMaterial2Id(recipeTable));
        slots[2] = MainCanvas.inventory.findById(getMaterial3Id(recipeTable));
        slotCounts[2] = MainCanvas.inventory.totalCount(getMaterial3Id(recipeTable));

        // Previews are cleared first and rebuilt only when a base item exists, so dropping the
        // base also hides them.
        for (int i = 0; i < previewItems.length; ++i) {
            previewItems[i] = null;
        }

        if (slots[3] != null) {
            previewItems[0] = new Item(getMaterial1Id(recipeTable));
            previewItems[1] = new Item(getMaterial2Id(recipeTable));
            previewItems[2] = new Item(getMaterial3Id(recipeTable));
            previewCounts[0] = getMaterial1Count(recipeTable);
            previewCounts[1] = getMaterial2Count(recipeTable);
            previewCounts[2] = getMaterial3Count(recipeTable);
        }

        // Booster counts are refreshed, and a booster with none left is taken out of its slot.
        if (slots[4] != null) {
            slotCounts[4] = MainCanvas.inventory.totalCount(slots[4].getId());

            if (slotCounts[4] <= 0) {
                slots[4] = null;
            }
        }

        if (slots[5] != null) {
            slotCounts[5] = MainCanvas.inventory.totalCount(slots[5].getId());

            if (slotCounts[5] <= 0) {
                slots[5] = null;
            }
        }

        if (slots[6] != null) {
            slotCounts[6] = MainCanvas.inventory.totalCount(slots[6].getId());

            if (slotCounts[6] <= 0) {
                slots[6] = null;
            }
        }
    }

    /**
     * Paints the frame in layers. Animation 4 is the full background. The four regions of
     * animation 18 are then filled with one color and that animation's frame is painted over them.
     * Animation 12 is painted at 240, 320. Animation 13 at 0, 320 is added while the grid is
     * active, unless a list is open with its cursor past the last item.
     */
    private void drawBackground(final Graphics graphics) {
        sprites.setAnimation(4, true);
        sprites.paint(graphics);
        sprites.setAnimation(18, true);
        graphics.setColor(668225);
        graphics.fillRect(sprites.getX(0), sprites.getY(0), sprites.getWidth(0), sprites.getHeight(0));
        graphics.fillRect(sprites.getX(1), sprites.getY(1), sprites.getWidth(1), sprites.getHeight(1));
        graphics.fillRect(sprites.getX(2), sprites.getY(2), sprites.getWidth(2), sprites.getHeight(2));
        graphics.fillRect(sprites.getX(3), sprites.getY(3), sprites.getWidth(3), sprites.getHeight(3));
        sprites.paint(graphics);
        sprites.setAnimation(12, true);
        sprites.setPosition(240, 320);
        sprites.paint(graphics);

        if (active && (subState != 1 || subMenu != null && subMenu.cursor < itemList.length)) {
            sprites.setAnimation(13, true);
            sprites.setPosition(0, 320);
            sprites.paint(graphics);
            sprites.setPosition(0, 0);
        }
    }

    /**
     * Draws the panel shown while an item list is open, then the list itself last so it sits on
     * top. The extra frame or text depends on stage and on the slot the list was opened for; the
     * text comes from detailItems, which setupDetailItems fills.
     */
    private void drawStatsPanel(final Graphics graphics) {
        sprites.setAnimation(24, true);
        graphics.setColor(668225);
        graphics.fillRect(sprites.getX(0), sprites.getY(0), sprites.getWidth(0), sprites.getHeight(0));
        graphics.fillRect(sprites.getX(1), sprites.getY(1), sprites.getWidth(1), sprites.getHeight(1));
        sprites.paint(graphics);

        switch (stage) {
            case -2: {
                switch (cursor) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        sprites.setAnimation(28, true);
                        sprites.paint(graphics);
                        break;
                    case 4:
                        sprites.setAnimation(78, true);
                        sprites.paint(graphics);
                        break;
                    case 5:
                        sprites.setAnimation(77, true);
                        sprites.paint(graphics);
                        break;
                    default:
                        break;
                }

                break;
            }

            case -1: {
                switch (cursor) {
                    case 3:
                        sprites.setAnimation(76, true);
                        sprites.paint(graphics);
                        break;
                    case 4:
                    case 5:
                    case 6:
                        sprites.setAnimation(77, true);
                        sprites.paint(graphics);
                        break;
                    default:
                        break;
                }

                break;
            }

            case 0: {
                switch (cursor) {
                    case 3: {
                        labelFont.drawString(graphics, "\u53ef\u94f8\u9020", 42, 60, Graphics.LEFT, Graphics.TOP);
                        labelFont.drawString(graphics, "\u5c5e\u6027", 37, 203, Graphics.LEFT, Graphics.TOP);
                        labelFont.drawString(graphics, "\u914d\u65b9", 37, 242, Graphics.LEFT, Graphics.TOP);

                        if (detailItems != null) {
                            if (detailItems[0] != null) {
                                graphics.setColor(16763970);
                                // Type 12 uses the last label. Any other type indexes typeNames
                                // directly, so a product's type has to be below 7 or equal to 12.
                                typeFont.drawString(graphics, typeNames[(detailItems[0].getType() == 12) ? (typeNames.length - 1) : detailItems[0].getType()], 101, 60, Graphics.LEFT, Graphics.TOP);
                                nameFont.drawString(graphics, detailItems[0].getName(), 150, 60, Graphics.LEFT, Graphics.TOP);

                                if (detailItems[0].getProperty1Type() > 0) {
                                    propFont.drawString(graphics, MainCanvas.labelTable[detailItems[0].getProperty1Type()], 63, 200, Graphics.LEFT, Graphics.TOP);
                                    // The value starts 2 pixels after the label, whose glyphs are
                                    // 12 wide: a 2-character label at 63 puts the value at 89.
                                    // Values with the percent flag get a trailing percent sign.
                                    signFont.drawString(graphics, "+" + detailItems[0].getProperty1Value() + ((detailItems[0].getProperty1Percent() == 0) ? "" : "%"), 63 + MainCanvas.labelTable[detailItems[0].getProperty1Type()].length() * 12 + 2, 202, Graphics.LEFT, Graphics.TOP);
                                }

                                if (detailItems[0].getProperty2Type() > 0) {
                                    // Properties 2 and 4 use the right column at 130, and
                                    // properties 3 and 4 use the lower row.
                                    propFont.drawString(graphics, MainCanvas.labelTable[detailItems[0].getProperty2Type()], 130, 200, Graphics.LEFT, Graphics.TOP);
                                    signFont.drawString(graphics, "+" + detailItems[0].getProperty2Value() + ((detailItems[0].getProperty2Percent() == 0) ? "" : "%"), 130 + MainCanvas.labelTable[detailItems[0].getProperty2Type()].length() * 12 + 2, 202, Graphics.LEFT, Graphics.TOP);
                                }

                                if (detailItems[0].getProperty3Type() > 0) {
                                    propFont.drawString(graphics, MainCanvas.labelTable[detailItems[0].getProperty3Type()], 63, 215, Graphics.LEFT, Graphics.TOP);
                                    signFont.drawString(graphics, "+" + detailItems[0].getProperty3Value() + ((detailItems[0].getProperty3Percent() == 0) ? "" : "%"), 63 + MainCanvas.labelTable[detailItems[0].getProperty3Type()].length() * 12 + 2, 217, Graphics.LEFT, Graphics.TOP);
                                }

                                if (detailItems[0].getProperty4Type() > 0) {
                                    propFont.drawString(graphics, MainCanvas.labelTable[detailItems[0].getProperty4Type()], 130, 215, Graphics.LEFT, Graphics.TOP);
                                    signFont.drawString(graphics, "+" + detailItems[0].getProperty4Value() + ((detailItems[0].getProperty4Percent() == 0) ? "" : "%"), 130 + MainCanvas.labelTable[detailItems[0].getProperty4Type()].length() * 12 + 2, 217, Graphics.LEFT, Graphics.TOP);
                                }
                            }

                            if (detailItems[1] != null) {
                                // Materials are listed as name, an asterisk and the needed count
                                // from detailCounts.
                                countFont.drawString(graphics, detailItems[1].getName() + "*" + detailCounts[0], 64, 235, Graphics.LEFT, Graphics.TOP);
                            }

                            if (detailItems[2] != null) {
                                countFont.drawString(graphics, detailItems[2].getName() + "*" + detailCounts[1], 64, 250, Graphics.LEFT, Graphics.TOP);
                            }

                            if (detailItems[3] != null) {
                                countFont.drawString(graphics, detailItems[3].getName() + "*" + detailCounts[2], 130, 250, Graphics.LEFT, Graphics.TOP);
                            }
                        }

                        break;
                    }

                    case 4:
                    case 5:
                    case 6: {
                        labelFont.drawString(graphics, "\u5c5e\u6027", 37, 203, Graphics.LEFT, Graphics.TOP);

                        if (detailItems != null && detailItems[0] != null && detailItems[0].getProperty1Type() > 0) {
                            propFont.drawString(graphics, MainCanvas.labelTable[detailItems[0].getProperty1Type()], 70, 203, Graphics.LEFT, Graphics.TOP);

                            // Type 20 shows its label with no value, and type 19 is prefixed with
                            // the multiply sign instead of plus.
                            if (detailItems[0].getProperty1Type() != 20) {
                                signFont.drawString(graphics, ((detailItems[0].getProperty1Type() == 19) ? "\u00d7" : ((detailItems[0].getProperty1Type() == 20) ? "" : "+")) + detailItems[0].getProperty1Value() + ((detailItems[0].getProperty1Percent() == 0) ? "" : "%"), 70 + MainCanvas.labelTable[detailItems[0].getProperty1Type()].length() * 12 + 2, 205, Graphics.LEFT, Graphics.TOP);
                            }
                        }

                        sprites.setAnimation(77, true);
                        sprites.paint(graphics);
                        break;
                    }

                    default:
                        break;
                }

                break;
            }

            case 1: {
                labelFont.drawString(graphics, "\u5c5e\u6027", 37, 203, Graphics.LEFT, Graphics.TOP);
                labelFont.drawString(graphics, "\u94f8\u9b42", 37, 242, Graphics.LEFT, Graphics.TOP);

                switch (cursor) {
                    case 0: {
                        sprites.setAnimation(26, true);
                        sprites.paint(graphics);

                        if (detailItems != null && detailItems[0] != null && detailItems[0].getProperty1Type() > 0) {
                            propFont.drawString(graphics, MainCanvas.labelTable[detailItems[0].getProperty1Type()], 70, 203, Graphics.LEFT, Graphics.TOP);
                            // Here type 20 drops the plus sign but still shows its value.
                            signFont.drawString(graphics, ((detailItems[0].getProperty1Type() == 20) ? "" : "+") + detailItems[0].getProperty1Value() + ((detailItems[0].getProperty1Percent() == 0) ? "" : "%"), 70 + MainCanvas.labelTable[detailItems[0].getProperty1Type()].length() * 12 + 2, 205, Graphics.LEFT, Graphics.TOP);
                        }

                        break;
                    }

                    case 1: {
                        sprites.setAnimation(80, true);
                        sprites.paint(graphics);

                        if (detailItems != null && detailItems[0] != null) {
                            if (detailItems[0].getProperty1Type() > 0) {
                                propFont.drawString(graphics, MainCanvas.labelTable[detailItems[0].getProperty1Type()], 63, 200, Graphics.LEFT, Graphics.TOP);
                                signFont.drawString(graphics, "+" + detailItems[0].getProperty1Value() + ((detailItems[0].getProperty1Percent() == 0) ? "" : "%"), 63 + MainCanvas.labelTable[detailItems[0].getProperty1Type()].length() * 12 + 2, 202, Graphics.LEFT, Graphics.TOP);
                            }

                            if (detailItems[0].getProperty2Type() > 0) {
                                propFont.drawString(graphics, MainCanvas.labelTable[detailItems[0].getProperty2Type()], 130, 200, Graphics.LEFT, Graphics.TOP);
                                signFont.drawString(graphics, "+" + detailItems[0].getProperty2Value() + ((detailItems[0].getProperty2Percent() == 0) ? "" : "%"), 130 + MainCanvas.labelTable[detailItems[0].getProperty2Type()].length() * 12 + 2, 202, Graphics.LEFT, Graphics.TOP);
                            }

                            if (detailItems[0].getProperty3Type() > 0) {
                                propFont.drawString(graphics, MainCanvas.labelTable[detailItems[0].getProperty3Type()], 63, 215, Graphics.LEFT, Graphics.TOP);
                                signFont.drawString(graphics, "+" + detailItems[0].getProperty3Value() + ((detailItems[0].getProperty3Percent() == 0) ? "" : "%"), 63 + MainCanvas.labelTable[detailItems[0].getProperty3Type()].length() * 12 + 2, 217, Graphics.LEFT, Graphics.TOP);
                            }

                            if (detailItems[0].getProperty4Type() > 0) {
                                propFont.drawString(graphics, MainCanvas.labelTable[detailItems[0].getProperty4Type()], 130, 215, Graphics.LEFT, Graphics.TOP);
                                signFont.drawString(graphics, "+" + detailItems[0].getProperty4Value() + ((detailItems[0].getProperty4Percent() == 0) ? "" : "%"), 130 + MainCanvas.labelTable[detailItems[0].getProperty4Type()].length() * 12 + 2, 217, Graphics.LEFT, Graphics.TOP);
                            }

                            // The soul property, when present, is drawn on the lower row beside
                            // its label.
                            if (detailItems[0].getSoulPropertyType() > 0) {
                                propFont.drawString(graphics, MainCanvas.labelTable[detailItems[0].getSoulPropertyType()], 70, 242, Graphics.LEFT, Graphics.TOP);
                                signFont.drawString(graphics, "+" + detailItems[0].getSoulPropertyValue() + ((detailItems[0].getSoulPropertyPercent() == 0) ? "" : "%"), 70 + MainCanvas.labelTable[detailItems[0].getSoulPropertyType()].length() * 12 + 2, 244, Graphics.LEFT, Graphics.TOP);
                            }
                        }

                        break;
                    }

                    default:
                        break;
                }

                break;
            }

            default:
                break;
        }

        if (subMenu != null) {
            subMenu.paint(graphics);
        }
    }

    /**
     * Draws animation 35 vertically centered over a translucent backing, with a centered prompt
     * whose ending depends on stage. Example: a frame 200 high gives y equal to (320 minus 215)
     * over 2, which is 52. The sheet is moved back to 0, 0 afterwards.
     */
    private void drawConfirmDialog(final Graphics graphics) {
        sprites.setAnimation(35, true);
        sprites.setPosition(0, (320 - (sprites.getHeight(0) + 15)) / 2);
        MainCanvas.fillTranslucentRect(graphics, sprites.getX(0), sprites.getY(0), sprites.getWidth(0), sprites.getHeight(0), -2146750144);
        sprites.paint(graphics);
        graphics.setColor(16777215);
        String s = "\u786e\u5b9a\u53d6\u6d88";

        switch (stage) {
            case -2:
                s += "\u70bc\u5316";
                break;
            case -1:
                s += "\u8403\u53d6";
                break;
            case 0:
                s += "\u5236\u5668";
                break;
            case 1:
                s += "\u94f8\u9b42";
                break;
            default:
                break;
        }

        // The text is centered with the platform font's width for x and with the line height for
        // y.
        graphics.drawString(s, (240 - Fonts.FONT.stringWidth(s)) / 2, (320 - MainCanvas.lineHeight()) / 2, 0);
        sprites.setPosition(0, 0);
    }

    /**
     * Paints and scrolls the message box for the focused slot. The first branch covers a filled
     * slot, the second an empty material slot that shows a preview. scroll runs once per paint, so
     * the text moves only while it is on screen.
     */
    private void drawSlotHighlight(final Graphics graphics, final int slot) {
        if (cursor == slot && slots[slot] != null && messageBox != null) {
            messageBox.paint(graphics);
            messageBox.scroll();
            return;
        }

        if (slot < 3 && previewItems[slot] != null && messageBox != null) {
            messageBox.paint(graphics);
            messageBox.scroll();
        }
    }

    /**
     * Draws the action animation at 120, 120 and steps it by one frame per paint.
     */
    private void drawEffect(final Graphics graphics) {
        if (effectSprite != null) {
            effectSprite.setPosition(120, 120);
            effectSprite.paint(graphics);
            effectSprite.nextFrame();
        }
    }

    /**
     * Rewrites the message box for slot id from the placed item or, for an empty material slot,
     * from its preview. For one-line text, a box with 0 or 2 lines is replaced and a box with 1
     * line has that line set. An item with a note gets two lines, note first and description
     * second.
     */
    private void updateSlotMessage(final int id) {
        if (slots == null) {
            return;
        }

        if (slots[id] != null) {
            if (stage == 0) {
                // In craft, the base slot lists each recipe material as name, asterisk and needed
                // count, each followed by a space. Example: needs of 2 and 1 give text like A*2
                // B*1 with a trailing space.
                if (id == 3) {
                    String str = "";

                    if (previewItems[0] != null) {
                        str = str + previewItems[0].getName();
                        str = str + "*" + previewCounts[0] + " ";
                    }

                    if (previewItems[1] != null) {
                        str = str + previewItems[1].getName();
                        str = str + "*" + previewCounts[1] + " ";
                    }

                    if (previewItems[2] != null) {
                        str = str + previewItems[2].getName();
                        str = str + "*" + previewCounts[2] + " ";
                    }

                    switch (messageBox.lineCount) {
                        case 0:
                            messageBox = new ScrollingText(str, 16763970, msgX, msgY, msgWidth, msgHeight);
                            break;
                        case 1:
                            messageBox.setLine(0, str, 16763970);
                            break;
                        case 2:
                            messageBox = new ScrollingText(str, 16763970, msgX, msgY, msgWidth, msgHeight);
                            break;
                        default:
                            break;
                    }
                } else if (id != 0 && id != 1 && id != 2) {
                    final String note = slots[id].getNote();

                    if (note == null) {
                        switch (messageBox.lineCount) {
                            case 0: {
                                messageBox = new ScrollingText(slots[id].getDescription(), 16763970, msgX, msgY, msgWidth, msgHeight);
                                break;
                            }

                            case 1: {
                                messageBox.setLine(0, slots[id].getDescription(), 16763970);
                                break;
                            }

                            case 2: {
                                messageBox = new ScrollingText(slots[id].getDescription(), 16763970, msgX, msgY, msgWidth, msgHeight);
                                break;
                            }

                            default:
                                break;
                        }
                    } else {
                        switch (messageBox.lineCount) {
                            case 0: {
                                messageBox = new ScrollingText(note, 16777215, msgX, msgY, msgWidth, msgHeight);
                                messageBox.addLine(slots[id].getDescription(), 16763970);
                                break;
                            }

                            case 1: {
                                messageBox.setLine(0, note, 16777215);
                                messageBox.addLine(slots[id].getDescription(), 16763970);
                                break;
                            }

                            case 2: {
                                messageBox.setLine(0, note, 16777215);
                                messageBox.setLine(1, slots[id].getDescription(), 16763970);
                                break;
                            }

                            default:
                                break;
                        }
                    }
                } else {
                    switch (messageBox.lineCount) {
                        case 0: {
                            messageBox = new ScrollingText(slots[id].getDescription(), 16763970, msgX, msgY, msgWidth, msgHeight);
                            break;
                        }

                        case 1: {
                            messageBox.setLine(0, slots[id].getDescription(), 16763970);
                            break;
                        }

                        case 2: {
                            messageBox = new ScrollingText(slots[id].getDescription(), 16763970, msgX, msgY, msgWidth, msgHeight);
                            break;
                        }

                        default:
                            break;
                    }
                }
            } else {
                // In the other stages, every slot follows the note rules.
                final String note = slots[id].getNote();

                if (note != null) {
                    switch (messageBox.lineCount) {
                        case 0: {
                            messageBox = new ScrollingText(note, 16777215, msgX, msgY, msgWidth, msgHeight);
                            messageBox.addLine(slots[id].getDescription(), 16763970);
                            return;
                        }

                        case 1: {
                            messageBox.setLine(0, note, 16777215);
                            messageBox.addLine(slots[id].getDescription(), 16763970);
                            return;
                        }

                        case 2: {
                            messageBox.setLine(0, note, 16777215);
                            messageBox.setLine(1, slots[id].getDescription(), 16763970);
                            break;
                        }

                        default:
                            break;
                    }

                    return;
                }

                switch (messageBox.lineCount) {
                    case 0: {
                        messageBox = new ScrollingText(slots[id].getDescription(), 16763970, msgX, msgY, msgWidth, msgHeight);
                        break;
                    }

                    case 1: {
                        messageBox.setLine(0, slots[id].getDescription(), 16763970);
                        break;
                    }

                    case 2: {
                        messageBox = new ScrollingText(slots[id].getDescription(), 16763970, msgX, msgY, msgWidth, msgHeight);
                        break;
                    }

                    default:
                        break;
                }
            }
        } else if (id < 3 && previewItems[id] != null) {
            if (stage == 0) {
                if (id == 3) {
                    String str = "";

                    if (previewItems[0] != null) {
                        str = str + previewItems[0].getName();
                        str = str + "*" + previewCounts[0] + " ";
                    }

                    if (previewItems[1] != null) {
                        str = str + previewItems[1].getName();
                        str = str + "*" + previewCounts[1] + " ";
                    }

                    if (previewItems[2] != null) {
                        str = str + previewItems[2].getName();
                        str = str + "*" + previewCounts[2] + " ";
                    }

                    switch (messageBox.lineCount) {
                        case 0:
                            messageBox = new ScrollingText(str, 16763970, msgX, msgY, msgWidth, msgHeight);
                            return;
                        case 1:
                            messageBox.setLine(0, str, 16763970);
                            return;
                        case 2:
                            messageBox = new ScrollingText(str, 16763970, msgX, msgY, msgWidth, msgHeight);
                            return;
                        default:
                            return;
                    }
                }

                if (id == 0 || id == 1 || id == 2) {
                    switch (messageBox.lineCount) {
                        case 0: {
                            messageBox = new ScrollingText(previewItems[id].getDescription(), 16763970, msgX, msgY, msgWidth, msgHeight);
                            return;
                        }

                        case 1: {
                            messageBox.setLine(0, previewItems[id].getDescription(), 16763970);
                            return;
                        }

                        case 2: {
                            messageBox = new ScrollingText(previewItems[id].getDescription(), 16763970, msgX, msgY, msgWidth, msgHeight);
                            return;
                        }

                        default:
                            return;
                    }
                }
            } else {
                final String note = previewItems[id].getNote();

                if (note == null) {
                    switch (messageBox.lineCount) {
                        case 0: {
                            messageBox = new ScrollingText(previewItems[id].getDescription(), 16763970, msgX, msgY, msgWidth, msgHeight);
                            return;
                        }

                        case 1: {
                            messageBox.setLine(0, previewItems[id].getDescription(), 16763970);
                            return;
                        }

                        case 2: {
                            messageBox = new ScrollingText(previewItems[id].getDescription(), 16763970, msgX, msgY, msgWidth, msgHeight);
                            return;
                        }

                        default:
                            return;
                    }
                }

                switch (messageBox.lineCount) {
                    case 0: {
                        messageBox = new ScrollingText(note, 16777215, msgX, msgY, msgWidth, msgHeight);
                        messageBox.addLine(previewItems[id].getDescription(), 16763970);
                        return;
                    }

                    case 1: {
                        messageBox.setLine(0, note, 16777215);
                        messageBox.addLine(previewItems[id].getDescription(), 16763970);
                        return;
                    }

                    case 2: {
                        messageBox.setLine(0, note, 16777215);
                        messageBox.setLine(1, previewItems[id].getDescription(), 16763970);
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws the slot's item name on a black strip at the slot corner plus textOffsetX and
     * textOffsetY, moved left to end at x 240 when it would pass that edge. Example: a slot at x
     * 186 starts text at 211; a 40-pixel name would end at 251, so it is drawn from 200. Names of
     * refined items get a different color.
     */
    private void drawSlotLabel(final Graphics graphics, final int index, final int x, final int y) {
        final String name = slots[index].getName();

        if (x + textOffsetX > 240 - Fonts.FONT.stringWidth(name)) {
            graphics.setColor(0);
            graphics.fillRect(240 - Fonts.FONT.stringWidth(name), y + textOffsetY, Fonts.FONT.stringWidth(name), MainCanvas.lineHeight());

            if (slots[index].getRefineCount() > 0) {
                graphics.setColor(14936832);
            } else {
                graphics.setColor(16777215);
            }

            graphics.drawString(name, 240 - Fonts.FONT.stringWidth(name), y + textOffsetY, 0);
            return;
        }

        graphics.setColor(0);
        graphics.fillRect(x + textOffsetX, y + textOffsetY, Fonts.FONT.stringWidth(name), MainCanvas.lineHeight());

        if (slots[index].getRefineCount() > 0) {
            graphics.setColor(14936832);
        } else {
            graphics.setColor(16777215);
        }

        graphics.drawString(name, x + textOffsetX, y + textOffsetY, 0);
    }

    /**
     * Same layout as drawSlotLabel, for a preview item in an empty material slot.
     */
    private void drawPreviewLabel(final Graphics graphics, final int index, final int x, final int y) {
        final String name = previewItems[index].getName();

        if (x + textOffsetX > 240 - Fonts.FONT.stringWidth(name)) {
            graphics.setColor(0);
            graphics.fillRect(240 - Fonts.FONT.stringWidth(name), y + textOffsetY, Fonts.FONT.stringWidth(name), MainCanvas.lineHeight());

            if (previewItems[index].getRefineCount() > 0) {
                graphics.setColor(14936832);
            } else {
                graphics.setColor(16777215);
            }

            graphics.drawString(name, 240 - Fonts.FONT.stringWidth(name), y + textOffsetY, 0);
            return;
        }

        graphics.setColor(0);
        graphics.fillRect(x + textOffsetX, y + textOffsetY, Fonts.FONT.stringWidth(name), MainCanvas.lineHeight());

        if (previewItems[index].getRefineCount() > 0) {
            graphics.setColor(14936832);
        } else {
            graphics.setColor(16777215);
        }

        graphics.drawString(name, x + textOffsetX, y + textOffsetY, 0);
    }

    /**
     * Draws the background and tab bar, then the view for the current stage. While a list is open
     * (subState 1) that view is the stats panel; otherwise it is the slot grid, and during
     * subState 2 the effect is drawn on top of it. Inventory usage is drawn last.
     */
    public final void paint(final Graphics graphics) {
        drawBackground(graphics);

        if (menu != null) {
            menu.paint(graphics);
        }

        switch (stage) {
            case -2: {
                if (subState != 0 && subState != 2) {
                    if (subState == 1) {
                        drawStatsPanel(graphics);
                    }

                    break;
                }

                // Refine grid. Sprite data row 51 gives each slot's corner at index 8 plus 4 times
                // its frame id, plus 1 for x and plus 2 for y.
                sprites.setAnimation(31, true);
                sprites.paint(graphics);

                // Cursor values 6 and 7 are buttons, so the cursor sprite and message mark only
                // slots 0 to 5.
                if (active && cursor <= 5) {
                    cursorSprite.setPosition(sprites.frameData[51][(equipFrameIds[cursor] << 2) + 1 + 8], sprites.frameData[51][(equipFrameIds[cursor] << 2) + 2 + 8]);
                    cursorSprite.paint(graphics);
                    cursorSprite.advance();
                    drawSlotHighlight(graphics, cursor);
                }

                // Animation 21 draws the two buttons. setFrame picks frame 1 when the cursor is on
                // 6 and frame 2 when it is on 7.
                sprites.setAnimation(21, true);

                switch (cursor) {
                    case 6:
                        sprites.setFrame(1);
                        break;
                    case 7:
                        sprites.setFrame(2);
                        break;
                    default:
                        break;
                }

                sprites.paint(graphics);

                if (slots != null) {
                    for (int i = 0; i < slots.length; ++i) {
                        if (slots[i] != null) {
                            slots[i].drawIcon(graphics, sprites.frameData[51][(equipFrameIds[i] << 2) + 1 + 8] + offsetX, sprites.frameData[51][(equipFrameIds[i] << 2) + 2 + 8] + offsetY);

                            // Counts above 9 shift 10 pixels left instead of 5, one digit width
                            // per digit, so every count ends at the same point.
                            if (slotCounts[i] > 9) {
                                numberFont.drawString(graphics, String.valueOf(slotCounts[i]), sprites.frameData[51][(equipFrameIds[i] << 2) + 1 + 8] + numberOffsetX - 10 - 1, sprites.frameData[51][(equipFrameIds[i] << 2) + 2 + 8] + numberOffsetY - 7 - 1, Graphics.TOP, Graphics.LEFT);
                            } else {
                                numberFont.drawString(graphics, String.valueOf(slotCounts[i]), sprites.frameData[51][(equipFrameIds[i] << 2) + 1 + 8] + numberOffsetX - 5 - 1, sprites.frameData[51][(equipFrameIds[i] << 2) + 2 + 8] + numberOffsetY - 7 - 1, Graphics.TOP, Graphics.LEFT);
                            }
                        }
                    }
                }

                if (active && cursor <= 5 && slots[cursor] != null) {
                    drawSlotLabel(graphics, cursor, sprites.frameData[51][(equipFrameIds[cursor] << 2) + 1 + 8], sprites.frameData[51][(equipFrameIds[cursor] << 2) + 2 + 8]);
                }

                if (confirmDialog) {
                    drawConfirmDialog(graphics);
                }

                if (subState == 2) {
                    drawEffect(graphics);
                }

                break;
            }

            case -1: {
                if (subState != 0 && subState != 2) {
                    if (subState == 1) {
                        drawStatsPanel(graphics);
                    }

                    break;
                }

                sprites.setAnimation(19, true);
                sprites.paint(graphics);

                // Craft and extract grid. Slots use row 28 through slotFrameIds, and buttons 7 to
                // 9 select frames 1 to 3 of animation 23.
                if (cursorSprite != null && active && cursor <= 6) {
                    cursorSprite.setPosition(sprites.frameData[28][(slotFrameIds[cursor] << 2) + 1 + 8], sprites.frameData[28][(slotFrameIds[cursor] << 2) + 2 + 8]);
                    cursorSprite.paint(graphics);
                    cursorSprite.advance();
                    drawSlotHighlight(graphics, cursor);
                }

                sprites.setPosition(0, 0);
                sprites.setAnimation(23, true);

                switch (cursor) {
                    case 7:
                        sprites.setFrame(1);
                        break;
                    case 8:
                        sprites.setFrame(2);
                        break;
                    case 9:
                        sprites.setFrame(3);
                        break;
                    default:
                        break;
                }

                sprites.paint(graphics);

                if (slots != null) {
                    for (int i = 0; i < slots.length; ++i) {
                        if (slots[i] != null) {
                            slots[i].drawIcon(graphics, sprites.frameData[28][(slotFrameIds[i] << 2) + 1 + 8] + offsetX, sprites.frameData[28][(slotFrameIds[i] << 2) + 2 + 8] + offsetY);

                            if (slotCounts[i] > 9) {
                                numberFont.drawString(graphics, String.valueOf(slotCounts[i]), sprites.frameData[28][(slotFrameIds[i] << 2) + 1 + 8] + numberOffsetX - 10 - 1, sprites.frameData[28][(slotFrameIds[i] << 2) + 2 + 8] + numberOffsetY - 7 - 1, Graphics.TOP, Graphics.LEFT);
                            } else {
                                numberFont.drawString(graphics, String.valueOf(slotCounts[i]), sprites.frameData[28][(slotFrameIds[i] << 2) + 1 + 8] + numberOffsetX - 5 - 1, sprites.frameData[28][(slotFrameIds[i] << 2) + 2 + 8] + numberOffsetY - 7 - 1, Graphics.TOP, Graphics.LEFT);
                            }
                        } else if (i < 3 && previewItems[i] != null) {
                            previewItems[i].drawIcon(graphics, sprites.frameData[28][(slotFrameIds[i] << 2) + 1 + 8] + offsetX, sprites.frameData[28][(slotFrameIds[i] << 2) + 2 + 8] + offsetY);
                            numberFont.drawString(graphics, String.valueOf(0), sprites.frameData[28][(slotFrameIds[i] << 2) + 1 + 8] + numberOffsetX - 5 - 1, sprites.frameData[28][(slotFrameIds[i] << 2) + 2 + 8] + numberOffsetY - 7 - 1, Graphics.TOP, Graphics.LEFT);
                        }
                    }
                }

                if (active && cursor <= 6) {
                    if (slots[cursor] != null) {
                        drawSlotLabel(graphics, cursor, sprites.frameData[28][(slotFrameIds[cursor] << 2) + 1 + 8], sprites.frameData[28][(slotFrameIds[cursor] << 2) + 2 + 8]);
                    } else if (cursor < 3 && previewItems[cursor] != null) {
                        drawPreviewLabel(graphics, cursor, sprites.frameData[28][(slotFrameIds[cursor] << 2) + 1 + 8], sprites.frameData[28][(slotFrameIds[cursor] << 2) + 2 + 8]);
                    }
                }

                if (confirmDialog) {
                    drawConfirmDialog(graphics);
                }

                if (subState == 2) {
                    drawEffect(graphics);
                }

                break;
            }

            case 0: {
                if (subState != 0 && subState != 2) {
                    if (subState == 1) {
                        drawStatsPanel(graphics);
                    }

                    break;
                }

                sprites.setAnimation(19, true);
                sprites.paint(graphics);

                if (active && cursor <= 6) {
                    cursorSprite.setPosition(sprites.frameData[28][(slotFrameIds[cursor] << 2) + 1 + 8], sprites.frameData[28][(slotFrameIds[cursor] << 2) + 2 + 8]);
                    cursorSprite.paint(graphics);
                    cursorSprite.advance();
                    drawSlotHighlight(graphics, cursor);
                }

                sprites.setPosition(0, 0);
                sprites.setAnimation(20, true);

                switch (cursor) {
                    case 7:
                        sprites.setFrame(1);
                        break;
                    case 8:
                        sprites.setFrame(2);
                        break;
                    case 9:
                        sprites.setFrame(3);
                        break;
                    default:
                        break;
                }

                sprites.paint(graphics);

                if (slots != null) {
                    for (int i = 0; i < slots.length; ++i) {
                        if (slots[i] != null) {
                            slots[i].drawIcon(graphics, sprites.frameData[28][(slotFrameIds[i] << 2) + 1 + 8] + offsetX, sprites.frameData[28][(slotFrameIds[i] << 2) + 2 + 8] + offsetY);

                            if (slotCounts[i] > 9) {
                                numberFont.drawString(graphics, String.valueOf(slotCounts[i]), sprites.frameData[28][(slotFrameIds[i] << 2) + 1 + 8] + numberOffsetX - 10 - 1, sprites.frameData[28][(slotFrameIds[i] << 2) + 2 + 8] + numberOffsetY - 7 - 1, Graphics.TOP, Graphics.LEFT);
                            } else if (i < 3 && slotCounts[i] < getRequiredCount(i)) {
                                shortfallFont.drawString(graphics, String.valueOf(slotCounts[i]), sprites.frameData[28][(slotFrameIds[i] << 2) + 1 + 8] + numberOffsetX - 5 - 1, sprites.frameData[28][(slotFrameIds[i] << 2) + 2 + 8] + numberOffsetY - 7 - 1, Graphics.TOP, Graphics.LEFT);
                            } else {
                                numberFont.drawString(graphics, String.valueOf(slotCounts[i]), sprites.frameData[28][(slotFrameIds[i] << 2) + 1 + 8] + numberOffsetX - 5 - 1, sprites.frameData[28][(slotFrameIds[i] << 2) + 2 + 8] + numberOffsetY - 7 - 1, Graphics.TOP, Graphics.LEFT);
                            }
                        } else if (i < 3 && previewItems[i] != null) {
                            previewItems[i].drawIcon(graphics, sprites.frameData[28][(slotFrameIds[i] << 2) + 1 + 8] + offsetX, sprites.frameData[28][(slotFrameIds[i] << 2) + 2 + 8] + offsetY);
                            // Lacking materials show 0 in shortfallFont.
                            shortfallFont.drawString(graphics, String.valueOf(0), sprites.frameData[28][(slotFrameIds[i] << 2) + 1 + 8] + numberOffsetX - 5 - 1, sprites.frameData[28][(slotFrameIds[i] << 2) + 2 + 8] + numberOffsetY - 7 - 1, Graphics.TOP, Graphics.LEFT);
                        }
                    }
                }

                if (active && cursor <= 6) {
                    if (slots[cursor] != null) {
                        drawSlotLabel(graphics, cursor, sprites.frameData[28][(slotFrameIds[cursor] << 2) + 1 + 8], sprites.frameData[28][(slotFrameIds[cursor] << 2) + 2 + 8]);
                    } else if (cursor < 3 && previewItems[cursor] != null) {
                        drawPreviewLabel(graphics, cursor, sprites.frameData[28][(slotFrameIds[cursor] << 2) + 1 + 8], sprites.frameData[28][(slotFrameIds[cursor] << 2) + 2 + 8]);
                    }
                }

                if (confirmDialog) {
                    drawConfirmDialog(graphics);
                }

                if (subState == 2) {
                    drawEffect(graphics);
                }

                break;
            }

            case 1: {
                if (subState != 0 && subState != 2) {
                    if (subState == 1) {
                        drawStatsPanel(graphics);
                    }

                    break;
                }

                // Soul cast grid. Slots use row 52 through gemFrameIds, and buttons use animation
                // 22.
                sprites.setAnimation(32, true);
                sprites.paint(graphics);

                if (active && cursor <= 1) {
                    cursorSprite.setPosition(sprites.frameData[52][(gemFrameIds[cursor] << 2) + 1 + 8], sprites.frameData[52][(gemFrameIds[cursor] << 2) + 2 + 8]);
                    cursorSprite.paint(graphics);
                    cursorSprite.advance();
                    drawSlotHighlight(graphics, cursor);
                }

                sprites.setAnimation(22, true);

                switch (cursor) {
                    case 2:
                        sprites.setFrame(1);
                        break;
                    case 3:
                        sprites.setFrame(2);
                        break;
                    default:
                        break;
                }

                sprites.paint(graphics);

                if (slots != null) {
                    for (int i = 0; i < slots.length; ++i) {
                        if (slots[i] != null) {
                            slots[i].drawIcon(graphics, sprites.frameData[52][(gemFrameIds[i] << 2) + 1 + 8] + offsetX, sprites.frameData[52][(gemFrameIds[i] << 2) + 2 + 8] + offsetY);

                            if (slotCounts[i] > 9) {
                                numberFont.drawString(graphics, String.valueOf(slotCounts[i]), sprites.frameData[52][(gemFrameIds[i] << 2) + 1 + 8] + numberOffsetX - 10 - 1, sprites.frameData[52][(gemFrameIds[i] << 2) + 2 + 8] + numberOffsetY - 7 - 1, Graphics.TOP, Graphics.LEFT);
                            } else {
                                numberFont.drawString(graphics, String.valueOf(slotCounts[i]), sprites.frameData[52][(gemFrameIds[i] << 2) + 1 + 8] + numberOffsetX - 5 - 1, sprites.frameData[52][(gemFrameIds[i] << 2) + 2 + 8] + numberOffsetY - 7 - 1, Graphics.TOP, Graphics.LEFT);
                            }
                        }
                    }
                }

                if (active && cursor <= 1 && slots[cursor] != null) {
                    drawSlotLabel(graphics, cursor, sprites.frameData[52][(gemFrameIds[cursor] << 2) + 1 + 8], sprites.frameData[52][(gemFrameIds[cursor] << 2) + 2 + 8]);
                }

                if (confirmDialog) {
                    drawConfirmDialog(graphics);
                }

                if (subState == 2) {
                    drawEffect(graphics);
                }

                break;
            }

            default:
                break;
        }

        graphics.setColor(16777215);
        // Shows used slots over the 500 capacity. Example: 120 free slots give 380/500.
        graphics.drawString(500 - MainCanvas.inventory.freeSlots() + "/" + 500, 90, 295, 0);
    }

    /**
     * Advances a running action by one tick. Each stage waits while subState is 2, sets the effect
     * animation at tick 9 and finishes once timer passes duration, then returns to the grid with
     * subState 0. Repeated crafting instead resets the timer and keeps subState 2 while it can go
     * on.
     */
    public final void update() {
        switch (stage) {
            case -2: {
                if (subState == 2) {
                    ++timer;

                    if (timer == 9) {
                        // The outcome is fixed at tick 9 and applied at the finish, and the effect
                        // animation shows it in between.
                        success = rollSuccess(recipeTable);

                        if (success) {
                            effectSprite.setAnimation(1, true);
                        } else {
                            effectSprite.setAnimation(2, true);
                        }
                    }

                    if (timer > duration) {
                        finishRefine();

                        if (success) {
                            MainCanvas.showMessage("\u70bc\u5316\u6210\u529f");

                            // The sacrificed slots are emptied because finishRefine removed those
                            // items. Slot 4 holds the new item.
                            for (int i = 0; i <= 3; ++i) {
                                slots[i] = null;
                            }
                        } else {
                            MainCanvas.showMessage("\u70bc\u5316\u5931\u8d25");

                            for (int i = 0; i <= 3; ++i) {
                                slots[i] = null;
                            }
                        }

                        // Refreshes the message for the new target in slot 4, where the cursor
                        // moves next.
                        if (slots != null && active) {
                            updateSlotMessage(4);
                        }

                        timer = 0;
                        rolledPropCount = 0;
                        cursor = 4;
                        subState = 0;
                        return;
                    }
                }

                break;
            }

            case -1:
            case 0: {
                switch (subState) {
                    case 0:
                        return;
                    case 1:
                        return;
                    case 2: {
                        // Cursor 7 crafts once.
                        if (cursor == 7) {
                            ++timer;

                            if (timer == 9) {
                                success = rollSuccess(recipeTable);

                                if (success) {
                                    effectSprite.setAnimation(1, true);
                                } else {
                                    effectSprite.setAnimation(2, true);
                                }
                            }

                            if (timer > duration) {
                                finishCraft();

                                if (success) {
                                    MainCanvas.showMessage("\u83b7\u5f97" + resultMessage);
                                } else if (stage == -1) {
                                    MainCanvas.showMessage("\u8403\u53d6\u5931\u8d25");
                                } else {
                                    MainCanvas.showMessage("\u5236\u5668\u5931\u8d25");
                                }

                                // finishCraft reloaded the slots, so each slot that lost its item
                                // gets a message with its recorded name.
                                if (slots != null) {
                                    for (int i = 0; i < slots.length; ++i) {
                                        if (slots[i] == null && slotNames[i] != null) {
                                            MainCanvas.showMessage(slotNames[i] + "\u7528\u5149");
                                        }
                                    }
                                }

                                timer = 0;
                                subState = 0;
                                return;
                            }

                            return;
                        }

                        // Cursor 8 crafts repeatedly. Here the tick-9 check runs before the
                        // increment, so the roll comes one update later than for cursor 7.
                        if (cursor == 8) {
                            if (timer == 9) {
                                success = rollSuccess(recipeTable);

                                if (success) {
                                    effectSprite.setAnimation(1, true);
                                } else {
                                    effectSprite.setAnimation(2, true);
                                }
                            }

                            ++timer;

                            if (timer > duration) {
                                // Materials are checked again at each finish because the earlier
                                // runs may have used them up. If none remain, the emptied slots
                                // are announced and the loop ends.
                                if (checkMaterials() > 0) {
                                    finishCraft();
                                } else {
                                    for (int i = 0; i < slots.length; ++i) {
                                        if (slots[i] == null && slotNames[i] != null) {
                                            MainCanvas.showMessage(slotNames[i] + "\u7528\u5149");
                                        }
                                    }

                                    subState = 0;
                                }

                                if (success) {
                                    MainCanvas.showMessage("\u70bc\u5668\u6210\u529f");
                                } else {
                                    MainCanvas.showMessage("\u70bc\u5668\u5931\u8d25");
                                }

                                timer = 0;
                                // Resets the effect to its starting animation for the next run.
                                effectSprite.setAnimation(0, true);

                                // keeps crafting in a loop while materials last and nothing stopped it
                                if (checkMaterials() > 0) {
                                    // The loop continues with subState still 2 and timer at 0, so
                                    // the next run starts on the following update. A full
                                    // inventory or a stop request ends it.
                                    if (MainCanvas.inventory.freeSlots() > 0) {
                                        if (stopRequested) {
                                            stopRequested = false;
                                            subState = 0;
                                            return;
                                        }

                                        return;
                                    }

                                    MainCanvas.showMessage("\u80cc\u5305\u5df2\u6ee1,\u4e0d\u80fd\u5408\u6210");
                                    subState = 0;
                                    return;
                                }

                                // Reached when this run used up the materials.
                                for (int i = 0; i < slots.length; ++i) {
                                    if (slots[i] == null && slotNames[i] != null) {
                                        MainCanvas.showMessage(slotNames[i] + "\u7528\u5149");
                                    }
                                }

                                subState = 0;
                                return;
                            }
                        }

                        return;
                    }

                    default:
                        return;
                }
            }

            // Soul cast has no roll. The success animation starts at tick 9, and finishSoulCast
            // runs once the timer passes duration.
            case 1: {
                if (subState == 2) {
                    ++timer;

                    if (timer == 9) {
                        effectSprite.setAnimation(1, true);
                    }

                    if (timer > duration) {
                        finishSoulCast();
                        MainCanvas.showMessage("\u94f8\u9b42\u6210\u529f");

                        // Only the soul item slot is cleared. The rebuilt equipment stays in
                        // slot 1.
                        slots[0] = null;

                        if (slots != null && active) {
                            updateSlotMessage(1);
                        }

                        timer = 0;
                        cursor = 1;
                        subState = 0;
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Fills detailItems for the stats panel from the highlighted list entry. Every call clears the
     * panel first. It stays empty for refine and extract, when the list cursor is past the last
     * item, and for key -7, which closes the list.
     */
    private void setupDetailItems(final int keyCode) {
        for (int i = 0; i < detailItems.length; ++i) {
            detailItems[i] = null;
        }

        switch (stage) {
            case -2:
                return;
            case -1:
                return;
            case 0: {
                // For a base item, the panel previews the recipe it would use: the product, the
                // three materials and their counts. recipeId is set to the highlighted recipe only
                // while the preview reads it, then put back, so the chosen recipe stays in force.
                if (cursor == 3 && subMenu.cursor < itemList.length && keyCode != -7) {
                    final int chosen = recipeId;
                    recipeId = itemList[subMenu.cursor].getRecipeId();
                    detailItems[0] = new Item(getProductId(recipeTable));
                    detailItems[1] = new Item(getMaterial1Id(recipeTable));
                    detailItems[2] = new Item(getMaterial2Id(recipeTable));
                    detailItems[3] = new Item(getMaterial3Id(recipeTable));
                    detailCounts[0] = getMaterial1Count(recipeTable);
                    detailCounts[1] = getMaterial2Count(recipeTable);
                    detailCounts[2] = getMaterial3Count(recipeTable);
                    recipeId = chosen;
                    return;
                }

                // Booster slots show the highlighted booster itself.
                if (cursor != 4 && cursor != 5 && cursor != 6 || subMenu.cursor >= itemList.length || keyCode == -7) {
                    break;
                }

                detailItems[0] = itemList[subMenu.cursor];
                return;
            }

            case 1: {
                // Soul cast shows the highlighted item for either slot.
                if (subMenu.cursor < itemList.length && keyCode != -7) {
                    detailItems[0] = itemList[subMenu.cursor];
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Handles one key. While active is false the key goes to the tab bar, and the tab under its
     * cursor is then set up. Otherwise the key moves the cursor, opens lists, places list picks or
     * starts actions, depending on stage and subState.
     */
    public final void keyPressed(int keyCode) {
        // maps the number keys to the directional and fire codes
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

        // With the tab bar focused, key -7 sets exitRequested and key -2 moves focus to the grid.
        if (!active) {
            switch (keyCode) {
                case -7:
                    exitRequested = true;
                    break;
                case -2:
                    cursorSprite.start(30);
                    menu.setFocused(false);
                    active = true;
                    break;
                default:
                    break;
            }

            if (menu != null) {
                menu.scroll(keyCode);
            }

            // This runs after every key while the tab bar had focus, so each such key gives the
            // highlighted tab fresh empty slots. Refine and soul cast start on slot 0, craft and
            // extract on base slot 3.
            switch (menu.getCursor()) {
                case -2:
                    // Refine has six slots: four sacrificed items, the target and the charm.
                    slotCount = 6;
                    resetSlots();
                    stage = -2;
                    cursor = 0;
                    return;
                case -1:
                    slotCount = 7;
                    resetSlots();
                    stage = -1;
                    subState = 0;
                    cursor = 3;
                    return;
                case 0:
                    slotCount = 7;
                    resetSlots();
                    stage = 0;
                    subState = 0;
                    cursor = 3;
                    return;
                case 1:
                    // Soul cast has two slots: the soul item and the equipment.
                    slotCount = 2;
                    resetSlots();
                    stage = 1;
                    cursor = 0;
                    return;
                default:
                    return;
            }
        }

        switch (stage) {
            case -2: {
                switch (subState) {
                    case 0: {
                        // With the leave prompt showing, -5 or -6 confirm: the slots are dropped
                        // and focus returns to the tab bar. -7 only closes the prompt, and other
                        // keys are ignored.
                        if (confirmDialog) {
                            if (-6 != keyCode && -5 != keyCode) {
                                if (-7 == keyCode) {
                                    confirmDialog = false;
                                }

                                return;
                            }

                            cursor = 0;
                            slots = null;
                            slotCounts = null;
                            active = false;
                            menu.setFocused(true);
                            confirmDialog = false;
                            return;
                        }

                        switch (keyCode) {
                            // Leaving asks for confirmation if any slot is filled; otherwise the
                            // grid is dropped at once.
                            case -7: {
                                for (int i = 0; i < slots.length; ++i) {
                                    if (slots[i] != null) {
                                        confirmDialog = true;
                                        return;
                                    }
                                }

                                cursor = 0;
                                slots = null;
                                slotCounts = null;
                                active = false;
                                menu.setFocused(true);
                                break;
                            }

                            case -6:
                            case -5: {
                                switch (cursor) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4: {
                                        // Slots 0 to 4 all take equipment, and items already
                                        // placed are left out of the list.
                                        loadEquipmentItems();

                                        if (itemList != null) {
                                            subMenu = new ItemList(301989888, cursorSprite, listX, listY, listGap, listRows, listColumns, 2, itemList, itemCounts, this);
                                            subMenu.setScrollBar(sprites, 24, 2);
                                            subState = 1;
                                            break;
                                        }

                                        MainCanvas.showMessage("\u65e0\u6b64\u7c7b\u88c5\u5907");
                                        break;
                                    }

                                    case 5: {
                                        // The charm list holds type-14 items whose first property
                                        // type is 18, the same filter as the craft booster in slot
                                        // 4.
                                        loadMatchingItems(14, 18);

                                        if (itemList != null) {
                                            subMenu = new ItemList(301989888, cursorSprite, listX, listY, listGap, listRows, listColumns, 2, itemList, itemCounts, this);
                                            subMenu.setScrollBar(sprites, 24, 2);
                                            subState = 1;
                                            break;
                                        }

                                        MainCanvas.showMessage("\u65e0\u6b64\u7c7b\u9053\u5177");
                                        break;
                                    }

                                    case 6: {
                                        // Refine starts only when checkMaterials allows a run.
                                        // Otherwise its reason from resultMessage is shown.
                                        if (checkMaterials() > 0) {
                                            effectSprite.setAnimation(0, true);
                                            subState = 2;
                                            break;
                                        }

                                        MainCanvas.showMessage(resultMessage);
                                        break;
                                    }

                                    case 7: {
                                        // Clear button: empties every slot and count without
                                        // touching the inventory.
                                        if (slots != null) {
                                            for (int i = 0; i < slots.length; ++i) {
                                                slots[i] = null;
                                                slotCounts[i] = 0;
                                            }

                                            MainCanvas.showMessage("\u680f\u4f4d\u6e05\u7a7a");
                                        }

                                        break;
                                    }

                                    default:
                                        break;
                                }

                                break;
                            }

                            // Left and right step through all eight cursor values, clamped to 0
                            // and 7.
                            case -4: {
                                ++cursor;

                                if (cursor > 7) {
                                    cursor = 7;
                                }

                                break;
                            }

                            case -3: {
                                --cursor;

                                if (cursor < 0) {
                                    cursor = 0;
                                }

                                break;
                            }

                            // Down moves from the sacrificed row to the target, then to the charm,
                            // then to the start button.
                            case -2: {
                                if (cursor >= 0 && cursor <= 3) {
                                    cursor = 4;
                                    break;
                                }

                                if (cursor == 4) {
                                    cursor = 5;
                                    break;
                                }

                                if (cursor == 5) {
                                    cursor = 6;
                                }

                                break;
                            }

                            // Up from the top row leaves the grid, asking for confirmation the way
                            // -7 does; from lower cells it climbs back one row. Leaving this way
                            // keeps slots and cursor, while -7 drops them.
                            case -1: {
                                if (cursor >= 0 && cursor <= 3) {
                                    for (int i = 0; i < slots.length; ++i) {
                                        if (slots[i] != null) {
                                            confirmDialog = true;
                                            return;
                                        }
                                    }

                                    active = false;
                                    menu.setFocused(true);
                                    break;
                                }

                                if (cursor == 4) {
                                    cursor = 0;
                                    break;
                                }

                                if (cursor == 5) {
                                    cursor = 4;
                                    break;
                                }

                                if (cursor >= 6 && cursor <= 7) {
                                    cursor = 5;
                                }

                                break;
                            }

                            default:
                                break;
                        }

                        // Buttons 6 and 7 have no message, so only slot cursors refresh the box.
                        if (cursor >= 0 && cursor <= 5) {
                            updateSlotMessage(cursor);
                            return;
                        }

                        break;
                    }

                    case 1: {
                        if (subMenu != null) {
                            // The list takes the key first. Then -7 closes it, and -5 or -6 place
                            // the highlighted item.
                            subMenu.scroll(keyCode);

                            switch (keyCode) {
                                case -7:
                                    subState = 0;
                                    return;
                                case -6:
                                case -5: {
                                    // A list cursor at or past the item count places nothing and
                                    // keeps the list open.
                                    if (subMenu.getCursor() >= itemList.length) {
                                        return;
                                    }

                                    switch (cursor) {
                                        case 0:
                                            // Equipment slots get a count of 1. The charm slot
                                            // shows the inventory total of that charm.
                                            slots[0] = itemList[subMenu.getCursor()];
                                            slotCounts[0] = 1;
                                            break;
                                        case 1:
                                            slots[1] = itemList[subMenu.getCursor()];
                                            slotCounts[1] = 1;
                                            break;
                                        case 2:
                                            slots[2] = itemList[subMenu.getCursor()];
                                            slotCounts[2] = 1;
                                            break;
                                        case 3:
                                            slots[3] = itemList[subMenu.getCursor()];
                                            slotCounts[3] = 1;
                                            break;
                                        case 4:
                                            slots[4] = itemList[subMenu.getCursor()];
                                            slotCounts[4] = 1;
                                            break;
                                        case 5:
                                            slots[5] = itemList[subMenu.getCursor()];
                                            slotCounts[5] = MainCanvas.inventory.totalCount(itemList[subMenu.getCursor()].getId());
                                            break;
                                        default:
                                            break;
                                    }

                                    if (cursor >= 0 && cursor <= 5) {
                                        updateSlotMessage(cursor);
                                    }

                                    subState = 0;
                                    return;
                                }

                                default:
                                    return;
                            }
                        }

                        break;
                    }

                    // Input is ignored while a refine runs.
                    case 2:
                        return;
                    default:
                        return;
                }

                break;
            }

            case -1:
            case 0: {
                if (subState == 0) {
                    // Confirming here also clears the previews, so the grid comes back empty.
                    if (confirmDialog) {
                        if (-6 != keyCode && -5 != keyCode) {
                            if (-7 == keyCode) {
                                confirmDialog = false;
                            }

                            return;
                        }

                        cursor = 0;
                        slots = null;
                        slotCounts = null;
                        active = false;
                        menu.setFocused(true);
                        confirmDialog = false;

                        for (int i = 0; i < previewItems.length; ++i) {
                            previewItems[i] = null;
                        }

                        return;
                    }

                    switch (keyCode) {
                        case -7: {
                            // While MainCanvas.menuLocked is set, -7 is ignored on this tab.
                            if (MainCanvas.menuLocked) {
                                return;
                            }

                            for (int i = 0; i < slots.length; ++i) {
                                if (slots[i] != null) {
                                    confirmDialog = true;
                                    return;
                                }
                            }

                            cursor = 0;
                            slots = null;
                            slotCounts = null;
                            active = false;
                            menu.setFocused(true);
                            break;
                        }

                        case -6:
                        case -5: {
                            switch (cursor) {
                                // The base list holds type 12 for extract and type 15 for craft.
                                // The stats panel is filled for the first entry right away.
                                case 3: {
                                    if (stage == -1) {
                                        loadMatchingItems(12, -1);
                                    } else if (stage == 0) {
                                        loadMatchingItems(15, -1);
                                    }

                                    if (itemList != null) {
                                        subMenu = new ItemList(301989888, cursorSprite, listX, listY, listGap, listRows, listColumns, 2, itemList, itemCounts, this);
                                        subMenu.setScrollBar(sprites, 24, 2);
                                        subState = 1;
                                        setupDetailItems(keyCode);
                                        break;
                                    }

                                    MainCanvas.showMessage("\u65e0\u6b64\u7c7b\u9053\u5177");
                                    break;
                                }

                                case 4: {
                                    // Booster lists: slot 4 takes type-14 items with property type
                                    // 18, slot 5 those with 19, and slot 6 those with 20.
                                    loadMatchingItems(14, 18);

                                    if (itemList != null) {
                                        subMenu = new ItemList(301989888, cursorSprite, listX, listY, listGap, listRows, listColumns, 2, itemList, itemCounts, this);
                                        subMenu.setScrollBar(sprites, 24, 2);
                                        subState = 1;
                                        setupDetailItems(keyCode);
                                        break;
                                    }

                                    MainCanvas.showMessage("\u65e0\u6b64\u7c7b\u9053\u5177");
                                    break;
                                }

                                case 5: {
                                    loadMatchingItems(14, 19);

                                    if (itemList != null) {
                                        subMenu = new ItemList(301989888, cursorSprite, listX, listY, listGap, listRows, listColumns, 2, itemList, itemCounts, this);
                                        subMenu.setScrollBar(sprites, 24, 2);
                                        subState = 1;
                                        setupDetailItems(keyCode);
                                        break;
                                    }

                                    MainCanvas.showMessage("\u65e0\u6b64\u7c7b\u9053\u5177");
                                    break;
                                }

                                case 6: {
                                    loadMatchingItems(14, 20);

                                    if (itemList != null) {
                                        subMenu = new ItemList(301989888, cursorSprite, listX, listY, listGap, listRows, listColumns, 2, itemList, itemCounts, this);
                                        subMenu.setScrollBar(sprites, 24, 2);
                                        subState = 1;
                                        setupDetailItems(keyCode);
                                        break;
                                    }

                                    MainCanvas.showMessage("\u65e0\u6b64\u7c7b\u9053\u5177");
                                    break;
                                }

                                case 7: {
                                    // Both action buttons need at least one possible run and a
                                    // free inventory slot before they start.
                                    if (checkMaterials() > 0) {
                                        if (MainCanvas.inventory.freeSlots() > 0) {
                                            effectSprite.setAnimation(0, true);
                                            subState = 2;
                                            break;
                                        }

                                        MainCanvas.showMessage("\u80cc\u5305\u5df2\u6ee1,\u4e0d\u80fd\u5408\u6210");
                                        break;
                                    }

                                    MainCanvas.showMessage("\u6750\u6599\u4e0d\u8db3");
                                    break;
                                }

                                case 8: {
                                    if (checkMaterials() > 0) {
                                        if (MainCanvas.inventory.freeSlots() > 0) {
                                            effectSprite.setAnimation(0, true);
                                            subState = 2;
                                            break;
                                        }

                                        MainCanvas.showMessage("\u80cc\u5305\u5df2\u6ee1,\u4e0d\u80fd\u5408\u6210");
                                        break;
                                    }

                                    MainCanvas.showMessage("\u6750\u6599\u4e0d\u8db3");
                                    break;
                                }

                                // Clear drops slots and previews. recipeId and baseItemId keep
                                // their values until a new base is chosen.
                                case 9: {
                                    if (slots != null) {
                                        for (int i = 0; i < slots.length; ++i) {
                                            slots[i] = null;
                                            slotCounts[i] = 0;
                                        }
                                    }

                                    if (previewItems != null) {
                                        for (int i = 0; i < previewItems.length; ++i) {
                                            previewItems[i] = null;
                                        }
                                    }

                                    break;
                                }

                                default:
                                    break;
                            }

                            break;
                        }

                        // Right steps up to 9.
                        case -4: {
                            ++cursor;

                            if (cursor > 9) {
                                cursor = 9;
                            }

                            break;
                        }

                        // Without a base item the material slots cannot be reached, so left stops
                        // at 3.
                        case -3: {
                            --cursor;

                            if (slots[3] != null) {
                                if (cursor < 0) {
                                    cursor = 0;
                                }

                                break;
                            }

                            if (cursor < 3) {
                                cursor = 3;
                            }

                            break;
                        }

                        // Down moves from materials to base, from base to the first booster, and
                        // from any booster to the craft-once button.
                        case -2: {
                            if (slots[3] != null) {
                                if (cursor >= 0 && cursor <= 2) {
                                    cursor = 3;
                                    break;
                                }

                                if (cursor == 3) {
                                    cursor = 4;
                                    break;
                                }

                                if (cursor >= 4 && cursor <= 6) {
                                    cursor = 7;
                                }

                                break;
                            }

                            if (cursor == 3) {
                                cursor = 4;
                                break;
                            }

                            if (cursor >= 4 && cursor <= 6) {
                                cursor = 7;
                            }

                            break;
                        }

                        // Up leaves from the top row, which is the material row when a base exists
                        // and the base slot when none does.
                        case -1: {
                            if (slots[3] != null) {
                                if (cursor >= 0 && cursor <= 2) {
                                    for (int i = 0; i < slots.length; ++i) {
                                        if (slots[i] != null) {
                                            confirmDialog = true;
                                            return;
                                        }
                                    }

                                    active = false;
                                    menu.setFocused(true);
                                    break;
                                }

                                if (cursor == 3) {
                                    cursor = 0;
                                    break;
                                }

                                if (cursor >= 4 && cursor <= 6) {
                                    cursor = 3;
                                    break;
                                }

                                if (cursor >= 7 && cursor <= 9) {
                                    cursor = 4;
                                }

                                break;
                            }

                            if (cursor == 3) {
                                for (int i = 0; i < slots.length; ++i) {
                                    if (slots[i] != null) {
                                        confirmDialog = true;
                                        return;
                                    }
                                }

                                active = false;
                                menu.setFocused(true);
                                break;
                            }

                            if (cursor >= 4 && cursor <= 6) {
                                cursor = 3;
                                break;
                            }

                            if (cursor >= 7 && cursor <= 9) {
                                cursor = 4;
                            }

                            break;
                        }

                        default:
                            break;
                    }

                    // Refreshes the message for slot cursors 0 to 6 while the grid keeps focus.
                    if (slots != null && active && cursor >= 0 && cursor <= 6) {
                        updateSlotMessage(cursor);
                        return;
                    }

                    break;
                }

                if (subState == 1) {
                    if (subMenu != null) {
                        // Every key also refreshes the stats panel for the entry now highlighted.
                        subMenu.scroll(keyCode);
                        setupDetailItems(keyCode);

                        switch (keyCode) {
                            case -7: {
                                subState = 0;

                                for (int i = 0; i < detailItems.length; ++i) {
                                    detailItems[i] = null;
                                }

                                subMenu.release();
                                return;
                            }

                            case -6:
                            case -5: {
                                if (subMenu.getCursor() >= itemList.length) {
                                    return;
                                }

                                switch (cursor) {
                                    case 3: {
                                        // Items with recipe id -1 have no further recipe and
                                        // cannot be chosen as the base.
                                        if (itemList[subMenu.getCursor()].getRecipeId() == -1) {
                                            MainCanvas.showMessage("\u8be5\u9053\u5177\u5df2\u4e3a\u6700\u9ad8\u7b49\u7ea7");
                                            break;
                                        }

                                        // recipeId chooses the recipe row for every recipe
                                        // lookup. baseItemId is the base item counted in slot 3.
                                        recipeId = itemList[subMenu.getCursor()].getRecipeId();
                                        baseItemId = itemList[subMenu.getCursor()].getId();
                                        refreshRecipeSlots();

                                        for (int i = 0; i < detailItems.length; ++i) {
                                            detailItems[i] = null;
                                        }

                                        subState = 0;
                                        break;
                                    }

                                    case 4: {
                                        slots[4] = itemList[subMenu.getCursor()];
                                        slotCounts[4] = MainCanvas.inventory.totalCount(itemList[subMenu.getCursor()].getId());
                                        subState = 0;
                                        break;
                                    }

                                    case 5: {
                                        slots[5] = itemList[subMenu.getCursor()];
                                        slotCounts[5] = MainCanvas.inventory.totalCount(itemList[subMenu.getCursor()].getId());
                                        subState = 0;
                                        break;
                                    }

                                    case 6: {
                                        slots[6] = itemList[subMenu.getCursor()];
                                        slotCounts[6] = MainCanvas.inventory.totalCount(itemList[subMenu.getCursor()].getId());
                                        subState = 0;
                                        break;
                                    }

                                    default:
                                        break;
                                }

                                if (cursor >= 0 && cursor <= 6) {
                                    updateSlotMessage(cursor);
                                    return;
                                }

                                break;
                            }

                            default:
                                return;
                        }
                    }

                    break;
                }

                // During repeated crafting, -7 requests a stop, and update ends the loop at the
                // next finish.
                if (subState == 2 && cursor != 7 && cursor == 8 && keyCode == -7) {
                    stopRequested = true;
                    return;
                }

                break;
            }

            case 1: {
                switch (subState) {
                    case 0: {
                        if (confirmDialog) {
                            if (-6 != keyCode && -5 != keyCode) {
                                if (-7 == keyCode) {
                                    confirmDialog = false;
                                }

                                return;
                            }

                            cursor = 0;
                            slots = null;
                            slotCounts = null;
                            active = false;
                            menu.setFocused(true);
                            confirmDialog = false;
                            return;
                        }

                        switch (keyCode) {
                            case -7: {
                                for (int i = 0; i < slots.length; ++i) {
                                    if (slots[i] != null) {
                                        confirmDialog = true;
                                        return;
                                    }
                                }

                                cursor = 0;
                                slots = null;
                                slotCounts = null;
                                active = false;
                                menu.setFocused(true);
                                break;
                            }

                            case -6:
                            case -5: {
                                switch (cursor) {
                                    case 0: {
                                        // Slot 0 lists type-12 items. Slot 1 lists equipment other
                                        // than the item already in slot 1.
                                        loadMatchingItems(12, -1);

                                        if (itemList != null) {
                                            subMenu = new ItemList(301989888, cursorSprite, listX, listY, listGap, listRows, listColumns, 2, itemList, itemCounts, this);
                                            subMenu.setScrollBar(sprites, 24, 2);
                                            subState = 1;
                                            setupDetailItems(keyCode);
                                            break;
                                        }

                                        MainCanvas.showMessage("\u65e0\u6b64\u7c7b\u9053\u5177");
                                        break;
                                    }

                                    case 1: {
                                        loadEquipmentItems();

                                        if (itemList != null) {
                                            subMenu = new ItemList(301989888, cursorSprite, listX, listY, listGap, listRows, listColumns, 2, itemList, itemCounts, this);
                                            subMenu.setScrollBar(sprites, 24, 2);
                                            subState = 1;
                                            setupDetailItems(keyCode);
                                            break;
                                        }

                                        MainCanvas.showMessage("\u65e0\u6b64\u7c7b\u88c5\u5907");
                                        break;
                                    }

                                    case 2: {
                                        // Soul cast needs both slots filled; no recipe or roll is
                                        // involved.
                                        if (slots != null && slots[1] != null && slots[0] != null) {
                                            effectSprite.setAnimation(0, true);
                                            subState = 2;
                                            break;
                                        }

                                        MainCanvas.showMessage("\u6750\u6599\u4e0d\u8db3");
                                        break;
                                    }

                                    case 3: {
                                        if (slots != null) {
                                            for (int i = 0; i < slots.length; ++i) {
                                                slots[i] = null;
                                                slotCounts[i] = 0;
                                            }
                                        }

                                        break;
                                    }

                                    default:
                                        break;
                                }

                                break;
                            }

                            // Right and left clamp the cursor to 0 through 3.
                            case -4: {
                                ++cursor;

                                if (cursor > 3) {
                                    cursor = 3;
                                }

                                break;
                            }

                            case -3: {
                                --cursor;

                                if (cursor < 0) {
                                    cursor = 0;
                                }

                                break;
                            }

                            // Down goes from the soul item to the equipment to the start button.
                            case -2: {
                                if (cursor == 0) {
                                    cursor = 1;
                                    break;
                                }

                                if (cursor == 1) {
                                    cursor = 2;
                                }

                                break;
                            }

                            case -1: {
                                if (cursor == 0) {
                                    for (int i = 0; i < slots.length; ++i) {
                                        if (slots[i] != null) {
                                            confirmDialog = true;
                                            return;
                                        }
                                    }

                                    active = false;
                                    menu.setFocused(true);
                                    break;
                                }

                                if (cursor == 1) {
                                    cursor = 0;
                                    break;
                                }

                                if (cursor >= 2 && cursor <= 3) {
                                    cursor = 1;
                                }

                                break;
                            }

                            default:
                                break;
                        }

                        if (cursor >= 0 && cursor <= 1) {
                            updateSlotMessage(cursor);
                            return;
                        }

                        break;
                    }

                    case 1: {
                        if (subMenu != null) {
                            subMenu.scroll(keyCode);
                            setupDetailItems(keyCode);

                            switch (keyCode) {
                                case -7:
                                    subState = 0;
                                    break;
                                case -6:
                                case -5: {
                                    if (subMenu.getCursor() >= itemList.length) {
                                        return;
                                    }

                                    switch (cursor) {
                                        case 0:
                                            // The soul item slot shows that item's inventory
                                            // total, and the equipment slot shows 1.
                                            slots[0] = itemList[subMenu.getCursor()];
                                            slotCounts[0] = MainCanvas.inventory.totalCount(itemList[subMenu.getCursor()].getId());
                                            subState = 0;
                                            break;
                                        case 1:
                                            slots[1] = itemList[subMenu.getCursor()];
                                            slotCounts[1] = 1;
                                            subState = 0;
                                            break;
                                        default:
                                            break;
                                    }

                                    if (cursor >= 0 && cursor <= 1) {
                                        updateSlotMessage(cursor);
                                        return;
                                    }

                                    break;
                                }

                                default:
                                    break;
                            }
                        }

                        break;
                    }

                    default:
                        break;
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Touch handling that parallels keyPressed. The 35 by 20 area at 205, 300 acts as back, and
     * the one at 0, 300 confirms the leave prompt. On the grid, a tap on a cell that is not
     * focused only moves the cursor there, while a tap on the focused cell acts like the confirm
     * key. x and y are read directly only for the tab bar.
     */
    public final void pointerPressed(final int x, final int y) {
        if (!active) {
            // With the tab bar focused, the back area exits, a tap in the 226 by 200 area at 5, 41
            // moves focus to the grid, and other taps go to the tab bar.
            if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                exitRequested = true;
            } else if (MainCanvas.touchDown && MainCanvas.hitTest(5, 41, 226, 200)) {
                cursorSprite.start(30);
                menu.setFocused(false);
                active = true;
            } else if (menu != null) {
                menu.handleTouch();
            }

            // As in keyPressed, every tap here sets up the highlighted tab again with empty slots.
            switch (menu.getCursor()) {
                case -2:
                    slotCount = 6;
                    resetSlots();
                    stage = -2;
                    cursor = 0;
                    return;
                case -1:
                    slotCount = 7;
                    resetSlots();
                    stage = -1;
                    subState = 0;
                    cursor = 3;
                    return;
                case 0:
                    slotCount = 7;
                    resetSlots();
                    stage = 0;
                    subState = 0;
                    cursor = 3;
                    return;
                case 1:
                    slotCount = 2;
                    resetSlots();
                    stage = 1;
                    cursor = 0;
                    return;
                default:
                    return;
            }
        }

        switch (stage) {
            case -2: {
                if (subState == 0) {
                    if (confirmDialog) {
                        if (MainCanvas.touchDown && MainCanvas.hitTest(0, 300, 35, 20)) {
                            cursor = 0;
                            slots = null;
                            slotCounts = null;
                            active = false;
                            menu.setFocused(true);
                            confirmDialog = false;
                            return;
                        }

                        if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                            confirmDialog = false;
                        }

                        return;
                    }

                    if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                        for (int k = 0; k < slots.length; ++k) {
                            if (slots[k] != null) {
                                confirmDialog = true;
                                return;
                            }
                        }

                        cursor = 0;
                        slots = null;
                        slotCounts = null;
                        active = false;
                        menu.setFocused(true);
                        return;
                    }

                    // The four sacrificed slots, the target and the charm, as the refine frame
                    // places them; a first tap moves the cursor, a second opens the list.
                    final int[][] cells = {{30, 44}, {75, 44}, {145, 44}, {186, 44}, {110, 110}, {145, 175}};

                    // The first matching cell wins. Cell 5 is the charm and opens the charm list;
                    // the others open the equipment list.
                    for (int k = 0; k < cells.length; ++k) {
                        if (MainCanvas.touchDown && MainCanvas.hitTest(cells[k][0], cells[k][1], 24, 24)) {
                            if (cursor == k) {
                                if (k == 5) {
                                    loadMatchingItems(14, 18);
                                } else {
                                    loadEquipmentItems();
                                }

                                if (itemList != null) {
                                    subMenu = new ItemList(301989888, cursorSprite, listX, listY, listGap, listRows, listColumns, 2, itemList, itemCounts, this);
                                    subMenu.setScrollBar(sprites, 24, 2);
                                    subState = 1;
                                } else {
                                    MainCanvas.showMessage(k == 5 ? "\u65e0\u6b64\u7c7b\u9053\u5177" : "\u65e0\u6b64\u7c7b\u88c5\u5907");
                                }
                            } else {
                                cursor = k;
                            }

                            updateSlotMessage(cursor);
                            return;
                        }
                    }

                    // The two 56 by 17 buttons are start at 53, 217 and clear at 127, 217, and
                    // each acts on its second tap.
                    if (MainCanvas.touchDown && MainCanvas.hitTest(53, 217, 56, 17)) {
                        if (cursor == 6) {
                            if (checkMaterials() > 0) {
                                effectSprite.setAnimation(0, true);
                                subState = 2;
                                return;
                            }

                            MainCanvas.showMessage(resultMessage);
                            return;
                        }

                        cursor = 6;
                        return;
                    }

                    if (MainCanvas.touchDown && MainCanvas.hitTest(127, 217, 56, 17)) {
                        if (cursor == 7) {
                            for (int k = 0; k < slots.length; ++k) {
                                slots[k] = null;
                                slotCounts[k] = 0;
                            }

                            MainCanvas.showMessage("\u680f\u4f4d\u6e05\u7a7a");
                            return;
                        }

                        cursor = 7;
                        return;
                    }

                    break;
                }

                // While the list is open the back area closes it, and other taps go to the list,
                // which reports picks through onListEvent.
                if (subState == 1 && subMenu != null) {
                    subMenu.handleTouch();

                    if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                        subState = 0;
                    }
                }

                break;
            }

            case -1:
            case 0: {
                if (subState == 0) {
                    // touch on the tab bar
                    if (MainCanvas.touchDown && x >= 4 && x <= 117 && y >= 7 && y <= 29) {
                        if (menu != null) {
                            menu.handleTouch();
                        }

                        switch (menu.getCursor()) {
                            case -2:
                                slotCount = 6;
                                resetSlots();
                                stage = -2;
                                cursor = 0;
                                break;
                            case -1:
                                slotCount = 7;
                                resetSlots();
                                stage = -1;
                                subState = 0;
                                cursor = 3;
                                break;
                            case 0: {
                                cursor = 0;
                                slots = null;
                                slotCounts = null;
                                active = false;
                                menu.setFocused(true);

                                for (int k = 0; k < previewItems.length; ++k) {
                                    previewItems[k] = null;
                                }

                                slotCount = 7;
                                resetSlots();
                                stage = 0;
                                subState = 0;
                                cursor = 3;
                                break;
                            }

                            case 1: {
                                cursor = 0;
                                slots = null;
                                slotCounts = null;
                                active = false;
                                menu.setFocused(true);

                                for (int k = 0; k < previewItems.length; ++k) {
                                    previewItems[k] = null;
                                }

                                slotCount = 2;
                                resetSlots();
                                stage = 1;
                                cursor = 0;
                                break;
                            }

                            default:
                                break;
                        }
                    }

                    if (confirmDialog) {
                        if (MainCanvas.touchDown && MainCanvas.hitTest(0, 300, 35, 20)) {
                            cursor = 0;
                            slots = null;
                            slotCounts = null;
                            active = false;
                            menu.setFocused(true);

                            for (int k = 0; k < previewItems.length; ++k) {
                                previewItems[k] = null;
                            }

                            confirmDialog = false;
                            return;
                        }

                        if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                            confirmDialog = false;
                        }

                        return;
                    }

                    if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                        if (MainCanvas.menuLocked) {
                            return;
                        }

                        for (int k = 0; k < slots.length; ++k) {
                            if (slots[k] != null) {
                                confirmDialog = true;
                                return;
                            }
                        }

                        cursor = 0;
                        slots = null;
                        slotCounts = null;
                        active = false;
                        menu.setFocused(true);

                        for (int k = 0; k < previewItems.length; ++k) {
                            previewItems[k] = null;
                        }
                    }

                    // Base cell at 110, 110. Material cells at 102, 145 and 186 on y 44 take focus
                    // only when a base is chosen. Booster cells are on y 175, and the buttons are
                    // on y 217.
                    if (MainCanvas.touchDown && MainCanvas.hitTest(110, 110, 24, 24)) {
                        if (cursor == 3) {
                            if (stage == -1) {
                                loadMatchingItems(12, -1);
                            } else if (stage == 0) {
                                loadMatchingItems(15, -1);
                            }

                            if (itemList != null) {
                                subMenu = new ItemList(301989888, cursorSprite, listX, listY, listGap, listRows, listColumns, 2, itemList, itemCounts, this);
                                subMenu.setScrollBar(sprites, 24, 2);
                                subState = 1;
                                // setupDetailItems is given -5, a code it does not treat as
                                // closing, so the panel is filled for the first entry.
                                setupDetailItems(-5);
                            } else {
                                MainCanvas.showMessage("\u65e0\u6b64\u7c7b\u9053\u5177");
                            }
                        } else {
                            cursor = 3;
                        }
                    } else if (MainCanvas.touchDown && MainCanvas.hitTest(102, 44, 24, 24)) {
                        if (slots[3] != null) {
                            cursor = 0;
                        }
                    } else if (MainCanvas.touchDown && MainCanvas.hitTest(145, 44, 24, 24)) {
                        if (slots[3] != null) {
                            cursor = 1;
                        }
                    } else if (MainCanvas.touchDown && MainCanvas.hitTest(186, 44, 24, 24)) {
                        if (slots[3] != null) {
                            cursor = 2;
                        }
                    } else if (MainCanvas.touchDown && MainCanvas.hitTest(102, 175, 24, 24)) {
                        if (cursor == 4) {
                            loadMatchingItems(14, 18);

                            if (itemList != null) {
                                subMenu = new ItemList(301989888, cursorSprite, listX, listY, listGap, listRows, listColumns, 2, itemList, itemCounts, this);
                                subMenu.setScrollBar(sprites, 24, 2);
                                subState = 1;
                                setupDetailItems(-5);
                            } else {
                                MainCanvas.showMessage("\u65e0\u6b64\u7c7b\u9053\u5177");
                            }
                        } else {
                            cursor = 4;
                        }
                    } else if (MainCanvas.touchDown && MainCanvas.hitTest(145, 175, 24, 24)) {
                        if (cursor == 5) {
                            loadMatchingItems(14, 19);

                            if (itemList != null) {
                                subMenu = new ItemList(301989888, cursorSprite, listX, listY, listGap, listRows, listColumns, 2, itemList, itemCounts, this);
                                subMenu.setScrollBar(sprites, 24, 2);
                                subState = 1;
                                setupDetailItems(-5);
                            } else {
                                MainCanvas.showMessage("\u65e0\u6b64\u7c7b\u9053\u5177");
                            }
                        } else {
                            cursor = 5;
                        }
                    } else if (MainCanvas.touchDown && MainCanvas.hitTest(186, 175, 24, 24)) {
                        if (cursor == 6) {
                            loadMatchingItems(14, 20);

                            if (itemList != null) {
                                subMenu = new ItemList(301989888, cursorSprite, listX, listY, listGap, listRows, listColumns, 2, itemList, itemCounts, this);
                                subMenu.setScrollBar(sprites, 24, 2);
                                subState = 1;
                                setupDetailItems(-5);
                            } else {
                                MainCanvas.showMessage("\u65e0\u6b64\u7c7b\u9053\u5177");
                            }
                        } else {
                            cursor = 6;
                        }
                    } else if (MainCanvas.touchDown && MainCanvas.hitTest(23, 217, 56, 17)) {
                        if (cursor == 7) {
                            if (checkMaterials() > 0) {
                                if (MainCanvas.inventory.freeSlots() > 0) {
                                    effectSprite.setAnimation(0, true);
                                    subState = 2;
                                } else {
                                    MainCanvas.showMessage("\u80cc\u5305\u5df2\u6ee1,\u4e0d\u80fd\u5408\u6210");
                                }
                            } else {
                                MainCanvas.showMessage("\u6750\u6599\u4e0d\u8db3");
                            }
                        } else {
                            cursor = 7;
                        }
                    } else if (MainCanvas.touchDown && MainCanvas.hitTest(92, 217, 56, 17)) {
                        if (cursor == 8) {
                            if (checkMaterials() > 0) {
                                if (MainCanvas.inventory.freeSlots() > 0) {
                                    effectSprite.setAnimation(0, true);
                                    subState = 2;
                                } else {
                                    MainCanvas.showMessage("\u80cc\u5305\u5df2\u6ee1,\u4e0d\u80fd\u5408\u6210");
                                }
                            } else {
                                MainCanvas.showMessage("\u6750\u6599\u4e0d\u8db3");
                            }
                        } else {
                            cursor = 8;
                        }
                    } else if (MainCanvas.touchDown && MainCanvas.hitTest(160, 217, 56, 17)) {
                        if (cursor == 9) {
                            if (slots != null) {
                                for (int k = 0; k < slots.length; ++k) {
                                    slots[k] = null;
                                    slotCounts[k] = 0;
                                }
                            }

                            if (previewItems != null) {
                                for (int k = 0; k < previewItems.length; ++k) {
                                    previewItems[k] = null;
                                }
                            }
                        } else {
                            cursor = 9;
                        }
                    }

                    if (slots != null && active && cursor >= 0 && cursor <= 6) {
                        updateSlotMessage(cursor);
                        return;
                    }

                    break;
                }

                // Touches on the open list refresh the panel, and the back area closes the list
                // and clears the panel.
                if (subState == 1 && subMenu != null) {
                    subMenu.handleTouch();
                    setupDetailItems(-5);

                    if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                        subState = 0;

                        for (int k = 0; k < detailItems.length; ++k) {
                            detailItems[k] = null;
                        }

                        subMenu.release();
                        return;
                    }
                }

                break;
            }

            case 1: {
                switch (subState) {
                    case 0: {
                        // touch on the tab bar
                        if (MainCanvas.touchDown && x >= 4 && x <= 117 && y >= 7 && y <= 29) {
                            if (menu != null) {
                                menu.handleTouch();
                            }

                            switch (menu.getCursor()) {
                                case -2:
                                    slotCount = 6;
                                    resetSlots();
                                    stage = -2;
                                    cursor = 0;
                                    break;
                                case -1:
                                    slotCount = 7;
                                    resetSlots();
                                    stage = -1;
                                    subState = 0;
                                    cursor = 3;
                                    break;
                                case 0: {
                                    cursor = 0;
                                    slots = null;
                                    slotCounts = null;
                                    active = false;
                                    menu.setFocused(true);

                                    for (int k = 0; k < previewItems.length; ++k) {
                                        previewItems[k] = null;
                                    }

                                    slotCount = 7;
                                    resetSlots();
                                    stage = 0;
                                    subState = 0;
                                    cursor = 3;
                                    break;
                                }

                                case 1: {
                                    cursor = 0;
                                    slots = null;
                                    slotCounts = null;
                                    active = false;
                                    menu.setFocused(true);

                                    for (int k = 0; k < previewItems.length; ++k) {
                                        previewItems[k] = null;
                                    }

                                    slotCount = 2;
                                    resetSlots();
                                    stage = 1;
                                    cursor = 0;
                                    break;
                                }

                                default:
                                    break;
                            }
                        }

                        if (confirmDialog) {
                            if (MainCanvas.touchDown && MainCanvas.hitTest(0, 300, 35, 20)) {
                                cursor = 0;
                                slots = null;
                                slotCounts = null;
                                active = false;
                                menu.setFocused(true);
                                confirmDialog = false;
                                return;
                            }

                            if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                                confirmDialog = false;
                            }

                            return;
                        }

                        // Equipment cell at 110, 110 is slot 1, and the soul item cell at 91, 44
                        // is slot 0.
                        if (MainCanvas.touchDown && MainCanvas.hitTest(110, 110, 24, 24)) {
                            if (cursor == 1) {
                                loadEquipmentItems();

                                if (itemList != null) {
                                    subMenu = new ItemList(301989888, cursorSprite, listX, listY, listGap, listRows, listColumns, 2, itemList, itemCounts, this);
                                    subMenu.setScrollBar(sprites, 24, 2);
                                    subState = 1;
                                    setupDetailItems(-5);
                                } else {
                                    MainCanvas.showMessage("\u65e0\u6b64\u7c7b\u88c5\u5907");
                                }
                            } else {
                                cursor = 1;
                            }

                            if (cursor >= 0 && cursor <= 1) {
                                updateSlotMessage(cursor);
                                return;
                            }

                            break;
                        }

                        if (MainCanvas.touchDown && MainCanvas.hitTest(91, 44, 24, 24)) {
                            if (cursor == 0) {
                                loadMatchingItems(12, -1);

                                if (itemList != null) {
                                    subMenu = new ItemList(301989888, cursorSprite, listX, listY, listGap, listRows, listColumns, 2, itemList, itemCounts, this);
                                    subMenu.setScrollBar(sprites, 24, 2);
                                    subState = 1;
                                    setupDetailItems(-5);
                                } else {
                                    MainCanvas.showMessage("\u65e0\u6b64\u7c7b\u9053\u5177");
                                }
                            } else {
                                cursor = 0;
                            }

                            if (cursor >= 0 && cursor <= 1) {
                                updateSlotMessage(cursor);
                                return;
                            }

                            break;
                        }

                        // Start and clear buttons sit at 53, 217 and 127, 217, as in refine.
                        if (MainCanvas.touchDown && MainCanvas.hitTest(53, 217, 56, 17)) {
                            if (cursor == 2) {
                                if (slots != null && slots[1] != null && slots[0] != null) {
                                    effectSprite.setAnimation(0, true);
                                    subState = 2;
                                    return;
                                }

                                MainCanvas.showMessage("\u6750\u6599\u4e0d\u8db3");
                                return;
                            }

                            cursor = 2;
                            return;
                        }

                        if (MainCanvas.touchDown && MainCanvas.hitTest(127, 217, 56, 17)) {
                            if (cursor == 3) {
                                if (slots != null) {
                                    for (int k = 0; k < slots.length; ++k) {
                                        slots[k] = null;
                                        slotCounts[k] = 0;
                                    }

                                    return;
                                }

                                break;
                            }

                            cursor = 3;
                            return;
                        }

                        if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                            for (int k = 0; k < slots.length; ++k) {
                                if (slots[k] != null) {
                                    confirmDialog = true;
                                    return;
                                }
                            }

                            cursor = 0;
                            slots = null;
                            slotCounts = null;
                            active = false;
                            menu.setFocused(true);
                            return;
                        }

                        break;
                    }

                    case 1: {
                        if (subMenu != null) {
                            subMenu.handleTouch();
                            setupDetailItems(-5);

                            if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                                subState = 0;
                            }
                        }

                        break;
                    }

                    default:
                        break;
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * The recipe value lookups read one field of the recipe row chosen by the low 24 bits of
     * recipeId. Field 8 is the success chance, fields 2, 4 and 6 are the material ids, fields 3, 5
     * and 7 are their required counts, and field 9 is the product id.
     */
    private int getChance(final int table) {
        // Masking with 0xFFFFFF keeps only the low 24 bits of recipeId as the row index. Any higher
        // bits are ignored.
        return MainCanvas.readValue(table, recipeId & 0xFFFFFF, 8);
    }

    private int getMaterial1Id(final int table) {
        return MainCanvas.readValue(table, recipeId & 0xFFFFFF, 2);
    }

    private int getMaterial2Id(final int table) {
        return MainCanvas.readValue(table, recipeId & 0xFFFFFF, 4);
    }

    private int getMaterial3Id(final int table) {
        return MainCanvas.readValue(table, recipeId & 0xFFFFFF, 6);
    }

    private int getMaterial1Count(final int table) {
        return MainCanvas.readValue(table, recipeId & 0xFFFFFF, 3);
    }

    private int getMaterial2Count(final int table) {
        return MainCanvas.readValue(table, recipeId & 0xFFFFFF, 5);
    }

    private int getMaterial3Count(final int table) {
        return MainCanvas.readValue(table, recipeId & 0xFFFFFF, 7);
    }

    /**
     * Maps a material slot index (0, 1, 2) to the quantity the current recipe needs of that
     * material. Any other index yields 0, so no count can fall below it. The craft view uses this
     * to pick the shortfall font for counts below the requirement.
     */
    private int getRequiredCount(final int slot) {
        switch (slot) {
            case 0:
                return getMaterial1Count(recipeTable);
            case 1:
                return getMaterial2Count(recipeTable);
            case 2:
                return getMaterial3Count(recipeTable);
            default:
                return 0;
        }
    }

    private int getProductId(final int table) {
        return MainCanvas.readValue(table, recipeId & 0xFFFFFF, 9);
    }

    /**
     * Returns the live array, not a copy. It is null after leaving a grid and before the next tab
     * setup.
     */
    public final Item[] getSlots() {
        return slots;
    }

    /**
     * Selection callback from a list menu. Only the item sub-list is handled here, for every tab;
     * the tab menu's own selection is read in keyPressed and pointerPressed. This assigns the
     * chosen item the same way the confirm key does.
     */
    public final void onListEvent(final ItemList source) {
        // Events from the tab bar are ignored here.
        if (source != menu && source == subMenu) {
            switch (stage) {
                case -2: {
                    // Refine: equipment slots get a count of 1 and the charm slot gets its
                    // inventory total, and any in-range pick closes the list.
                    if (subMenu.cursor >= itemList.length) {
                        return;
                    }

                    switch (cursor) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            slots[cursor] = itemList[subMenu.cursor];
                            slotCounts[cursor] = 1;
                            break;
                        case 5:
                            slots[5] = itemList[subMenu.cursor];
                            slotCounts[5] = MainCanvas.inventory.totalCount(itemList[subMenu.cursor].getId());
                            break;
                        default:
                            break;
                    }

                    if (cursor >= 0 && cursor <= 5) {
                        updateSlotMessage(cursor);
                    }

                    subState = 0;
                    break;
                }

                case -1:
                case 0: {
                    if (subMenu.cursor >= itemList.length) {
                        return;
                    }

                    switch (cursor) {
                        case 3: {
                            // As in the key path, a base item with no further recipe is refused
                            // and the list stays open.
                            if (itemList[subMenu.cursor].getRecipeId() == -1) {
                                MainCanvas.showMessage("\u8be5\u9053\u5177\u5df2\u4e3a\u6700\u9ad8\u7b49\u7ea7");
                                break;
                            }

                            recipeId = itemList[subMenu.cursor].getRecipeId();
                            baseItemId = itemList[subMenu.cursor].getId();
                            refreshRecipeSlots();

                            for (int i = 0; i < detailItems.length; ++i) {
                                detailItems[i] = null;
                            }

                            subState = 0;
                            break;
                        }

                        case 4: {
                            slots[4] = itemList[subMenu.cursor];
                            slotCounts[4] = MainCanvas.inventory.totalCount(itemList[subMenu.cursor].getId());
                            subState = 0;
                            break;
                        }

                        case 5: {
                            slots[5] = itemList[subMenu.cursor];
                            slotCounts[5] = MainCanvas.inventory.totalCount(itemList[subMenu.cursor].getId());
                            subState = 0;
                            break;
                        }

                        case 6: {
                            slots[6] = itemList[subMenu.cursor];
                            slotCounts[6] = MainCanvas.inventory.totalCount(itemList[subMenu.cursor].getId());
                            subState = 0;
                            break;
                        }

                        default:
                            break;
                    }

                    if (cursor >= 0 && cursor <= 6) {
                        updateSlotMessage(cursor);
                        return;
                    }

                    break;
                }

                case 1: {
                    if (subMenu.cursor >= itemList.length) {
                        return;
                    }

                    switch (cursor) {
                        case 0: {
                            slots[0] = itemList[subMenu.cursor];
                            slotCounts[0] = MainCanvas.inventory.totalCount(itemList[subMenu.cursor].getId());
                            subState = 0;
                            break;
                        }

                        case 1: {
                            slots[1] = itemList[subMenu.cursor];
                            slotCounts[1] = 1;
                            subState = 0;
                            break;
                        }

                        default:
                            break;
                    }

                    // In soul cast the slot branches set subState, and this step only refreshes
                    // the message.
                    if (cursor >= 0 && cursor <= 1) {
                        updateSlotMessage(cursor);
                    }

                    break;
                }

                default:
                    break;
            }
        }
    }
}
