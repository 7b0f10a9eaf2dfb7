package unnamed;

/**
 * Slides a panel in from one side of the screen to its centered slot
 * and tracks its display phase.
 */
final class MenuLayout {
    int skillIndex;
    Particle motion;
    private int startX;
    private int startY;
    int x;
    int y;
    private int speed = 300;
    Animator iconSheet;
    private boolean compact;
    UnitSnapshot entry;
    BagPanel hero;
    int phase;
    Rect panelRect;
    Rect nameRect;
    boolean levelUp;
    Rect hpRect;
    Rect mpRect;
    Rect qiRect;
    int hp;
    int maxHp;
    int mp;
    int maxMp;
    int qi;
    int maxQi;
    int exp;
    int nextExp;
    boolean messageShown;
    private int holdCounter;
    private int holdFrames;
    private int rowHeight;
    private int topMargin;
    Animator menuSheet;
    int level;
    int timer;

    public MenuLayout(Animator menuSheet, Animator iconSheet) {
        holdCounter = 0;
        holdFrames = 5;
        rowHeight = 50;
        topMargin = 45;
        messageShown = false;
        this.menuSheet = menuSheet;
        this.iconSheet = iconSheet;

        motion = new Particle();
        phase = 0;

        menuSheet.start(0x20);
        panelRect = menuSheet.frameRect(0);
        menuSheet.start(0x30);
        nameRect = menuSheet.frameRect(0);
        menuSheet.start(0x30);
        hpRect = menuSheet.frameRect(1);
        menuSheet.start(0x30);
        mpRect = menuSheet.frameRect(2);
        menuSheet.start(0x30);
        qiRect = menuSheet.frameRect(3);
        levelUp = false;
    }

    public final void open(int side, boolean alone,
            UnitSnapshot e) {
        entry = e;
        compact = alone;
        skillIndex = 0;
        messageShown = false;
        hero = GameContext.current.getPanel(e.unit);

        // blockHeight is the height of two panel rows plus the gap between them; sides 0 and 2
        // target the upper row and sides 1 and 3 target the lower one.
        int blockHeight = rowHeight + 2 * panelRect.height;
        x = (240 - panelRect.width) / 2;
        switch (side) {
            case 0:
                startX = -panelRect.width;
                // In compact mode the single row is centered in blockHeight; otherwise the upper row
                // sits at the top of the two-row block. Both offsets are shifted down by topMargin.
                y = compact ? (blockHeight - panelRect.height) / 2 + topMargin
                        : (blockHeight - 2 * panelRect.height - rowHeight) / 2
                        + topMargin;
                startY = y;
                break;
            case 1:
                startX = 240;
                y = (blockHeight - 2 * panelRect.height - rowHeight) / 2 + topMargin
                        + panelRect.height + rowHeight;
                startY = y;
                break;
            case 2:
                startX = x;
                y = compact ? (blockHeight - panelRect.height) / 2 + topMargin
                        : (blockHeight - 2 * panelRect.height - rowHeight) / 2
                        + topMargin;
                // Sides 2 and 3 slide vertically from 160 pixels above or below the slot; sides 0
                // and 1 slide horizontally from just off the left or right edge.
                startY = y - 160;
                break;
            case 3:
                startX = x;
                y = (blockHeight - 2 * panelRect.height - rowHeight) / 2 + topMargin
                        + panelRect.height + rowHeight;
                startY = y + 160;
                break;
        }
        motion.x = startX;
        motion.y = startY;
        phase = 1;
        timer = 0;
        motion.aimAt(x, y, speed);
        // The force is set to twice the initial velocity. The aimAt call must run first because it
        // sets the velocity this reads.
        motion.forceX = motion.velX << 1;
        motion.forceY = motion.velY << 1;
        hp = e.curHp;
        maxHp = e.maxHp;
        mp = e.curMp;
        maxMp = e.maxMp;
        qi = e.curQi;
        maxQi = e.maxQi;
        exp = e.curExp;
        nextExp = e.nextExp;
        level = e.curLevel;
    }

    public final boolean tick() {
        // Returns true only once every holdFrames plus one calls, and only while in phase 2; all
        // other calls just advance the counter.
        if (holdCounter == holdFrames) {
            holdCounter = 0;
            return phase == 2;
        } else {
            holdCounter++;
            return false;
        }
    }

    public final boolean isClosed() {
        return phase == 4;
    }

    public final boolean isIdle() {
        return phase == 0;
    }

    public final void close() {
        phase = 0;
        entry = null;
    }

    public final void showExpGain() {
        phase = 3;
        timer = 0;
        Config.showMessage(
                entry.unit.getName() + "获得经验" + entry.expGained, true);
    }

    /**
     * Computes: base + (value * numerator / denominator), clamped to minimum 1;
     * returns 0 when the denominator is 0.
     */
    static int scaledValue(int base, int value, int numerator, int denominator) {
        if (denominator == 0)
            return 0;
        // For example, base 10, value 7, numerator 3, denominator 2 gives 10 + 21/2 = 20; the
        // product can overflow int when the inputs are large.
        int result = base + (value * numerator / denominator);
        return Math.max(1, result);
    }
}
