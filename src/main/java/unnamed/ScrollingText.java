/*
 * The constructor wraps the first block to the box width, addLine fills the one remaining block,
 * and setLine replaces a block already present. Each of these recomputes contentHeight, the pixel
 * height of all wrapped rows with a spacing gap between rows. Each scroll() call moves the text up
 * one pixel after a delay, and paint draws every row offset by scrollY inside a clip of the box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// clipped text box of up to two wrapped, coloured blocks that scrolls upwards when its text is taller than the box
public final class ScrollingText
{
        private String[][] lines;
        private int[] colors;
        public int lineCount;
        private int x;
        private int y;
        private int width;
        private int height;
        /**
         * Pixels the text has moved up; negative while wrapped text re-enters from the bottom.
         */
        private int scrollY;
        private int contentHeight;
        /**
         * Gap in pixels between wrapped rows, shared by every instance and set to 1 in the static
         * block.
         */
        private static int spacing;
        /**
         * Counts scroll() calls since the last text change; scrolling starts once it passes 15.
         */
        private int delayFrames;
        
        static {
                ScrollingText.spacing = 1;
        }
        
        public ScrollingText(final String text, final int color, final int x, final int y, final int width, final int height) {
                this.lines = new String[2][];
                this.colors = new int[2];
                this.delayFrames = 0;
                this.lines[0] = MainCanvas.wrapText(text, width);
                this.colors[0] = color;
                this.lineCount = 1;
                this.x = x;
                this.y = y;
                this.width = width;
                this.height = height;
                // Rows times line height plus one gap between each pair: 3 rows at line height 12
                // give 36 + 2 = 38.
                this.contentHeight = MainCanvas.lineHeight() * this.lines[0].length + ScrollingText.spacing * (this.lines[0].length - 1);
        }
        
        public final void setLine(final int index, final String text, final int color) {
                // Only replaces a block that already exists; an index at or past lineCount is
                // ignored.
                if (index >= this.lineCount) {
                        return;
                }
                this.delayFrames = 0;
                this.lines[index] = MainCanvas.wrapText(text, this.width);
                this.colors[index] = color;
                this.contentHeight = 0;
                for (int i = 0; i < this.lineCount; ++i) {
                        this.contentHeight += MainCanvas.lineHeight() * this.lines[i].length + ScrollingText.spacing * this.lines[i].length;
                }
                // Each block added one gap per row, one more than sits between the rows, so one
                // gap is removed: blocks of 2 and 3 rows at line height 12 give 26 + 39 - 1 = 64,
                // which is 5 rows and 4 gaps.
                this.contentHeight -= ScrollingText.spacing;
                // Replacing text restarts the scroll from the top; addLine keeps the current
                // scrollY.
                this.scrollY = 0;
        }
        
        public final void addLine(final String text, final int color) {
                // lines holds two blocks, so only the first call adds anything and later calls are
                // ignored.
                if (this.lineCount >= this.lines.length) {
                        return;
                }
                this.delayFrames = 0;
                this.lines[this.lineCount] = MainCanvas.wrapText(text, this.width);
                this.colors[this.lineCount] = color;
                ++this.lineCount;
                this.contentHeight = 0;
                for (int i = 0; i < this.lineCount; ++i) {
                        this.contentHeight += MainCanvas.lineHeight() * this.lines[i].length + ScrollingText.spacing * this.lines[i].length;
                }
                this.contentHeight -= ScrollingText.spacing;
        }
        
        public final void scroll() {
                // Text that fits the box never scrolls and never counts delay frames.
                if (this.contentHeight <= this.height) {
                        return;
                }
                if (this.delayFrames < 16) {
                        ++this.delayFrames;
                }
                // The first 15 calls only count up; from the 16th call on, each call moves the
                // text one pixel.
                if (this.delayFrames > 15) {
                        ++this.scrollY;
                        // Once the last row has left the top, restart from -height so the text
                        // comes back in from the bottom edge: with height 40 and content 64,
                        // scrollY runs 0 to 63 and then jumps to -40.
                        if (this.scrollY >= this.contentHeight) {
                                this.scrollY = -this.height;
                        }
                }
        }
        
        public final void paint(final Graphics graphics) {
                final int clipX = graphics.getClipX();
                final int clipY = graphics.getClipY();
                final int clipWidth = graphics.getClipWidth();
                final int clipHeight = graphics.getClipHeight();
                // setClip replaces the clip rather than intersecting it, so the caller's clip is
                // saved above and restored below.
                graphics.setClip(this.x, this.y, this.width, this.height);
                int row = 0;
                for (int i = 0; i < this.lineCount; ++i) {
                        graphics.setColor(this.colors[i]);
                        for (int j = 0; j < this.lines[i].length; ++j) {
                                // row counts across both blocks, so the second block continues
                                // below the first with the same spacing.
                                graphics.drawString(this.lines[i][j], this.x, this.y - this.scrollY + row * (MainCanvas.lineHeight() + ScrollingText.spacing), 0);
                                ++row;
                        }
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
}
