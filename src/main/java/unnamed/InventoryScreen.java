/*
 * Runs an inventory menu on a fixed 240 by 320 layout in two modes. In field mode the selected
 * item is used on a party member or equipped; in shop mode it is sold for coins. Five tabs each
 * map to an inventory category, and loadItems copies that category into the parallel items and
 * itemCounts arrays that feed itemList, while a second list, partyList, picks the target hero. Key
 * presses, touches and list callbacks move through layers of state: the tab bar while detailOpen
 * is false, then the open item list, then either the party selector or the shop's quantity
 * selector (sellMode). After each use or sale the current tab is reloaded; paint reads the same
 * state each frame, and dispose releases what the constructor acquired.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Keeps all menu state in instance fields, while inventory, heroes, party order, coins, bonus
 * flags and touch input are read from and written to static members of MainCanvas. Both ItemList
 * instances are given this screen when they are built, and onListEvent tells them apart by
 * reference.
 */
public final class InventoryScreen extends BaseScreen implements Screen {

    // Mode
    private int mode;
    /**
     * mode is fixed at construction to one of these two values. MODE_FIELD enables using and
     * equipping items and the party selector; MODE_SHOP replaces them with selling, the price
     * readout and the quantity selector, and also makes back on the tab bar set exitRequested.
     */
    private static final int MODE_FIELD = 0;
    private static final int MODE_SHOP = 1;

    // Current tab category
    private int tab;
    /**
     * tab holds one of these five values, in the same order as tabIndex 0 to 4. Each tab loads one
     * inventory category: item 22, equip 16, crest 24, forge 21, materials 8. Every place that
     * changes tabIndex also sets tab.
     */
    private static final int TAB_ITEM = 0;
    private static final int TAB_EQUIP = 1;
    private static final int TAB_CREST = 2;
    private static final int TAB_FORGE = 3;
    private static final int TAB_MATS = 4;

    /**
     * Tab position 0 to 4, clamped by the left and right keys. paint uses it as the tab icon
     * frame, and the repeated switch after each action uses it to pick the category to reload.
     */
    private int tabIndex;
    /**
     * Grid of the current tab's items. It is built once in the constructor and afterwards only
     * handed new arrays through setItems, so its cursor can outlive a reload; that is why callers
     * recheck items.length against getCursor() after each loadItems.
     */
    private ItemList itemList;
    private ItemList partyList; // Party member selector for items used on one member
    private int partyRowHeight = 20; // Row height of the party selector
    /**
     * Snapshot of MainCanvas.partyIndices taken when partyList was built. The selector's cursor is a party
     * position, and every caller turns it into a hero index through MainCanvas.partyIndices.
     */
    private int[] partyIds;
    private int listX         = 30;  // Item list origin X
    private int listY         = 80;  // Item list origin Y
    /**
     * Passed to the ItemList constructor together with the origin and column count; of these
     * values only listColumns is read again, by the rule that up from the first row leaves the
     * list.
     */
    private int listGap       = 5;
    private int listRows      = 5;
    private int listColumns   = 7;   // Pressing up from an index below this leaves the list
    /**
     * Parallel to itemCounts: entry i is the Item at list position i and itemCounts[i] its stored
     * count. Both are null when the category is empty, which is why most readers check items !=
     * null first.
     */
    private Item[] items;
    private int[] itemCounts;
    /**
     * Looping animation on bgSprite, created in the constructor with repeatsLeft -1 and start(30),
     * and handed to itemList.
     */
    private Animator selector;
    /**
     * False while input goes to the tab bar, true while the item list is open. It opens through
     * the down or OK key or the list touch area, and closes through back, up from the first row,
     * or a tab touch. paint uses it to show the info box and the active-tab highlight.
     */
    private boolean detailOpen;
    /**
     * One sprite reused for most drawing: the constructor and paint switch its animation and
     * position before each use and read frame rectangles from it, such as frame 1 of animation
     * 0x21 for the message box and frames 2 and 4 for the number fields.
     */
    private Sprite bgSprite;

    /**
     * Frame overlay, painted with animation 6 right after the background.
     */
    private Sprite decorSprite;

    /**
     * Info box for the cursor's item, edited or replaced by showItemInfo; paint draws and scrolls
     * it only while detailOpen is true.
     */
    private ScrollingText messageBox;
    /**
     * Rectangle of frame 1 of animation 0x21, read once in the constructor and reused each time
     * showItemInfo builds a new messageBox.
     */
    private int msgX, msgY, msgWidth, msgHeight;
    /**
     * Result text written by useItem and sellItem and shown by their callers through
     * MainCanvas.showMessage. It is not cleared between actions, so a path that returns without
     * setting it leaves the previous text to be shown again.
     */
    private String message;
    /**
     * Units to sell, 1 outside sell mode. The quantity keys and touch areas keep it between 1 and
     * the stored count at the cursor; paint shows it and multiplies it by the price.
     */
    private int quantity;
    /**
     * Shop mode only: true while the quantity selector is open. handleKey and handleTouch then
     * give input to the selector until a sale, back or a tab touch sets it false again.
     */
    private boolean sellMode;

    /**
     * Loads the shared menu sprites, the two sprites, the message box and the number font, then
     * fills the item tab and builds both lists. The order matters: bgSprite must exist before
     * selector, messageBox, the scrollbar and partyList use it, and loadItems runs while itemList
     * is still null so the list is created with the arrays already filled.
     */
    public InventoryScreen(int mode) {
        this.mode = mode;
        // Paired with MainCanvas.releaseMenuSprites in dispose.
        MainCanvas.loadMenuSprites();
        // Starts at 1 so the shop price readout, price times quantity, first shows the unit price.
        quantity = 1;

        // Background
        if (bgSprite == null)
            bgSprite = new Sprite(
                MainCanvas.loadSprite("/" + MainCanvas.toHex(0x1000008) + ".sprite"),
                MainCanvas.loadImage("/" + MainCanvas.toHex(0x2000013) + ".png"));
        // Frame
        if (decorSprite == null)
            decorSprite = new Sprite(
                MainCanvas.loadSprite("/" + MainCanvas.toHex(0x1000012) + ".sprite"),
                MainCanvas.loadImage("/" + MainCanvas.toHex(0x2000016) + ".png"));
        // Selector
        if (selector == null) {
            // The animation is driven on bgSprite and later passed into the itemList constructor.
            selector = new Animator(bgSprite);
            selector.repeatsLeft = -1;
            selector.start(30);
        }
        // Message box area taken from frame 1
        if (messageBox == null) {
            // Selects the field layout so frame 1 can be measured for the message box; paint
            // selects its own animations before every draw.
            bgSprite.setAnimation(0x21, true);
            msgX = bgSprite.getX(1);
            msgY = bgSprite.getY(1);
            msgWidth = bgSprite.getWidth(1);
            msgHeight = bgSprite.getHeight(1);
            // Built with one added line so messageBox is not null when showItemInfo first reads
            // its lineCount.
            messageBox = new ScrollingText("初始化", 16777215, msgX, msgY, msgWidth, msgHeight);
            messageBox.addLine("初始化", 0);
        }

        // Number font for coin/slot display
        if (numberFont == null) {
            // Digits plus the characters % : and / in 6 by 8 cells; paint centres its numbers by
            // assuming 6 pixels per character.
            numberFont = new DigitFont(
                "0123456789%:/".toCharArray(), 6, 8,
                "/" + MainCanvas.toHex(0x12000001) + ".png");
        }

        // Default tab
        loadItems(22);

        // Build item list widget
        itemList = new ItemList(
            0x12000000,
            selector, listX, listY,
            listGap, listRows, listColumns,
            2, items, itemCounts, this);
        // Attach scrollbar
        itemList.setScrollBar(bgSprite, 0x21, 3);
        // The list starts unfocused; input reaches it only after detailOpen is set.
        itemList.setFocused(false);

        // Build party member selector
        buildPartyList();
        // Matches loadItems(22) above and tabIndex's default of 0.
        tab = TAB_ITEM;
    }

    /**
     * Replaces items and itemCounts with one inventory category and pushes them into itemList when
     * it exists. Category 8 is collected here from slots 500 to 519; other categories come from
     * Inventory.getItemsByType as rows of Item and boxed count. An empty result leaves both arrays
     * null.
     */
    private void loadItems(int category) {
        Object[][] result;
        if (category == 8) {
            // Category 8 is collected from slots 500-519 and sorted
            Inventory inv = MainCanvas.inventory;
            // Holds matching slot numbers; its 20 entries cover every slot from 500 to 519, so
            // count cannot run past its end.
            int count = 0;
            int[] slots = new int[20];
            for (int i = 500; i < 520; i++) {
                // Only non-null slots whose Item reports type 8 are taken; other slots in the
                // range are skipped.
                if (inv.slots[i] != null && ((Item)inv.slots[i]).getType() == 8) {
                    slots[count] = i;
                    count++;
                }
            }
            // With no matches result stays null, which clears both arrays below.
            if (count == 0) {
                result = null;
            } else {
                // Each row pairs the Item with its count boxed as Integer, the shape the unpacking
                // loop below casts to.
                result = new Object[count][2];
                for (int i = 0; i < count; i++) {
                    result[i][0] = inv.slots[slots[i]];
                    result[i][1] = new Integer(inv.counts[slots[i]]);
                }
                // sort by getSortKey
                for (int j = 0; j < count - 1; j++) {
                    // Bubble sort by ascending getSortKey: count - 1 passes of adjacent swaps that
                    // move Item and count together so each pair stays aligned. Keys 5, 2, 9 end as
                    // 2, 5, 9.
                    for (int i = 0; i < count - 1; i++) {
                        if (((Item)result[i][0]).getSortKey() > ((Item)result[i+1][0]).getSortKey()) {
                            Object t0 = result[i+1][0];
                            Object t1 = result[i+1][1];
                            result[i+1][0] = result[i][0];
                            result[i+1][1] = result[i][1];
                            result[i][0] = t0;
                            result[i][1] = t1;
                        }
                    }
                }
                // within same getSortKey, descending by count
                for (int i = 0; i < count - 1; i++) {
                    // A single pass over neighbours: when two adjacent rows share a sort key and
                    // the left has the smaller count, they swap. Counts 3 and 10 under equal keys
                    // become 10 and 3.
                    if (((Item)result[i][0]).getSortKey() == ((Item)result[i+1][0]).getSortKey()) {
                        if (((Integer)result[i][1]).intValue() < ((Integer)result[i+1][1]).intValue()) {
                            Object t0 = result[i][0];
                            Object t1 = result[i][1];
                            result[i][0] = result[i+1][0];
                            result[i][1] = result[i+1][1];
                            result[i+1][0] = t0;
                            result[i+1][1] = t1;
                        }
                    }
                }
            }
        } else {
            // Every other category is built by the inventory itself.
            result = MainCanvas.inventory.getItemsByType(category);
        }
        // Cleared first so an empty result cannot leave the previous tab's arrays behind.
        items = null;
        itemCounts = null;
        if (result != null) {
            items = new Item[result.length];
            itemCounts = new int[result.length];
            for (int i = 0; i < result.length; i++) {
                items[i] = (Item) result[i][0];
                itemCounts[i] = ((Integer) result[i][1]).intValue();
            }
        }
        // Null during construction, where the list is created from these arrays right afterwards.
        if (itemList != null) {
            itemList.setItems(items, itemCounts);
        }
    }

    /**
     * Resets the list widget after a tab change; loadItems has already handed it the new arrays.
     */
    private void refreshList() {
        if (itemList != null) {
            itemList.reset();
        }
    }

    /**
     * Builds partyList over a copy of the current party's hero ids and leaves it unfocused. A new
     * copy and list are made only when none exists or the party size differs from the copy's
     * length; a same-size party keeps the existing copy and list.
     */
    private void buildPartyList() {
        if (partyIds == null) {
            partyIds = new int[MainCanvas.partySize];
            for (int i = 0; i < MainCanvas.partySize; i++) {
                partyIds[i] = MainCanvas.partyIndices[i];
            }
            partyList = new ItemList(
                bgSprite, partyIds,
                0, 0, 0, partyRowHeight, 0,
                partyIds.length, partyIds.length, 0, this);
        } else if (partyIds.length != MainCanvas.partySize) {
            partyIds = null;
            partyIds = new int[MainCanvas.partySize];
            for (int i = 0; i < MainCanvas.partySize; i++) {
                partyIds[i] = MainCanvas.partyIndices[i];
            }
            partyList = null;
            partyList = new ItemList(
                bgSprite, partyIds,
                0, 0, 0, partyRowHeight, 0,
                partyIds.length, partyIds.length, 0, this);
        }
        // Runs on every call, including when the existing list is kept, so the selector always
        // starts closed.
        partyList.setFocused(false);
    }

    /**
     * Shows the Item at index in messageBox: its getNote text as the first line in colour 16777215
     * (0xFFFFFF) when there is one, then getDescription in 0xFFCC42. By messageBox.lineCount it
     * either edits lines in place or builds a new box on the stored rectangle; lineCount values
     * other than 0, 1 and 2 leave the box unchanged.
     */
    private void showItemInfo(int index) {
        // Only a null array and a null entry are checked; the cursor-driven callers compare the
        // index with items.length before calling.
        if (items == null || items[index] == null) {
            return;
        }
        String header = items[index].getNote();
        if (header == null) {
            switch (messageBox.lineCount) {
                case 0:
                    String desc = items[index].getDescription();
                    messageBox = null;
                    messageBox = new ScrollingText(desc, 0, msgX, msgY, msgWidth, msgHeight);
                    break;
                case 1:
                    desc = items[index].getDescription();
                    messageBox.setLine(0, desc, 0xFFCC42);
                    break;
                case 2:
                    desc = items[index].getDescription();
                    messageBox = null;
                    messageBox = new ScrollingText(desc, 0xFFCC42, msgX, msgY, msgWidth, msgHeight);
                    break;
            }
        } else {
            switch (messageBox.lineCount) {
                case 0:
                    messageBox = null;
                    messageBox = new ScrollingText(header, 16777215, msgX, msgY, msgWidth, msgHeight);
                    String desc = items[index].getDescription();
                    messageBox.addLine(desc, 0xFFCC42);
                    break;
                case 1:
                    messageBox.setLine(0, header, 16777215);
                    desc = items[index].getDescription();
                    messageBox.addLine(desc, 0xFFCC42);
                    break;
                case 2:
                    messageBox.setLine(0, header, 16777215);
                    desc = items[index].getDescription();
                    messageBox.setLine(1, desc, 0xFFCC42);
                    break;
            }
        }
    }

    /**
     * Applies the selected item's effect and writes the result text to message, which every caller
     * then shows. heroIndex is a hero id (an index into MainCanvas.heroes), not a party position. The
     * item is removed one unit at a time, and only on paths where the effect applied. Refusal
     * paths set message and return without spending anything.
     */
    private void useItem(int heroIndex) {
        // Only TAB_ITEM and TAB_CREST have effects; TAB_EQUIP returns at once and TAB_FORGE and
        // TAB_MATS fall out of the switch, all without touching message.
        switch (tab) {
            case TAB_EQUIP:
                return;
            case TAB_ITEM:
                // Usable items here are type 9. The getSubCategory case number matches how many
                // effect codes its branch tests: getEffect alone, then getEffectSub, then
                // getThirdEffect.
                switch (items[itemList.getCursor()].getType()) {
                    case 9:
                        switch (items[itemList.getCursor()].getSubCategory()) {
                            case 0:
                                return;
                            case 1:
                                // Effect 0x10 changes jing through changeHp. Scope 2 applies it to
                                // every party member at once with no full or dead check; any other
                                // scope uses heroIndex.
                                if (items[itemList.getCursor()].getEffect() == 0x10) {
                                    // Restore jing
                                    if (items[itemList.getCursor()].getScope() == 2) {
                                        // Per-member gains indexed by party position, sized for at
                                        // most four members.
                                        int[] jingGains = new int[4];
                                        // Value mode 0 adds getValue as a flat amount; any other
                                        // mode treats it as a percentage of each hero's maximum,
                                        // rounded down by integer division. Example: max 350 and
                                        // value 20 give 350 * 20 / 100 = 70.
                                        if (items[itemList.getCursor()].getValueMode() == 0) { // flat
                                            int jingAmount = items[itemList.getCursor()].getValue();
                                            for (int i = 0; i < MainCanvas.partySize; i++) {
                                                MainCanvas.heroes[MainCanvas.partyIndices[i]].changeHp(jingAmount);
                                            }
                                            message = "全体精加" + jingAmount;
                                        } else {
                                            // The message grows one name-and-gain entry per
                                            // member, each followed by a space.
                                            message = "";
                                            for (int i = 0; i < MainCanvas.partySize; i++) {
                                                jingGains[i] = MainCanvas.heroes[MainCanvas.partyIndices[i]].getMaxHp() * items[itemList.getCursor()].getValue() / 100;
                                                message += MainCanvas.heroes[MainCanvas.partyIndices[i]].getName() + "精加" + jingGains[i] + " ";
                                                MainCanvas.heroes[MainCanvas.partyIndices[i]].changeHp(jingGains[i]);
                                            }
                                        }
                                        // Party-wide use spends one unit even when every member
                                        // was already at max.
                                        MainCanvas.inventory.removeCount(items[itemList.getCursor()].getId(), 1);
                                        return;
                                    }
                                    // Single-target use is refused only when jing is exactly at
                                    // max. A hero below max takes the full amount, whatever
                                    // changeHp does with any excess.
                                    if (MainCanvas.heroes[heroIndex].getHp() == MainCanvas.heroes[heroIndex].getMaxHp()) {
                                        message = MainCanvas.heroes[heroIndex].getName() + "精上限满,不能使用";
                                        return;
                                    }
                                    // Same flat or percentage rule as the party branch, applied to
                                    // the single hero chosen by heroIndex.
                                    if (items[itemList.getCursor()].getValueMode() == 0) {
                                        MainCanvas.heroes[heroIndex].changeHp(items[itemList.getCursor()].getValue());
                                        message = MainCanvas.heroes[heroIndex].getName() + "精加" + items[itemList.getCursor()].getValue();
                                    } else {
                                        // In percentage mode the gain is computed from getMaxHp
                                        // for changeHp and then again for the message, after
                                        // changeHp has run.
                                        MainCanvas.heroes[heroIndex].changeHp((MainCanvas.heroes[heroIndex].getMaxHp() * items[itemList.getCursor()].getValue()) / 100);
                                        message = MainCanvas.heroes[heroIndex].getName() + "精加" + ((MainCanvas.heroes[heroIndex].getMaxHp() * items[itemList.getCursor()].getValue()) / 100);
                                    }
                                    MainCanvas.inventory.removeCount(items[itemList.getCursor()].getId(), 1);
                                    return;
                                }
                                // Effect 0x11 repeats the 0x10 pattern for shen through getMp,
                                // getMaxMp and changeMp, with the same scope, value mode and
                                // refusal rules.
                                if (items[itemList.getCursor()].getEffect() == 0x11) {
                                    // Restore shen
                                    if (items[itemList.getCursor()].getScope() == 2) {
                                        int[] shenGains = new int[4];
                                        if (items[itemList.getCursor()].getValueMode() == 0) { // flat
                                            int shenAmount = items[itemList.getCursor()].getValue();
                                            for (int i = 0; i < MainCanvas.partySize; i++) {
                                                MainCanvas.heroes[MainCanvas.partyIndices[i]].changeMp(shenAmount);
                                            }
                                            message = "全体神加" + shenAmount;
                                        } else {
                                            message = "";
                                            for (int i = 0; i < MainCanvas.partySize; i++) {
                                                shenGains[i] = MainCanvas.heroes[MainCanvas.partyIndices[i]].getMaxMp() * items[itemList.getCursor()].getValue() / 100;
                                                message += MainCanvas.heroes[MainCanvas.partyIndices[i]].getName() + "神加" + shenGains[i] + " ";
                                                MainCanvas.heroes[MainCanvas.partyIndices[i]].changeMp(shenGains[i]);
                                            }
                                        }
                                        MainCanvas.inventory.removeCount(items[itemList.getCursor()].getId(), 1);
                                        return;
                                    }
                                    // Single-target shen is refused only when it equals its max
                                    // exactly, as with jing.
                                    if (MainCanvas.heroes[heroIndex].getMp() == MainCanvas.heroes[heroIndex].getMaxMp()) {
                                        message = MainCanvas.heroes[heroIndex].getName() + "神上限满,不能使用";
                                        return;
                                    }
                                    if (items[itemList.getCursor()].getValueMode() == 0) {
                                        MainCanvas.heroes[heroIndex].changeMp(items[itemList.getCursor()].getValue());
                                        message = MainCanvas.heroes[heroIndex].getName() + "神加" + items[itemList.getCursor()].getValue();
                                    } else {
                                        MainCanvas.heroes[heroIndex].changeMp((MainCanvas.heroes[heroIndex].getMaxMp() * items[itemList.getCursor()].getValue()) / 100);
                                        message = MainCanvas.heroes[heroIndex].getName() + "神加" + ((MainCanvas.heroes[heroIndex].getMaxMp() * items[itemList.getCursor()].getValue()) / 100);
                                    }
                                    MainCanvas.inventory.removeCount(items[itemList.getCursor()].getId(), 1);
                                    return;
                                }
                                // Revive spends the item only on a hero whose isDead is true,
                                // passing getValue to restoreFraction unchanged. A living hero
                                // gets a refusal message and the item is kept.
                                if (items[itemList.getCursor()].getEffect() == 0x1B) {
                                    // Revive
                                    if (MainCanvas.heroes[heroIndex].isDead()) {
                                        MainCanvas.heroes[heroIndex].restoreFraction(items[itemList.getCursor()].getValue());
                                        message = MainCanvas.heroes[heroIndex].getName() + "复活成功";
                                        MainCanvas.inventory.removeCount(items[itemList.getCursor()].getId(), 1);
                                        return;
                                    }
                                    message = MainCanvas.heroes[heroIndex].getName() + "没有死亡";
                                    return;
                                }
                                // Effect 0x1D repeats the same pattern for qi through getQi,
                                // getMaxQi and addQi.
                                if (items[itemList.getCursor()].getEffect() == 0x1D) {
                                    // Restore qi
                                    if (items[itemList.getCursor()].getScope() == 2) {
                                        int[] qiGains = new int[4];
                                        if (items[itemList.getCursor()].getValueMode() == 0) { // flat
                                            int qiAmount = items[itemList.getCursor()].getValue();
                                            for (int i = 0; i < MainCanvas.partySize; i++) {
                                                MainCanvas.heroes[MainCanvas.partyIndices[i]].addQi(qiAmount);
                                            }
                                            message = "全体气加" + qiAmount;
                                        } else {
                                            message = "";
                                            for (int i = 0; i < MainCanvas.partySize; i++) {
                                                qiGains[i] = MainCanvas.heroes[MainCanvas.partyIndices[i]].getMaxQi() * items[itemList.getCursor()].getValue() / 100;
                                                message += MainCanvas.heroes[MainCanvas.partyIndices[i]].getName() + "气加" + qiGains[i] + " ";
                                                MainCanvas.heroes[MainCanvas.partyIndices[i]].addQi(qiGains[i]);
                                            }
                                        }
                                        MainCanvas.inventory.removeCount(items[itemList.getCursor()].getId(), 1);
                                        return;
                                    }
                                    // Single-target qi follows the same exact-max refusal.
                                    if (MainCanvas.heroes[heroIndex].getQi() == MainCanvas.heroes[heroIndex].getMaxQi()) {
                                        message = MainCanvas.heroes[heroIndex].getName() + "气上限满,不能使用";
                                        return;
                                    }
                                    if (items[itemList.getCursor()].getValueMode() == 0) {
                                        MainCanvas.heroes[heroIndex].addQi(items[itemList.getCursor()].getValue());
                                        message = MainCanvas.heroes[heroIndex].getName() + "气加" + items[itemList.getCursor()].getValue();
                                    } else {
                                        MainCanvas.heroes[heroIndex].addQi((MainCanvas.heroes[heroIndex].getMaxQi() * items[itemList.getCursor()].getValue()) / 100);
                                        message = MainCanvas.heroes[heroIndex].getName() + "气加" + ((MainCanvas.heroes[heroIndex].getMaxQi() * items[itemList.getCursor()].getValue()) / 100);
                                    }
                                    MainCanvas.inventory.removeCount(items[itemList.getCursor()].getId(), 1);
                                    return;
                                }
                                // Sets MainCanvas.bonusFlag with no check of its current value, so
                                // a second use while it is set still spends a unit.
                                if (items[itemList.getCursor()].getEffect() == 0x1E) {
                                    // Double experience
                                    MainCanvas.bonusFlag = true;
                                    message = "开启双倍经验";
                                    MainCanvas.inventory.removeCount(items[itemList.getCursor()].getId(), 1);
                                    return;
                                }
                                if (items[itemList.getCursor()].getEffect() == 0x1F) {
                                    // No random encounters
                                    if (MainCanvas.noEncounterLeft <= 0) {
                                        MainCanvas.noEncounterLeft = 10;
                                        MainCanvas.noEncounter = true;
                                        message = "开启不遇敌";
                                        MainCanvas.inventory.removeCount(items[itemList.getCursor()].getId(), 1);
                                        return;
                                    } else {
                                        message = "功能已开启,不能重复使用，请效果结束后再使用";
                                        return;
                                    }
                                }
                                // Effect 0x20 calls finish on a hero whose isFinished is false; a
                                // finished hero is refused and keeps the item. onListEvent picks
                                // this hero from the item's scope rather than from the party
                                // selector.
                                if (items[itemList.getCursor()].getEffect() == 0x20) {
                                    // Unlock all skills
                                    if (MainCanvas.heroes[heroIndex].isFinished()) {
                                        message = "角色已开启过该功能";
                                        return;
                                    } else {
                                        MainCanvas.heroes[heroIndex].finish();
                                        message = MainCanvas.heroes[heroIndex].getName() + "开启全技能";
                                        MainCanvas.inventory.removeCount(items[itemList.getCursor()].getId(), 1);
                                        return;
                                    }
                                }
                                if (items[itemList.getCursor()].getEffect() == 0x21) {
                                    // Three levels up
                                    if (MainCanvas.heroes[heroIndex].getLevel() >= 99) {
                                        message = "人物等级已满";
                                        return;
                                    }
                                    MainCanvas.heroes[heroIndex].levelUp(3);
                                    message = "人物等级提升3级";
                                    MainCanvas.inventory.removeCount(items[itemList.getCursor()].getId(), 1);
                                    return;
                                }
                                // Reached when no effect code above matched; message is left
                                // unchanged and nothing is spent.
                                break;
                            case 2:
                                // Two-effect items must pair 0x10 (jing, getValue) with 0x11
                                // (shen, getSecondValue); any other pair does nothing.
                                if (items[itemList.getCursor()].getEffect() == 0x10 && items[itemList.getCursor()].getEffectSub() == 0x11) {
                                    // Restore jing and shen together
                                    if (items[itemList.getCursor()].getScope() == 2) {
                                        int[] jingGains = new int[4];
                                        int[] shenGains = new int[4];
                                        if (items[itemList.getCursor()].getValueMode() == 0) { // flat
                                            int jingAmount = items[itemList.getCursor()].getValue();
                                            int shenAmount = items[itemList.getCursor()].getSecondValue();
                                            for (int i = 0; i < MainCanvas.partySize; i++) {
                                                MainCanvas.heroes[MainCanvas.partyIndices[i]].changeHp(jingAmount);
                                                MainCanvas.heroes[MainCanvas.partyIndices[i]].changeMp(shenAmount);
                                            }
                                            message = "全体精加" + jingAmount + ",全体神加" + shenAmount;
                                        } else {
                                            message = "";
                                            for (int i = 0; i < MainCanvas.partySize; i++) {
                                                jingGains[i] = MainCanvas.heroes[MainCanvas.partyIndices[i]].getMaxHp() * items[itemList.getCursor()].getValue() / 100;
                                                shenGains[i] = MainCanvas.heroes[MainCanvas.partyIndices[i]].getMaxMp() * items[itemList.getCursor()].getSecondValue() / 100;
                                                message += MainCanvas.heroes[MainCanvas.partyIndices[i]].getName() + "精加" + jingGains[i] + " " + MainCanvas.heroes[MainCanvas.partyIndices[i]].getName() + "神加" + shenGains[i] + " ";
                                                MainCanvas.heroes[MainCanvas.partyIndices[i]].changeHp(jingGains[i]);
                                                MainCanvas.heroes[MainCanvas.partyIndices[i]].changeMp(shenGains[i]);
                                            }
                                        }
                                        MainCanvas.inventory.removeCount(items[itemList.getCursor()].getId(), 1);
                                        return;
                                    }
                                    // For one hero: refused only when both stats are full. If
                                    // exactly one is full only the other is restored and the
                                    // message notes the full one, otherwise both are restored;
                                    // each of these spends one unit. Example: jing 100 of 100,
                                    // shen 20 of 80, flat second value 30 gives only changeMp(30).
                                    if (MainCanvas.heroes[heroIndex].getHp() == MainCanvas.heroes[heroIndex].getMaxHp() && MainCanvas.heroes[heroIndex].getMp() == MainCanvas.heroes[heroIndex].getMaxMp()) {
                                        message = MainCanvas.heroes[heroIndex].getName() + "精和神满";
                                        return;
                                    }
                                    if (MainCanvas.heroes[heroIndex].getHp() == MainCanvas.heroes[heroIndex].getMaxHp()) {
                                        if (items[itemList.getCursor()].getValueMode() == 0) {
                                            MainCanvas.heroes[heroIndex].changeMp(items[itemList.getCursor()].getSecondValue());
                                            message = "精满," + MainCanvas.heroes[heroIndex].getName() + "神加" + items[itemList.getCursor()].getSecondValue();
                                        } else {
                                            MainCanvas.heroes[heroIndex].changeMp((MainCanvas.heroes[heroIndex].getMaxMp() * items[itemList.getCursor()].getSecondValue()) / 100);
                                            message = "精满," + MainCanvas.heroes[heroIndex].getName() + "神加" + ((MainCanvas.heroes[heroIndex].getMaxMp() * items[itemList.getCursor()].getSecondValue()) / 100);
                                        }
                                        MainCanvas.inventory.removeCount(items[itemList.getCursor()].getId(), 1);
                                        return;
                                    }
                                    if (MainCanvas.heroes[heroIndex].getMp() == MainCanvas.heroes[heroIndex].getMaxMp()) {
                                        if (items[itemList.getCursor()].getValueMode() == 0) {
                                            MainCanvas.heroes[heroIndex].changeHp(items[itemList.getCursor()].getValue());
                                            message = MainCanvas.heroes[heroIndex].getName() + "精加" + items[itemList.getCursor()].getValue() + ",神满";
                                        } else {
                                            MainCanvas.heroes[heroIndex].changeHp((MainCanvas.heroes[heroIndex].getMaxHp() * items[itemList.getCursor()].getValue()) / 100);
                                            message = MainCanvas.heroes[heroIndex].getName() + "精加" + ((MainCanvas.heroes[heroIndex].getMaxHp() * items[itemList.getCursor()].getValue()) / 100) + ",神满";
                                        }
                                        MainCanvas.inventory.removeCount(items[itemList.getCursor()].getId(), 1);
                                        return;
                                    }
                                    if (items[itemList.getCursor()].getValueMode() == 0) {
                                        MainCanvas.heroes[heroIndex].changeHp(items[itemList.getCursor()].getValue());
                                        MainCanvas.heroes[heroIndex].changeMp(items[itemList.getCursor()].getSecondValue());
                                        message = MainCanvas.heroes[heroIndex].getName() + "精加" + items[itemList.getCursor()].getValue() + "神加" + items[itemList.getCursor()].getSecondValue();
                                    } else {
                                        MainCanvas.heroes[heroIndex].changeHp((MainCanvas.heroes[heroIndex].getMaxHp() * items[itemList.getCursor()].getValue()) / 100);
                                        MainCanvas.heroes[heroIndex].changeMp((MainCanvas.heroes[heroIndex].getMaxMp() * items[itemList.getCursor()].getSecondValue()) / 100);
                                        message = MainCanvas.heroes[heroIndex].getName() + "精加" + ((MainCanvas.heroes[heroIndex].getMaxHp() * items[itemList.getCursor()].getValue()) / 100) + "神加" + ((MainCanvas.heroes[heroIndex].getMaxMp() * items[itemList.getCursor()].getSecondValue()) / 100);
                                    }
                                    MainCanvas.inventory.removeCount(items[itemList.getCursor()].getId(), 1);
                                    return;
                                }
                                break;
                            case 3:
                                // Three-effect items must carry 0x10, 0x11 and 0x1D in that order.
                                // There is no party-wide branch: scope is not read and the hero at
                                // heroIndex always receives them.
                                if (items[itemList.getCursor()].getEffect() == 0x10 && items[itemList.getCursor()].getEffectSub() == 0x11 && items[itemList.getCursor()].getThirdEffect() == 0x1D) {
                                    // Restore jing, shen and qi together
                                    if (MainCanvas.heroes[heroIndex].getHp() == MainCanvas.heroes[heroIndex].getMaxHp() && MainCanvas.heroes[heroIndex].getMp() == MainCanvas.heroes[heroIndex].getMaxMp() && MainCanvas.heroes[heroIndex].getQi() == MainCanvas.heroes[heroIndex].getMaxQi()) {
                                        message = MainCanvas.heroes[heroIndex].getName() + "精和神和气满";
                                        return;
                                    }
                                    if (items[itemList.getCursor()].getValueMode() == 0) {
                                        MainCanvas.heroes[heroIndex].changeHp(items[itemList.getCursor()].getValue());
                                        MainCanvas.heroes[heroIndex].changeMp(items[itemList.getCursor()].getSecondValue());
                                        MainCanvas.heroes[heroIndex].addQi(items[itemList.getCursor()].getThirdValue());
                                        message = MainCanvas.heroes[heroIndex].getName() + "精加" + items[itemList.getCursor()].getValue() + "神加" + items[itemList.getCursor()].getSecondValue() + "气加" + items[itemList.getCursor()].getThirdValue();
                                    } else {
                                        MainCanvas.heroes[heroIndex].changeHp((MainCanvas.heroes[heroIndex].getMaxHp() * items[itemList.getCursor()].getValue()) / 100);
                                        MainCanvas.heroes[heroIndex].changeMp((MainCanvas.heroes[heroIndex].getMaxMp() * items[itemList.getCursor()].getSecondValue()) / 100);
                                        MainCanvas.heroes[heroIndex].addQi((MainCanvas.heroes[heroIndex].getMaxQi() * items[itemList.getCursor()].getThirdValue()) / 100);
                                        message = MainCanvas.heroes[heroIndex].getName() + "精加" + ((MainCanvas.heroes[heroIndex].getMaxHp() * items[itemList.getCursor()].getValue()) / 100) + "神加" + ((MainCanvas.heroes[heroIndex].getMaxMp() * items[itemList.getCursor()].getSecondValue()) / 100) + "气加" + ((MainCanvas.heroes[heroIndex].getMaxQi() * items[itemList.getCursor()].getThirdValue()) / 100);
                                    }
                                    MainCanvas.inventory.removeCount(items[itemList.getCursor()].getId(), 1);
                                    return;
                                }
                                break;
                            // Sub-categories other than 1 to 3, and item types other than 9 below,
                            // return with no effect and no new message.
                            default:
                                return;
                        }
                        break;
                    default:
                        return;
                }
                break;
            case TAB_CREST:
                switch (items[itemList.getCursor()].getType()) {
                    // Type 7 teaches getSkillId to the hero through addSkill, then names the skill
                    // in the message by reading it back with getSkill.
                    case 7: // formation scroll
                        MainCanvas.heroes[heroIndex].addSkill(items[itemList.getCursor()].getSkillId());
                        message = MainCanvas.heroes[heroIndex].getName() + "开启阵法" + MainCanvas.heroes[heroIndex].getSkill(items[itemList.getCursor()].getSkillId()).getName();
                        MainCanvas.inventory.removeCount(items[itemList.getCursor()].getId(), 1);
                        break;
                }
                break;
        }
    }

    /**
     * Sells quantity units of the selected item. An item whose getMaxStack is 1 is removed as a
     * single object. Otherwise quantity is taken from the stored count. The coins paid are
     * quantity times getPrice: for example, 3 units at 40 give 120.
     */
    private void sellItem() {
        // Guarded only against a missing itemList; callers check the cursor against items first.
        // The equipment paths call this outside sell mode, where quantity is 1.
        if (itemList != null) {
            // Items whose getMaxStack is 1 are removed by object reference through removeItem; all
            // others are removed by id and count through removeCount.
            if (items[itemList.getCursor()].getMaxStack() == 1) {
                MainCanvas.inventory.removeItem(items[itemList.getCursor()]);
            } else {
                MainCanvas.inventory.removeCount(items[itemList.getCursor()].getId(), quantity);
            }
            // items is not reloaded until the caller runs loadItems, so the sold Item is still in
            // the array here and its price can be read after removal.
            MainCanvas.addCoins(quantity * items[itemList.getCursor()].getPrice());
            message = "售出" + (quantity * items[itemList.getCursor()].getPrice()) + "钱";
        }
    }

    /**
     * Callback from the list widgets. The itemList branch repeats the OK-key actions in handleKey,
     * and the partyList branch repeats the party selector's confirm. Changes to one should be
     * matched in the other.
     */
    public final void onListEvent(ItemList source) {
        if (source == itemList) {
            // Field mode: the same per-tab actions as the OK key in handleKey.
            if (mode == MODE_FIELD) {
                // An empty tab or a cursor past a shrunken list does nothing.
                if (items == null || items.length <= itemList.getCursor()) {
                    return;
                }
                switch (tab) {
                    case TAB_ITEM:
                        // Refused items: effect 0x1B and types 8, 10, 11 and 15 (0xF).
                        if (!(items[itemList.getCursor()].getEffect() == 0x1B || items[itemList.getCursor()].getType() == 8 || items[itemList.getCursor()].getType() == 11 || items[itemList.getCursor()].getType() == 10 || items[itemList.getCursor()].getType() == 0xF)) {
                            // Scope 2 items act at once without opening the party selector.
                            if (items[itemList.getCursor()].getScope() == 2) {
                                // The target is the party cursor's hero. useItem ignores it anyway
                                // for scope 2.
                                int heroIndex = MainCanvas.partyIndices[partyList.getCursor()];
                                useItem(heroIndex);
                                MainCanvas.showMessage(message);
                                // Reloads the current tab: tabIndex 0 to 4 map to categories 22,
                                // 16, 24, 21 and 8, the same table the tab handlers use. The list
                                // may have shrunk, hence the length check before showItemInfo.
                                switch (tabIndex) {
                                    case 0: loadItems(22); break;
                                    case 1: loadItems(16); break;
                                    case 2: loadItems(24); break;
                                    case 3: loadItems(21); break;
                                    case 4: loadItems(8); break;
                                }
                                if (items != null && items.length > itemList.getCursor()) {
                                    showItemInfo(itemList.getCursor());
                                }
                                return;
                            } else if (items[itemList.getCursor()].getEffect() == 0x20) {
                                // The scope picks the party position
                                int partyPos = 0;
                                // Scope 5 gives position 0 up to scope 8 giving 3; any other scope
                                // falls back to position 0.
                                switch (items[itemList.getCursor()].getScope()) {
                                    case 5: partyPos = 0; break;
                                    case 6: partyPos = 1; break;
                                    case 7: partyPos = 2; break;
                                    case 8: partyPos = 3; break;
                                }
                                // partyIndices turns the position into a hero id before useItem.
                                int heroIndex = MainCanvas.partyIndices[partyPos];
                                useItem(heroIndex);
                                MainCanvas.showMessage(message);
                                switch (tabIndex) {
                                    case 0: loadItems(22); break;
                                    case 1: loadItems(16); break;
                                    case 2: loadItems(24); break;
                                    case 3: loadItems(21); break;
                                    case 4: loadItems(8); break;
                                }
                                if (items != null && items.length > itemList.getCursor()) {
                                    showItemInfo(itemList.getCursor());
                                }
                                return;
                            } else {
                                // Opens the party selector at the selected cell. When the cell's x
                                // is within 50 pixels of the 240-pixel right edge, the selector
                                // moves 55 pixels left: x 200 leaves 40, so it opens at 145, while
                                // x 100 leaves 140 and it opens at 100.
                                if (240 - itemList.getSelectionX() < 50) {
                                    partyList.setOrigin(itemList.getSelectionX() - 55, itemList.getSelectionY());
                                } else {
                                    partyList.setOrigin(itemList.getSelectionX(), itemList.getSelectionY());
                                }
                                partyList.setFocused(true);
                                return;
                            }
                        } else {
                            MainCanvas.showMessage("当前无法使用");
                            return;
                        }
                    case TAB_EQUIP:
                        // The message stays this refusal text when no party member passes
                        // canEquip.
                        String msg = "无角色符合装备条件";
                        for (int i = 0; i < MainCanvas.partySize; i++) {
                            // The first party member that canEquip the item has equip called with it.
                            if (items[itemList.getCursor()].canEquip(MainCanvas.heroes[MainCanvas.partyIndices[i]])) {
                                MainCanvas.heroes[MainCanvas.partyIndices[i]].equip(items[itemList.getCursor()], true);
                                msg = "装备成功";
                                break;
                            }
                        }
                        MainCanvas.showMessage(msg);
                        switch (tabIndex) {
                            case 0: loadItems(22); break;
                            case 1: loadItems(16); break;
                            case 2: loadItems(24); break;
                            case 3: loadItems(21); break;
                            case 4: loadItems(8); break;
                        }
                        if (items != null && items.length > itemList.getCursor()) {
                            showItemInfo(itemList.getCursor());
                        }
                        return;
                    // Crest items go through the party selector, so the target hero comes from
                    // partyList and the TAB_CREST branch of useItem.
                    case TAB_CREST:
                        if (!(items[itemList.getCursor()].getEffect() == 0x1B || items[itemList.getCursor()].getType() == 8 || items[itemList.getCursor()].getType() == 11 || items[itemList.getCursor()].getType() == 10 || items[itemList.getCursor()].getType() == 0xF)) {
                            if (240 - itemList.getSelectionX() < 50) {
                                partyList.setOrigin(itemList.getSelectionX() - 55, itemList.getSelectionY());
                            } else {
                                partyList.setOrigin(itemList.getSelectionX(), itemList.getSelectionY());
                            }
                            partyList.setFocused(true);
                            return;
                        } else {
                            MainCanvas.showMessage("当前无法使用");
                            return;
                        }
                    // Forge items are not used from this screen; only a message is shown.
                    case TAB_FORGE:
                        MainCanvas.showMessage("请在炼器界面进行使用");
                        break;
                    // Accepted material items do nothing; only refused ones produce a message.
                    case TAB_MATS:
                        if (!(items[itemList.getCursor()].getEffect() == 0x1B || items[itemList.getCursor()].getType() == 8 || items[itemList.getCursor()].getType() == 11 || items[itemList.getCursor()].getType() == 10 || items[itemList.getCursor()].getType() == 0xF)) {
                            return;
                        } else {
                            MainCanvas.showMessage("当前无法使用");
                            return;
                        }
                }
            } else if (mode == MODE_SHOP && items != null && items.length > itemList.getCursor()) {
                // Shop mode: type 8 items in the item and material tabs cannot be sold, equipment
                // sells at once, and the other tabs open the quantity selector at 1.
                switch (tab) {
                    case TAB_ITEM:
                        if (items[itemList.getCursor()].getType() == 8) {
                            MainCanvas.showMessage("该物品不可出售");
                            return;
                        }
                        sellMode = true;
                        quantity = 1;
                        return;
                    case TAB_EQUIP:
                        sellItem();
                        MainCanvas.showMessage(message);
                        // Reloads category 16 directly, since this branch runs only on the
                        // equipment tab.
                        loadItems(16);
                        if (items != null && items.length > itemList.getCursor()) {
                            showItemInfo(itemList.getCursor());
                        }
                        break;
                    case TAB_CREST:
                        sellMode = true;
                        quantity = 1;
                        return;
                    case TAB_FORGE:
                        sellMode = true;
                        quantity = 1;
                        return;
                    case TAB_MATS:
                        if (items[itemList.getCursor()].getType() == 8) {
                            MainCanvas.showMessage("该物品不可出售");
                            return;
                        }
                        sellMode = true;
                        quantity = 1;
                        return;
                }
            }
        } else if (source == partyList) {
            // Convert the party cursor's position to a hero id before calling useItem.
            int heroIndex = MainCanvas.partyIndices[partyList.getCursor()];
            // Party selector confirmed: uses the item on that hero, reports, reloads the tab and
            // closes the selector before refreshing the info box.
            useItem(heroIndex);
            MainCanvas.showMessage(message);
            switch (tabIndex) {
                case 0: loadItems(22); break;
                case 1: loadItems(16); break;
                case 2: loadItems(24); break;
                case 3: loadItems(21); break;
                case 4: loadItems(8); break;
            }
            partyList.setFocused(false);
            if (items != null && items.length > itemList.getCursor()) {
                showItemInfo(itemList.getCursor());
            }
        }
    }

    /**
     * Draws back to front: background, frame, layout panel, bottom buttons, number readouts, tab
     * icons, list and info box, and last the party or quantity selector. bgSprite is switched
     * between animations and positions throughout, so each block sets both before it paints.
     */
    public final void paint(Graphics g) {
        int w = 240;
        int h = 320;
        // Animation 4 is the full background, painted before the mode's layout animation is
        // chosen.
        bgSprite.setAnimation(0x4, true);
        bgSprite.paint(g);
        // Field and shop use different layout animations, 0x21 and 0x48; the frame rectangles read
        // below depend on this choice.
        if (mode == MODE_FIELD) {
            bgSprite.setAnimation(0x21, true);
        } else if (mode == MODE_SHOP) {
            bgSprite.setAnimation(0x48, true);
        }
        decorSprite.setAnimation(0x6, true);
        decorSprite.paint(g);
        // Fills frame 0 of the chosen layout animation with a solid colour before the layout
        // itself is painted over it.
        g.setColor(0xA3241);
        g.fillRect(bgSprite.getX(0), bgSprite.getY(0), bgSprite.getWidth(0), bgSprite.getHeight(0));
        bgSprite.paint(g);
        // Animation 0xC is placed at the bottom-right corner (240, 320) and animation 13 at the
        // bottom-left (0, 320).
        bgSprite.setAnimation(0xC, true);
        bgSprite.setPosition(w, h);
        bgSprite.paint(g);
        if (!detailOpen) {
            if (mode == MODE_FIELD) {
                bgSprite.setAnimation(13, true);
                bgSprite.setPosition(0, h);
                bgSprite.paint(g);
            } else {
                bgSprite.setAnimation(13, true);
                bgSprite.setPosition(0, h);
                bgSprite.paint(g);
            }
        } else if (items != null && itemList != null && items.length > itemList.getCursor()) {
            // With the list open, animation 13 is left out for type 8 items and for effect 0x1B
            // items.
            if (items[itemList.getCursor()].getType() != 8 && items[itemList.getCursor()].getEffect() != 0x1B) {
                bgSprite.setAnimation(13, true);
                bgSprite.setPosition(0, h);
                bgSprite.paint(g);
            }
        }
        // Position returns to the origin and the layout animation is chosen again so frames 2 and
        // 4 give the number-field rectangles.
        bgSprite.setPosition(0, 0);
        if (mode == MODE_FIELD) {
            bgSprite.setAnimation(0x21, true);
            numberFont.drawString(g, MainCanvas.coins + "", bgSprite.getX(2), bgSprite.getY(2) + 2, Graphics.TOP, Graphics.LEFT);
            // Used slots out of 500, centred in frame 4: with 37 free slots the text is 463/500, 7
            // characters and 42 pixels wide, so in a 60-pixel frame it starts 9 pixels in.
            numberFont.drawString(g, (500 - MainCanvas.inventory.freeSlots()) + "/" + 500, bgSprite.getX(4) + (bgSprite.getWidth(4) - ((500 - MainCanvas.inventory.freeSlots()) + "/" + 500).length() * 6) / 2, bgSprite.getY(4) + 2, Graphics.TOP, Graphics.LEFT);
        } else if (mode == MODE_SHOP) {
            bgSprite.setAnimation(0x48, true);
            // Shop mode swaps the fields: coins are centred in frame 4, and frame 2 shows the
            // cursor item's price times quantity while the list has focus.
            numberFont.drawString(g, String.valueOf(MainCanvas.coins), bgSprite.getX(4) + (bgSprite.getWidth(4) - String.valueOf(MainCanvas.coins).length() * 6) / 2, bgSprite.getY(4) + 2, Graphics.TOP, Graphics.LEFT);
            if (itemList != null && items != null && items.length > itemList.getCursor() && itemList.isFocused()) {
                numberFont.drawString(g, String.valueOf(items[itemList.getCursor()].getPrice() * quantity), bgSprite.getX(2), bgSprite.getY(2) + 2, Graphics.TOP, Graphics.LEFT);
            }
        }
        // Tab button icons (visual only - hit areas are in handleTouch)
        bgSprite.setAnimation(0x22, true);
        // The tab strip frame follows tabIndex; while detailOpen the highlight animation 0x49 is
        // drawn over it with the same frame.
        bgSprite.setFrame(tabIndex);
        bgSprite.paint(g);
        if (detailOpen) {
            // Active tab: show highlight
            bgSprite.setAnimation(0x49, true);
            bgSprite.setFrame(tabIndex);
            bgSprite.paint(g);
        }
        // Item list
        if (itemList != null) {
            itemList.paint(g);
            if (detailOpen) {
                int idx = itemList.getCursor();
                // Rechecks that the cursor indexes a non-null item before drawing the info box;
                // scroll is called once per paint, so the text advances at the paint rate.
                if (itemList != null && items != null && idx < items.length && itemList.getCursor() == idx && items[idx] != null) {
                    if (messageBox != null) {
                        messageBox.paint(g);
                        messageBox.scroll();
                    }
                }
            }
            // Party member selector
            if (mode == MODE_FIELD) {
                // The party selector is painted last so it sits over the list; the return skips
                // the shop block below.
                if (partyList != null && partyList.isFocused()) {
                    partyList.paint(g);
                    return;
                }
            } else if (mode == MODE_SHOP && sellMode) {
                // Sell quantity selector
                bgSprite.setAnimation(71, true);
                // Quantity panel at (38, 143): frame 0 holds the number, and frames 1 and 2 give
                // where the minus and plus arrows go.
                bgSprite.setPosition(38, 143);
                bgSprite.paint(g);
                numberFont.drawString(g, String.valueOf(quantity), bgSprite.getX(0) + (bgSprite.getWidth(0) - String.valueOf(quantity).length() * 6) / 2, bgSprite.getY(0), Graphics.LEFT, Graphics.TOP);
                int minusX = bgSprite.getX(1);
                int plusX = bgSprite.getX(2);
                int arrowY = bgSprite.getY(1);
                // Minus shows only above 1 and plus only below the stored count, the same limits
                // the handlers keep: with 5 in stock, quantity 5 shows only minus.
                if (quantity > 1) {
                    bgSprite.setAnimation(81, true);
                    bgSprite.setPosition(minusX, arrowY);
                    bgSprite.paint(g);
                }
                if (itemCounts != null && itemList != null && quantity < itemCounts[itemList.getCursor()]) {
                    bgSprite.setAnimation(82, true);
                    bgSprite.setPosition(plusX, arrowY);
                    bgSprite.paint(g);
                }
                // Leaves bgSprite at the origin for the next frame's draws.
                bgSprite.setPosition(0, 0);
            }
        }
    }

    /**
     * Key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 OK, -7 back. The number keys 2, 8,
     * 4, 6 and 5 are mapped onto these first.
     */
    public final void handleKey(int key) {
        // Number keys 2, 8, 4, 6 and 5 become up, down, left, right and fire, so every later check
        // uses only the negative codes.
        if (key == Canvas.KEY_NUM2) key = -1;
        else if (key == Canvas.KEY_NUM8) key = -2;
        else if (key == Canvas.KEY_NUM4) key = -3;
        else if (key == Canvas.KEY_NUM6) key = -4;
        else if (key == Canvas.KEY_NUM5) key = -5;

        // Tab bar layer: left and right move tabIndex, down or OK open the list, back raises the
        // request flags. Whatever the key, the current tab is then reloaded and the list reset.
        if (!detailOpen) {
            switch (key) {
                case -2: // down
                case -6: // ok
                    // showItemInfo(0) reads the arrays before the reload below; both describe the
                    // same tab, since down and OK leave tabIndex unchanged.
                    detailOpen = true;
                    if (itemList != null) {
                        itemList.setFocused(true);
                        showItemInfo(0);
                    }
                    break;
                case -3: // left
                    // Clamped at both ends rather than wrapping: left on tab 0 stays at 0, and
                    // right on tab 4 stays at 4.
                    tabIndex--;
                    if (tabIndex < 0) tabIndex = 0;
                    break;
                case -4: // right
                    tabIndex++;
                    if (tabIndex > 4) tabIndex = 4;
                    break;
                case -7: // back
                    // Raises the flags read through isBackRequested and isExitRequested; in the
                    // shop both are set.
                    backRequested = true;
                    if (mode == MODE_SHOP) {
                        exitRequested = true;
                    }
                    break;
            }
            // Runs for every key in this layer, including keys with no case above, so each press
            // rebuilds the list from the inventory and resets it.
            switch (tabIndex) {
                case 0:
                    tab = TAB_ITEM;
                    loadItems(22);
                    refreshList();
                    return;
                case 1:
                    tab = TAB_EQUIP;
                    loadItems(16);
                    refreshList();
                    return;
                case 2:
                    tab = TAB_CREST;
                    loadItems(24);
                    refreshList();
                    return;
                case 3:
                    tab = TAB_FORGE;
                    loadItems(21);
                    refreshList();
                    return;
                case 4:
                    tab = TAB_MATS;
                    loadItems(8);
                    refreshList();
                    return;
            }
            return;
        }

        // From here on the list is open.
        if (itemList == null) return;

        if (mode == MODE_FIELD) {
            if (partyList == null) return;
            // While the party selector has focus, every key goes to it first and the item list
            // does not move.
            if (partyList.isFocused()) {
                // Party selector is open: it handles the key first
                partyList.scroll(key);
                switch (key) {
                    case -7: // back - close the party selector
                        partyList.setFocused(false);
                        return;
                    case -5:
                    case -6: {
                        // Use the item on the selected party member, then reload
                        int heroIndex = MainCanvas.partyIndices[partyList.getCursor()];
                        useItem(heroIndex);
                        MainCanvas.showMessage(message);
                        switch (tabIndex) {
                            case 0: loadItems(22); break;
                            case 1: loadItems(16); break;
                            case 2: loadItems(24); break;
                            case 3: loadItems(21); break;
                            case 4: loadItems(8); break;
                        }
                        // Closed before showItemInfo so later keys go back to the item list.
                        partyList.setFocused(false);
                        if (items != null && items.length > itemList.getCursor()) {
                            showItemInfo(itemList.getCursor());
                        }
                        return;
                    }
                }
                return;
            }
            // listColumns marks the first row. Up from there closes the list and returns to the tab
            // bar.
            if (key == -1 && itemList.getCursor() >= 0 && itemList.getCursor() < listColumns) {
                // Up from the top row leaves the list
                itemList.setFocused(false);
                // Unlike back below, leaving by up also resets the list; with 7 columns, cursor 4
                // leaves while cursor 9 is scrolled within the list.
                if (itemList != null) itemList.reset();
                detailOpen = false;
                return;
            }
            // Any other key scrolls the list first and the info box follows the new cursor, so
            // back and OK below act on the cursor after this scroll.
            itemList.scroll(key);
            if (items != null && items.length > itemList.getCursor()) {
                showItemInfo(itemList.getCursor());
            }
            switch (key) {
                case -7: // back
                    itemList.setFocused(false);
                    detailOpen = false;
                    return;
                case -5:
                case -6:
                    // An empty list or a cursor past its end ignores the action.
                    if (items == null || items.length <= itemList.getCursor()) return;
                    switch (tab) {
                        case TAB_ITEM: // action
                            // Refused in the field: effects 0x1B and 0x1C and types 8, 10, 11 and
                            // 15.
                            if (items[itemList.getCursor()].getEffect() == 0x1B ||
                                items[itemList.getCursor()].getEffect() == 0x1C ||
                                items[itemList.getCursor()].getType() == 8 ||
                                items[itemList.getCursor()].getType() == 11 ||
                                items[itemList.getCursor()].getType() == 10 ||
                                items[itemList.getCursor()].getType() == 0xF) {
                                MainCanvas.showMessage("当前无法使用");
                                return;
                            } else if (items[itemList.getCursor()].getScope() == 2) {
                                // Scope 2 uses the item at once; the hero passed is whatever the
                                // unfocused party selector's cursor holds.
                                int heroIndex = MainCanvas.partyIndices[partyList.getCursor()];
                                useItem(heroIndex);
                                MainCanvas.showMessage(message);
                                switch (tabIndex) {
                                    case 0: loadItems(22); break;
                                    case 1: loadItems(16); break;
                                    case 2: loadItems(24); break;
                                    case 3: loadItems(21); break;
                                    case 4: loadItems(8); break;
                                }
                                if (items != null && items.length > itemList.getCursor()) {
                                    showItemInfo(itemList.getCursor());
                                }
                                return;
                            } else {
                                // Open the party selector next to the selection
                                if (240 - itemList.getSelectionX() < 50) {
                                    partyList.setOrigin(itemList.getSelectionX() - 55, itemList.getSelectionY());
                                } else {
                                    partyList.setOrigin(itemList.getSelectionX(), itemList.getSelectionY());
                                }
                                partyList.setFocused(true);
                                return;
                            }
                        // Equips the item on the first party member, in party order, for whom
                        // canEquip is true, then reloads.
                        case TAB_EQUIP: { // action
                            String msg = "无角色符合装备条件";
                            for (int i = 0; i < MainCanvas.partySize; i++) {
                                if (items[itemList.getCursor()].canEquip(MainCanvas.heroes[MainCanvas.partyIndices[i]])) {
                                    MainCanvas.heroes[MainCanvas.partyIndices[i]].equip(items[itemList.getCursor()], true);
                                    msg = "装备成功";
                                    break;
                                }
                            }
                            MainCanvas.showMessage(msg);
                            switch (tabIndex) {
                                case 0: loadItems(22); break;
                                case 1: loadItems(16); break;
                                case 2: loadItems(24); break;
                                case 3: loadItems(21); break;
                                case 4: loadItems(8); break;
                            }
                            if (items != null && items.length > itemList.getCursor()) {
                                showItemInfo(itemList.getCursor());
                            }
                            return;
                        }
                        case TAB_CREST: // action
                            if (items[itemList.getCursor()].getEffect() == 0x1B ||
                                items[itemList.getCursor()].getType() == 8 ||
                                items[itemList.getCursor()].getType() == 11 ||
                                items[itemList.getCursor()].getType() == 10 ||
                                items[itemList.getCursor()].getType() == 0xF) {
                                MainCanvas.showMessage("当前无法使用");
                                return;
                            } else {
                                if (240 - itemList.getSelectionX() < 50) {
                                    partyList.setOrigin(itemList.getSelectionX() - 55, itemList.getSelectionY());
                                } else {
                                    partyList.setOrigin(itemList.getSelectionX(), itemList.getSelectionY());
                                }
                                partyList.setFocused(true);
                                return;
                            }
                        // Forge items only produce a message; break then reaches the outer return.
                        case TAB_FORGE: // action
                            MainCanvas.showMessage("请在炼器界面进行使用");
                            break;
                        case TAB_MATS: // action
                            if (items[itemList.getCursor()].getEffect() == 0x1B ||
                                items[itemList.getCursor()].getType() == 8 ||
                                items[itemList.getCursor()].getType() == 11 ||
                                items[itemList.getCursor()].getType() == 10 ||
                                items[itemList.getCursor()].getType() == 0xF) {
                                MainCanvas.showMessage("当前无法使用");
                                return;
                            }
                            // Accepted material items have no action.
                            return;
                    }
                    return;
            }
        } else if (mode == MODE_SHOP) {
            // Quantity selector layer: back cancels, fire or OK sells, right and left step by 1,
            // up and down step by 10, kept between 1 and the stored count.
            if (sellMode) {
                switch (key) {
                    case -7: // back - cancel sell
                        sellMode = false;
                        quantity = 1;
                        return;
                    case -5:
                    case -6:
                        // Sells quantity units, reloads the tab, closes the selector with quantity
                        // back at 1 and refreshes the info box.
                        sellItem();
                        MainCanvas.showMessage(message);
                        switch (tabIndex) {
                            case 0: loadItems(22); break;
                            case 1: loadItems(16); break;
                            case 2: loadItems(24); break;
                            case 3: loadItems(21); break;
                            case 4: loadItems(8); break;
                        }
                        sellMode = false;
                        quantity = 1;
                        if (items != null && items.length > itemList.getCursor()) {
                            showItemInfo(itemList.getCursor());
                        }
                        return;
                    case -4:
                        // Example with 12 in stock: quantity 12 pressed right becomes 13 and is
                        // capped back to 12.
                        quantity++;
                        if (quantity > itemCounts[itemList.getCursor()]) {
                            quantity = itemCounts[itemList.getCursor()];
                            return;
                        }
                        break;
                    case -3:
                        quantity--;
                        if (quantity <= 0) {
                            quantity = 1;
                            return;
                        }
                        break;
                    case -2: // down - -10 qty
                        // Example: quantity 7 pressed down becomes -3 and is raised to 1, not left
                        // at any value in between.
                        quantity -= 10;
                        if (quantity <= 0) {
                            quantity = 1;
                            return;
                        }
                        break;
                    case -1: // up - +10 qty
                        // Example with 25 in stock: 20 pressed up becomes 30 and is capped to 25.
                        quantity += 10;
                        if (quantity > itemCounts[itemList.getCursor()]) {
                            quantity = itemCounts[itemList.getCursor()];
                            return;
                        }
                        break;
                }
                return;
            }
            // Shop list layer: the same leave-upward rule as in the field.
            if (key == -1 && itemList.getCursor() >= 0 && itemList.getCursor() < listColumns) {
                itemList.setFocused(false);
                if (itemList != null) itemList.reset();
                detailOpen = false;
                return;
            }
            itemList.scroll(key);
            if (items != null && items.length > itemList.getCursor()) {
                showItemInfo(itemList.getCursor());
            }
            switch (key) {
                case -7: // back
                    itemList.setFocused(false);
                    detailOpen = false;
                    return;
                case -5:
                case -6:
                    // Same per-tab sale actions as the shop branch of onListEvent.
                    if (items == null || items.length <= itemList.getCursor()) return;
                    switch (tab) {
                        case TAB_ITEM: // action
                            if (items[itemList.getCursor()].getType() == 8) {
                                MainCanvas.showMessage("该物品不可出售");
                                return;
                            }
                            sellMode = true;
                            quantity = 1;
                            return;
                        case TAB_EQUIP: { // action
                            // Equipment sells at once, one unit, and category 16 is reloaded.
                            sellItem();
                            MainCanvas.showMessage(message);
                            loadItems(16);
                            if (items != null && items.length > itemList.getCursor()) {
                                showItemInfo(itemList.getCursor());
                            }
                            return;
                        }
                        case TAB_CREST: // action
                            sellMode = true;
                            quantity = 1;
                            return;
                        case TAB_FORGE: // action
                            sellMode = true;
                            quantity = 1;
                            return;
                        case TAB_MATS: // action
                            if (items[itemList.getCursor()].getType() == 8) {
                                MainCanvas.showMessage("该物品不可出售");
                                return;
                            }
                            sellMode = true;
                            quantity = 1;
                            return;
                    }
                    return;
            }
            return;
        }
    }

    /**
     * Touch counterpart of handleKey, using MainCanvas.touchDown and MainCanvas.hitTest on fixed
     * screen rectangles. Each branch needs touchDown, and within each if-else chain at most one
     * rectangle is acted on per call.
     */
    public final void handleTouch() {
        // Closed list: the list area opens it, the back area raises the request flags, and the
        // five tab areas along the top switch tabs. Unlike the keys, touching the current tab does
        // not reload it.
        if (!detailOpen) {
            // List area and tab hit areas while the list is closed
            if (MainCanvas.touchDown && MainCanvas.hitTest(30, 78, 170, 120)) {
                detailOpen = true;
                if (itemList != null) {
                    itemList.setFocused(true);
                    showItemInfo(0);
                }
            } else if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                // back button
                backRequested = true;
                // Same flag rule as the back key: exitRequested only in the shop.
                if (mode == MODE_SHOP) exitRequested = true;
            } else if (MainCanvas.touchDown && MainCanvas.hitTest(25, 5, 22, 60)) {
                // tab 0
                if (tabIndex != 0) {
                    tabIndex = 0;
                    tab = TAB_ITEM;
                    loadItems(22);
                    refreshList();
                }
            } else if (MainCanvas.touchDown && MainCanvas.hitTest(70, 5, 22, 60)) {
                // tab 1
                if (tabIndex != 1) {
                    tabIndex = 1;
                    tab = TAB_EQUIP;
                    loadItems(16);
                    refreshList();
                }
            } else if (MainCanvas.touchDown && MainCanvas.hitTest(111, 5, 22, 60)) {
                // tab 2
                if (tabIndex != 2) {
                    tabIndex = 2;
                    tab = TAB_CREST;
                    loadItems(24);
                    refreshList();
                }
            } else if (MainCanvas.touchDown && MainCanvas.hitTest(152, 5, 22, 60)) {
                // tab 3
                if (tabIndex != 3) {
                    tabIndex = 3;
                    tab = TAB_FORGE;
                    loadItems(21);
                    refreshList();
                }
            } else if (MainCanvas.touchDown && MainCanvas.hitTest(193, 5, 22, 60)) {
                // tab 4
                if (tabIndex != 4) {
                    tabIndex = 4;
                    tab = TAB_MATS;
                    loadItems(8);
                    refreshList();
                }
            }
        } else {
            // Tab hit areas while the list is open (closes it and reloads)
            if (MainCanvas.touchDown && MainCanvas.hitTest(25, 5, 22, 60)) {
                // A tab touch while open closes every layer, meaning sell selector, party selector
                // and list, before switching, so no focus or quantity carries over to the new tab.
                if (tabIndex != 0) {
                    sellMode = false;
                    quantity = 1;
                    partyList.setFocused(false);
                    itemList.setFocused(false);
                    detailOpen = false;
                    tabIndex = 0;
                    tab = TAB_ITEM;
                    loadItems(22);
                    refreshList();
                }
            } else if (MainCanvas.touchDown && MainCanvas.hitTest(70, 5, 22, 60)) {
                if (tabIndex != 1) {
                    sellMode = false;
                    quantity = 1;
                    partyList.setFocused(false);
                    itemList.setFocused(false);
                    detailOpen = false;
                    tabIndex = 1;
                    tab = TAB_EQUIP;
                    loadItems(16);
                    refreshList();
                }
            } else if (MainCanvas.touchDown && MainCanvas.hitTest(111, 5, 22, 60)) {
                if (tabIndex != 2) {
                    sellMode = false;
                    quantity = 1;
                    partyList.setFocused(false);
                    itemList.setFocused(false);
                    detailOpen = false;
                    tabIndex = 2;
                    tab = TAB_CREST;
                    loadItems(24);
                    refreshList();
                }
            } else if (MainCanvas.touchDown && MainCanvas.hitTest(152, 5, 22, 60)) {
                if (tabIndex != 3) {
                    sellMode = false;
                    quantity = 1;
                    partyList.setFocused(false);
                    itemList.setFocused(false);
                    detailOpen = false;
                    tabIndex = 3;
                    tab = TAB_FORGE;
                    loadItems(21);
                    refreshList();
                }
            } else if (MainCanvas.touchDown && MainCanvas.hitTest(193, 5, 22, 60)) {
                if (tabIndex != 4) {
                    sellMode = false;
                    quantity = 1;
                    partyList.setFocused(false);
                    itemList.setFocused(false);
                    detailOpen = false;
                    tabIndex = 4;
                    tab = TAB_MATS;
                    loadItems(8);
                    refreshList();
                }
            }

            // This block still runs in the same call after a tab touch above, with detailOpen
            // already false.
            if (itemList != null) {
                if (mode == MODE_FIELD) {
                    if (partyList != null) {
                        // With the party selector open, touches go to partyList, and the back area
                        // closes the selector.
                        if (partyList.isFocused()) {
                            partyList.handleTouch();
                            if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                                partyList.setFocused(false);
                                return;
                            }
                        } else {
                            // Back closes the list but does not return, so the arrow areas and
                            // itemList.handleTouch below still see this touch.
                            if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                                itemList.setFocused(false);
                                detailOpen = false;
                            }
                            // The up arrow is passed to handleKey only when the cursor is past the
                            // first row, so a touch never closes the list by moving up; the down
                            // arrow is always passed.
                            if (MainCanvas.touchDown && MainCanvas.hitTest(210, 70, 18, 16)) {
                                // up
                                if (itemList.getCursor() < 0 || itemList.getCursor() >= listColumns) {
                                    handleKey(-1);
                                }
                            } else if (MainCanvas.touchDown && MainCanvas.hitTest(210, 190, 18, 16)) {
                                // down
                                handleKey(-2);
                            }
                            // The list handles the touch itself, and the info box is then
                            // refreshed for its cursor.
                            itemList.handleTouch();
                            if (items != null && items.length > itemList.getCursor()) {
                                showItemInfo(itemList.getCursor());
                                return;
                            }
                            return;
                        }
                    }
                } else if (mode == MODE_SHOP) {
                    // Sell selector touch areas: back cancels, the two arrow areas step quantity
                    // by 1 within 1 and the stored count, and the bottom-left area sells.
                    if (sellMode) {
                        if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                            sellMode = false;
                            quantity = 1;
                            return;
                        } else if (MainCanvas.touchDown && MainCanvas.hitTest(99, 147, 18, 24)) {
                            quantity--;
                            if (quantity <= 0) {
                                quantity = 1;
                                return;
                            }
                        } else if (MainCanvas.touchDown && MainCanvas.hitTest(177, 147, 18, 24)) {
                            quantity++;
                            if (quantity > itemCounts[itemList.getCursor()]) {
                                quantity = itemCounts[itemList.getCursor()];
                                return;
                            }
                        } else if (MainCanvas.touchDown && MainCanvas.hitTest(0, 300, 35, 20)) {
                            // Same sale as the fire key, except that the info box is not refreshed
                            // here.
                            sellItem();
                            MainCanvas.showMessage(message);
                            switch (tabIndex) {
                                case 0: loadItems(22); break;
                                case 1: loadItems(16); break;
                                case 2: loadItems(24); break;
                                case 3: loadItems(21); break;
                                case 4: loadItems(8); break;
                            }
                            sellMode = false;
                            quantity = 1;
                            return;
                        }
                    } else {
                        // Without the sell selector, back closes the list and the list still
                        // receives the touch.
                        if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                            itemList.setFocused(false);
                            detailOpen = false;
                        }
                        itemList.handleTouch();
                        if (items != null && items.length > itemList.getCursor()) {
                            showItemInfo(itemList.getCursor());
                        }
                    }
                }
            }
        }
    }

    /**
     * Releases what the constructor acquired, starting with the menu sprites from
     * MainCanvas.loadMenuSprites. The references are nulled afterwards, so paint and the handlers
     * must not run once this is called.
     */
    public final void dispose() {
        MainCanvas.releaseMenuSprites();
        if (itemList != null) {
            itemList.release();
            itemList = null;
        }
        if (partyList != null) {
            partyList.release();
            partyList = null;
        }
        partyIds = null;
        // Entries are nulled one by one before the array reference is dropped.
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i] = null;
            }
            items = null;
        }
        if (itemCounts != null) {
            itemCounts = null;
        }
        selector = null;
        if (numberFont != null) {
            numberFont.release();
            numberFont = null;
        }
        messageBox = null;
        // Both sprites are handed back to MainCanvas with the true flag before the fields are
        // cleared.
        MainCanvas.releaseSprite(bgSprite, true);
        MainCanvas.releaseSprite(decorSprite, true);
        bgSprite = null;
        decorSprite = null;
        message = null;
    }

    /**
     * Digit font for coins, slot counts, prices and quantity; created in the constructor and
     * released in dispose.
     */
    private DigitFont numberFont;

    /**
     * Set by back on the tab bar, by key or touch; nothing in this class clears it.
     */
    private boolean backRequested;

    /**
     * Set together with backRequested, but only in shop mode; nothing in this class clears it.
     */
    private boolean exitRequested;

    public final boolean isBackRequested() {
        return backRequested;
    }

    public final boolean isExitRequested() {
        return exitRequested;
    }
}
