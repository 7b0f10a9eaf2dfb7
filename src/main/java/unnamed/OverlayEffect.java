package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One 240x320 ARGB glow layer built from randomly coloured arc slices.
 */
public final class OverlayEffect {
    
    public GlowBuffer glow;
	private int originX;
	private int originY;
	private Random random;

    public OverlayEffect(int startX, int startY, int totalSteps, int stepSize, int radiusMin, int radiusMax, int width, int height) {
    	
    	this.originX = startX;
		this.originY = startY;
		this.random = new Random();
		
        // Arcs start at angle totalSteps and span stepSize - totalSteps degrees in slices of
        // radiusMin degrees, with radius height.
        this.glow = new GlowBuffer(renderRings(240, 320, height, totalSteps, stepSize - totalSteps, radiusMin), 240, 320);
    }
    
	/**
	 * White pixels gain 5 alpha per call until above 120, then turn near-white 0xFEFEFE at 115.
	 * Near-white pixels lose 5 until below 40, then turn white at 45. Zero pixels stay
	 * transparent.
	 */
	public final void pulseAlpha() {
    	GlowBuffer e = this.glow;
        for (int c = 0; c < e.pixels.length; c++) {
            if (e.pixels[c] != 0) {
                int alpha = e.pixels[c] >>> 24;
                int colorMask = e.pixels[c] & 0x00FFFFFF;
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
                e.pixels[c] = (alpha << 24) | colorMask;
            }
        }
    }
	
	private int[] renderRings(int baseSize, int maxSize, int thickness, int labelHeight, int maxSteps, int minSteps){
		// e.g. a 90 degree span in 10 degree slices gives 9 arcs.
		int stepCount=maxSteps / minSteps;
		int[] base=new int[baseSize * maxSize];
		int[] all=new int[baseSize * maxSize];
		for(int i=0;i<stepCount;i++){
			Image img=Image.createImage(baseSize, maxSize);
			Graphics g=img.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, baseSize, maxSize);
			
			if(Math.abs(random.nextInt()%2)==0){
				g.setColor(0x00FFFFFF);
			}else{
				g.setColor(16711422);
			}
			// nextInt() % 81 rounded to multiples of 5 then made positive, giving alpha 80..160 in
			// steps of 5.
			int alpha=80+Math.abs((random.nextInt()%81)/5*5);
			// Each slice is one degree wider than the step, so neighbouring slices overlap; later
			// slices overwrite earlier pixels.
			g.fillArc(-thickness + originX, -thickness + originY, thickness<<1, thickness<<1, labelHeight + (i * minSteps), minSteps + 1);

			img.getRGB(base, 0, baseSize, 0, 0, baseSize, maxSize);
			// opaque ring pixels are copied into the result with this step's alpha
			for(int j=0;j<base.length;j++){
				if(base[j]==0xFF000000 || base[j]==0){
					base[j]=0;
				}else if((base[j]&0x00FFFFFF)==0x00FFFFFF || (base[j]&0x00FFFFFF)==16711422){
					if(base[j]>>>24==255){
						all[j]=(alpha<<24)|(base[j]&0x00FFFFFF);
					}
				}
			}
		}
		return all;
	}
}
