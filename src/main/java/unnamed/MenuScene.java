package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Title screen; it only sets a start flag, and the owner polls that flag through isStartRequested.
 */
public final class MenuScene extends BaseScreen {

    private boolean startRequested;

    private Sprite buttonSprite;

    private Sprite frameSprite;

    private Sprite rotateSprite;
    
    private int spriteX = 120;
    private int spriteY = 160;
    
    public MenuScene() {
        rotateSprite = new Sprite(GameCore.loadSprite("/" + GameCore.toHex(0x100002F) + ".sprite"), GameCore
                .loadImage("/" + GameCore.toHex(0x2000087) + ".png"));

        frameSprite = new Sprite(GameCore.loadSprite("/" + GameCore.toHex(0x100008E) + ".sprite"), GameCore
                .loadImage("/" + GameCore.toHex(0x200008E) + ".png"));
        buttonSprite = new Sprite(GameCore.loadSprite("/" + GameCore.toHex(0x1000060) + ".sprite"), GameCore
                .loadImage("/" + GameCore.toHex(0x200003D) + ".png"));
    }

    public final void release() {
        GameCore.releaseSprite(frameSprite, true);
        GameCore.releaseSprite(buttonSprite, true);
        GameCore.releaseSprite(rotateSprite, true);

        
    }

    public final boolean isStartRequested() {
        return startRequested;
    }

    public final void paint(Graphics g) {
        g.setColor(0xf3e4cc);
        g.fillRect(0, 0, 240, 320);
        rotateSprite.setFrame(1, true);
        rotateSprite.setPosition(spriteX, spriteY);
        rotateSprite.paint(g);
        // The position goes back to the origin after drawing so the next paint does not inherit
        // this offset.
        rotateSprite.setPosition(0, 0);
        
        // The frame and button placement come from the shared GameCore.statValues, not from this
        // class.
        frameSprite.setFrame(GameCore.statValues[2], true);
        frameSprite.paint(g);
        buttonSprite.setFrame(3, true);
        buttonSprite.setPosition(GameCore.statValues[0], GameCore.statValues[1]);
        buttonSprite.paint(g);
        buttonSprite.update();
        buttonSprite.setPosition(0, 0);
        g.drawImage(GameCore.titleImage, 240 - GameCore.titleImage.getWidth() - 30, 320 - GameCore.titleImage.getHeight() - 20, 0);
        
    }

    public final void onKey(int key) {
        switch (key) {
            case -7:
                startRequested = true;
                break;
            default:
                break;
        }
    }

    public final void onPointer() {
        // The touch hit box near the lower right corner starts the game, the same as key -7.
        if (GameCore.touchDown && GameCore.hitTest(180, 280, 35, 20)) {
            startRequested = true;
        }
    }
}
