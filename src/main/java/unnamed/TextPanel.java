package unnamed;

/**
 * A state of 0 means hidden; show sets it to 1 and resets the selection to the first entry.
 */
final class TextPanel
{
    int state;
    String text;
    int posX;
    int posY;
    int width;
    int height;
    boolean enabled;
    DigitFont font;
    int maxLines;
    int selectedIndex;
    int scrollOffset;
    int scrollLimit;
    
    public TextPanel(final String imagePath, final char[] charset, final int charWidth, final int charHeight) {
        this.state = 0;
        this.maxLines = 2;
        this.selectedIndex = -1;
        this.scrollOffset = 0;
        // Starts negative and is otherwise untouched here.
        this.scrollLimit = -10;
        this.font = new DigitFont(charset, charWidth, charHeight, imagePath);
        this.enabled = false;
    }
    
    public final void show(final String textContent, final int x, final int y) {
        this.posX = x;
        this.posY = y;
        this.text = textContent;
        this.state = 1;
        this.selectedIndex = 0;
    }
    
    public final boolean isHidden() {
        return this.state == 0;
    }
}
