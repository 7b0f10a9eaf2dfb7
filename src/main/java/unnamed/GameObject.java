package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * This is the per-frame contract for screens: input through checkStart, then update and paint.
 */
interface GameObject {
    void checkStart();

    /**
     * 绘制游戏中对象
     */
    void paint(Graphics g);

    /**
     * 根据状态更新游戏中对象
     */
    void update();

    /**
     * CreditsScreen implements this by releasing its sprites through MainCanvas.releaseSprite.
     */
    void activateSprites();
}
