package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet main.mid under MicroEmulator in this JVM (headless, system class loader, saves
 * in memory) and drives it with keys and touches as a player would.
 */
final class Emulator {
    /**
     * Like a supplier that may throw, so waits can use reflective reads.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        // The system class loader gives the test and the game one MainCanvas, so the test reads
        // the game's own statics.
        Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml",
                "main.mid"});
        // The canvas appears after main returns, so poll until it exists.
        waitFor("the canvas", () -> MainCanvas.instance != null);
    }

    /** From start, through the logo, the sound prompt (sound off) and the opening, to the title menu. */
    static void toTitle() throws Exception {
        start();
        waitFor("the sound prompt", () -> MainCanvas.screenState == 2 && field("splashScreen", TutorialScene.class).phase == 1);
        // At the sound prompt -7 picks sound off.
        key(-7);
        waitFor("the opening", () -> MainCanvas.screenState == 22);
        key(-7);
        waitState(3);
    }

    /**
     * From the title, "new game" (the first entry; with no saves it starts at once), through the
     * story-intro loading screen and its continue key, to the first map with the entry script done.
     */
    static void newGame() throws Exception {
        toTitle();
        key(-5);
        waitState(4);
        waitFor("the continue prompt", () -> MainCanvas.loadStep == 100 && MainCanvas.loadingShown);
        key(-7);
        // Only with loading gone, the menu unlocked and no script left is the map ready for keys.
        waitFor("the map", () -> !MainCanvas.loadingShown && !MainCanvas.menuLocked && MainCanvas.scripts.isEmpty());
    }

    /** On the map: the left soft key opens the ring menu (state 10); returns once it has slid in. */
    static void openRing() throws Exception {
        key(-6);
        waitState(10);
        // ringChoose compares getSelected, so wait until the ring stands still.
        waitFor("the ring to slide in", () -> field("choiceMenu", SelectionWheel.class).isIdle());
    }

    /** In the ring menu: turns to slot n with left / right, chooses it with fire and waits for state s. */
    static void ringChoose(int n, int s) throws Exception {
        SelectionWheel wheel = field("choiceMenu", SelectionWheel.class);
        // One key and one settled turn at a time; n must be a slot of the ring, or this loop never
        // ends.
        while (wheel.getSelected() != n) {
            key(wheel.getSelected() < n ? -4 : -3);
            waitFor("the ring to turn", wheel::isIdle);
        }
        key(-5);
        waitState(s);
    }

    /** The message popup that is up (MainCanvas.showMessage): its text, once it has timed out; null if none is up. */
    static String readMessage() throws Exception {
        MessagePopup popup = field("messageQueue", MessagePopup.class);
        // Null also when the last popup is done, so a stale message is never read twice.
        if (popup == null || popup.isDone()) {
            return null;
        }
        // Joined with no separator, so wrapped lines compare as one message. It is read first,
        // then awaited, because a shown popup takes the keys.
        String text = String.join("", ((TextPager) get(popup, "text")).lines);
        waitFor("the message to go", popup::isDone);
        return text;
    }

    /** The first block of a text box, its wrapped lines joined. */
    static String text(ScrollingText box) throws Exception {
        // Only block 0; later blocks are ignored.
        return String.join("", ((String[][]) get(box, "lines"))[0]);
    }

    /** Waits until the toasts of MainCanvas.showMessage have run out (while one shows, it takes the keys). */
    static void waitToasts() throws Exception {
        waitFor("the toasts to end", () -> MainCanvas.messageQueue == null || MainCanvas.messageQueue.isDone());
    }

    /** The fight running now (MainCanvas.fightScreen), null when none. */
    static GameContext fight() throws Exception {
        return field("fightScreen", GameContext.class);
    }

    /** The fight's own state: 1 running, 2 a hero chooses, 3 results, 4 lost (see GameContext). */
    static int fightState() throws Exception {
        // Throws if no fight runs, as fight() is then null.
        return ((Integer) get(fight(), "state")).intValue();
    }

    /** The fight's first monster. */
    static Character fightMonster() throws Exception {
        return (Character) ((EliteMonster) ((java.util.Vector) get(fight(), "monsters")).elementAt(0)).getOwner();
    }

    /** The text in the fight's message box (Config), null when none shows. */
    static Object fightMessage() throws Exception {
        // A static field, hence get(null).
        Field f = Config.class.getDeclaredField("message");
        f.setAccessible(true);
        return f.get(null);
    }

    /** In a fight (state 6): waits for a hero's turn (the command list) and returns that hero. */
    static BagPanel fightTurn() throws Exception {
        waitFor("a hero's turn", () -> fight() != null && fightState() == 2 && fight().getHero().selectState == 1);
        return fight().getHero();
    }

    /** On a hero's turn: moves to command i (0 攻击, 1 仙术, 2 道具, 3 逃跑) and chooses it. */
    static void fightCommand(int i) throws Exception {
        BagPanel hero = fight().getHero();
        // -2 steps down one command; an index with no command never ends this loop.
        while (hero.getSelectedIndex() != i) {
            key(-2);
        }
        key(-5);
    }

    /** Holds a key down for n ticks, then releases it. */
    static void hold(int code, int n) throws Exception {
        MainCanvas.instance.keyPressed(code);
        ticks(n);
        MainCanvas.instance.keyReleased(code);
        // One more tick so the release is taken before the next key.
        ticks(1);
    }

    /** Waits for the speech box of block 90 to open, then pages it with fire until it closes. */
    static void readSpeech() throws Exception {
        waitFor("a speech box", () -> {
            DialogBox box = field("speechBox", DialogBox.class);
            return box != null && !box.isFinished() && box.openStep > 3;
        });
        while (!field("speechBox", DialogBox.class).isFinished()) {
            // Each fire pages once, until the box reports finished.
            key(-5);
        }
    }

    /**
     * From the spawn, fire facing the elder: his speech and gift, then "no" to his question, until
     * his script ends.
     */
    static void talkToTheElder() throws Exception {
        key(-5);
        readSpeech();
        readSpeech();
        waitFor("the yes/no panel", () -> field("yesNoPanel", MenuPanel.class).isActive());
        // Moves from "yes" to "no".
        key(-2);
        key(-5);
        readSpeech();
        waitFor("the script's end", () -> MainCanvas.scripts.isEmpty());
    }

    private static Object call(Displayable d, String name) throws Exception {
        // Looked up on Displayable itself, since getDeclaredMethod doesn't see methods a subclass
        // inherits.
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(d);
    }

    /**
     * Presses the billing screen's OK, as the player would (the stand-in answers unpaid), waits for
     * the game to be on screen again, and resumes it if hiding it paused it.
     */
    static void pressPaymentOk() throws Exception {
        Displayable d = Display.getDisplay(MainCanvas.midlet).getCurrent();
        if (!(d instanceof PaymentDialog)) {
            throw new AssertionError("the billing screen is not shown");
        }
        // The first command is OK.
        Command ok = (Command) ((Vector) call(d, "getCommands")).elementAt(0);
        ((CommandListener) call(d, "getCommandListener")).commandAction(ok, d);
        waitFor("the game back on screen", () -> Display.getDisplay(MainCanvas.midlet).getCurrent() == MainCanvas.instance);
        // Screen state 100 is the pause that hiding the game may leave; fire resumes it.
        if (MainCanvas.screenState == 100) {
            key(-5);
        }
    }

    /** The player's actor on the map. */
    static Actor player() throws Exception {
        return field("stage", StageManager.class).getPlayer();
    }

    /** Presses and releases a key, and returns once a tick of the game loop has taken it. */
    static void key(int code) throws Exception {
        MainCanvas.instance.keyPressed(code);
        MainCanvas.instance.keyReleased(code);
        // keyInput reads 999 once a tick has taken the key; the extra tick lets that tick's work
        // finish.
        waitFor("key " + code + " taken", () -> ((Integer) field("keyInput", Integer.class)).intValue() == 999);
        ticks(1);
    }

    static void touch(int x, int y) throws Exception {
        MainCanvas.instance.pointerPressed(x, y);
        MainCanvas.instance.pointerReleased(x, y);
        ticks(1);
    }

    static void ticks(int n) throws InterruptedException {
        // A tick is taken as 110 ms; hold(-2, 10) keeps the key down 1.1 s.
        Thread.sleep(110L * n);
    }

    static void waitState(final int state) throws Exception {
        // The state in the message is the one at the call, not at the timeout.
        waitFor("state " + state + " (now " + MainCanvas.screenState + ")", () -> MainCanvas.screenState == state);
    }

    static void waitFor(String what, Condition c) throws Exception {
        // Gives up after 20 s, polling every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** A private field of an object. */
    static Object get(Object o, String name) throws Exception {
        // Fields of the runtime class only, not those its superclasses declare.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A private static of MainCanvas. */
    static <T> T field(String name, Class<T> type) throws Exception {
        Field f = MainCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        // A mismatched type throws ClassCastException; null passes through.
        return type.cast(f.get(null));
    }
}
