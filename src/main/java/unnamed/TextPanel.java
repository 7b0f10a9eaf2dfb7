/*
 * Holds a text label drawn with its own DigitFont: the string, its position and the counters
 * riseFrames, delay, framesLeft and riseStep. show stores the text and sets posX and posY, but
 * leaves x, y and visible unchanged.
 */
package unnamed;

/**
 * A state of 0 means hidden; show sets it to 1 and resets the delay to 0.
 */
final class TextPanel
{
    int state;
    String text;
    int posX;
    int posY;
    int x;
    int y;
    boolean visible;
    DigitFont font;
    int riseFrames;
    int delay;
    int framesLeft;
    int riseStep;
    
    public TextPanel(final String imagePath, final char[] charset, final int charWidth, final int charHeight) {
        this.state = 0;
        this.riseFrames = 2;
        this.delay = -1;
        this.framesLeft = 0;
        this.riseStep = -10;
        this.font = new DigitFont(charset, charWidth, charHeight, imagePath);
        this.visible = false;
    }
    
    public final void show(final String textContent, final int x, final int y) {
        this.posX = x;
        this.posY = y;
        this.text = textContent;
        this.state = 1;
        this.delay = 0;
    }
    
    public final boolean isHidden() {
        return this.state == 0;
    }
}
