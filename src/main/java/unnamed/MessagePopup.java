/*
 * Shows one message at a time in a translucent band centred on a 320 px high screen, with panel
 * edges above and below, for a countdown of update calls. Strings placed in queue are shown in
 * turn as each countdown ends, and isDone reports when both are exhausted.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MessagePopup
{
    public Sprite panel;
    protected int timer;
    private TextPager text;
    private int bandHeight;
    Vector queue;
    
    public MessagePopup(final String textString) {
        this.queue = new Vector();
        this.panel = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777235) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554455) + ".png"));
        this.setMessage(textString);
    }
    
    public void paint(final Graphics g) {
        if (this.timer <= 0) {
            return;
        }
        this.panel.setAnimation(0, true);
        // The band top is (320 - bandHeight) / 2. For example, text 40 px high gives bandHeight
        // 44, top 138 and bottom 182. The upper edge overlaps the band by 2 px.
        this.panel.setPosition(0, (320 - this.bandHeight) / 2 - this.panel.getHeight() + 2);
        this.panel.paint(g);
        this.panel.setAnimation(1, true);
        this.panel.setPosition(0, (320 + this.bandHeight) / 2);
        this.panel.paint(g);
        MainCanvas.fillTranslucentRect(g, 0, (320 - this.bandHeight) / 2, 240, this.bandHeight, -2146750144);
        this.text.draw(g, 120, (320 - this.bandHeight) / 2 + 2, true);
    }
    
    /**
     * Same layout as paint, shifted down by yOffset; the second parameter is not read.
     */
    public final void paintAt(final Graphics g, final int unused, final int yOffset) {
        if (this.timer <= 0) {
            return;
        }
        this.panel.setAnimation(0, true);
        this.panel.setPosition(0, (320 - this.bandHeight) / 2 - this.panel.getHeight() + 2 + yOffset);
        this.panel.paint(g);
        this.panel.setAnimation(1, true);
        this.panel.setPosition(0, (320 + this.bandHeight) / 2 + yOffset);
        this.panel.paint(g);
        MainCanvas.fillTranslucentRect(g, 0, (320 - this.bandHeight) / 2 + yOffset, 240, this.bandHeight, -2146750144);
        this.text.draw(g, 120, (320 - this.bandHeight) / 2 + 2 + yOffset, true);
    }
    
    public final void setMessage(final String messageText) {
        this.text = new TextPager(messageText, 220, -1, 0);
        // Each message lasts 15 update calls unless a key or touch zeroes the timer first.
        this.timer = 15;
        this.bandHeight = this.text.totalHeight + 4;
    }
    
    public void update() {
        if (this.timer > 0) {
            --this.timer;
        }
        // The next queued message starts only once the timer reaches zero, so messages never
        // overlap.
        if (this.timer <= 0 && this.queue.size() > 0) {
            this.setMessage((String)this.queue.elementAt(0));
            this.queue.removeElementAt(0);
        }
    }
    
    public final boolean isDone() {
        return this.timer <= 0 && this.queue.size() <= 0;
    }
    
    public void onKeyPressed(final int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                // Falls through into the empty default, which has no effect.
                this.timer = 0;
            }
            default: {}
        }
    }
    
    public final void dismiss() {
        if (MainCanvas.touchDown) {
            this.timer = 0;
        }
    }
}
