/*
 * Runs a shop screen. The constructor uses the top byte of sceneId to pick how many rows of the
 * scene's item table to scan, loads the sprites, a digit font, a scrolling message box and a grid
 * list, and then fills the list with the first tab's items. handleKey and handlePointer drive one
 * shared state machine. With the detail page closed they switch tabs and reload items. With it
 * open they move the list cursor, update the message box through showItemInfo, and then either buy
 * one item at once (shop type 0) or enter buy mode, where a quantity is set and confirmed. paint
 * reads the same fields each frame and reuses one UI sprite by changing its animation and position
 * in a fixed order, while loadItems filters the scene table through listItemIds, lookupItem and
 * itemType.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 商店
 */
public final class ShopScreen2 extends BaseScreen implements Screen {

    /**
     * Expected to be 0 or 1. The tab, scroll bar and artwork branches test only these two values,
     * while the purchase branches treat every non-zero value the same as 1.
     */
    private int shopType = 0;               //商店类型

    //图片&精灵
    private Sprite uiSprite;                //商店UI精灵
    private Sprite iconSprite;              //商品图标精灵
    /**
     * Holds the current tab's items in list order, and the list cursor indexes into it. It is null
     * when the tab has no matching entries and is never an empty array, so items[0] exists
     * whenever this field is non-null.
     */
    private Item[] items;                   //商品列表
    /**
     * The adjustment code keeps this between 1 and the selected item's max stack, and it is reset
     * to 1 whenever buy mode starts or ends. The total that is shown and charged is price ×
     * quantity; for example, a price of 15 with quantity 4 gives 60.
     */
    private int quantity;                   //购买数量

    //动画&列表
    private ItemList itemList;              //商品列表
    /**
     * Built on the UI sprite and set to loop forever before the ItemList exists, so the list
     * receives it as its cursor animation.
     */
    private Animator cursor;                //列表使用的动画器

    //位图字体
    private DigitFont numberFont;           //数字字体（金钱/价格）

    //列表组件
    private int listX = 30;
    /**
     * Position, gap and row count are read only when the constructor builds the ItemList, so
     * changing them afterwards does not move or resize the list.
     */
    private int listY = 80;
    private int listGap = 5;
    private int listRows = 5;
    /**
     * Columns of the grid; a cursor below this value is on the first row when up is pressed or
     * the up arrow is touched.
     */
    private int listColumns = 7;


    //商品选择状态
    private int itemCount = 0;              //场景物品表的条目数

    //商品信息显示
    private ScrollingText messageBox;       //通用消息显示
    /**
     * Taken from part 1 of the shop-type layout in the constructor and cached, so that
     * showItemInfo can rebuild the box in the same place.
     */
    private int messageBoxX;                //消息框X坐标
    private int messageBoxY;                //消息框Y坐标
    private int messageBoxWidth;            //消息框宽度
    private int messageBoxHeight;           //消息框高度

    //页面状态
    private boolean detailOpen = false;     //详情页是否打开
    /**
     * Set by the back key or the back touch area. The owner polls it through isExitRequested, and
     * nothing in this class clears it again.
     */
    private boolean exitRequested;          //退出请求
    /**
     * Ranges over 0–4 for shop type 0 and 0–2 for shop type 1. It selects both the tab frame that
     * is drawn and the item type that is loaded.
     */
    private int tabIndex;                   //当前标签页索引
    /**
     * Only meaningful while detailOpen is true. Only the confirm key or onListEvent sets it to
     * true, and only for a non-zero shopType.
     */
    private boolean buyMode = false;        //购买模式是否开启
    /**
     * Only its top byte is used, to select the scene's item table and the row count.
     */
    private int sceneId;                    //场景/世界ID

    /**
     * 构造函数 - 初始化商店
     *
     * @param sceneId 场景/世界ID
     * @param shopType 商店类型（0或1）
     */
    public ShopScreen2(int sceneId, int shopType) {
        // Written to the MainCanvas statics before any resource loading, so shared code sees this
        // shop's scene and type.
        MainCanvas.worldId = sceneId;
        MainCanvas.shopType = shopType;
        this.sceneId = sceneId;
        this.shopType = shopType;

        // 根据场景ID设置物品数量
        switch (sceneId >> 24) {
            // The top byte of sceneId picks how many table rows listItemIds scans; for example,
            // sceneId 0x31000000 has top byte 49 and gives 154 rows. Any other top byte leaves
            // itemCount at 0, so every tab then loads no items.
            case 47:
                this.itemCount = 47;
                break;
            case 48:
                this.itemCount = 88;
                break;
            case 49:
                this.itemCount = 154;
                break;
            case 50:
                this.itemCount = 209;
                break;
        }

        // 加载菜单资源
        MainCanvas.loadMenuSprites();

        // 初始化购买数量
        this.quantity = 1;

        // 初始化精灵
        this.uiSprite = new Sprite(
            MainCanvas.loadSprite("/" + MainCanvas.toHex(16777224) + ".sprite"),
            MainCanvas.loadImage("/" + MainCanvas.toHex(33554451) + ".png")
        );

        // 初始化图标精灵
        this.iconSprite = new Sprite(
            MainCanvas.loadSprite("/" + MainCanvas.toHex(16777234) + ".sprite"),
            MainCanvas.loadImage("/" + MainCanvas.toHex(33554454) + ".png")
        );

        // 初始化动画器
        if (this.cursor == null) {
            this.cursor = new Animator(this.uiSprite);
            this.cursor.repeatsLeft = -1;  // 无限循环
            this.cursor.start(30);
        }

        // 初始化消息框（显示商品名称）
        if (this.messageBox == null) {
            // 根据商店类型设置初始动画帧
            if (this.shopType == 0) {
                // Selected first so that the part-1 geometry read just below comes from this shop
                // type's layout.
                this.uiSprite.setAnimation(68, true);
            } else if (this.shopType == 1) {
                this.uiSprite.setAnimation(66, true);
            }

            // 获取消息框位置和尺寸
            this.messageBoxX = this.uiSprite.getX(1);
            this.messageBoxY = this.uiSprite.getY(1);
            this.messageBoxWidth = this.uiSprite.getWidth(1);
            this.messageBoxHeight = this.uiSprite.getHeight(1);

            // 创建消息框并设置初始行
            this.messageBox = new ScrollingText("初始化",
                0xFFFFFF,
                this.messageBoxX, this.messageBoxY, this.messageBoxWidth, this.messageBoxHeight);
            this.messageBox.addLine("初始化", 0);
        }

        // 初始化位图字体（数字显示：数量、价格、金钱）
        this.numberFont = new DigitFont(
            "0123456789%".toCharArray(),  // 数字字符集
            6, 8,                         // 字符尺寸：6x8像素
            "/" + MainCanvas.toHex(301989889) + ".png"
        );

        // 初始化商品列表组件
        this.itemList = new ItemList(301989888, this.cursor,
            this.listX, this.listY, this.listGap, this.listRows, listColumns,
            2, this.items, null, this);

        // 为不同类型的商店设置滚动条和加载商品
        if (this.shopType == 0) {
            // The list was built while items was still null, so loadItems supplies the first items
            // through setItems. Shop type 0 starts on item type 0 and type 1 on item type 22,
            // which matches tab 0 in the tab tables used by the input handlers.
            this.itemList.setScrollBar(this.uiSprite, 68, 3);
            this.loadItems(0);
        } else if (this.shopType == 1) {
            this.itemList.setScrollBar(this.uiSprite, 66, 3);
            this.loadItems(22);
        }

        // 禁用列表焦点（初始不选中）
        this.itemList.focused = false;
    }

    /**
     * 刷新物品列表
     * 重置列表组件的选择状态
     */
    private void refreshItemList() {
        if (this.itemList != null) {
            this.itemList.reset();
        }
    }



    /**
     * 销毁 - 释放所有资源
     */
    public final void dispose() {
        // 释放精灵资源
        MainCanvas.releaseSprite(this.uiSprite, true);
        // Both sprites are released and every field is nulled. paint dereferences uiSprite and
        // numberFont directly, so it cannot run after dispose.
        MainCanvas.releaseSprite(this.iconSprite, true);

        // 清空引用
        this.uiSprite = null;
        this.iconSprite = null;
        this.items = null;

        // 释放列表组件
        if (this.itemList != null) {
            this.itemList.release();
            this.itemList = null;
        }

        // 清空动画器
        this.cursor = null;

        // 释放数字字体
        if (this.numberFont != null) {
            this.numberFont.release();
            this.numberFont = null;
        }
    }

    /**
     * 检查退出请求
     *
     * @return 是否请求退出界面
     */
    public final boolean isExitRequested() {
        return this.exitRequested;
    }

    /**
     * 绘制 - 渲染商店界面
     *
     * @param g 图形上下文
     */
    public final void paint(Graphics g) {
        // 绘制背景框架
        this.uiSprite.setAnimation(4, true);
        // Drawn first as the backdrop, and every later draw is layered over it in call order.
        this.uiSprite.paint(g);

        // 根据商店类型设置动画
        if (this.shopType == 0) {
            // Switched to the shop-type layout before the fill below. The cleared rectangle is
            // therefore part 0 of that layout, and the same animation is then painted over it.
            this.uiSprite.setAnimation(68, true);
        } else if (this.shopType == 1) {
            this.uiSprite.setAnimation(66, true);
        }

        // 绘制图标精灵
        this.iconSprite.setAnimation(6, true);
        this.iconSprite.paint(g);

        // 清空绘制区域
        g.setColor(0x0A3241);
        // Filled after the icon sprite and before the layout, so this box covers whatever the
        // backdrop and the icon drew inside part 0.
        g.fillRect(this.uiSprite.getX(0), this.uiSprite.getY(0),
            this.uiSprite.getWidth(0), this.uiSprite.getHeight(0));

        // 绘制UI并绘制详情背景
        this.uiSprite.paint(g);
        this.uiSprite.setAnimation(12, true);
        // Position changes stay on the shared sprite. This is why it is returned to (0, 0) once
        // these offset draws are done.
        this.uiSprite.setPosition(240, 320);
        this.uiSprite.paint(g);

        // 绘制详情页边框（商品详情面板）
        if (!this.detailOpen) {
            // 详情页关闭时：绘制默认标题
            this.uiSprite.setAnimation(13, true);
            this.uiSprite.setPosition(0, 320);
            this.uiSprite.paint(g);
        } else {
            // 详情页打开时：只有选中商品才显示详情
            if (this.items != null && this.itemList != null &&
                this.items.length > this.itemList.cursor) {
                // This is the same panel as in the closed case. While the page is open it is drawn
                // only when the cursor points at an existing item, so cursor 3 with 3 items hides
                // it.
                this.uiSprite.setAnimation(13, true);
                this.uiSprite.setPosition(0, 320);
                this.uiSprite.paint(g);
            }
        }

        // 恢复UI精灵位置
        this.uiSprite.setPosition(0, 0);

        // 绘制标签页（Tab：物品分类）
        if (this.shopType == 0) {
            this.uiSprite.setAnimation(69, true);
        } else if (this.shopType == 1) {
            this.uiSprite.setAnimation(67, true);
        }
        // The frame number equals tabIndex, so tab 3 draws frame 3 of the tab strip animation.
        this.uiSprite.setFrame(this.tabIndex);
        this.uiSprite.paint(g);

        // 绘制选中标签页高亮
        if (this.detailOpen) {
            if (this.shopType == 0) {
                this.uiSprite.setAnimation(74, true);
            } else if (this.shopType == 1) {
                this.uiSprite.setAnimation(75, true);
            }
            this.uiSprite.setFrame(this.tabIndex);
            this.uiSprite.paint(g);
        }

        // 绘制金币数字（现有金币）
        this.uiSprite.setAnimation(66, true);
        // Glyphs are 6 px wide, so the coin text is centred in part 4. With a part width of 60 and
        // 4000 coins (4 digits, 24 px), it starts 18 px in. Animation 66 is selected for every
        // shop type before part 4 and, below, part 2 are read.
        this.numberFont.drawString(g, String.valueOf(MainCanvas.coins),
            this.uiSprite.getX(4) + (this.uiSprite.getWidth(4)
                - String.valueOf(MainCanvas.coins).length() * 6) / 2,
            this.uiSprite.getY(4) + 2, Graphics.LEFT, Graphics.TOP);

        // 绘制当前商品的总价（数量 × 单价）
        if (this.itemList != null) {
            if (this.detailOpen && this.items != null &&
                this.items.length > this.itemList.cursor) {
                // The total is computed at draw time from the current quantity, so it follows
                // every change from key or touch on the next frame.
                this.numberFont.drawString(g,
                    String.valueOf(this.items[this.itemList.cursor].getPrice() * this.quantity),
                    this.uiSprite.getX(2), this.uiSprite.getY(2) + 1, Graphics.LEFT, Graphics.TOP);
            }
        }

        if (this.itemList != null) {
            // 绘制商品列表
            this.itemList.paint(g);

            // 绘制选中商品的信息
            if (this.detailOpen) {
                int index = this.itemList.cursor;
                // scroll() is called once per paint. The message box text therefore advances one
                // step per frame, and only while the detail page is open with the cursor on an
                // item.
                if (this.itemList != null && this.items != null && index < this.items.length
                    && this.itemList.cursor == index && this.items[index] != null
                    && this.messageBox != null) {
                    this.messageBox.paint(g);
                    this.messageBox.scroll();
                }
            }

            // 绘制物品数量显示（购买模式）
            if (this.buyMode) {
                // 绘制数量背景
                this.uiSprite.setAnimation(70, true);
                // Drawn at a fixed position. Parts 0–2 of animation 70 then give the quantity box
                // and the minus and plus button positions.
                this.uiSprite.setPosition(38, 143);
                this.uiSprite.paint(g);

                // 绘制当前购买数量
                this.numberFont.drawString(g, String.valueOf(this.quantity),
                    this.uiSprite.getX(0) + (this.uiSprite.getWidth(0)
                        - String.valueOf(this.quantity).length() * 6) / 2,
                    this.uiSprite.getY(0), Graphics.LEFT, Graphics.TOP);

                // Read before switching to animations 81 and 82, because those calls replace the
                // animation whose parts hold these positions.
                int minusX = this.uiSprite.getX(1);
                int plusX = this.uiSprite.getX(2);
                int btnY = this.uiSprite.getY(1);

                // 绘制数量增减按钮（仅商店2）
                if (this.shopType != 0) {
                    // 减少按钮
                    this.uiSprite.setAnimation(81, true);
                    this.uiSprite.setPosition(minusX, btnY);
                    this.uiSprite.paint(g);

                    // 增加按钮
                    this.uiSprite.setAnimation(82, true);
                    this.uiSprite.setPosition(plusX, btnY);
                    this.uiSprite.paint(g);
                }

                // 恢复UI精灵位置
                this.uiSprite.setPosition(0, 0);
            }
        }
    }

    //--------------------物品相关--------------------------


    /**
     * 加载物品列表 - 根据物品类型加载物品
     *
     * @param itemType 物品类型（11表示不加载任何物品）
     */
    private void loadItems(int itemType) {
        Item[] loadedItems = null;

        // Item type 11 short-circuits to an empty tab without scanning the table.
        if (itemType != 11) {
            // 获取物品ID列表
            int[] itemIds = listItemIds(sceneId, itemType);

            // listItemIds returns null rather than an empty array, so loadedItems stays null when
            // nothing matches.
            if (itemIds != null) {
                // 创建Item对象数组
                loadedItems = new Item[itemIds.length];
                for (int i = 0; i < itemIds.length; i++) {
                    loadedItems[i] = new Item(itemIds[i]);
                }
            }
        }

        // 复制物品列表到成员变量
        this.items = null;
        if (loadedItems != null) {
            // Copied element by element into a fresh array. When nothing matched, items stays null
            // rather than empty.
            this.items = new Item[loadedItems.length];
            for (int i = 0; i < loadedItems.length; i++) {
                this.items[i] = loadedItems[i];
            }
        }

        // 将物品列表传递给列表组件
        if (this.itemList != null) {
            // The list is handed the new array or null, which keeps it in step with the field
            // after every tab load.
            this.itemList.setItems(this.items, null);
        }
    }

    /**
     * 列出场景物品表中属于指定类型的物品ID
     *
     * @param sceneId 场景/世界ID
     * @param itemType 物品类型（21、22、23为组合类型）
     * @return 物品ID数组，没有匹配时为null
     */
    private int[] listItemIds(int sceneId, int itemType) {
        // Matches are gathered in a fixed 200-slot buffer and then copied into an exact-length
        // array.
        int[] ids = new int[200];
        int count = 0;
        // Scans the first itemCount rows of the scene table in order. Each test calls lookupItem
        // again for the same row, and each call looks up the table index anew.
        for (int i = 0; i < this.itemCount; i++) {
            // For example, if the rows have types 9, 4 and 10, filter 22 returns the first and
            // third ids in row order, while filter 4 returns only the second.
            if (itemType == 21) {
                // 类型21包含类型12、13、14
                if (itemType(lookupItem(sceneId, i)) == 12 || itemType(lookupItem(sceneId, i)) == 13
                    || itemType(lookupItem(sceneId, i)) == 14) {
                    ids[count] = lookupItem(sceneId, i);
                    count++;
                }
            } else if (itemType == 22) {
                // 类型22包含类型9、10
                if (itemType(lookupItem(sceneId, i)) == 9 || itemType(lookupItem(sceneId, i)) == 10) {
                    ids[count] = lookupItem(sceneId, i);
                    count++;
                }
            } else if (itemType == 23) {
                // 类型23包含类型2、3
                if (itemType(lookupItem(sceneId, i)) == 2 || itemType(lookupItem(sceneId, i)) == 3) {
                    ids[count] = lookupItem(sceneId, i);
                    count++;
                }
            } else if (itemType(lookupItem(sceneId, i)) == itemType) {
                ids[count] = lookupItem(sceneId, i);
                count++;
            }
        }
        // No match gives null, which loadItems then stores as a null items array.
        if (count <= 0) {
            return null;
        }
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = ids[i];
        }
        return result;
    }


    /**
     * 显示物品详情（键盘选择时）
     *
     * @param index 当前选中的物品索引
     */
    private void showItemInfo(int index) {
        // Callers must pass an index below items.length, because only null checks are made here.
        // Since items is never empty when non-null, index 0 is always valid.
        if (this.items != null && this.items[index] != null) {
            // 获取物品描述（副标题）
            String description = this.items[index].getNote();

            if (description != null) {
                // 有描述：描述 + 物品名称
                switch (messageBox.lineCount) {
                    case 0:
                        // 没有文本：创建新消息框
                        this.messageBox = null;
                        // Rebuilt with the geometry cached in the constructor, so the box stays in
                        // the same place.
                        this.messageBox = new ScrollingText(description, 0xFFFFFF,
                            this.messageBoxX, this.messageBoxY,
                            this.messageBoxWidth, this.messageBoxHeight);
                        this.messageBox.addLine(this.items[index].getName(), 0xFFCC42);
                        break;

                    case 1:
                        // 一行文本：更新描述并追加名称
                        this.messageBox.setLine(0, description, 0xFFFFFF);
                        this.messageBox.addLine(this.items[index].getName(), 0xFFCC42);
                        break;

                    case 2:
                        // 两行文本：更新描述和名称
                        this.messageBox.setLine(0, description, 0xFFFFFF);
                        this.messageBox.setLine(1, this.items[index].getName(), 0xFFCC42);
                        break;
                }
            } else {
                // 无描述：只显示物品名称
                switch (messageBox.lineCount) {
                    case 0:
                        this.messageBox = null;
                        this.messageBox = new ScrollingText(this.items[index].getName(), 0,
                            this.messageBoxX, this.messageBoxY,
                            this.messageBoxWidth, this.messageBoxHeight);
                        break;

                    case 1:
                        // 只有一行文本：更新文本内容和颜色
                        this.messageBox.setLine(0, this.items[index].getName(), 0xFFCC42);
                        break;

                    case 2:
                        // 两行文本：清空并设置新文本
                        this.messageBox = null;
                        this.messageBox = new ScrollingText(this.items[index].getName(), 0xFFCC42,
                            this.messageBoxX, this.messageBoxY,
                            this.messageBoxWidth, this.messageBoxHeight);
                        break;
                }
            }
        }
    }

    /**
     * 按键处理 - 处理所有用户交互
     * 核心功能：根据当前模式（详情/购买）分发按键事件
     *
     * @param keyCode 按键码
     * 按键映射：
     * - keyCode 50 ('2') = 上 → -1
     * - keyCode 56 ('8') = 下 → -2
     * - keyCode 52 ('4') = 左 → -3
     * - keyCode 54 ('6') = 右 → -4
     * - keyCode 53 ('5') = OK → -5
     */
    public final void handleKey(int keyCode) {
        // 将键码映射到控制命令
        if (keyCode == Canvas.KEY_NUM2) {
            // Numeric keys are folded onto the same negative codes as the direction keys, so the
            // switches below handle both. Codes that are already negative pass through unchanged.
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

        // In the closed state, keys change tabs, open the detail page or request exit.
        if (!this.detailOpen) {
            // 详情页关闭模式：物品选择模式
            switch (keyCode) {
                case -6:
                case -2:
                    // 左软键或下键：打开商品详情页
                    this.detailOpen = true;
                    if (this.itemList != null) {
                        this.itemList.focused = true;
                        // Item 0 is shown without a length check. That is valid whenever items is
                        // non-null, because loadItems never stores an empty array.
                        this.showItemInfo(0);
                    }
                    break;

                case -3:
                    // 左键：切换到上一个标签页
                    this.tabIndex = this.tabIndex - 1;
                    // Clamped rather than wrapped, so pressing left on tab 0 stays on 0.
                    if (this.tabIndex < 0) {
                        this.tabIndex = 0;
                    }
                    break;

                case -4:
                    // 右键：切换到下一个标签页
                    this.tabIndex = this.tabIndex + 1;
                    // The upper bound per shop type matches the tab tables below: 5 tabs for type
                    // 0 and 3 for type 1.
                    if (this.shopType == 0) {
                        // 商店1：最多5个标签页（0-4）
                        if (this.tabIndex > 4) {
                            this.tabIndex = 4;
                        }
                    } else if (this.shopType == 1) {
                        // 商店2：最多3个标签页（0-2）
                        if (this.tabIndex > 2) {
                            this.tabIndex = 2;
                        }
                    }
                    break;

                case -7:
                    // 返回键：退出商店
                    this.exitRequested = true;
                    break;
            }

            // 根据标签页加载对应的物品类型
            if (this.shopType == 0) {
                // This runs after every key in the closed state, not only after a tab change, so
                // any key reloads the current tab's items and resets the list. For shop type 0 the
                // tab-to-type map is 0→0, 1→5, 2→1, 3→4 and 4→23, where 23 is a group filter in
                // listItemIds.
                switch (this.tabIndex) {
                    case 0:
                        this.loadItems(0);
                        this.refreshItemList();
                        break;
                    case 1:
                        this.loadItems(5);
                        this.refreshItemList();
                        break;
                    case 2:
                        this.loadItems(1);
                        this.refreshItemList();
                        break;
                    case 3:
                        this.loadItems(4);
                        this.refreshItemList();
                        break;
                    case 4:
                        this.loadItems(23);
                        this.refreshItemList();
                        break;
                }
            } else if (this.shopType == 1) {
                // For shop type 1 the map is 0→22, 1→15 and 2→21, where 21 and 22 are group
                // filters in listItemIds.
                switch (this.tabIndex) {
                    case 0:
                        this.loadItems(22);
                        this.refreshItemList();
                        break;
                    case 1:
                        this.loadItems(15);
                        this.refreshItemList();
                        break;
                    case 2:
                        this.loadItems(21);
                        this.refreshItemList();
                        break;
                }
            }
        } else if (this.itemList != null) {
            // 详情页打开模式：物品购买模式
            if (this.buyMode) {
                // 购买数量调整模式
                switch (keyCode) {
                    // Confirming in buy mode requires coins ≥ price × quantity and at least one
                    // free inventory slot; for example, price 15 with quantity 4 needs 60 coins. A
                    // failure shows a message and returns with buy mode still on, so the quantity
                    // can be adjusted.
                    case -6:
                    case -5:
                        // 左软键或 OK 键：确认购买
                        if (MainCanvas.coins >=
                            this.items[this.itemList.cursor].getPrice() * this.quantity) {
                            // 检查背包空间
                            if (MainCanvas.inventory.freeSlots() > 0) {
                                // 减少金币
                                MainCanvas.addCoins(
                                    -(this.items[this.itemList.cursor].getPrice() * this.quantity));

                                // 添加物品到背包（最大堆叠为1的物品逐个添加，其余批量添加）
                                if (this.items[this.itemList.cursor].getMaxStack() == 1) {
                                    // Items with a max stack of 1 are added as quantity separate
                                    // single stacks, and all other items as one stack of quantity.
                                    for (int i = 0; i < this.quantity; i++) {
                                        MainCanvas.inventory.addStack(
                                            this.items[this.itemList.cursor].getId(), 1);
                                    }
                                } else {
                                    MainCanvas.inventory.addStack(
                                        this.items[this.itemList.cursor].getId(), this.quantity);
                                }

                                // 成功消息
                                MainCanvas.showMessage("购买成功");
                            } else {
                                MainCanvas.showMessage("背包空间不足");
                                return;
                            }
                        } else {
                            MainCanvas.showMessage("金钱不足");
                            return;
                        }
                        // On success this breaks to the shared reset below, which ends buy mode
                        // and sets quantity back to 1.
                        break;

                    case -4:
                        // 增加数量
                        this.quantity++;
                        // Capped at the item's max stack, so with a max of 10 and quantity 10,
                        // pressing right stays at 10.
                        if (this.quantity > this.items[this.itemList.cursor].getMaxStack()) {
                            this.quantity = this.items[this.itemList.cursor].getMaxStack();
                        }
                        // Adjustment keys return early, so the reset below is skipped and buy mode
                        // stays on.
                        return;

                    case -3:
                        // 减少数量
                        this.quantity--;
                        // Floored at 1, so a quantity of 0 can never be charged.
                        if (this.quantity <= 0) {
                            this.quantity = 1;
                        }
                        return;

                    case -2:
                        // 减少10件
                        this.quantity -= 10;
                        // For example, 7 − 10 = −3, which is floored to 1.
                        if (this.quantity <= 0) {
                            this.quantity = 1;
                        }
                        return;

                    case -1:
                        // 增加10件
                        this.quantity += 10;
                        // For example, 7 + 10 = 17, which is capped to a max stack of 10.
                        if (this.quantity > this.items[this.itemList.cursor].getMaxStack()) {
                            this.quantity = this.items[this.itemList.cursor].getMaxStack();
                        }
                        return;

                    // Back breaks to the shared reset without buying anything, leaving the detail
                    // page open.
                    case -7:
                        // 返回键：退出购买模式
                        break;

                    default:
                        // Unlisted keys are ignored and keep the current quantity and buy mode.
                        return;
                }

                // 重置购买状态
                this.quantity = 1;
                this.buyMode = false;
            } else {
                // 物品列表浏览模式（非购买模式）

                // 处理方向键移动（调用 ItemList 的滚动方法）
                if (keyCode == -1) {
                    // 上键：光标在第一页时关闭详情页
                    if (this.itemList.cursor >= 0 && this.itemList.cursor < this.listColumns) {
                        // Up on the first row, which is indices 0 to listColumns − 1 (0–6 with 7
                        // columns), closes the detail page before the list sees the key, so no
                        // scroll happens.
                        this.itemList.focused = false;
                        if (this.itemList != null) {
                            this.itemList.reset();
                        }
                        this.detailOpen = false;
                        return;
                    }
                }
                // Every key, including confirm and back, reaches the list before the switch below.
                // A confirm therefore acts on whatever item is under the cursor after the list has
                // processed the key.
                this.itemList.scroll(keyCode);

                // 显示当前选中物品信息
                if (this.items != null && this.items.length > this.itemList.cursor) {
                    // The message box follows the cursor after each key.
                    this.showItemInfo(this.itemList.cursor);
                }

                switch (keyCode) {
                    case -6:
                    case -5:
                        // 左软键或 OK 键 = 确认购买
                        if (this.items != null && this.items.length > this.itemList.cursor) {
                            // Shop type 0 buys one item at once at the single price, while other
                            // types open buy mode with quantity 1.
                            if (this.shopType == 0) {
                                // 商店1：直接购买，购买数量 = 1
                                if (MainCanvas.coins >= this.items[this.itemList.cursor].getPrice()) {
                                    // 检查背包空间
                                    if (MainCanvas.inventory.freeSlots() > 0) {
                                        // 减少金币
                                        MainCanvas.addCoins(
                                            -this.items[this.itemList.cursor].getPrice());

                                        // 添加物品（购买数量固定为1）
                                        MainCanvas.inventory.addStack(
                                            this.items[this.itemList.cursor].getId(), 1);

                                        // 成功消息
                                        MainCanvas.showMessage("购买成功");

                                        // 重置购买状态
                                        this.quantity = 1;
                                        this.buyMode = false;
                                    } else {
                                        MainCanvas.showMessage("背包空间不足");
                                        return;
                                    }
                                } else {
                                    MainCanvas.showMessage("金钱不足");
                                    return;
                                }
                            } else {
                                // 商店2：进入购买数量选择模式
                                this.quantity = 1;
                                this.buyMode = true;
                            }
                        }
                        break;

                    case -7:
                        // 返回键：关闭详情页，重置列表状态
                        this.itemList.focused = false;
                        this.detailOpen = false;
                        break;
                }
            }
        }
    }

    // 关闭详情页与购买模式，并重新加载当前标签页的物品
    private void resetSelection() {
        // Used by tab taps in the detail state. It reloads the items even when the tapped tab is
        // already the current one.
        this.itemList.focused = false;
        this.detailOpen = false;
        this.quantity = 1;
        this.buyMode = false;

        // Uses the same tab-to-type map as handleKey.
        if (this.shopType == 0) {
            switch (this.tabIndex) {
                case 0:
                    this.loadItems(0);
                    this.refreshItemList();
                    break;
                case 1:
                    this.loadItems(5);
                    this.refreshItemList();
                    break;
                case 2:
                    this.loadItems(1);
                    this.refreshItemList();
                    break;
                case 3:
                    this.loadItems(4);
                    this.refreshItemList();
                    break;
                case 4:
                    this.loadItems(23);
                    this.refreshItemList();
                    break;
            }
        } else if (this.shopType == 1) {
            switch (this.tabIndex) {
                case 0:
                    this.loadItems(22);
                    this.refreshItemList();
                    break;
                case 1:
                    this.loadItems(15);
                    this.refreshItemList();
                    break;
                case 2:
                    this.loadItems(21);
                    this.refreshItemList();
                    break;
            }
        }
    }

    /**
     * 触摸屏更新 - 处理所有触摸交互
     *
     * 功能：
     * 1. 标签页点击切换
     * 2. 物品列表点击选择
     * 3. 购买数量调整按钮
     * 4. 购买确认/取消
     * 5. 返回按钮处理
     */
    public final void handlePointer() {
            // Runs on each pointer press, so the touch checks depend on touchDown being set by
            // MainCanvas for the current press.
            if (!this.detailOpen) {
                // 详情页关闭模式：处理标签页和物品选择
                if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                    // 点击返回按钮：退出商店界面
                    this.exitRequested = true;
                }
                else if (MainCanvas.touchDown && MainCanvas.hitTest(30, 78, 170, 120)) {
                    // 点击物品列表：打开商品详情页
                    this.detailOpen = true;
                    // Opening by touch shows item 0, just like opening with a key in handleKey.
                    if (this.itemList != null) {
                        this.itemList.focused = true;
                        this.showItemInfo(0);
                    }
                }
                // The tab areas form one else-if chain, so only the first matching area takes
                // effect. For shop type 0 they sit at x 25, 70, 111, 152 and 193.
                if (this.shopType == 0) {
                    // 商店1：点击标签页切换分类
                    if (MainCanvas.touchDown && MainCanvas.hitTest(25, 5, 22, 60)) {
                        if (this.tabIndex != 0) {
                            this.tabIndex = 0;
                        }
                    } else if (MainCanvas.touchDown && MainCanvas.hitTest(70, 5, 22, 60)) {
                        if (this.tabIndex != 1) {
                            this.tabIndex = 1;
                        }
                    } else if (MainCanvas.touchDown && MainCanvas.hitTest(111, 5, 22, 60)) {
                        if (this.tabIndex != 2) {
                            this.tabIndex = 2;
                        }
                    } else if (MainCanvas.touchDown && MainCanvas.hitTest(152, 5, 22, 60)) {
                        if (this.tabIndex != 3) {
                            this.tabIndex = 3;
                        }
                    } else if (MainCanvas.touchDown && MainCanvas.hitTest(193, 5, 22, 60)) {
                        if (this.tabIndex != 4) {
                            this.tabIndex = 4;
                        }
                    }
                } else if (this.shopType == 1) {
                    // 商店2：点击标签页切换分类
                    if (MainCanvas.touchDown && MainCanvas.hitTest(45, 6, 22, 60)) {
                        if (this.tabIndex != 0) {
                            this.tabIndex = 0;
                        }
                    } else if (MainCanvas.touchDown && MainCanvas.hitTest(111, 6, 22, 60)) {
                        if (this.tabIndex != 1) {
                            this.tabIndex = 1;
                        }
                    } else if (MainCanvas.touchDown && MainCanvas.hitTest(173, 6, 22, 60)) {
                        if (this.tabIndex != 2) {
                            this.tabIndex = 2;
                        }
                    }
                }

                // 根据标签切换加载对应的物品类型
                if (this.shopType == 0) {
                    // 商店1
                    switch (this.tabIndex) {
                        // This load runs on every pointer call in the closed state, whether or not
                        // a tab was hit, and reloads the current tab's items.
                        case 0:
                            this.loadItems(0);
                            this.refreshItemList();
                            break;
                        case 1:
                            this.loadItems(5);
                            this.refreshItemList();
                            break;
                        case 2:
                            this.loadItems(1);
                            this.refreshItemList();
                            break;
                        case 3:
                            this.loadItems(4);
                            this.refreshItemList();
                            break;
                        case 4:
                            this.loadItems(23);
                            this.refreshItemList();
                            break;
                    }
                } else if (this.shopType == 1) {
                    // 商店2
                    switch (this.tabIndex) {
                        case 0:
                            this.loadItems(22);
                            this.refreshItemList();
                            break;
                        case 1:
                            this.loadItems(15);
                            this.refreshItemList();
                            break;
                        case 2:
                            this.loadItems(21);
                            this.refreshItemList();
                            break;
                    }
                }
            } else {
                // 详情页打开模式：处理标签页和物品列表
                if (this.shopType == 0) {
                    // 商店1：标签页切换（点击重置选择状态）
                    if (MainCanvas.touchDown && MainCanvas.hitTest(25, 5, 22, 60)) {
                        if (this.tabIndex != 0) {
                            this.tabIndex = 0;
                        }
                        // In the detail state, any tab tap, including one on the current tab, goes
                        // through resetSelection, which closes the detail page and buy mode and
                        // reloads the items.
                        resetSelection();
                    } else if (MainCanvas.touchDown && MainCanvas.hitTest(70, 5, 22, 60)) {
                        if (this.tabIndex != 1) {
                            this.tabIndex = 1;
                        }
                        resetSelection();
                    } else if (MainCanvas.touchDown && MainCanvas.hitTest(111, 5, 22, 60)) {
                        if (this.tabIndex != 2) {
                            this.tabIndex = 2;
                        }
                        resetSelection();
                    } else if (MainCanvas.touchDown && MainCanvas.hitTest(152, 5, 22, 60)) {
                        if (this.tabIndex != 3) {
                            this.tabIndex = 3;
                        }
                        resetSelection();
                    } else if (MainCanvas.touchDown && MainCanvas.hitTest(193, 5, 22, 60)) {
                        if (this.tabIndex != 4) {
                            this.tabIndex = 4;
                        }
                        resetSelection();
                    }
                } else if (this.shopType == 1) {
                    // 商店2：标签页切换（点击重置选择状态）
                    if (MainCanvas.touchDown && MainCanvas.hitTest(45, 6, 22, 60)) {
                        if (this.tabIndex != 0) {
                            this.tabIndex = 0;
                        }
                        resetSelection();
                    } else if (MainCanvas.touchDown && MainCanvas.hitTest(111, 6, 22, 60)) {
                        if (this.tabIndex != 1) {
                            this.tabIndex = 1;
                        }
                        resetSelection();
                    } else if (MainCanvas.touchDown && MainCanvas.hitTest(173, 6, 22, 60)) {
                        if (this.tabIndex != 2) {
                            this.tabIndex = 2;
                        }
                        resetSelection();
                    }
                }

                // 触摸事件传递给物品列表组件
                if (this.itemList != null) {
                    // In the browse state, back closes the detail page and the arrows reuse
                    // handleKey. The list then handles the press itself, and the message box
                    // follows the cursor.
                    if (!this.buyMode) {
                        // 物品列表浏览模式

                        // 处理返回按钮
                        if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                            this.itemList.focused = false;
                            this.detailOpen = false;
                        }
                        // 处理向上箭头按钮
                        else if (MainCanvas.touchDown && MainCanvas.hitTest(210, 70, 18, 16)) {
                            // Forwards up only when the cursor is beyond the first row; on the
                            // first row handleKey(-1) would close the detail page, so the arrow
                            // does nothing there.
                            if (this.itemList.cursor < 0 || this.itemList.cursor >= this.listColumns) {
                                this.handleKey(-1);
                            }
                        }
                        // 处理向下箭头按钮
                        else if (MainCanvas.touchDown && MainCanvas.hitTest(210, 190, 18, 16)) {
                            // Down reuses handleKey(-2), so the list scrolls and the message box
                            // refreshes exactly as with the key.
                            this.handleKey(-2);
                        }

                        // 调用 ItemList 的触摸处理
                        this.itemList.handleTouch();

                        // 显示当前选中物品信息
                        if (this.items != null && this.items.length > this.itemList.cursor) {
                            this.showItemInfo(this.itemList.cursor);
                        }
                    } else {
                        // 购买数量调整模式

                        // 减少数量按钮
                        if (MainCanvas.touchDown && MainCanvas.hitTest(99, 147, 18, 24)) {
                            // Touch buttons step by one only; the steps of ten exist only on keys.
                            this.quantity--;
                            if (this.quantity <= 0) {
                                this.quantity = 1;
                            }
                        }
                        // 增加数量按钮
                        else if (MainCanvas.touchDown && MainCanvas.hitTest(177, 147, 18, 24)) {
                            this.quantity++;
                            if (this.quantity > this.items[this.itemList.cursor].getMaxStack()) {
                                this.quantity = this.items[this.itemList.cursor].getMaxStack();
                            }
                        }
                        // 返回按钮：退出购买模式
                        else if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                            // Back leaves buy mode but keeps the detail page open.
                            this.quantity = 1;
                            this.buyMode = false;
                        }
                        // 确认购买按钮
                        else if (MainCanvas.touchDown && MainCanvas.hitTest(0, 300, 35, 20)) {
                            // 执行购买
                            if (MainCanvas.coins >=
                                this.items[this.itemList.cursor].getPrice() * this.quantity) {
                                // 检查背包空间
                                if (MainCanvas.inventory.freeSlots() > 0) {
                                    // 减少金币
                                    MainCanvas.addCoins(
                                        -(this.items[this.itemList.cursor].getPrice() * this.quantity));

                                    // 添加物品（最大堆叠为1的物品逐个添加，其余批量添加）
                                    if (this.items[this.itemList.cursor].getMaxStack() == 1) {
                                        // Touch confirm uses the same coin check, the same slot
                                        // check and the same stacking rule as the key confirm.
                                        for (int i = 0; i < this.quantity; i++) {
                                            MainCanvas.inventory.addStack(
                                                this.items[this.itemList.cursor].getId(), 1);
                                        }
                                    } else {
                                        MainCanvas.inventory.addStack(
                                            this.items[this.itemList.cursor].getId(), this.quantity);
                                    }

                                    // 成功消息
                                    MainCanvas.showMessage("购买成功");

                                    // 重置购买状态
                                    this.quantity = 1;
                                    // On success buy mode is ended here, because no shared reset
                                    // follows in this branch.
                                    this.buyMode = false;
                                } else {
                                    // A failure returns with buy mode still on, so the quantity
                                    // can be adjusted and tried again.
                                    MainCanvas.showMessage("背包空间不足");
                                    return;
                                }
                            } else {
                                MainCanvas.showMessage("金钱不足");
                                return;
                            }
                        }
                    }
                }
            }
    }
//--------------------物品相关方法--------------------------

    /**
     * 读取场景物品表中的一项
     *
     * @param sceneId 场景/世界ID（只使用高8位）
     * @param index 物品表中的序号
     * @return 物品ID
     */
    private static int lookupItem(int sceneId, int index) {
        // 按场景ID的十六进制字符串查找数据表
        int table = MainCanvas.loadDataIndex(Integer.toHexString(sceneId >> 24 << 24));

        // 从数据表中读取物品ID值
        return MainCanvas.readValue(table, index, 0);
    }

    /**
     * 获取物品类型
     *
     * @param combinedId 物品ID（高8位为分类，低24位为分类内序号）
     * @return 物品类型
     */
    private static int itemType(int combinedId) {

        // 查找物品分类数据表
        int table = Item.fromBaseId(combinedId);


        // 从分类数据表中读取物品类型
        return MainCanvas.readValue( table, combinedId & 0xFFFFFF, 2);
    }

    /**
     * 物品确认回调
     *
     * @param list 触发回调的物品列表
     */
    public final void onListEvent(ItemList list) {
        // 确保来源是当前列表且数据有效
        if (list == this.itemList && this.items != null &&
            this.items.length > this.itemList.cursor) {

            // Acts only on events from this screen's own list, and only when the cursor is on an
            // existing item. Shop type 0 charges the single price and adds one item, while other
            // types hand over to buy mode.
            if (this.shopType == 0) {
                // 商店1：直接购买，数量固定为1
                if (MainCanvas.coins >= this.items[this.itemList.cursor].getPrice()) {
                    // 检查背包空间
                    if (MainCanvas.inventory.freeSlots() > 0) {
                        // 减少金币
                        MainCanvas.addCoins(-this.items[this.itemList.cursor].getPrice());

                        // 添加物品到背包
                        MainCanvas.inventory.addStack(
                            this.items[this.itemList.cursor].getId(), 1);

                        // 成功消息
                        MainCanvas.showMessage("购买成功");

                        // 重置购买状态
                        this.quantity = 1;
                        // Leaves the screen in the browse state after a single buy, matching how
                        // the other purchase paths end.
                        this.buyMode = false;
                    } else {
                        // No coins are deducted when the inventory has no free slot.
                        MainCanvas.showMessage("背包空间不足");
                        return;
                    }
                } else {
                    MainCanvas.showMessage("金钱不足");
                    return;
                }
            } else {
                // 商店2：显示购买数量选择界面
                this.quantity = 1;
                // Buy mode started here is then driven by the quantity keys in handleKey or by the
                // touch buttons in handlePointer.
                this.buyMode = true;
            }
        }
    }


}
