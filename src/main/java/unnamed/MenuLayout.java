package unnamed;

/**
 * Slides a panel in from one side of the screen to its centered slot
 * and tracks its display phase.
 */
final class MenuLayout {
    int state;
    Particle motion;
    private int startX;
    private int startY;
    int x;
    int y;
    private int duration = 300;
    Animator toScreen;
    private boolean compact;
    UnitSnapshot entry;
    BagPanel icon;
    int phase;
    Rect titleFont;
    Rect bodyFont;
    boolean visible;
    Rect smallFont;
    Rect labelFont;
    Rect numberFont;
    int hp;
    int mp;
    int attack;
    int defense;
    int speed;
    int luck;
    int magic;
    int agility;
    boolean animating;
    private int holdCounter;
    private int holdFrames;
    private int rowHeight;
    private int topMargin;
    Animator fromScreen;
    int exp;
    int timer;

    public MenuLayout(Animator fromScreen, Animator toScreen) {
        holdCounter = 0;
        holdFrames = 5;
        rowHeight = 50;
        topMargin = 45;
        animating = false;
        this.fromScreen = fromScreen;
        this.toScreen = toScreen;

        motion = new Particle();
        phase = 0;

        fromScreen.start(0x20);
        titleFont = fromScreen.frameRect(0);
        fromScreen.start(0x30);
        bodyFont = fromScreen.frameRect(0);
        fromScreen.start(0x30);
        smallFont = fromScreen.frameRect(1);
        fromScreen.start(0x30);
        labelFont = fromScreen.frameRect(2);
        fromScreen.start(0x30);
        numberFont = fromScreen.frameRect(3);
        visible = false;
    }

    public final void open(int side, boolean exiting,
            UnitSnapshot e) {
        entry = e;
        compact = exiting;
        state = 0;
        animating = false;
        icon = GameContext.current.getPanel(e.unit);

        // H is the height of two title rows plus the gap between them; sides 0 and 2 target the
        // upper row and sides 1 and 3 target the lower one.
        int H = rowHeight + 2 * titleFont.height;
        x = (240 - titleFont.width) / 2;
        switch (side) {
            case 0:
                startX = -titleFont.width;
                // In compact mode the single row is centered in H; otherwise the upper row sits at
                // the top of the two-row block. Both offsets are shifted down by topMargin.
                y = compact ? (H - titleFont.height) / 2 + topMargin
                        : (H - 2 * titleFont.height - rowHeight) / 2
                        + topMargin;
                startY = y;
                break;
            case 1:
                startX = 240;
                y = (H - 2 * titleFont.height - rowHeight) / 2 + topMargin
                        + titleFont.height + rowHeight;
                startY = y;
                break;
            case 2:
                startX = x;
                y = compact ? (H - titleFont.height) / 2 + topMargin
                        : (H - 2 * titleFont.height - rowHeight) / 2
                        + topMargin;
                // Sides 2 and 3 slide vertically from 160 pixels above or below the slot; sides 0
                // and 1 slide horizontally from just off the left or right edge.
                startY = y - 160;
                break;
            case 3:
                startX = x;
                y = (H - 2 * titleFont.height - rowHeight) / 2 + topMargin
                        + titleFont.height + rowHeight;
                startY = y + 160;
                break;
        }
        motion.x = startX;
        motion.y = startY;
        phase = 1;
        timer = 0;
        motion.aimAt(x, y, duration);
        // The force is set to twice the initial velocity. The aimAt call must run first because it
        // sets the velocity this reads.
        motion.forceX = motion.velX << 1;
        motion.forceY = motion.velY << 1;
        // These fields copy the snapshot under different names, for example hp takes e.curHp;
        // the pairing must stay in this exact order.
        hp = e.curHp;
        mp = e.maxHp;
        attack = e.curMp;
        defense = e.maxMp;
        speed = e.curQi;
        luck = e.maxQi;
        magic = e.curExp;
        agility = e.nextExp;
        exp = e.curLevel;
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
