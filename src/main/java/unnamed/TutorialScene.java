package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scene that plays an intro animation and then waits for a soft key.
 *
 * <p>The scene progresses through two phases:
 * <ol>
 *   <li>Intro playback – the hero sprite plays animation 2 and the
 *       scene advances to phase 1 once the sprite reports
 *       finished.</li>
 *   <li>Soft key phase – the soft key arrows are drawn; pressing a
 *       soft key highlights it and the scene finishes on the second
 *       update after that.</li>
 * </ol>
 */
public final class TutorialScene extends BaseScreen {
    private Sprite hero;
    private Sprite enemy;
    private Sprite arrow;
    private Sprite ground;

    /** Fixed on-screen X origin in pixels. */
    private int posX = 120;

    /** Fixed on-screen Y origin in pixels. */
    private int posY = 160;

    /** Pressed soft key: 0=none, 1=left soft key, 2=right soft key. */
    int choice;

    /** Updates counted since a soft key was pressed. */
    private int timer;

    /**
     * Current scene phase: 0 = intro playback, 1 = waiting for a
     * soft key.
     */
    int phase = 0;

    /** Set to {@code true} once the scene has run to completion. */
    private boolean finished;

    public TutorialScene() {
        // The hero starts in animation 2 with looping turned off, so the sprite can report
        // finished and let update leave phase 0.
        hero = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(0x100002F) + ".sprite"),
                MainCanvas.loadImage("/" + MainCanvas.toHex(0x2000087) + ".png"));
        hero.setAnimation(2, true);

        hero.setLoop(false);
        enemy = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(0x1000087) + ".sprite"),
                MainCanvas.loadImage("/" + MainCanvas.toHex(0x2000088) + ".png"));
        enemy.setAnimation(0, true);
        arrow = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(0x100008A) + ".sprite"),
                MainCanvas.loadImage("/" + MainCanvas.toHex(0x200008A) + ".png"));
        ground = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(0x1000060) + ".sprite"),
                MainCanvas.loadImage("/" + MainCanvas.toHex(0x200003D) + ".png"));
        ground.setAnimation(0, true);

        choice = 0;
    }

    public void unload() {
        MainCanvas.releaseSprite(hero, true);
        MainCanvas.releaseSprite(enemy, true);
        MainCanvas.releaseSprite(arrow, true);
        MainCanvas.releaseSprite(ground, true);
    }

    public boolean isFinished() {
        return finished;
    }

    public void render(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        switch (phase) {
            case 0:
                hero.setPosition(posX, posY);

                hero.paint(g);
                hero.nextFrame();
                break;
            case 1:
                hero.setPosition(posX, posY);
                // Restarting animation 0 on every frame keeps the hero on the first frame of that
                // animation while the scene waits.
                hero.setAnimation(0, true);
                hero.paint(g);
                enemy.setPosition(posX, posY);
                enemy.paint(g);
                enemy.nextFrame();

                ground.setPosition(posX, posY);
                ground.paint(g);
                ground.nextFrame();
                // The soft key arrows share one sprite, so the animation must be set before each
                // paint; the pressed key selects the alternate frame for its own side.
                if (choice == 1) {
                    arrow.setAnimation(1, true);
                    arrow.setPosition(0, 320);
                    arrow.paint(g);

                    arrow.setAnimation(2, true);
                    arrow.setPosition(240, 320);
                    arrow.paint(g);
                } else if (choice == 2) {
                    arrow.setAnimation(0, true);
                    arrow.setPosition(0, 320);
                    arrow.paint(g);

                    arrow.setAnimation(3, true);
                    arrow.setPosition(240, 320);
                    arrow.paint(g);
                } else {
                    arrow.setAnimation(0, true);
                    arrow.setPosition(0, 320);
                    arrow.paint(g);

                    arrow.setAnimation(2, true);
                    arrow.setPosition(240, 320);
                    arrow.paint(g);
                }
                break;
        }
    }

    public void update() {
        switch (phase) {
            case 0:
                System.out.println(hero.finished);
                if (hero.finished) {
                    // Looping is restored because the hero sprite keeps being drawn in phase 1.
                    hero.setLoop(true);
                    enemy.setAnimation(0, true);
                    phase = 1;
                    return;
                }
                break;
            case 1:
                // The scene finishes on the second update after a key press, so the highlighted
                // arrow is drawn for at least one frame.
                if (choice == 1) {
                    timer++;
                    System.out.println(timer);
                    if (timer > 1) {
                        choice = 0;
                        timer = 0;
                        finished = true;
                        return;
                    }
                    break;
                } else if (choice == 2) {
                    timer++;
                    if (timer > 1) {
                        choice = 0;
                        timer = 0;
                        finished = true;
                    }
                }
                break;
        }
    }

    public void onKeyPressed(int key) {
        // Keys are ignored during the intro, so choice can only be set once the arrows are
        // visible.
        if (phase != 1)
            return;

        switch (key) {
            // -7 and -6 are the soft key codes used here; each one sets a different menu music
            // volume before the same music id is selected.
            case -7:
                MainCanvas.volume = 0;
                MainCanvas.setBgmId(0x4000000);
                choice = 2;
                break;
            case -6:
                MainCanvas.volume = 2;
                MainCanvas.setBgmId(0x4000000);
                choice = 1;
                break;
        }
    }
}
