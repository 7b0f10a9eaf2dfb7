/*
 * Wraps an MMAPI Player for one sound resource. The constructor opens, realizes and prefetches it
 * with endless looping; the other methods adjust volume or loops, start playback, or close it for
 * good.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiSong {
    private Player player;
    private VolumeControl volume;
    
    public MidiSong(String sound, String type) {
        // An IOException or MediaException is only printed, so construction finishes even when the
        // player could not be set up.
        try {
            if (this.player == null) {
                this.player = Manager.createPlayer(GameState.openResource(sound), type);
            }
            this.player.realize();
            this.player.setLoopCount(-1);
            this.volume = (VolumeControl)this.player.getControl("VolumeControl");
            this.player.prefetch();
        }
        catch (IOException e) {
            System.out.println("IO Exception!");
        }
        catch (MediaException e) {
            System.out.println("Media Exception!");
        }
    }
    
    public final void setVolume(int level){
    	// Levels outside 1..100 are ignored, including 0.
    	if (level > 0 && level <= 100) {
            this.volume.setLevel(level);
        }
    }
    
    public final void setLoopCount(int count) {
        this.player.setLoopCount(count);
    }
    
    public final void play() {
        try {
            // A MediaException from start is swallowed.
            this.player.start();
        }
        catch (MediaException e) {
        }
    }
    
    public final void stop() {
        try {
            // Stops, frees and closes the player, then drops it, so the object cannot play again.
            this.player.stop();
            this.player.deallocate();
            this.player.close();
            this.player = null;
        }
        catch (MediaException e) {
            e.printStackTrace();
        }
    }
}
