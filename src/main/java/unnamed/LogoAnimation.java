/*
 * Times a logo intro and fades a black pixel buffer the size of the first logo part. step runs a
 * 26-step wait in phase 0, then phase 1, where the buffer's alpha drops on early steps and
 * isFinished turns true once the counter reaches phaseEnd. This class draws nothing itself; the
 * images, sizes and pixels sit in package fields for other code to paint.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Logo动画类，负责黑色遮罩渐隐的动画逻辑。
 */
public final class LogoAnimation {

    /** 是否已完成动画 */
    private boolean finished;

    /** 当前动画阶段：0=空等待，1=渐隐动画 */
    int phase;

    /** 阶段1的结束帧 */
    int phaseEnd;

    /** 当前阶段的帧计数 */
    int frameCounter;

    /** Logo第一部分图片 */
    Image part1;

    /** Logo第二部分图片 */
    Image part2;

    /** Logo第三部分图片 */
    Image part3;

    /** un.png 图片 */
    Image logoImage;

    /** part1图片宽度 */
    int width1;

    /** part1图片高度 */
    int height1;

    /** part2图片宽度 */
    int width2;

    /** part2图片高度 */
    int height2;

    /** part3图片宽度 */
    int width3;

    /** 像素缓冲区，用于逐帧渐隐效果 */
    int[] pixels;

    /** 是否启用黑屏渐隐效果 */
    boolean fadeEnabled;

    /**
     * 构造函数，加载Logo图片资源并初始化动画参数。
     */
    public LogoAnimation(boolean defaultEnabled) {
        this.phase = 0;          // 初始阶段为空等待
        this.phaseEnd = 28;      // 阶段1的结束帧
        // Starting at -5 makes phase 0 last 26 steps, since the counter must climb to 21 before
        // the switch.
        this.frameCounter = -5;  // 初始帧计数
        this.fadeEnabled = defaultEnabled; // 是否启用渐隐效果由参数决定

        // 加载动画所需图片资源
        Image loadedPart1 = null;
        Image loadedPart2 = null;
        Image loadedPart3 = null;
        Image loadedLogo = null;
        try {
            loadedPart1 = Image.createImage("/logo_part1.png");
            loadedPart2 = Image.createImage("/logo_part2.png");
            loadedPart3 = Image.createImage("/logo_part3.png");
            // All four loads share one try, so a failing load leaves that image and every later
            // one null.
            loadedLogo = Image.createImage("/un.png");
        } catch (final Exception e) {
        }

        this.part1 = loadedPart1;
        this.part2 = loadedPart2;
        this.part3 = loadedPart3;
        this.logoImage = loadedLogo;

        // 记录各图片的尺寸
        this.width1 = this.part1.getWidth();
        this.height1 = this.part1.getHeight();
        this.width2 = this.part2.getWidth();
        this.height2 = this.part2.getHeight();
        this.width3 = this.part3.getWidth();
        this.part3.getHeight();

        // 初始化像素缓冲区，初始为不透明黑色
        this.pixels = new int[this.width1 * height1];
        // Sized from part1 alone; a 100×40 part1 gives 4000 pixels.
        for (int i = 0; i < this.pixels.length; ++i)
            this.pixels[i] = 0xFF000000;  // ARGB全黑
    }

    /**
     * 动画是否已全部完成。
     */
    public final boolean isFinished() {
        return finished;
    }

    /**
     * 逐帧推进动画状态。
     * 阶段0：帧计数超过20后切换；阶段1：前12帧渐隐，帧计数到达phaseEnd后标记完成。
     */
    public final void step() {
        // Only phases 0 and 1 are handled; any other value makes step do nothing.
        switch(phase) {
            case 0: {
                // 空白等待阶段，帧计数超过20后切换到渐隐动画
                ++frameCounter;
                if (frameCounter > 20) {
                    this.frameCounter = 0;
                    this.phase = 1;
                }
                break;
            }
            case 1: {
                // 渐隐动画阶段：每帧将像素缓冲区每个像素的透明度减低
                ++frameCounter;
                // finished is set on the step the counter reaches 28 and stays true; the counter
                // keeps rising on later calls.
                if (frameCounter >= phaseEnd) {
                    finished = true;
                }
                // The counter enters phase 1 at 0 and is incremented before this test, so fading
                // runs on counts 1 to 11, eleven steps; alpha ends at 0xFF − 11 × 0x15 = 0x18, and
                // with fadeEnabled false the buffer stays opaque.
                if (frameCounter >= 0 && frameCounter < 12 && fadeEnabled) {
                    for (int i = 0; i < pixels.length; ++i) {
                        // 每帧将每个像素的alpha通道减少0x15
                        pixels[i] = pixels[i] - 352321536;
                    }
                }
                break;
            }
        }
    }

    /**
     * 释放图片和像素缓冲区资源。
     */
    public final void release() {
        // finished and phase are left as they are, so isFinished still answers after release.
        this.frameCounter = 0;
        this.part1 = null;
        this.part2 = null;
        this.part3 = null;
        this.logoImage = null;
        this.pixels = null;
    }
}
