package unnamed;

import javax.microedition.lcdui.Font;

public interface Fonts {
	
	/**
	 * System face, plain style, small size; BattleMenu centres its row text on this height.
	 */
	static final Font FONT = Font.getFont(0, 0, 8);

}
