/*
 * Drives a battle skill menu as a small state machine on top of Carousel's row-and-column
 * selection. open loads a BagPanel's skill rows and any newly learned skill names. update shows
 * those names one by one as toasts, then routes the pending command to a move or a confirm.
 * drawScreen paints the rows with the tip text for the current pick. The caller sets command
 * before each update, which clears it afterwards, so a command acts once; the constructor leaves
 * state at 2, where nothing acts until state becomes 0 or 1.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class BattleMenu extends Carousel {
    /**
     * States seen here: 0 resets and moves to 4, 4 shows learned-skill toasts, 1 takes input, 2 is
     * idle after construction or a confirm, 3 follows command -7.
     */
    int state;

    /**
     * Pending command: negative values are menu commands, positive ones are Canvas number keys.
     * Cleared to 0 at the end of every update.
     */
    int command = 0;

    /**
     * One row per skill category, read as [index][getValue()]; open expects at least four rows.
     */
    SkillEffect[][] menuItems;

    /**
     * While not -1, commands -2, -1 and -5 only act when index equals this value.
     */
    private int lockedIndex;

    /**
     * Reused for several animations from frameSprite; start picks one before each paint, while
     * only footerSprite is advanced frame by frame.
     */
    Animator headerSprite;
    Animator sideSprite;
    Animator footerSprite;

    /**
     * Bounds of the tip text, taken from frame 0 of animation 23.
     */
    Rect infoBox;

    ScrollingText tipText;

    /**
     * Caster for cost checks of skill types 0, 1 and 3; reloaded from the game on every open.
     */
    private BagPanel hero;

    /**
     * Panel passed to open; its learned-skill list is cleared after the last toast is confirmed.
     */
    private BagPanel activeHero;
    private String[] learnMessages;
    /**
     * Index of the next name to show; it already points past a name while that name is on screen.
     */
    private int messageIndex;
    /**
     * True while a toast waits for confirmation.
     */
    private boolean messageShowing;

    private GameContext game;

    public BattleMenu(GameContext game) {
        this.lockedIndex = -1;
        this.game = game;
        this.hero = game.getHero();
        this.state = 2;

        this.headerSprite = new Animator();
        this.headerSprite.frameSet = Config.frameSprite;
        this.headerSprite.visible = true;

        this.sideSprite = new Animator();
        this.sideSprite.frameSet = Config.iconLarge;
        this.sideSprite.visible = true;

        this.footerSprite = new Animator();
        this.footerSprite.frameSet = Config.frameSprite;
        this.footerSprite.visible = true;
        this.footerSprite.start(29);
        this.footerSprite.repeatsLeft = -1;

        this.headerSprite.start(23);
        // Animation 23 is started first so the box is read from its frame 0.
        this.infoBox = this.headerSprite.frameRect(0);

        this.tipText = new ScrollingText("", 0x00FFDE43, this.infoBox.x, this.infoBox.y, this.infoBox.width, this.infoBox.height);
        this.tipText.addLine("\u65e0\u9053\u5177", 0x00FFFFFF);
    }

    /**
     * Must run before update and drawScreen read menuItems. The panel's skill lists are rebuilt
     * before getSkillArrays when it reports learned skills, so the rows read next include them.
     */
    public final void open(BagPanel source) {
        this.activeHero = source;
        this.learnMessages = source.getLearnedSkills();
        if (this.learnMessages != null) {
            source.buildSkillLists();
        }
        this.messageShowing = false;

        this.menuItems = source.getSkillArrays();

        // Counts for four categories; a panel with fewer rows would throw here.
        int[] counts = new int[4];
        counts[0] = this.menuItems[0].length;
        counts[1] = this.menuItems[1].length;
        counts[2] = this.menuItems[2].length;
        counts[3] = this.menuItems[3].length;
        this.init(this.menuItems.length, counts, 3);
        // Tip text follows the selection from the moment the menu opens.
        this.refreshInfo();
        this.hero = this.game.getHero();
    }

    private SkillEffect selectedItem() {
        if (isEmpty()) return null;
        return this.menuItems[this.index][getValue()];
    }

    /**
     * Cost comes from getCost and the resource from getCostType: 1 mp, 2 hp, 3 Qi (hero
     * must be a Pet), 4 coins. Any other value always passes. A failed check shows a toast.
     */
    private static boolean canAfford(BagPanel caster, Skill skill) {
        int cost = skill.getCost();
        boolean ok = true;
        // Uses >=, so an exact cost passes: mp 10 against cost 10 is ok. Nothing is deducted here.
        switch (skill.getCostType()) {
            case 1:
                ok = caster.getOwner().getMp() >= cost;
                if (!ok) {
                    Config.showMessage("\u795e\u503c\u4e0d\u591f", false);
                }
                break;
            case 2:
                ok = caster.getOwner().getHp() >= cost;
                if (!ok) {
                    Config.showMessage("\u7cbe\u503c\u4e0d\u591f", false);
                }
                break;
            case 3:
                ok = ((Pet) caster.getOwner()).getQi() >= cost;
                if (!ok) {
                    Config.showMessage("\u6c14\u503c\u4e0d\u591f", false);
                }
                break;
            case 4:
                ok = MainCanvas.coins >= cost;
                if (!ok) {
                    Config.showMessage("\u91d1\u94b1\u4e0d\u591f", false);
                }
                break;
        }
        return ok;
    }

    /**
     * Also rewinds messageIndex so the learned names are shown again from the first.
     */
    @Override
    public final void reset() {
        super.reset();
        this.messageIndex = 0;
    }

    @Override
    public final void update() {
        switch (this.state) {
            case 0:
                // State 0 resets Carousel and messageIndex, then goes to the learned-skill toasts.
                reset();
                this.state = 4;
                break;
            case 4:
                // With no names, input starts at once.
                if (this.learnMessages == null || this.learnMessages.length == 0) {
                    this.state = 1;
                } else if (this.messageShowing) {
                    // A shown message stays up until GameContext.isConfirmed() is true. After the last
                    // one, the names are cleared on both sides and input starts.
                    if (GameContext.isConfirmed()) {
                        Config.hideToast();
                        this.messageShowing = false;
                        if (this.messageIndex == this.learnMessages.length) {
                            this.learnMessages = null;
                            this.activeHero.clearLearnedSkills();
                            this.state = 1;
                        }
                    }
                } else {
                    // With two names: name 0 shows and messageIndex becomes 1; after a confirm,
                    // name 1 shows and it becomes 2; the next confirm sees 2 == length and starts
                    // input.
                    Config.showMessage("\u4e60\u5f97" + this.learnMessages[this.messageIndex], true);
                    this.messageShowing = true;
                    this.messageIndex++;
                }
                break;
            case 1:
                // With lockedIndex set, commands -2, -1 and -5 are ignored away from that
                // category; other commands always pass.
                if (this.command == -2 || this.command == -1 || this.command == -5) {
                    if (this.lockedIndex == -1 || this.index == this.lockedIndex) updateRelative();
                } else {
                    updateRelative();
                }
                break;
        }
        // Consumed even when the state ignores it, so a command never carries into a later update.
        this.command = 0;
    }

    public final int getState() {
        return this.state;
    }

    /**
     * Maps one command to a Carousel move or a confirm; any value not listed does nothing.
     */
    private void updateRelative() {
        boolean ok;
        switch (this.command) {
            // -7 leaves the menu with state 3 at once.
            case -7:
                this.state = 3;
                return;
            // -6 shares the confirm path with -5 and key 5.
            case -6:
            // Type 2 syncs the game's current hero and checks that hero. Types 0, 1 and 3
            // check this.hero. Any other type never confirms.
            case -5:
            case Canvas.KEY_NUM5:
                if (isEmpty()) {
                    ok = false;
                } else {
                    switch (selectedItem().getSkill().getType()) {
                        case 0:
                        case 1:
                        case 3:
                            // The selected effect is reset to state 1 before the cost check, even
                            // when the check then fails.
                            selectedItemOrNull().resetState(1);
                            ok = canAfford(this.hero, selectedItem().getSkill());
                            break;
                        case 2:
                            BagPanel.sync(this.game.getHero());
                            ok = canAfford(this.game.getHero(), selectedItem().getSkill());
                            break;
                        default:
                            ok = false;
                            break;
                    }
                }
                // A failed check stays in state 1, with the toast from canAfford on screen.
                if (ok) {
                    this.state = 2;
                    return;
                }
                return;
            // The number keys 6, 4, 8 and 2 mirror the negative
            // commands. Each move refreshes the tip text.
            case -4:
            case Canvas.KEY_NUM6:
                next();
                refreshInfo();
                return;
            case -3:
            case Canvas.KEY_NUM4:
                previous();
                refreshInfo();
                return;
            case -2:
            case Canvas.KEY_NUM8:
                incrementValue();
                refreshInfo();
                return;
            case -1:
            case Canvas.KEY_NUM2:
                decrementValue();
                refreshInfo();
                return;
        }
    }

    @Override
    public final void drawScreen(Graphics g) {
        // Also paints in state 4, so the menu stays visible behind the learned-skill toasts.
        if (this.state != 1 && this.state != 4) {
            return;
        }
        int top = 0;
        Config.drawTinted(Config.background, 0, 0, 0x0001496D, g);
        Config.drawTinted(Config.frame, 0, 0, 0x00083241, g);
        this.sideSprite.start(0);
        this.sideSprite.paintAt(g, 0, 0);
        this.headerSprite.start(23);
        this.headerSprite.paintAt(g, 0, 0);
        // A non-negative percent() places a marker: 50 gives a y of 50 * 72 / 100 = 36.
        if (percent() >= 0) {
            this.headerSprite.start(25);
            this.headerSprite.paintAt(g, 0, (percent() * 72) / 100);
        }
        this.headerSprite.start(15);
        // The frame follows the category index.
        this.headerSprite.setFrame(this.index);
        this.headerSprite.paintAt(g, 0, top);
        this.footerSprite.advance();
        this.footerSprite.paintAt(g, 0, top);
        // Each visible row first adds 35, so rows land at y 93, 128, 163 and so on.
        int rowY = top + 58;
        int rowX = 48;
        if (!isEmpty()) {
            this.headerSprite.start(28);
            // Draws windowEnd - offset + 1 rows, starting at item offset.
            for (int c = 0; c < (this.windowEnd - this.offset) + 1; c++) {
                int color;
                // The selected row sits 3 pixels further left, in white, on a differently tinted
                // cursor frame.
                if (c == this.relativeIndex) {
                    this.headerSprite.setFrame(1);
                    color = 0x00FFFFFF;
                    rowX = 45;
                    rowY += 35;
                    Config.drawTinted(Config.cursorFrame, rowX, rowY, 0x0001496D, g);
                } else {
                    this.headerSprite.setFrame(0);
                    color = 11250603;
                    rowX = 48;
                    rowY += 35;
                    Config.drawTinted(Config.cursorFrame, rowX, rowY, 0x00083241, g);
                }
                this.headerSprite.paintAt(g, rowX, rowY);
                Skill skill = this.menuItems[this.index][this.offset + c].getSkill();
                // Tip text is painted and scrolled only in the selected row's pass, so it scrolls
                // once per frame.
                if (c == this.relativeIndex && selectedItem() != null) {
                    this.tipText.paint(g);
                    this.tipText.scroll();
                }
                g.setColor(color);
                // (30 - font height) >> 1 centres text in a 30-pixel row; a 14-pixel font gives 8.
                MainCanvas.drawText(g, " " + skill.getName(), rowX, ((30 - Fonts.FONT.getHeight()) >> 1) + rowY, Graphics.TOP, Graphics.LEFT);
                // Coin costs (cost type 4) show no cost column. Other costs take their suffix from
                // nameTable by cost type.
                if (skill.getCostType() != 4) {
                    MainCanvas.drawText(g, "" + skill.getCost() + GameLabels.nameTable[skill.getCostType()], rowX + 136, ((30 - Fonts.FONT.getHeight()) >> 1) + rowY, Graphics.RIGHT, Graphics.TOP);
                }
            }
        }
    }

    private void refreshInfo() {
        if (selectedItem() != null) {
            Skill skill = selectedItem().getSkill();
            if (skill.getType() == 1) {
                String msg = "\u4ed9\u672f\u7b49\u7ea7 " + skill.getLevel();
                if (skill.getLevel() == 3) {
                    System.out.println(skill.getLevel() + ",lve=" + skill.getMaxLevel());
                }
                // At or past max level the progress part is left out; otherwise it reads
                // progress/needed for the current level.
                if (skill.getLevel() >= skill.getMaxLevel()) {
                    msg = msg + "\n\u6b64\u4ed9\u672f\u5df2\u6ee1\u7ea7";
                } else {
                    msg = msg + "\n\u4fee\u70bc\u6b21\u6570 " + skill.getProgress() + "/" + skill.getProgressNeeded(skill.getLevel());
                }
                this.tipText.setLine(0, msg, 0x00FFFFFF);
            } else {
                this.tipText.setLine(0, "", 0x00FFCC42);
            }
            this.tipText.setLine(1, skill.getDescription(), 0x00FFCC42);
        }
    }

    /**
     * Public variant of selectedItem that itself checks for null menuItems and an empty current
     * row instead of asking Carousel.
     */
    public final SkillEffect selectedItemOrNull() {
        if (this.menuItems == null || this.menuItems[this.index].length == 0) {
            return null;
        }
        return this.menuItems[this.index][getValue()];
    }
}
