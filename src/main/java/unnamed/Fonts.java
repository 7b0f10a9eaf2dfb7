/*
 * Shared small plain system font, read as Fonts.FONT when drawing text.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public interface Fonts {
	
	static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

}
