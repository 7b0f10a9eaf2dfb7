package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The world map, opened by the map's right soft key; it only sets a close flag, and the owner
 * polls that flag through isCloseRequested.
 */
public final class MenuScene extends BaseScreen {

    private boolean closeRequested;

    private Sprite buttonSprite;

    private Sprite frameSprite;

    private Sprite rotateSprite;
    
    private int centerX = 120;
    private int centerY = 160;
    
    public MenuScene() {
        rotateSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(0x100002F) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(0x2000087) + ".png"));

        frameSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(0x100008E) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(0x200008E) + ".png"));
        buttonSprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(0x1000060) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(0x200003D) + ".png"));
    }

    public final void release() {
        MainCanvas.releaseSprite(frameSprite, true);
        MainCanvas.releaseSprite(buttonSprite, true);
        MainCanvas.releaseSprite(rotateSprite, true);

        
    }

    public final boolean isCloseRequested() {
        return closeRequested;
    }

    public final void paint(Graphics g) {
        g.setColor(0xf3e4cc);
        g.fillRect(0, 0, 240, 320);
        rotateSprite.setAnimation(1, true);
        rotateSprite.setPosition(centerX, centerY);
        rotateSprite.paint(g);
        // The position goes back to the origin after drawing so the next paint does not inherit
        // this offset.
        rotateSprite.setPosition(0, 0);
        
        // The frame and button placement come from the shared MainCanvas.mapMarker, not from this
        // class.
        frameSprite.setAnimation(MainCanvas.mapMarker[2], true);
        frameSprite.paint(g);
        buttonSprite.setAnimation(3, true);
        buttonSprite.setPosition(MainCanvas.mapMarker[0], MainCanvas.mapMarker[1]);
        buttonSprite.paint(g);
        buttonSprite.nextFrame();
        buttonSprite.setPosition(0, 0);
        g.drawImage(MainCanvas.hudImage, 240 - MainCanvas.hudImage.getWidth() - 30, 320 - MainCanvas.hudImage.getHeight() - 20, 0);
        
    }

    public final void onKey(int key) {
        switch (key) {
            case -7:
                closeRequested = true;
                break;
            default:
                break;
        }
    }

    public final void onPointer() {
        // The touch hit box near the lower right corner closes the map, the same as key -7.
        if (MainCanvas.touchDown && MainCanvas.hitTest(180, 280, 35, 20)) {
            closeRequested = true;
        }
    }
}
