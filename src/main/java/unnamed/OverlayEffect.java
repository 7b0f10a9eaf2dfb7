/*
 * Builds a full-screen 240x320 ARGB buffer of arc slices around a centre point and animates its
 * transparency. renderRings draws each slice in white or colour 16711422 with a random alpha and
 * merges the slices into one array handed to GlowBuffer. pulseAlpha then walks the non-zero pixels
 * on each call, brightening white ones and fading the others, and swaps colour at each bound so
 * every pixel keeps cycling.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OverlayEffect {
    
    public GlowBuffer glow;
	private int originX;
	private int originY;
	private Random random;

    public OverlayEffect(int x, int y, int startAngle, int endAngle, int sliceAngle, int width, int height, int radius) {
    	
    	// originX, originY and random must be set before renderRings runs, since it reads all
    	// three.
    	this.originX = x;
		this.originY = y;
		this.random = new Random();
		
        // Arcs start at angle startAngle and span endAngle - startAngle degrees in slices of
        // sliceAngle degrees, with the given radius.
        this.glow = new GlowBuffer(renderRings(240, 320, radius, startAngle, endAngle - startAngle, sliceAngle), 240, 320);
    }
    
	public final void pulseAlpha() {
    	GlowBuffer buffer = this.glow;
        for (int c = 0; c < buffer.pixels.length; c++) {
            if (buffer.pixels[c] != 0) {
                // White gains 5 alpha per call; above 120 it becomes 115 in colour 16711422, which
                // loses 5 per call until below 40, then turns white at 45. From 118: 123 exceeds
                // 120, so it becomes 115 in the other colour.
                int alpha = buffer.pixels[c] >>> 24;
                int colorMask = buffer.pixels[c] & 0x00FFFFFF;
                if (colorMask == 0x00FFFFFF) {
                    alpha += 5;
                    if (alpha > 120) {
                        alpha = 115;
                        colorMask = 16711422;
                    }
                } else {
                    alpha -= 5;
                    if (alpha < 40) {
                        alpha = 45;
                        colorMask = 0x00FFFFFF;
                    }
                }
                buffer.pixels[c] = (alpha << 24) | colorMask;
            }
        }
    }
	
	private int[] renderRings(int width, int height, int radius, int startAngle, int span, int sliceAngle){
		// The slice count is span / sliceAngle, truncated; sliceAngle must not be 0.
		int sliceCount=span / sliceAngle;
		int[] slice=new int[width * height];
		int[] result=new int[width * height];
		for(int i=0;i<sliceCount;i++){
			Image img=Image.createImage(width, height);
			Graphics g=img.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			
			if(Math.abs(random.nextInt()%2)==0){
				g.setColor(0x00FFFFFF);
			}else{
				g.setColor(16711422);
			}
			// Alpha lands in 80..160 in steps of 5: nextInt() % 81 is -80..80, / 5 * 5 rounds
			// toward zero, and abs drops the sign.
			int alpha=80+Math.abs((random.nextInt()%81)/5*5);
			// Each slice spans one degree more than sliceAngle, so neighbours overlap by a degree.
			g.fillArc(-radius + originX, -radius + originY, radius<<1, radius<<1, startAngle + (i * sliceAngle), sliceAngle + 1);

			img.getRGB(slice, 0, width, 0, 0, width, height);
			// opaque ring pixels are copied into the result with this step's alpha
			for(int j=0;j<slice.length;j++){
				// The black background reads back as opaque and is skipped. A later slice
				// overwrites earlier ones where they share a pixel, and pixels outside every slice
				// stay 0.
				if(slice[j]==0xFF000000 || slice[j]==0){
					slice[j]=0;
				}else if((slice[j]&0x00FFFFFF)==0x00FFFFFF || (slice[j]&0x00FFFFFF)==16711422){
					if(slice[j]>>>24==255){
						result[j]=(alpha<<24)|(slice[j]&0x00FFFFFF);
					}
				}
			}
		}
		return result;
	}
}
