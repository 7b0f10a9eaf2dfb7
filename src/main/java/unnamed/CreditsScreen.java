/*
 * Runs an end-credits screen on a 240 by 320 area in one of two layouts chosen at construction.
 * The default layout plays four non-looping sprites on top of each other and ends by itself once
 * two of them finish. The alternate layout plays an intro animation, then raises a rocket, scrolls
 * a credits sprite upward and brings a rocket back, and only a key or touch ends it. update moves
 * the state on, paint draws it, isFinished reports the end and release frees the layout's sprites.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CreditsScreen extends BaseScreen {
    private Sprite mainSprite;

    private Sprite creditsSprite;

    private Sprite thirdSprite;

    private Sprite fourthSprite;

    private Sprite fifthSprite;

    private Sprite rocketSprite;

    /**
     * Centre of the 240 by 320 area that paint fills; each centred sprite is placed here.
     */
    private int centerX = 120;

    private int centerY = 160;

    private boolean finished;

    boolean alternateLayout;

    /**
     * Credits scroll offset in pixels, rising by 5 per update from 0 to 2255, which takes 451
     * steps.
     */
    private int scrollCounter;

    /**
     * Y of the returning rocket: it is held at 320 until the scroll ends, then lowered by 5 per
     * update and lands exactly on 110 after 42 steps.
     */
    private int rocketReturnY;

    /**
     * Y of the first rocket: 5 is taken per update while it is above -83, so from 320 it stops at
     * -85, just past the drawing limit.
     */
    private int rocketY;

    public CreditsScreen(boolean alternate) {
        String[] credits = new String[]{"项目经理", "张晓东", "主程", "李明", "策划", "晓东", "程序", "王强"};
        alternateLayout = alternate;
        if (alternateLayout) {
            rocketSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777381) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554605) + ".png"));
            creditsSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777298) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554604) + ".png"));
            mainSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777263) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554567) + ".png"));
            // update only advances this layout while mainSprite stays on action 9, which is set
            // here and not changed elsewhere in this class.
            mainSprite.setAnimation(9, true);
            mainSprite.setLoop(false);
            creditsSprite.setAnimation(0, true);
            rocketReturnY = 320;
            rocketY = 320;
        } else {
            mainSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777263) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554567) + ".png"));
            thirdSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777351) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554568) + ".png"));
            fourthSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777352) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554569) + ".png"));
            fifthSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777312) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554493) + ".png"));
            mainSprite.setLoop(false);
            thirdSprite.setLoop(false);
            fourthSprite.setLoop(false);
            fifthSprite.setLoop(false);
            mainSprite.setAnimation(3, true);
            thirdSprite.setAnimation(1, true);
            fourthSprite.setAnimation(1, true);
            fifthSprite.setAnimation(1, true);
        }
    }

    /**
     * Releases only the sprites created for the chosen layout, since the others were never
     * assigned.
     */
    public final void release() {
        if (alternateLayout) {
            MainCanvas.releaseSprite(mainSprite, true);
            MainCanvas.releaseSprite(creditsSprite, true);
            MainCanvas.releaseSprite(rocketSprite, true);
        } else {
            MainCanvas.releaseSprite(mainSprite, true);
            MainCanvas.releaseSprite(thirdSprite, true);
            MainCanvas.releaseSprite(fourthSprite, true);
            MainCanvas.releaseSprite(fifthSprite, true);
        }
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void paint(Graphics graphics) {
        if (!finished) {
            if (alternateLayout) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                mainSprite.setPosition(centerX, centerY);
                mainSprite.paint(graphics);
                // Until the intro animation finishes, only mainSprite is drawn.
                if (mainSprite.finished) {
                    graphics.setColor(16777215);
                    // The rocket is drawn rising until it passes y = -83, which is above the top
                    // edge.
                    if (rocketY >= -83) {
                        rocketSprite.setAnimation(1, true);
                        rocketSprite.setPosition(30, rocketY);
                        rocketSprite.paint(graphics);
                    }
                    creditsSprite.setAnimation(0, true);
                    // creditsSprite starts at y = 1368 and scrolls up 5 px each update, reaching y
                    // = -887 at scrollCounter 2255.
                    creditsSprite.setPosition(centerX, 1048 - scrollCounter + 320);
                    creditsSprite.paint(graphics);
                    // Once the scroll is complete, the rocket comes back and rises to y = 110.
                    if (scrollCounter >= 2255) {
                        rocketSprite.setAnimation(0, true);
                        rocketSprite.setPosition(39, rocketReturnY);
                        rocketSprite.paint(graphics);
                    }
                }
            } else {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                mainSprite.setPosition(centerX, centerY);
                thirdSprite.setPosition(centerX, centerY);
                fourthSprite.setPosition(centerX, centerY);
                thirdSprite.paint(graphics);
                // In this layout paint itself advances the frames, so animation speed follows the
                // paint rate rather than update.
                thirdSprite.nextFrame();
                fourthSprite.paint(graphics);
                fourthSprite.nextFrame();
                fifthSprite.setPosition(centerX, centerY);
                fifthSprite.paint(graphics);
                fifthSprite.nextFrame();
                // Once its non-looping animation ends, mainSprite switches to animation 1 instead
                // of advancing.
                if (mainSprite.finished) {
                    mainSprite.setAnimation(1, true);
                } else {
                    mainSprite.nextFrame();
                }
                mainSprite.paint(graphics);
            }
            // Anchors the HUD image 30 px from the right edge and 20 px from the bottom; a 40 by
            // 20 image lands at (170, 280).
            graphics.drawImage(MainCanvas.hudImage, 240 - MainCanvas.hudImage.getWidth() - 30, 320 - MainCanvas.hudImage.getHeight() - 20, 0);
        }
    }

    public final void update() {
        if (alternateLayout) {
            if (mainSprite.getAction() == 9) {
                if (mainSprite.finished) {
                    // While the credits sprite reports finished, it is reset and the counters
                    // below hold still.
                    if (creditsSprite.finished) {
                        creditsSprite.setAnimation(0, true);
                        creditsSprite.setLoop(false);
                    } else {
                        if (rocketY > -83) {
                            rocketY -= 5;
                        }
                        // The return rise waits until the scroll completes, the same 2255
                        // threshold paint uses to show the returning rocket.
                        if (scrollCounter < 2255) {
                            scrollCounter += 5;
                        } else if (rocketReturnY > 110) {
                            rocketReturnY -= 5;
                        }
                    }
                }
                // Advances the intro on every update in this layout, even after it has finished.
                mainSprite.nextFrame();
            }
        } else if (thirdSprite.finished && fourthSprite.finished) {
            finished = true;
        }
    }

    public final void onKey(int keyCode) {
        if (keyCode == -7) {
            finished = true;
        }
    }

    public final void handlePointer() {
        // A touch counts only while MainCanvas.touchDown is set and hitTest accepts the area given
        // by (180, 280, 35, 20).
        if (MainCanvas.touchDown && MainCanvas.hitTest(180, 280, 35, 20)) {
            finished = true;
        }
    }
}
