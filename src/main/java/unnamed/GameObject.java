package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A particle of a ParticleSystem: reset places it anew, update moves it, release releases its sprite.
 */
interface GameObject {
    void reset();

    /**
     * 绘制游戏中对象
     */
    void paint(Graphics g);

    /**
     * 根据状态更新游戏中对象
     */
    void update();

    void release();
}
