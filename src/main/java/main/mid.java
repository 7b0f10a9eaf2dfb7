/*
 * Entry MIDlet: the constructor makes MainCanvas the current screen, and the lifecycle callbacks
 * are left empty.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public class mid extends MIDlet{
    MainCanvas  game = new MainCanvas(this);
    Display display = Display.getDisplay(this);
    public mid()
    {
        display.setCurrent(game);
    }
    protected void destroyApp(boolean unconditional) {}
    protected void pauseApp() { }
    protected void startApp() { }

    /**
     * Ends the MIDlet by running destroyApp and then notifyDestroyed.
     */
    public void quit()
    {
        destroyApp(true);
        notifyDestroyed();
    }

}
