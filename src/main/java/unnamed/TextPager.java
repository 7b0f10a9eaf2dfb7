/*
 * Lays text out in lines no wider than a given width and shows it one page at a time. wrapText
 * splits the text by Fonts.FONT width, turns %N markers (either case) into line breaks and strips
 * %C colour markers into colorRuns, keyed by the index of the visible character they precede. draw
 * paints the lines from topLine onward one character at a time, applying those colours. On each
 * touch, nextPage switches between revealing the current page and moving to the next, until
 * finished is set.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextPager {
    private int lineSpacing;
    String[] lines;
    /**
     * Pairs of [visible character index, RGB colour] in text order; null when the text has no
     * colour marker.
     */
    private int[][] colorRuns;
    int linesPerPage;
    int visibleLines;
    public boolean pageMode;
    boolean finished;
    int topLine;
    int totalHeight;
    /**
     * Number of characters drawn on the line just below the visible ones; draw needs it no larger
     * than that line's length.
     */
    int partialChars;


    /**
     * A pageLines value of 0 or less shows every line on one page; mode 1 starts with the page hidden,
     * for reveal.
     */
    public TextPager(String text, int width, int pageLines, int mode) {
        super();
        lineSpacing = 2;
        wrapText(text, width);
        linesPerPage = pageLines;
        // Empty text gives no lines, so linesPerPage becomes 0 and nextPage finishes on the first
        // touch.
        if(linesPerPage <= 0) {
            linesPerPage = this.lines.length;
        }
        visibleLines = linesPerPage;
        pageMode = true;
        // Height of a full page, with spacing only between lines: 3 lines of height 12 give 3 * 14
        // - 2 = 40.
        totalHeight = linesPerPage * (MainCanvas.lineHeight() + lineSpacing) - lineSpacing;
        if(mode == 1) {
            partialChars = 0;
            visibleLines = 0;
            pageMode = false;
        }

    }

    private void wrapText(String text, int width) {
        int lineWidth = 0;
        Vector lineBuffer = new Vector();
        Vector colorBuffer = new Vector();
        String currentLine = "";
        // Index of the last visible character placed, so a colour marker applies from index
        // rawIndex + 1.
        int rawIndex = -1;

        for(int pos = 0; pos < text.length(); ++pos) {
            if(text.charAt(pos) == '%') {
                // The character after '%' is read first, so the text must not end in '%'. 67 and
                // 99 are 'C' and 'c', 78 and 110 are 'N' and 'n', and any other follower leaves
                // '%' as an ordinary character.
                if(text.charAt(pos + 1) != 67 && text.charAt(pos + 1) != 99) {
                    if(text.charAt(pos + 1) != 78 && text.charAt(pos + 1) != 110) {
                        if((lineWidth += Fonts.FONT.charWidth(text.charAt(pos))) > width) {
                            lineBuffer.addElement(currentLine);
                            lineWidth = Fonts.FONT.charWidth(text.charAt(pos));
                            currentLine = "" + text.charAt(pos);
                        } else {
                            currentLine = currentLine + text.charAt(pos);
                        }

                        ++rawIndex;
                    } else {
                        // A break adds no empty line, so consecutive breaks collapse into one.
                        if(!currentLine.equals("")) {
                            lineBuffer.addElement(currentLine);
                        }

                        lineWidth = 0;
                        currentLine = "";
                        ++pos;
                    }
                } else {
                    // %C 后跟六位十六进制颜色
                    colorBuffer.addElement(new Integer(rawIndex + 1));
                    colorBuffer.addElement(new String(text.substring(pos + 2, pos + 8)));
                    // Skips the marker and its six hex digits; with the loop's increment, eight
                    // characters are consumed, so "ab%C1A2B3Ccd" stores index 2 with colour
                    // 0x1A2B3C.
                    pos += 7;
                }
            } else {
                // A character that would push the line past width starts a new line, and the
                // running width resets to that character's own width.
                if((lineWidth += Fonts.FONT.charWidth(text.charAt(pos))) > width) {
                    lineBuffer.addElement(currentLine);
                    lineWidth = Fonts.FONT.charWidth(text.charAt(pos));
                    currentLine = "" + text.charAt(pos);
                } else {
                    currentLine = currentLine + text.charAt(pos);
                }

                ++rawIndex;
            }
        }

        if(!currentLine.equals("")) {
            lineBuffer.addElement(currentLine);
        }

        lines = new String[lineBuffer.size()];

        for(int pos = 0; pos < lineBuffer.size(); ++pos) {
            lines[pos] = (String)lineBuffer.elementAt(pos);
        }

        if(colorBuffer.size() > 0) {
            colorRuns = new int[colorBuffer.size() / 2][2];

            for(int pos = 0; pos < colorRuns.length; ++pos) {
                colorRuns[pos][0] = ((Integer)colorBuffer.elementAt(pos << 1)).intValue();
                colorRuns[pos][1] = parseHexColor(colorBuffer.elementAt((pos << 1) + 1).toString());
            }
        }

    }

    public final boolean isDone() {
        return finished;
    }

    public final void draw(Graphics graphics, int x, int y, boolean centered) {
        graphics.setColor(16777215);
        int index = 0;
        int runIndex = 0;
        // Walks the text before topLine only to count characters and apply colours, so the colour
        // in effect at topLine matches the earlier text. This relies on lines holding exactly the
        // visible characters, in the order wrapText counted them.
        for(int row = 0; row < this.topLine && row < lines.length; ++row) {
            for(int col = 0; col < lines[row].length(); ++col) {
                if(colorRuns != null && runIndex < colorRuns.length && index == colorRuns[runIndex][0]) {
                    graphics.setColor(colorRuns[runIndex][1]);
                    ++runIndex;
                }

                ++index;
            }
        }

        // Draws visibleLines full lines plus one more, of which only partialChars characters are
        // shown; each character is drawn separately so a colour can change mid-line.
        for(int line = this.topLine; line < this.topLine + this.visibleLines + 1 && line < lines.length; ++line) {
            int xOffset = 0;
            int startX = x;
            if(centered) {
                // Centring shifts the line left by half its full width, even when only part of the
                // line is drawn.
                startX = x - Fonts.FONT.stringWidth(lines[line]) / 2;
            }

            if(line == this.topLine + this.visibleLines) {
                for(int ch = 0; ch < partialChars; ++ch) {
                    if(colorRuns != null && runIndex < colorRuns.length && index == colorRuns[runIndex][0]) {
                        graphics.setColor(colorRuns[runIndex][1]);
                        ++runIndex;
                    }

                    graphics.drawString("" + lines[line].charAt(ch), startX + xOffset, y + (line - this.topLine) * (MainCanvas.lineHeight() + this.lineSpacing), 0);
                    xOffset += Fonts.FONT.stringWidth("" + lines[line].charAt(ch));
                    ++index;
                }
            } else {
                for(int ch = 0; ch < lines[line].length(); ++ch) {
                    if(colorRuns != null && runIndex < colorRuns.length && index == colorRuns[runIndex][0]) {
                        graphics.setColor(colorRuns[runIndex][1]);
                        ++runIndex;
                    }

                    graphics.drawString("" + lines[line].charAt(ch), startX + xOffset, y + (line - this.topLine) * (MainCanvas.lineHeight() + this.lineSpacing), 0);
                    xOffset += Fonts.FONT.stringWidth("" + lines[line].charAt(ch));
                    ++index;
                }
            }
        }
    }

    public final void nextPage() {
        if(MainCanvas.touchDown) {
            if(linesPerPage <= 0) {
                finished = true;
                return;
            }

            // 当前页面
            if(pageMode) {
                if(topLine + linesPerPage >= lines.length) {
                    finished = true;
                } else {
                    topLine += linesPerPage;
                }

                pageMode = false;
                partialChars = 0;
                visibleLines = 0;
            } else {
                visibleLines = linesPerPage;
                // The last page is clamped to the remaining lines, so at topLine 6 with 7 lines
                // only 1 line is shown.
                if(visibleLines + topLine > lines.length) {
                    visibleLines = lines.length - topLine;
                }

                partialChars = 0;
                pageMode = true;
            }

        }
    }

    /**
     * Maps each character to 0 to 15, leaving 0 for anything that is not a hex digit, then joins
     * positions 0-1, 2-3 and 4-5 into the red, green and blue bytes. It needs at least six
     * characters.
     */
    private static int parseHexColor(String hex) {
        char[] chars = hex.toCharArray();
        int[] values = new int[chars.length];

        for(int pos = 0; pos < chars.length; ++pos) {
            switch(chars[pos]) {
                case 48:
                    values[pos] = 0;
                    break;
                case 49:
                    values[pos] = 1;
                    break;
                case 50:
                    values[pos] = 2;
                    break;
                case 51:
                    values[pos] = 3;
                    break;
                case 52:
                    values[pos] = 4;
                    break;
                case 53:
                    values[pos] = 5;
                    break;
                case 54:
                    values[pos] = 6;
                    break;
                case 55:
                    values[pos] = 7;
                    break;
                case 56:
                    values[pos] = 8;
                    break;
                case 57:
                    values[pos] = 9;
                    break;
                case 65:
                case 97:
                    values[pos] = 10;
                    break;
                case 66:
                case 98:
                    values[pos] = 11;
                    break;
                case 67:
                case 99:
                    values[pos] = 12;
                    break;
                case 68:
                case 100:
                    values[pos] = 13;
                    break;
                case 69:
                case 101:
                    values[pos] = 14;
                    break;
                case 70:
                case 102:
                    values[pos] = 15;
            }
        }

        int color = 0 | ((values[0] << 4) + values[1] & 255) << 16;
        color |= ((values[2] << 4) + values[3] & 255) << 8;
        color |= (values[4] << 4) + values[5] & 255;
        return color;
    }
}
