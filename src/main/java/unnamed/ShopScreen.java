/*
 * Runs a three-tab shop: each tab fills items with rows of one price table filtered by category,
 * shows them in an ItemList grid, and lets the player buy them with MainCanvas.points into
 * MainCanvas.inventory. Input arrives through handleKey, handlePointer and the onListEvent
 * callback, and all three drive the same state: tab mode while browsing is false, list browsing
 * while browsing is true, and the quantity popup while showConfirm is also true. itemList.cursor
 * is the index into items for every price, description and purchase lookup. paint reads the same
 * flags to choose what to draw, so it must not run after release has nulled the sprites and font.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 商店画面。
 */
public final class ShopScreen implements Screen {

    // ===================== 布局参数 =====================

    /** 传给 ItemList 的布局参数。*/
    private int LIST_X = 30;
    /**
     * Origin of the item grid, passed to ItemList.
     */
    private int LIST_Y = 80;
    /**
     * Gap between cells and row count of the grid, passed to ItemList.
     */
    private int GRID_GAP = 5;
    /**
     * Passed to ItemList together with GRID_GAP; this screen does not read it anywhere else.
     */
    private int GRID_ROWS = 5;
    /** 首行格子数量：光标在此范围内按上键时退出列表浏览。*/
    private int GRID_COLS = 7;

    // ===================== 核心组件 =====================
    /** 背景及界面元素精灵。*/
    private Sprite frameSprite;
    /**
     * Drawn once per paint with its animation 6, between the background and the tab strip.
     */
    private Sprite iconSprite;
    /** 当前铺货的商品列表。*/
    private Item[] items;
    /** 商品列表控件。*/
    private ItemList itemList;

    // ===================== 动画组件 =====================

    /** 光标动画器。*/
    private Animator cursor;

    /** 数字字体 -- 用于显示价格和余额。*/
    private DigitFont digitFont;

    /** 是否正在商品列表中浏览（可选择购买）。*/
    private boolean browsing = false;
    
    /** 备选购商品数量（仅在购买弹窗显示时有效）*/
    private int quantity = 1;

    // ===================== 子组件 =====================

    /** 滚动文本商品描述栏。*/
    private ScrollingText infoPanel;
    /** 描述栏位置（取自 frameSprite 第 66 帧的区域 1）。*/
    private int infoPanelX, infoPanelY, infoPanelW, infoPanelH;
    /** 是否请求返回。*/
    private boolean exitRequested;

    /** 标签页索引（0~2）。*/
    private int selectedTab;

    /** 是否正在显示购买数量弹窗。*/
    private boolean showConfirm;

    /**
     * 创建商店画面并加载资源。
     */
    public ShopScreen() {
        // The shared menu sprites come from MainCanvas, while release frees only this screen's own
        // two sprites.
        MainCanvas.loadMenuSprites();
        this.quantity = 1;

        // 加载背景及界面元素
        this.frameSprite = new Sprite(
            MainCanvas.loadSprite("/" + MainCanvas.toHex(0x01000008) + ".sprite"),
            MainCanvas.loadImage("/" + MainCanvas.toHex(0x02000013) + ".png"));

        // 加载图标
        this.iconSprite = new Sprite(
            MainCanvas.loadSprite("/" + MainCanvas.toHex(0x01000012) + ".sprite"),
            MainCanvas.loadImage("/" + MainCanvas.toHex(0x02000016) + ".png"));

        // 初始化光标动画
        if (this.cursor == null) {
            // The cursor animator runs on frameSprite, the sprite every other part of paint also
            // draws with. It is handed to ItemList below, so it must exist before the list is
            // built.
            this.cursor = new Animator(frameSprite);
            this.cursor.repeatsLeft = -1;
            this.cursor.start(30);
        }

        // 初始描述栏
        if (infoPanel == null) {
            // 从 sprite 获取描述栏矩形
            frameSprite.setAnimation(66, true);
            // setAnimation(66) must come first, because region 1 is read from the current
            // animation. The rectangle is captured once and reused each time updateInfoPanel
            // builds a new ScrollingText.
            this.infoPanelX = frameSprite.getX(1);
            this.infoPanelY = frameSprite.getY(1);
            this.infoPanelW = frameSprite.getWidth(1);
            this.infoPanelH = frameSprite.getHeight(1);
            // 创建滚动文本
            infoPanel = new ScrollingText("初始化",
                0xFFFFFF,
                infoPanelX, infoPanelY, infoPanelW, infoPanelH);
            // Placeholder text; updateInfoPanel replaces it when browsing starts, and paint draws
            // the panel only while browsing.
            infoPanel.addLine("初始化", 0x000000);
        }

        // 初始化数字字体
        this.digitFont = new DigitFont(
            "0123456789%".toCharArray(),
            6, 8, 
            "/" + MainCanvas.toHex(0x12000001) + ".png");
        
        // 创建通用商品列表
        itemList = new ItemList(
            0x12000000,
            this.cursor, LIST_X, LIST_Y,
            GRID_GAP, GRID_ROWS, GRID_COLS,
            2, items, null, this);
        
        // The scroll bar is drawn from frameSprite, so the list's scroll-bar frames share this
        // sprite's animations.
        itemList.setScrollBar(frameSprite, 87, 3);
        // 默认加载第一个标签页
        this.loadItems(22);
        // The screen opens in tab mode with browsing false, so the list must not take focus yet.
        this.itemList.focused = false;
    }

    /**
     * 释放所有资源，恢复到未初始化状态。
     */
    public final void release() {
        // After release, paint, handleKey and handlePointer dereference nulled fields without
        // checks. No further calls may follow release.
        MainCanvas.releaseSprite(frameSprite, true);
        MainCanvas.releaseSprite(iconSprite, true);

        frameSprite = null;
        iconSprite = null;
        items = null;
        infoPanel = null;

        if (itemList != null) {
            itemList.release();
            itemList = null;
        }

        cursor   = null;

        if (digitFont != null) {
            digitFont.release();
            digitFont = null;
        }
    }

    /**
     * 查询是否请求返回。
     *
     * @return true 表示玩家请求返回
     */
    public final boolean isExitRequested() {
        // Set by the back key (-7) or the bottom-right touch area in tab mode. Nothing here sets
        // it back to false, so it stays true once set.
        return this.exitRequested;
    }

    /**
     * Called after loadItems so the list's cursor and scroll state match the new items array.
     */
    private void refreshList() {
        if (itemList != null) itemList.reset();
    }

    /**
     * 绘制商店画面。
     * <p>
     * 绘制顺序：
     * <ol>
     *   <li>背景 frameSprite 与图标 iconSprite</li>
     *   <li>底部按键、标签页、余额及选中商品价格</li>
     *   <li>商品列表与描述栏</li>
     *   <li>如正在选择数量 -- 绘制数量弹窗</li>
     * </ol>
     *
     * @param g 绘图上下文
     */
    public final void paint(Graphics g) {

        // 1. 背景纹理
        frameSprite.setAnimation(4, true);
        // frameSprite carries its current animation and position from one paint call to the next.
        // Each block below sets both before drawing.
        frameSprite.paint(g);

        
        frameSprite.setAnimation(0x57, true);

        // 2. 图标
        iconSprite.setAnimation(6, true);
        iconSprite.paint(g);
        
        
        // 固定标签页背景
        g.setColor(0x0A3241);
        
        // Region 0 of animation 0x57 is filled with a solid colour, and then that animation's
        // frame is drawn over it.
        g.fillRect(frameSprite.getX(0), frameSprite.getY(0), frameSprite.getWidth(0), frameSprite.getHeight(0));
        frameSprite.paint(g);
        frameSprite.setAnimation(12, true);
        // Animations 12 and 13 are anchored at the bottom corners, x 240 and x 0 at y 320. The
        // left-hand one shows in tab mode, and in browse mode only while the cursor is on an
        // existing item.
        frameSprite.setPosition(240, 320);
        frameSprite.paint(g);
        if (!browsing) {
            frameSprite.setAnimation(13, true);
            frameSprite.setPosition(0, 320);
            frameSprite.paint(g);
        } else if (items != null && itemList != null && items.length > itemList.cursor){
            frameSprite.setAnimation(13, true);
            frameSprite.setPosition(0, 320);
            frameSprite.paint(g);
        }
        
        // Later animations are drawn at the origin, so the offset left over from the corner labels
        // is undone here.
        frameSprite.setPosition(0, 0);
        frameSprite.setAnimation(0x56, true);
        // The tab strip frame index equals selectedTab, so frames 0 to 2 mark the highlighted tab.
        frameSprite.setFrame(selectedTab);
        frameSprite.paint(g);
        
        // 显示余额
        frameSprite.setAnimation(0x57, true);
        // The balance is centred in region 4 using the font's 6-pixel glyph width. For example,
        // 1234 points is 4 glyphs, or 24 px; in a 60 px region it starts at getX(4) + 18.
        digitFont.drawString(g, String.valueOf(MainCanvas.points),
            frameSprite.getX(0x4) + (frameSprite.getWidth(0x4) - String.valueOf(MainCanvas.points).length() * 6) / 2,
            frameSprite.getY(0x4) + 2, Graphics.LEFT, Graphics.TOP);
        
        if (itemList != null && browsing && items != null && items.length > itemList.cursor) {
            // Shows unit price × quantity. Outside the popup quantity is 1, so this is the unit
            // price; with price 150 and quantity 3 the popup shows 450.
            digitFont.drawString(g, String.valueOf(getPrice(items[itemList.cursor].getId()) * quantity),
            frameSprite.getX(0x2),
            (frameSprite.getY(0x2) + 1), Graphics.LEFT, Graphics.TOP);
        }

        // 3. 商品列表
        if (itemList != null) {
            itemList.paint(g);
            if (browsing) {

                // The description panel scrolls once per paint, so its scroll speed follows the
                // frame rate.
                int idx = itemList.cursor;
                // 描述栏
                if (itemList != null && items != null
                        && idx < items.length
                        && itemList.cursor == idx) {
                    Item item = items[idx];
                    if (item != null && infoPanel != null) {
                        infoPanel.paint(g);
                        infoPanel.scroll();
                    }
                }
            }
            // The popup is drawn last, over the list. Its quantity is centred in region 0 the same
            // way as the balance.
            if (showConfirm) {
                frameSprite.setAnimation(0x46, true);
                frameSprite.setPosition(38, 143);
                frameSprite.paint(g);
                digitFont.drawString(g, String.valueOf(quantity),
                    frameSprite.getX(0) + (frameSprite.getWidth(0) - String.valueOf(quantity).length() * 6) / 2,
                    frameSprite.getY(0), Graphics.LEFT, Graphics.TOP);
                int qLeftX    = frameSprite.getX(0x1);
                int qRightX    = frameSprite.getX(0x2);
                int qY         = frameSprite.getY(0x1);
                // Arrow buttons are drawn at the popup's regions 1 and 2, sharing region 1's y.
                if (selectedTab != 1) {
                    frameSprite.setAnimation(0x51, true);
                    frameSprite.setPosition(qLeftX, qY);
                    frameSprite.paint(g);
                    frameSprite.setAnimation(0x52, true);
                    frameSprite.setPosition(qRightX, qY);
                    frameSprite.paint(g);
                }
                frameSprite.setPosition(0, 0);
                
            }

        }
    }

    /**
     * 加载指定类别组的商品列表到 items。
     * <ul>
     *   <li>22 -- 类别 9 或 10</li>
     *   <li>16 -- 类别 0~5</li>
     *   <li>21 -- 类别 14</li>
     *   <li>其他 -- 类别等于参数</li>
     * </ul>
     */
    private void loadItems(int tab) {
        // 收集符合条件的 item ID
        int type = 56;
        // Only 34 table rows are scanned, so cnt stays well below this buffer's 200 slots.
        int[] ids = new int[200];
        int cnt = 0;

        // type 56 is 0x38, and 56 << 24 is 0x38000000, so lookupItem reads the same table getPrice
        // scans. Each row's ID is looked up again for every comparison. Callers map selectedTab 0,
        // 1 and 2 to the groups 22, 16 and 21.
        for (int i = 0; i < 34; i++) {
            if (tab == 21) {
                if (getCategory(lookupItem(type, i)) == 14) {
                    ids[cnt++] = lookupItem(type, i);
                }
            } else if (tab == 22) {
                if (getCategory(lookupItem(type, i)) == 9
                    || getCategory(lookupItem(type, i)) == 10) {
                    ids[cnt++] = lookupItem(type, i);
                }
            } else if (tab == 16) {
                if (getCategory(lookupItem(type, i)) == 0
                    || getCategory(lookupItem(type, i)) == 1
                    || getCategory(lookupItem(type, i)) == 2
                    || getCategory(lookupItem(type, i)) == 3
                    || getCategory(lookupItem(type, i)) == 4
                    || getCategory(lookupItem(type, i)) == 5) {
                    ids[cnt++] = lookupItem(type, i);
                }
            } else {
                // 其他：类别等于参数的商品
                if (getCategory(lookupItem(type, i)) == tab) {
                    ids[cnt++] = lookupItem(type, i);
                }
            }
        }

        // When no row matches, items becomes null and the list receives null. paint and the
        // handlers check items != null before indexing.
        Item[] shopItems = cnt > 0 ? new Item[cnt] : null;
        if (shopItems != null) {
            for (int i = 0; i < cnt; i++) {
                shopItems[i] = new Item(ids[i]);
            }
        }

        // 同步到 itemList 以供渲染和确认
        items = null;
        if (shopItems != null) {
            items = new Item[shopItems.length];
            for (int i = 0; i < shopItems.length; i++) {
                items[i] = shopItems[i];
            }
        }
        // The list's own cursor is left as is here, so callers follow this with refreshList.
        if (itemList != null) {
            itemList.setItems(items, null);
        }
    }

    /**
     * 更新信息栏中显示的商品描述（如有）和名称。
     *
     * @param idx 商品在列表中的索引
     */
    private void updateInfoPanel(int idx) {
        // idx must be below items.length; callers check this, or pass 0 right after entering
        // browse mode with a non-null list.
        if (items == null || items[idx] == null) return;

        String desc = items[idx].getDescription();

        if (desc == null) {
            // The switch keys on the current line count. Lines that exist are overwritten with
            // setLine, a missing second line is appended with addLine, and the panel is rebuilt
            // when it holds more lines than needed. With three or more lines, the default case
            // leaves the panel unchanged.
            switch (infoPanel.lineCount) {
            case 2:
                desc = items[idx].getName();
                infoPanel = null;
                infoPanel = new ScrollingText(desc,
                        0xFFCC42,
                        infoPanelX, infoPanelY, infoPanelW, infoPanelH);
                break;
            case 1:
                desc = items[idx].getName();
                infoPanel.setLine(0, desc, 0xFFCC42);
                break;
            case 0:
                desc = items[idx].getName();
                infoPanel = null;
                infoPanel = new ScrollingText(desc,
                        0x000000,
                        infoPanelX, infoPanelY, infoPanelW, infoPanelH);
                break;
            default:
                break;
            }
        } else {
            // From two lines both are overwritten; from one, the name is appended; from none, a
            // fresh panel is built from the description and the name is added.
            switch (infoPanel.lineCount) {
            case 2:
                infoPanel.setLine(0, desc, 0xFFFFFF);
                desc = items[idx].getName();
                infoPanel.setLine(1, desc, 0xFFCC42);
                break;
            case 1:
                infoPanel.setLine(0, desc, 0xFFFFFF);
                desc = items[idx].getName();
                infoPanel.addLine(desc, 0xFFCC42);
                break;
            case 0:
                infoPanel = null;
                infoPanel = new ScrollingText(desc, 0xFFFFFF,
                    infoPanelX, infoPanelY, infoPanelW, infoPanelH);
                desc = items[idx].getName();
                infoPanel.addLine(desc,
                                0xFFCC42);
                break;
            default:
                break;
            }
        }
    }

    /**
     * 处理按键输入。
     * <ol>
     *   <li>未浏览列表 -- 左右切换标签页，下/左软键进入列表，右软键请求返回</li>
     *   <li>浏览列表 -- 方向键移动光标，确认键购买或打开数量弹窗，右软键退出列表</li>
     *   <li>数量弹窗 -- 方向键调整数量，确认键购买，右软键关闭弹窗</li>
     * </ol>
     *
     * @param key 键码
     */
    public final void handleKey(int key) {
        // 将数字键映射为方向键/确认键码
        if (key == Canvas.KEY_NUM2)      key = -1;
        else if (key == Canvas.KEY_NUM8) key = -2;
        else if (key == Canvas.KEY_NUM4) key = -3;
        else if (key == Canvas.KEY_NUM6) key = -4;
        else if (key == Canvas.KEY_NUM5) key = -5;

        // Tab switching clamps rather than wraps: LEFT at tab 0 stays at 0, and RIGHT at tab 2
        // stays at 2.
        if (!browsing) {
            // --- 未浏览列表：标签页切换 + 进入列表 ---
            switch (key) {
            case -3: // LEFT -- 上一个标签页
                selectedTab--;
                if (selectedTab < 0) selectedTab = 0;
                break;
            case -4: // RIGHT -- 下一个标签页
                selectedTab++;
                if (selectedTab > 2) selectedTab = 2;
                break;
            case -2: // DOWN
            case -6: // 左软键 -- 进入列表浏览
                browsing = true;
                if (itemList != null) {
                    itemList.focused = true;
                    updateInfoPanel(0);
                }
                break;

            case -7: // 返回
                this.exitRequested = true;
                break;
            default:
                break;
            }

            // This runs after any key in tab mode, even unrelated ones, so the current tab's items
            // are reloaded and the list reset each time. After DOWN it resets the cursor to 0,
            // which matches the updateInfoPanel(0) call just made.
            switch (selectedTab) {
            case 0:
                loadItems(22);
                refreshList();
                break;
            case 1:
                loadItems(16);
                refreshList();
                break;
            case 2:
                loadItems(21);
                refreshList();
                break;
            }
            return;
        }

        // --- 列表浏览/购买模式 ---
        if (itemList != null) {
            // UP on the first row, cursor 0 to GRID_COLS − 1 (0 to 6), leaves browse mode instead
            // of scrolling. Lower rows fall through to itemList.scroll.
            if (!showConfirm) {
                // UP -- 光标在首行时退出列表浏览
                if (key == -1 && itemList.cursor >= 0 && itemList.cursor < GRID_COLS) {
                    itemList.focused = false;
                    if (itemList != null) itemList.reset();
                    browsing = false;
                    return;
                }
                // The list scrolls first, so the description and any purchase below use the cursor
                // after this key has moved it.
                itemList.scroll(key);
                if (items != null && items.length > itemList.cursor)
                    updateInfoPanel(itemList.cursor);
                switch (key) {
                case -7:
                    itemList.focused = false;
                    browsing = false;
                    return;
                case -6: // 直接购买或打开数量弹窗
                case -5:
                    // An empty cell (cursor ≥ items.length) does nothing.
                    if (items != null && items.length > itemList.cursor) {
                        // Tab 1 buys exactly one unit with no popup. The other tabs open the
                        // quantity popup starting at 1.
                        if (selectedTab == 1) {
                            if (MainCanvas.points >= getPrice(items[itemList.cursor].getId())) {
                                if (MainCanvas.inventory.freeSlots() > 0) {
                                    MainCanvas.addPoints(-getPrice(items[itemList.cursor].getId()));
                                    MainCanvas.inventory.addStack(items[itemList.cursor].getId(), 1);
                                    MainCanvas.showMessage("购买成功");
                                    break;
                                } else {
                                    MainCanvas.showMessage("背包空间不足");
                                    return;
                                }
                            } else {
                                // Not enough points raises MainCanvas.messageBox with itemType 1
                                // instead of a text message. The state is left unchanged by the
                                // return.
                                MainCanvas.messageBox.active = true;
                                MainCanvas.messageBox.itemType = 1;
                                return;
                            }
                        } else {
                            // The popup opens without checking points or canPurchase; those checks
                            // run when the player confirms.
                            quantity = 1;
                            showConfirm = true;
                            return;
                        }
                    }
                    return;
                default:
                    return;
                }
            } else {
                // --- 数量选择弹窗 ---
                switch (key) {
                // Quantity has a floor of 1. For example, 7 − 10 gives −3, which becomes 1.
                case -2: // DOWN -- 减少 10
                    quantity -= 10;
                    if (quantity <= 0) quantity = 1;
                    return;
                case -3: // LEFT -- 减少 1
                    quantity--;
                    if (quantity <= 0) quantity = 1;
                    return;
                case -4: // RIGHT -- 增加 1
                    // With a max stack of 99 and quantity 99, RIGHT gives 100, which is clamped
                    // back to 99.
                    quantity++;
                    // The count is clamped to the max stack, and a type-32 item also to its party
                    // cap.
                    if (quantity > items[itemList.cursor].getMaxStack()) {
                        quantity = items[itemList.cursor].getMaxStack();
                    }
                    if (items[itemList.cursor].getType() == 32) {
                        if (quantity > maxQuantity()) {
                            quantity = maxQuantity();
                        }
                    }
                    return;
                case -1: // UP -- 增加 10
                    // With a max stack of 99 and quantity 95, UP gives 105, which becomes 99; for
                    // type 32 it is then lowered to maxQuantity.
                    quantity += 10;
                    // Clamped as for RIGHT: to the max stack, and for type 32 to maxQuantity.
                    if (quantity > items[itemList.cursor].getMaxStack()) {
                        quantity = items[itemList.cursor].getMaxStack();
                    }
                    if (items[itemList.cursor].getType() == 32) {
                        if (quantity > maxQuantity()) {
                            quantity = maxQuantity();
                        }
                    }
                    return;
                case -6: // 确认购买
                case -5:
                    // canPurchase runs before the points check, so a refused item shows its
                    // message even when the player could afford it.
                    if (!canPurchase()) {
                        MainCanvas.showMessage("此道具不可再购买");
                        return;
                    }
                    // The cost is unit price × quantity, compared against the whole balance. With
                    // price 40 and quantity 5 the player needs 200 points.
                    if (MainCanvas.points >= getPrice(items[itemList.cursor].getId()) * quantity) {
                        if (MainCanvas.inventory.freeSlots() > 0) {
                            MainCanvas.addPoints(-getPrice(items[itemList.cursor].getId()) * quantity);
                            // Items with a max stack of 1 are added one stack per unit, so buying
                            // 3 makes three addStack calls. Otherwise one call adds the whole
                            // quantity.
                            if (items[itemList.cursor].getMaxStack() == 1) {
                                for (int i = 0; i < quantity; i++) {
                                    MainCanvas.inventory.addStack(items[itemList.cursor].getId(), 1);
                                }
                            } else MainCanvas.inventory.addStack(items[itemList.cursor].getId(), quantity);
                            MainCanvas.showMessage("购买成功");
                        } else {
                            MainCanvas.showMessage("背包空间不足");
                            return;
                        }
                    } else {
                        MainCanvas.messageBox.active = true;
                        MainCanvas.messageBox.itemType = 1;
                        return;
                    }
                    // break, unlike return, reaches the reset below, so a successful buy or the
                    // back key (-7) closes the popup and sets quantity back to 1.
                    break;
                case -7: // 关闭弹窗
                    break;
                default:
                    return;
                }
            }
            // 购买完成或关闭弹窗后重置数量
            quantity = 1;
            showConfirm = false;
        }
    }

    /**
     * Reads the item at itemList.cursor, so it assumes items is non-null and the cursor is in
     * range, as in every caller.
     */
    private boolean canPurchase() {
        // 检查道具类型
        switch (items[itemList.cursor].getType()) {
        // A type-30 item is refused while bonusFlag (double experience) is on, and also when any
        // of the 500 inventory slots already holds the same ID.
        case 30:
            if (MainCanvas.bonusFlag) return false;
            // 背包中已有同种道具则不可再购买
            int id = items[itemList.cursor].getId();
            boolean owned = false;
            // Scans all 500 inventory slots, casting each non-null entry to Item to compare IDs.
            for (int i = 0; i < 500; i++) {
                if (MainCanvas.inventory.slots[i] != null && ((Item) MainCanvas.inventory.slots[i]).getId() == id) {
                    owned = true;
                    break;
                }
            }
            if (owned) return false;
            break;
        case 32:
            // Counts party members whose hero isFinished, then adds the inventory's firstCount for
            // this ID. With 2 finished and 2 owned the total is 4, so the purchase is refused.
            int count = 0;
            for (int i = 0; i < MainCanvas.partySize; i++) {
                if (MainCanvas.heroes[MainCanvas.partyIndices[i]].isFinished()) count++;
            }
            if (count + MainCanvas.inventory.firstCount(items[itemList.cursor].getId()) >= 4) return false;
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Uses the same total as canPurchase and returns 4 − total. For example, 1 finished and 1
     * owned gives 2. At 4 or more it returns 1, not 0.
     */
    private int maxQuantity() {
        int count = 0;
        for (int i = 0; i < MainCanvas.partySize; i++) {
            if (MainCanvas.heroes[MainCanvas.partyIndices[i]].isFinished()) count++;
        }
        int total = count + MainCanvas.inventory.firstCount(items[itemList.cursor].getId());
        if (total >= 4) return 1;
        return 4 - total;
    }

    /**
     * type << 24, as a hex string, selects the data index; slot is the row and column 0 holds the
     * item ID.
     */
    private static int lookupItem(int type, int slot) {
        return MainCanvas.readValue(MainCanvas.loadDataIndex(Integer.toHexString(type << 24)), slot, 0);
    }

    /**
     * Item.fromBaseId chooses the table; the row is the low 24 bits of the ID, so 0x05000003 reads
     * row 3. Column 2 holds the category.
     */
    private static int getCategory(int itemId) {
        return MainCanvas.readValue(Item.fromBaseId(itemId), itemId & 0xFFFFFF, 2);
    }

    /**
     * Linear scan of the 34 rows of table 0x38000000: column 0 is the ID and column 1 the price.
     * The index is reloaded on each check.
     */
    private static int getPrice(int itemId) {
        for (int i = 0; i < 34; i++) {
            if (itemId == MainCanvas.readValue(MainCanvas.loadDataIndex(Integer.toHexString(0x38000000)), i, 0)) {
                return MainCanvas.readValue(MainCanvas.loadDataIndex(Integer.toHexString(0x38000000)), i, 1);
            }
        }
        // An ID not found in the table is priced 0, so it can be bought with any balance.
        return 0;
    }

    /**
     * Used when a tab is touched during browsing. It leaves browse mode, closes the popup, resets
     * quantity and loads the newly selected tab's items.
     */
    private void resetSelection() {
        itemList.focused = false;
        if (itemList != null) itemList.reset();
        browsing = false;
        quantity = 1;
        showConfirm = false;
        switch (selectedTab) {
        case 0:
            loadItems(22);
            refreshList();
            break;
        case 1:
            loadItems(16);
            refreshList();
            break;
        case 2:
            loadItems(21);
            refreshList();
            break;
        }
    }

    /**
     * 更新画面逻辑。触摸输入处理。
     */
    public final void handlePointer() {
        // == 未浏览列表：进入列表 + 标签页切换 ==
        if (!browsing) {
            // In tab mode one touch can both enter browsing (list area) and change tab or request
            // exit. Each hit test is checked independently.
            if (MainCanvas.touchDown && MainCanvas.hitTest(30, 78, 170, 120)) {
                // 进入列表浏览
                browsing = true;
                if (itemList != null) {
                    itemList.focused = true;
                    updateInfoPanel(0);
                }
            }
            // The three tab hit areas share y 6 and size 22 × 60, at x 45, 111 and 173. Only the
            // first match in this chain applies.
            if (MainCanvas.touchDown && MainCanvas.hitTest(45, 6, 22, 60)) {
                if (selectedTab != 0) {
                    selectedTab = 0;
                }
            } else if (MainCanvas.touchDown && MainCanvas.hitTest(111, 6, 22, 60)) {
                if (selectedTab != 1) {
                    selectedTab = 1;
                }
            } else if (MainCanvas.touchDown && MainCanvas.hitTest(173, 6, 22, 60)) {
                if (selectedTab != 2) {
                    selectedTab = 2;
                }
            }

            // 返回
            if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                this.exitRequested = true;
            }

            // 更新标签页商品
            switch (selectedTab) {
            // This reload runs on every call in tab mode, touched or not, so the list is rebuilt
            // and reset each update until browsing starts.
            case 0:
                loadItems(22);
                refreshList();
                break;
            case 1:
                loadItems(16);
                refreshList();
                break;
            case 2:
                loadItems(21);
                refreshList();
                break;
            }
            return;
        }

        // == 列表浏览中 ==
        if (itemList != null) {
            if (!showConfirm) {
                // --- 列表浏览 ---
                // 切换标签页
                if (MainCanvas.touchDown && MainCanvas.hitTest(45, 6, 22, 60)) {
                    // A touch on the tab already selected falls through, so the list still handles
                    // the touch.
                    if (selectedTab != 0) {
                        selectedTab = 0;
                        resetSelection();
                        return;
                    }
                } else if (MainCanvas.touchDown && MainCanvas.hitTest(111, 6, 22, 60)) {
                    if (selectedTab != 1) {
                        selectedTab = 1;
                        resetSelection();
                        return;
                    }
                } else if (MainCanvas.touchDown && MainCanvas.hitTest(173, 6, 22, 60)) {
                    if (selectedTab != 2) {
                        selectedTab = 2;
                        resetSelection();
                        return;
                    }
                }

                // The list processes the touch first, so the description and a purchase below use
                // the cursor after this touch.
                itemList.handleTouch();

                // 更新描述栏
                if (items != null && items.length > itemList.cursor)
                    updateInfoPanel(itemList.cursor);

                // 退出列表浏览
                if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                    // The exit area does not return, but it does not overlap the bottom-left buy
                    // area, so no purchase follows in the same call.
                    itemList.focused = false;
                    browsing = false;
                }

                // 直接购买或打开数量弹窗
                if (MainCanvas.touchDown && MainCanvas.hitTest(0, 300, 35, 20)) {
                    // Same purchase path as the OK key: tab 1 buys one unit directly, and other
                    // tabs open the popup.
                    if (items != null && items.length > itemList.cursor) {
                        if (selectedTab == 1) {
                            if (MainCanvas.points >= getPrice(items[itemList.cursor].getId())) {
                                if (MainCanvas.inventory.freeSlots() > 0) {
                                    MainCanvas.addPoints(-getPrice(items[itemList.cursor].getId()));
                                    MainCanvas.inventory.addStack(items[itemList.cursor].getId(), 1);
                                    MainCanvas.showMessage("购买成功");
                                    quantity = 1;
                                    showConfirm = false;
                                    return;
                                }
                                MainCanvas.showMessage("背包空间不足");
                                return;
                            }
                            MainCanvas.messageBox.active = true;
                            MainCanvas.messageBox.itemType = 1;
                            return;
                        }
                        quantity = 1;
                        showConfirm = true;
                        return;
                    }
                }
            } else {
                // --- 数量选择弹窗 ---
                if (MainCanvas.touchDown && MainCanvas.hitTest(99, 147, 18, 24)) {
                    // The touch minus and plus buttons step by 1 only; steps of 10 exist only on
                    // the keys.
                    quantity--;
                    if (quantity <= 0) quantity = 1;
                    return;
                } else if (MainCanvas.touchDown && MainCanvas.hitTest(177, 147, 18, 24)) {
                    quantity++;
                    // Clamping to maxQuantity first and the max stack second gives the smaller of
                    // the two limits, the same result as the key path's opposite order.
                    if (items[itemList.cursor].getType() == 32 && quantity > maxQuantity()) {
                        quantity = maxQuantity();
                    }
                    if (quantity > items[itemList.cursor].getMaxStack()) {
                        quantity = items[itemList.cursor].getMaxStack();
                        return;
                    }
                } else if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                    quantity = 1;
                    showConfirm = false;
                    return;
                } else if (MainCanvas.touchDown && MainCanvas.hitTest(0, 300, 35, 20)) {
                    // Confirming by touch repeats the key path's checks and the stack-per-unit
                    // rule. Success closes the popup and sets quantity back to 1.
                    if (!canPurchase()) {
                        MainCanvas.showMessage("此道具不可再购买");
                        return;
                    }
                    if (MainCanvas.points >= getPrice(items[itemList.cursor].getId()) * quantity) {
                        if (MainCanvas.inventory.freeSlots() > 0) {
                            MainCanvas.addPoints(-getPrice(items[itemList.cursor].getId()) * quantity);
                            if (items[itemList.cursor].getMaxStack() == 1) {
                                for (int i = 0; i < quantity; i++) {
                                    MainCanvas.inventory.addStack(items[itemList.cursor].getId(), 1);
                                }
                            } else MainCanvas.inventory.addStack(items[itemList.cursor].getId(), quantity);
                            MainCanvas.showMessage("购买成功");
                            quantity = 1;
                            showConfirm = false;
                            return;
                        }
                        MainCanvas.showMessage("背包空间不足");
                        return;
                    } else {
                        MainCanvas.messageBox.active = true;
                        MainCanvas.messageBox.itemType = 1;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Callback from the ItemList when an item is chosen.
     */
    public final void onListEvent(ItemList list) {
        // Registered as the listener when the ItemList is built. Events from any other list are
        // ignored.
        if (list == itemList) {
            // Same behavior as touching the "OK key" (buy directly or open confirmation)
            if (!showConfirm) {
                // Outside the popup this repeats the OK key: tab 1 buys one unit, and other tabs
                // open the popup.
                if (items != null && items.length > itemList.cursor ) {
                    if (selectedTab == 1) {
                        if (MainCanvas.points >= getPrice(items[itemList.cursor].getId())) {
                            if (MainCanvas.inventory.freeSlots() > 0) {
                                MainCanvas.addPoints(-getPrice(items[itemList.cursor].getId()));
                                MainCanvas.inventory.addStack(items[itemList.cursor].getId(), 1);
                                MainCanvas.showMessage("购买成功");
                                quantity = 1;
                                showConfirm = false;
                                return;
                            }
                            MainCanvas.showMessage("背包空间不足");
                            return;
                        }
                        MainCanvas.messageBox.active = true;
                        MainCanvas.messageBox.itemType = 1;
                        return;
                    }
                    quantity = 1;
                    showConfirm = true;
                    return;
                }
            } else {
                // Inside the popup an event confirms the purchase, with the same checks and
                // inventory rules as the OK key.
                if (!canPurchase()) {
                    MainCanvas.showMessage("此道具不可再购买");
                    return;
                }
                if (MainCanvas.points >= getPrice(items[itemList.cursor].getId()) * quantity) {
                    if (MainCanvas.inventory.freeSlots() > 0) {
                        MainCanvas.addPoints(-getPrice(items[itemList.cursor].getId()) * quantity);
                        if (items[itemList.cursor].getMaxStack() == 1) {
                            for (int i = 0; i < quantity; i++) {
                                MainCanvas.inventory.addStack(items[itemList.cursor].getId(), 1);
                            }
                        } else MainCanvas.inventory.addStack(items[itemList.cursor].getId(), quantity);
                        MainCanvas.showMessage("购买成功");
                        quantity = 1;
                        showConfirm = false;
                        return;
                    }
                    MainCanvas.showMessage("背包空间不足");
                    return;
                } else {
                    MainCanvas.messageBox.active = true;
                    MainCanvas.messageBox.itemType = 1;
                    return;
                }
            }
        }
    }
}
