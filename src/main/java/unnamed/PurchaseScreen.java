/*
 * Shows a modal offer for one of five paid items, chosen by itemType and drawn over a sprite on a
 * 240 by 320 area. A small state machine drives it: 0 is the offer, 3 is waiting for payment, 1 is
 * success and 2 is failure. Keys and touches follow the same paths. Confirming in state 0 opens a
 * PaymentDialog registered with this screen, and onPurchaseResult then moves to state 1 or 2.
 * Closing clears active, and result is set to 1 for a declined offer or 2 for an acknowledged
 * purchase, while reset returns to the offer.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class PurchaseScreen extends BaseScreen implements InputListener {
    /**
     * Current step: 0 offer, 1 success, 2 failure, 3 waiting for the payment result; only reset
     * sets it back to 0.
     */
    private int state;
    private Sprite sprite;
    /**
     * Offer lines picked by index in paint: 6 is the red price line, 9 to 14 serve item type 4,
     * and 15 replaces 0 for item type 1.
     */
    private String[] texts;
    public boolean active;
    /**
     * 0 while undecided, 1 after declining, 2 after acknowledging a success; reset clears it.
     */
    public int result;
    /**
     * Selects the offer, 0 to 4; any other value leaves both line indices in paint at 0.
     */
    public int itemType;
    /**
     * Set only for item type 4, where it marks the second page: "no" toggles it, and while it is
     * set "yes" closes without paying and the price line is hidden.
     */
    private boolean detailsShown;
    /**
     * Rebuilt on every confirmation from the offer step.
     */
    private PaymentDialog payDialog;

    /**
     * Builds the text table and loads the sprite and its image from resource names made from hex
     * strings of two ids.
     */
    public PurchaseScreen() {
        payDialog = null;
        texts = new String[]{
            "元宝可购买稀有物品",
            "是否购买200个元宝",
            "神界神将相助可置于怪物",
            "必死一击并赠送50元宝!",
            "妖魔尽出，仙霞现世，即刻",
            "复活并赠送50元宝。",
            "只需信息费2元",
            "需发送一条短信",
            "2元每条(不含通信费)",
            "开启所有剧情并赠送50元宝",
            "探寻求仙之路",
            "续写蜀山奇缘",
            "下章将开启尘封多年的历史",
            "缘起缘灭人世悲欢",
            "是否取消购买？",
            "元宝不足"
        };
        // The field is still null at this point, so the load runs once per instance.
        if (this.sprite == null) {
            this.sprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777224) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554451) + ".png"));
        }
    }

    /**
     * Returns to the offer with no outcome and the first page for item type 4; active is left
     * unchanged, so closing also needs active set to false.
     */
    public final void reset() {
        this.state = 0;
        this.result = 0;
        this.detailsShown = false;
    }

    /**
     * Draws the sprite first so all text lies on top; each line is centred by (240 - width) / 2,
     * so a 100-pixel line starts at x 70.
     */
    public final void paint(final Graphics graphics) {
        this.sprite.setAnimation(4, true);
        this.sprite.paint(graphics);
        switch (this.state) {
            case 0: {
                graphics.setColor(0);
                // indices into texts for the two description lines
                int firstLine = 0;
                int secondLine = 0;
                // Item type 4 has no case here because it draws three lines of its own below.
                switch (this.itemType) {
                    case 0: {
                        firstLine = 0;
                        secondLine = 1;
                        break;
                    }
                    case 1: {
                        firstLine = 15;
                        secondLine = 1;
                        break;
                    }
                    case 2: {
                        firstLine = 2;
                        secondLine = 3;
                        break;
                    }
                    case 3: {
                        firstLine = 4;
                        secondLine = 5;
                        break;
                    }
                }
                // Item type 4 shows three lines from y 70, spaced lineHeight + 2; + binds tighter
                // than <<, so the third sits at 70 + 2 * (lineHeight + 2), e.g. 106 for a 16-pixel
                // line.
                if (this.itemType == 4) {
                    if (this.detailsShown) {
                        graphics.drawString(this.texts[12], (240 - Fonts.FONT.stringWidth(this.texts[12])) / 2, 70, 0);
                        graphics.drawString(this.texts[13], (240 - Fonts.FONT.stringWidth(this.texts[13])) / 2, 70 + MainCanvas.lineHeight() + 2, 0);
                        graphics.drawString(this.texts[14], (240 - Fonts.FONT.stringWidth(this.texts[14])) / 2, 70 + (MainCanvas.lineHeight() + 2 << 1), 0);
                    }
                    else {
                        graphics.drawString(this.texts[9], (240 - Fonts.FONT.stringWidth(this.texts[9])) / 2, 70, 0);
                        graphics.drawString(this.texts[10], (240 - Fonts.FONT.stringWidth(this.texts[10])) / 2, 70 + MainCanvas.lineHeight() + 2, 0);
                        graphics.drawString(this.texts[11], (240 - Fonts.FONT.stringWidth(this.texts[11])) / 2, 70 + (MainCanvas.lineHeight() + 2 << 1), 0);
                    }
                }
                else {
                    // The other types draw two lines starting at y 80.
                    graphics.drawString(this.texts[firstLine], (240 - Fonts.FONT.stringWidth(this.texts[firstLine])) / 2, 80, 0);
                    graphics.drawString(this.texts[secondLine], (240 - Fonts.FONT.stringWidth(this.texts[secondLine])) / 2, 80 + MainCanvas.lineHeight() + 2, 0);
                }
                // Red for the price line, which is skipped while type 4's second page is up.
                graphics.setColor(16711680);
                if (!this.detailsShown) {
                    graphics.drawString(this.texts[6], (240 - Fonts.FONT.stringWidth(this.texts[6])) / 2, 150, 0);
                    break;
                }
                break;
            }
            case 1: {
                graphics.setColor(0);
                // (320 - lineHeight) / 2 centres the line vertically, e.g. 152 for a 16-pixel
                // line.
                graphics.drawString("购买成功", (240 - Fonts.FONT.stringWidth("购买成功")) / 2, (320 - MainCanvas.lineHeight()) / 2, 0);
                if (this.itemType == 0 || this.itemType == 1) {
                    graphics.drawString("请及时存档保存元宝", (240 - Fonts.FONT.stringWidth("请及时存档保存元宝")) / 2, (320 - MainCanvas.lineHeight()) / 2 + MainCanvas.lineHeight() + 5, 0);
                    break;
                }
                break;
            }
            case 2: {
                graphics.setColor(0);
                graphics.drawString("购买失败", (240 - Fonts.FONT.stringWidth("购买失败")) / 2, (320 - MainCanvas.lineHeight()) / 2, 0);
                break;
            }
            case 3: {
                graphics.setColor(0);
                graphics.drawString("发送中...", (240 - Fonts.FONT.stringWidth("发送中...")) / 2, (320 - MainCanvas.lineHeight()) / 2, 0);
                break;
            }
        }
        graphics.setColor(0);
        // No "yes" label while waiting, since neither input handler reacts in state 3.
        if (this.state != 3) {
            graphics.drawString("是", 5, 320 - MainCanvas.lineHeight() - 2, 0);
        }
        // The "no" label appears only on the offer, the only step where "no" does anything.
        if (this.state == 0) {
            graphics.drawString("否", 240 - Fonts.FONT.stringWidth("否") - 5, 320 - MainCanvas.lineHeight() - 2, 0);
        }
    }

    // -6 is the left soft key ("yes"), -7 the right soft key ("no")
    public final void onKeyPressed(final int keyCode) {
        // State 3 has no case, so input is ignored until onPurchaseResult moves the state on.
        switch (this.state) {
            case 0: {
                if (keyCode == -6) {
                    // On type 4's second page, "yes" closes the screen instead of buying.
                    if (this.detailsShown) {
                        this.active = false;
                        this.reset();
                        return;
                    }
                    // Switching to 3 before showing the dialog blocks repeat confirmations and
                    // hides the labels until a result arrives.
                    this.state = 3;
                    String itemName = "";
                    String itemLabel = "";
                    // Name and label are identical per item; an unlisted type passes empty
                    // strings.
                    switch (this.itemType) {
                        case 0:
                        case 1: {
                            itemName = "200元宝";
                            itemLabel = "200元宝";
                            break;
                        }
                        case 2: {
                            itemName = "一击必杀";
                            itemLabel = "一击必杀";
                            break;
                        }
                        case 3: {
                            itemName = "原地复活";
                            itemLabel = "原地复活";
                            break;
                        }
                        case 4: {
                            itemName = "开启全剧情";
                            itemLabel = "开启全剧情";
                            break;
                        }
                    }
                    this.payDialog = new PaymentDialog(MainCanvas.midlet, MainCanvas.instance, "591", "004", "01", null, 2, itemName, itemLabel, "800-555-0199");
                    this.payDialog.setListener(this);
                    // The dialog takes over the display, and state stays 3 until onPurchaseResult
                    // is called.
                    Display.getDisplay(MainCanvas.midlet).setCurrent(this.payDialog);
                }
                else if (keyCode == -7) {
                    // For type 4, "no" flips between the two pages instead of closing.
                    if (this.itemType == 4) {
                        if (this.detailsShown) {
                            this.detailsShown = false;
                            break;
                        }
                        this.detailsShown = true;
                        break;
                    }
                    else {
                        // Declining closes with result 1, but for types 0 and 1 the reset that
                        // follows sets result back to 0, so only the other types keep 1.
                        this.active = false;
                        this.result = 1;
                        if (this.itemType == 0 || this.itemType == 1) {
                            this.reset();
                            return;
                        }
                        break;
                    }
                }
                break;
            }
            case 1: {
                // Acknowledging a success closes with result 2; types 2 and 3 fall through with
                // state left at 1 and no reset.
                if (keyCode == -6) {
                    this.active = false;
                    this.result = 2;
                    if (this.itemType == 0 || this.itemType == 1) {
                        // Types 0 and 1 reset, which clears result again, and go straight to a new
                        // save screen with screenState 13 and fromMenu set.
                        this.reset();
                        (MainCanvas.craftScreen = new CraftScreen()).openSaveScreen();
                        MainCanvas.screenState = 13;
                        MainCanvas.fromMenu = true;
                        return;
                    }
                    if (this.itemType == 4) {
                        this.reset();
                        // Buying the full story sets allOpened (the whole story open) and then
                        // resets the global save, which stores that flag.
                        MainCanvas.allOpened = true;
                        MainCanvas.resetGlobalSave();
                        return;
                    }
                    break;
                }
                break;
            }
            case 2: {
                // After a failure, "yes" only returns to the offer and the screen stays active.
                if (keyCode == -6) {
                    this.reset();
                    break;
                }
                break;
            }
        }
    }

    public final void setActive(final boolean active) {
        this.active = active;
    }

    public final boolean isActive() {
        return this.active;
    }

    // touch areas match the "yes" (bottom left) and "no" (bottom right) labels
    public final void onPointerPressed() {
        // Mirrors onKeyPressed, with the two soft keys replaced by hit tests that count only while
        // touchDown is set.
        switch (this.state) {
            case 0: {
                if (MainCanvas.touchDown && MainCanvas.hitTest(0, 300, 35, 20)) {
                    if (this.detailsShown) {
                        this.active = false;
                        this.reset();
                        return;
                    }
                    // Same confirmation path as the left soft key; the return keeps the "no" test
                    // from running on the same touch.
                    this.state = 3;
                    String itemName = "";
                    String itemLabel = "";
                    switch (this.itemType) {
                        case 0:
                        case 1: {
                            itemName = "200元宝";
                            itemLabel = "200元宝";
                            break;
                        }
                        case 2: {
                            itemName = "一击必杀";
                            itemLabel = "一击必杀";
                            break;
                        }
                        case 3: {
                            itemName = "原地复活";
                            itemLabel = "原地复活";
                            break;
                        }
                        case 4: {
                            itemName = "开启全剧情";
                            itemLabel = "开启全剧情";
                            break;
                        }
                    }
                    this.payDialog = new PaymentDialog(MainCanvas.midlet, MainCanvas.instance, "591", "004", "01", null, 2, itemName, itemLabel, "800-555-0199");
                    this.payDialog.setListener(this);
                    Display.getDisplay(MainCanvas.midlet).setCurrent(this.payDialog);
                    return;
                }
                // Checked only when the touch missed the "yes" area.
                if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
                    if (this.itemType == 4) {
                        if (this.detailsShown) {
                            this.detailsShown = false;
                            return;
                        }
                        this.detailsShown = true;
                        return;
                    }
                    else {
                        this.active = false;
                        this.result = 1;
                        // Unlike the key path there is no return after reset, but the break that
                        // follows has the same effect.
                        if (this.itemType == 0 || this.itemType == 1) {
                            this.reset();
                        }
                    }
                    break;
                }
                break;
            }
            case 1: {
                // Same success handling as the key path, including the save screen for types 0 and
                // 1 and allOpened for type 4.
                if (MainCanvas.touchDown && MainCanvas.hitTest(0, 300, 35, 20)) {
                    this.active = false;
                    this.result = 2;
                    if (this.itemType == 0 || this.itemType == 1) {
                        this.reset();
                        (MainCanvas.craftScreen = new CraftScreen()).openSaveScreen();
                        MainCanvas.screenState = 13;
                        MainCanvas.fromMenu = true;
                        return;
                    }
                    if (this.itemType == 4) {
                        this.reset();
                        MainCanvas.allOpened = true;
                        MainCanvas.resetGlobalSave();
                        return;
                    }
                    break;
                }
                break;
            }
            case 2: {
                // A failure acknowledged by touch likewise only returns to the offer.
                if (MainCanvas.touchDown && MainCanvas.hitTest(0, 300, 35, 20)) {
                    this.reset();
                    break;
                }
                break;
            }
        }
    }

    /**
     * On success, credits 200 points for types 0 and 1 and 50 for types 2 to 4, then shows state
     * 1; any other type credits nothing but still reaches state 1. A failure only moves to state
     * 2, where "yes" returns to the offer.
     */
    public final void onPurchaseResult(final boolean success) {
        if (success) {
            switch (this.itemType) {
                case 0: {
                    MainCanvas.addPoints(200);
                    break;
                }
                case 1: {
                    MainCanvas.addPoints(200);
                    break;
                }
                case 2: {
                    MainCanvas.addPoints(50);
                    break;
                }
                case 3: {
                    MainCanvas.addPoints(50);
                    break;
                }
                case 4: {
                    MainCanvas.addPoints(50);
                    break;
                }
            }
            this.state = 1;
        }
        else {
            this.state = 2;
        }
    }
}
