/*
 * Base for any object that paints itself, with a layer number per instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

abstract class Drawable {
    int layer;
    
    public abstract void paint(final Graphics graphics);
}
