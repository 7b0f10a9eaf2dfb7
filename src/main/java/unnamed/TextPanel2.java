/*
 * Shows a message popup at a fixed vertical offset chosen by an alignment code. The text is pushed
 * to the popup only when a different String object is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextPanel2 extends MessagePopup {
    private String lastText;
    private int align;
    private boolean empty;

    public TextPanel2(String text) {
        super(text);
        this.lastText = text;
        this.timer = 0;
        this.align = 2;
        this.empty = true;
    }

    /**
     * Alignment 0 draws at y -115, alignment 2 at y 80, and any other value at 0.
     */
    public final void paint(Graphics g) {
        int y = 0;
        switch (align) {
            case 0:
                y = -115;
                break;
            case 2:
                y = 80;
                break;
            default:
                break;
        }

        super.paintAt(g, 0, y);
    }

    public final void setText(String text, int align) {
        // The strings are compared by reference, so only the object last set skips setMessage.
        if (this.lastText != text) {
            super.setMessage(text);
            this.lastText = text;
        }

        this.align = align;
        this.empty = false;
    }

    /**
     * Resets lastText to an empty string, so the next setText with any other String object updates
     * the message again.
     */
    public final void clear() {
        this.timer = 0;
        this.lastText = "";
        this.empty = true;
    }

    public final void update() {
        System.out.println("无效的方法");
    }

    public final void onKeyPressed(int key) {
        System.out.println("无效的方法");
    }
}
