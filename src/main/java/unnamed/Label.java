/*
 * Paints one fixed string over a filled box with the text inset 2 pixels; the box size is measured
 * once in the constructor, so only the position can change later.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// white text on a black box
public final class Label
{
        private String text;
        private int x;
        private int y;
        int width;
        int height;
        
        public Label(final String text, final int x, final int y) {
                this.text = text;
                this.x = x;
                this.y = y;
                // The added 4 gives 2 pixels of padding on each side, matching the 2-pixel text
                // offset in paint.
                this.height = MainCanvas.lineHeight() + 4;
                this.width = Fonts.FONT.stringWidth(text) + 4;
        }
        
        public final void setPosition(final int x, final int y) {
                this.x = x;
                this.y = y;
        }
        
        public final void paint(final Graphics graphics) {
                graphics.setColor(0);
                graphics.fillRect(this.x, this.y, this.width, this.height);
                graphics.setColor(16777215);
                graphics.drawString(this.text, this.x + 2, this.y + 2, 0);
        }
}
